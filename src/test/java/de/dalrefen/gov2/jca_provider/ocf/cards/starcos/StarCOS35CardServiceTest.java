package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A STARCOS 3.5 card (SignTrust standard v3 layout) on the simulated reader, found by the card service
 * factory from its historical bytes and its issuer data, then used through its card service:
 * certificates, retry counter, PIN, signature and decryption.
 */
class StarCOS35CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos35-card.properties")) {
			assertInstanceOf(StarCOS35SignTrustV3Standard.class, card.service);
			OCFCertificateInfo qes = card.key("QESSignatureKey");
			OCFCertificateInfo dec = card.key("DecryptionKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA256withRSA");
			card.assertSigns(qes, "SHA224withRSAandMGF1");
			card.assertDecrypts(dec, SimulatedCardService.PIN);
			card.assertDecrypts(dec, SimulatedCardService.PIN, "RSA/NONE/OAEPWithSHA256AndMGF1Padding", "RSA/ECB/OAEP");
		}
	}
}
