package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A TeleSec NetKey card on TCOS 2.0 release 3 on the simulated reader, found by the card service
 * factory from its historical bytes and EF.GDO, then used through its card service: certificates,
 * retry counter, PIN, SHA-1 signature, client authentication (the card answers padding indicator
 * and cryptogram) and decryption.
 */
class TCOSv2r3NetKeyCardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void netKeyRecognisedSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("tcos2-netkey-card.properties")) {
			assertInstanceOf(TCOSv2r3_TeleSec_NetKey.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo dec = card.key("EncrytpionKey/DecryptionKey");

			card.assertWrongPinCountsDown(sig);

			card.assertSigns(sig, PIN, "SHA1", "to be signed");
			card.assertAuthenticates(dec, PIN, "SHA1", false);
			card.assertDecrypts(dec, PIN);
		}
	}
}
