package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardEventImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Card service choice (DefaultCardServiceFactory through OpenCard and the CardTerminalManager) for
 * cards put into the simulated reader, told apart by their historical bytes and issuer answers.
 */
class CardServiceChoiceTest {

	private static final LinkedBlockingQueue<Object> REMOVED = new LinkedBlockingQueue<>();

	private static SimulatedReader reader;

	@BeforeAll
	static void start() {
		reader = new SimulatedReader();
		assertTrue(reader.manager.isAvailable());
		reader.manager.addListener(new CTListener() {
			@Override
			public void cardInserted(CardTerminalEvent ev) {
			}

			@Override
			public void cardRemoved(CardTerminalEvent ev) {
				REMOVED.add(ev);
			}
		});
		CardObjectRegistryImpl.getInstance().addCardListener(new CardListener() {
			@Override
			public void processEvent(CardEvent e) {
				if (e == CardEventImpl.UNKNOWN_CARD_INSERTED) {
					reader.added.add(e);
				}
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		reader.close();
	}

	private static SimulatedSmartCard load(String lines) {
		try {
			Properties p = new Properties();
			p.load(new java.io.StringReader(lines.replace(';', '\n')));
			return new SimulatedSmartCard(p, null);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"historical=42 61 73 69 63 43 61 72 64 20 5A 43 33 2E 39;answer.00F00000=3432 | ZCxxZeitControlBasicCardDebug",
			"historical=80 31 80 65 B0 83 01 02 90 83 00 90 00;aid.A0000000180C000001634200=3F00/DF01 | EPO",
			"historical=80 31 80 65 B0 83 11 40 C8 83 00 90 00 | EPO3",
			"historical=80 31 80 65 B0 83 02 01 F3 83 00 90 00;aid.A0000000180C000001634200=3F00/DF01;data.DF30=00 04 04 33 2E 30 33 | EPO3_03",
			"historical=80 65 A2 09 01 03 52 | OLDEPO",
			"historical=01 02 03;aid.D27600004002=3F00/DF01 | DefaultHBA",
			"historical=01 02 03;aid.D27600000102=3F00/DF02 | DefaultEGK",
			"historical=80 31 80 65 B0 83 02 01 F3 83 00 90 00;aid.A0000000180C000001634200=3F00/DF01;data.DF30=00 04 04 33 2E 30 34 | -",
			"historical=53 49 4D 55 4C 41 54 45 44 | -" })
	void insertedCardGetsItsService(String card, String service) throws Exception {
		reader.added.clear();
		SimulatedCardTerminal.getTerminal().insertCard(load(card));
		try {
			check(service);
		} finally {
			REMOVED.clear();
			SimulatedCardTerminal.getTerminal().removeCard();
			assertNotNull(REMOVED.poll(20, TimeUnit.SECONDS), "removal not seen");
		}
		assertTrue(reader.manager.getConnectedCardServices().isEmpty());
	}

	private static void check(String service) throws InterruptedException {
		Object event = reader.added.poll(20, TimeUnit.SECONDS);
		assertNotNull(event, "no card service and no unknown card reported");
		if ("-".equals(service)) {
			assertSame(CardEventImpl.UNKNOWN_CARD_INSERTED, event);
			assertTrue(reader.manager.getConnectedCardServices().isEmpty());
		} else {
			assertEquals(service, event.getClass().getSimpleName());
			assertEquals(1, reader.manager.getConnectedCardServices().size());
			assertSame(event, reader.manager.getConnectedCardServices().get(0));
			// initialised for the terminal, with the PIN dialog of the provider
			GovCS cs = (GovCS) event;
			assertSame(GovCHVDialogProvider.getInstance().getDialogClass(), cs.chvDialogClass);
			assertEquals(SimulatedCardTerminal.getTerminal().getName(), cs.ctReference.getName());
		}
	}
}
