package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A Siemens CardOS 4.4 card of the BA layout on the simulated reader, found by the card service factory
 * from its historical bytes and the PKCS#15 token label, then used through its card service:
 * certificates, retry counter, PIN, signature and decryption.
 */
class Siemensv43BACardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("siemens-ba-card.properties")) {
			assertInstanceOf(Siemensv43BA.class, card.service);
			OCFCertificateInfo qes = card.key("SignatureKey");
			OCFCertificateInfo aut = card.key("EncryptionKey/DecryptionKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA256withRSA");
			// decryption and authentication keys with their own certificates
			card.assertDecrypts(aut, SimulatedCardService.PIN);
			card.assertSigns(card.key("AuthenticationKey"), "SHA256withRSA");
		}
	}
}
