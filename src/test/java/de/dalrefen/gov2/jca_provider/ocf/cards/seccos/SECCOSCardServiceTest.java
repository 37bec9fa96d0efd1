package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * An HVB bank card on SECCOS on the simulated reader, found by the card service factory from its
 * historical bytes and EF.GDO, then used through its card service: certificates, retry counter from
 * the PIN's record, format 2 PIN blocks, signature of a hash put by PSO HASH, a signature with the
 * authentication key and decryption.
 */
class SECCOSCardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void recognisedSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("seccos-card.properties")) {
			assertInstanceOf(SECCOS_HVB.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo aut = card.key("EncryptionKey/DecryptionKey/AuthenticationKey");

			card.assertWrongPinCountsDown(sig);

			card.assertSigns(sig, PIN, "SHA1", "to be signed");
			// the authentication key through Signature: the card pads the DigestInfo sent with PSO 86 80
			card.assertSigns(aut, PIN, "SHA1withRSA");
			card.assertDecrypts(aut, PIN);
			card.assertCipherRefuses(sig);
		}
	}
}
