package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO;

/**
 * PIN entry on the reader's PIN pad: the simulated reader reports the PC/SC part 10 feature VERIFY_PIN_DIRECT
 * (its pad "types" the digits of simcard.pinpad.pin), so the card service verifies through
 * GovCSTerminalOperationHandler and Pcsc20TerminalOperationHandler instead of its PIN window.
 */
class GovCSPinPadTest {

	private static SimulatedReader reader;

	@BeforeAll
	static void start() {
		System.setProperty("simcard.pinpad.pin", "123456");
		reader = new SimulatedReader();
	}

	@AfterAll
	static void stop() throws Exception {
		reader.close();
		System.clearProperty("simcard.pinpad.pin");
	}

	@Test
	void pinEnteredOnThePinPad() throws Exception {
		GovCS cs = reader.insert("epo-card.properties");
		assertTrue(cs instanceof EPO, String.valueOf(cs));
		assertTrue(cs.hasPinPad());
		// the PIN window would cancel: the PIN comes from the pad
		cs.setGovCHVDialog(GovCSCardOperationsTest.CancellingDialog.class);
		OCFCertificateInfo info = cs.getAllCertificates()[0];
		// the key entry, as the provider's key store makes it for each certificate of the card
		new OCFCertificateBag(cs, info);
		assertEquals(0x9000, cs.verifyPassword(info, null));

		// a wrong PIN typed on the pad counts down like one from the keyboard
		System.setProperty("simcard.pinpad.pin", "111111");
		WrongPinException wrong = assertThrows(WrongPinException.class, () -> cs.verifyPassword(info, null));
		assertEquals(2, wrong.getRetries());
	}
}
