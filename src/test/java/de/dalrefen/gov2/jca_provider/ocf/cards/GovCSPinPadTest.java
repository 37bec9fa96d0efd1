package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * PIN entry on the reader's PIN pad: the simulated reader reports the PC/SC part 10 feature VERIFY_PIN_DIRECT
 * (its pad "types" the digits of simcard.pinpad.pin), so the card service verifies through
 * GovCSTerminalOperationHandler and Pcsc20TerminalOperationHandler instead of its PIN window.
 */
class GovCSPinPadTest {

	@AfterAll
	static void stop() {
		System.clearProperty("simcard.pinpad.pin");
	}

	@Test
	void pinEnteredOnThePinPad() throws Exception {
		System.setProperty("simcard.pinpad.pin", "123456");
		try (SimulatedReader reader = new SimulatedReader()) {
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

	/**
	 * Through the JCA (the key store's key taken without a PIN, signed by a Signature of "OCF"), the
	 * card services' VERIFY_PIN_DIRECT structures get the digits typed on the pad: ASCII after the
	 * bare command header with no fixed block (CardOS, TCOS, Siemens, JCOP, InfoNotary, SuisseID), and
	 * SECCOS's CT-BCS PERFORM VERIFICATION with its format 2 block, and STARCOS 3.7.4's exactly 8
	 * digits.
	 */
	@Test
	void cardFamiliesSignWithThePinFromThePad() throws Exception {
		System.setProperty("simcard.pinpad.pin", "123456");
		String[][] families = { { "cardos60-card.properties", "QES SignatureKey", "SHA256" },
				{ "tcos30sc20m-card.properties", "QualifiedSignatureKey", "SHA256" }, { "siemens-ba-card.properties", "SignatureKey", "SHA256" },
				{ "jcop-bnotk-card.properties", "CardKey", "SHA256" },
				{ "infonotary-card.properties", "SignatureKey/EncryptionKey/DecryptionKey/AuthenticationKey", "SHA1" },
				{ "suisseid-quovadis-card.properties", "SignatureKey", "SHA256" }, { "seccos-card.properties", "SignatureKey", "SHA1" } };
		for (String[] family : families) {
			try (SimulatedCardService card = SimulatedCardService.insert(family[0])) {
				usePad(card);
				card.assertSigns(card.key(family[1]), null, family[2], family[0]);
			}
		}
		System.setProperty("simcard.pinpad.pin", "12345678");
		try (SimulatedCardService card = SimulatedCardService.insert("starcos374-card.properties")) {
			usePad(card);
			card.assertSigns(card.key("QES SignatureKey RSA"), null, "SHA256withRSAandMGF1");
		}
	}

	/** The card service as the terminal manager sets it up (pad before keyboard); the PIN window would cancel. */
	private static void usePad(SimulatedCardService card) throws Exception {
		card.service.analizeCardTerminal(CardTerminalRegistry.getRegistry().getCardTerminals().nextElement(), false);
		card.service.setGovCHVDialog(GovCSCardOperationsTest.CancellingDialog.class);
	}
}
