package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A STARCOS 3.2 card (SignTrust standard layout) on the simulated reader, found by the card service
 * factory from its historical bytes and its issuer data, then used through its card service:
 * certificates, retry counter, PIN, signature and decryption.
 */
class StarCOS32CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos32-card.properties")) {
			assertInstanceOf(StarCOS32SignTrustStandard.class, card.service);
			OCFCertificateInfo qes = card.key("SignatureKey1");
			OCFCertificateInfo dec = card.key("EncryptionKey/DecryptionKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA1withRSA");
			card.assertDecrypts(dec, SimulatedCardService.PIN);
			card.assertCipherRefuses(qes);
		}
	}
}
