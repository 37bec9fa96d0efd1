package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminalFactory;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Test fixture: OpenCard started through the CardTerminalManager (client card service factory) on the
 * emptied simulated reader, with the card services it adds and removes in queues. Closing stops the
 * card services and puts the sample card back.
 */
public final class SimulatedReader implements AutoCloseable {

	public final LinkedBlockingQueue<Object> added = new LinkedBlockingQueue<>();

	public final LinkedBlockingQueue<GovCS> removed = new LinkedBlockingQueue<>();

	public final CardTerminalManager manager;

	public SimulatedReader() {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedCardTerminal.getTerminal().removeCard();
		Properties p = new Properties();
		p.setProperty(CardTerminalManager.PROPERTY_TERMINALS, JPCSCCardTerminalFactory.class.getName());
		p.setProperty(CardTerminalManager.PROPERTY_SERVICES, GovCSClientFactory.class.getName());
		manager = CardTerminalManager.getInstance(p, null, null);
		manager.addGovCSListener(new GovCSListener() {
			@Override
			public void cardServiceAdded(GovCS cs) {
				added.add(cs);
			}

			@Override
			public void cardServiceRemoved(GovCS cs) {
				removed.add(cs);
			}
		});
	}

	/**
	 * Puts the card of the data file simcard/{cardData} into the reader (after taking out the one
	 * there) and returns the card service added for it (null if none came).
	 */
	public GovCS insert(String cardData) throws Exception {
		if (SimulatedCardTerminal.getTerminal().getCard() != null) {
			SimulatedCardTerminal.getTerminal().removeCard();
			assertNotNull(removed.poll(20, TimeUnit.SECONDS));
		}
		added.clear();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/" + cardData));
		return (GovCS) added.poll(20, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		manager.stopSmartCardServices();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/sample-card.properties"));
	}
}
