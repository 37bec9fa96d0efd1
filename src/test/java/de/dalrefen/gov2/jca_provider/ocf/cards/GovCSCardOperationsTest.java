package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminalFactory;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The card operations the provider uses (certificates, PIN check with the retries left, cancelled PIN entry) on an EPO card
 * (simcard/epo-card.properties) in the simulated reader, through the CardTerminalManager.
 */
class GovCSCardOperationsTest {

	private static final LinkedBlockingQueue<GovCS> ADDED = new LinkedBlockingQueue<>();

	private static CardTerminalManager manager;

	@BeforeAll
	static void start() throws Exception {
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
				ADDED.add(cs);
			}

			@Override
			public void cardServiceRemoved(GovCS cs) {
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		manager.stopSmartCardServices();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/sample-card.properties"));
	}

	@Test
	void certificatesAndPinCheck() throws Exception {
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/epo-card.properties"));
		GovCS cs = ADDED.poll(20, TimeUnit.SECONDS);
		assertTrue(cs instanceof EPO, String.valueOf(cs));

		OCFCertificateInfo[] infos = cs.getAllCertificates();
		assertEquals(1, infos.length);
		assertNotNull(infos[0].getX509Certificate());
		assertTrue(infos[0].getX509Certificate().getSubjectX500Principal().getName().contains("Simulated Card RSA"));

		// the card answers a wrong PIN with 63C2: two tries left
		WrongPinException wrong = assertThrows(WrongPinException.class, () -> cs.verifyPassword(infos[0], "111111".toCharArray()));
		assertEquals(2, wrong.getRetries());
		assertEquals(0x9000, cs.verifyPassword(infos[0], "123456".toCharArray()));

		// without a PIN the dialog set for the card service asks; a cancel ends the check
		cs.setGovCHVDialog(CancellingDialog.class);
		assertThrows(PinInputCancelledException.class, () -> cs.verifyPassword(infos[0], null));
	}

	/** A PIN window whose user presses Cancel (result 2). */
	public static class CancellingDialog implements GovCHVDialog {
		public void setConfiguration(GovCHVConfiguration configuration) {
		}

		public String getPrompt(OCFCertificateInfo.Usage usage, BTerminalDialog.Type type) {
			return "";
		}

		public void setParentWindow(Object window) {
		}

		public void show() {
		}

		public int getResult() {
			return 2;
		}

		public char[] getPIN() {
			return "#cancelled#".toCharArray();
		}

		public char[] getNewPIN() {
			return getPIN();
		}

		public String getPinPrompt(boolean[] keyUsage) {
			return "";
		}

		public String getPinPrompt(int type) {
			return "";
		}

		public String getOldPinPrompt(boolean[] keyUsage) {
			return "";
		}

		public String getOldPinPrompt(int type) {
			return "";
		}

		public String getNewPinPrompt(boolean[] keyUsage) {
			return "";
		}

		public String getNewPinPrompt(int type) {
			return "";
		}

		public Object showReaderMessage() {
			return null;
		}

		public void hideReaderMessage(Object monitor) {
		}

		public void pseudoDisplay(int digits) {
		}
	}
}
