package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A STARCOS 3.4 card (D-Trust Card 3.0 standard layout) on the simulated reader, found by the card
 * service factory from its historical bytes and the PKCS#15 token label, then used through its card
 * service: certificates, retry counter, PIN, QES signature and decryption.
 */
class StarCOS34CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos34-card.properties")) {
			assertInstanceOf(StarCOS34DTrust30Standard.class, card.service);
			OCFCertificateInfo qes = card.key("QESSignatureKey");
			OCFCertificateInfo aut = card.key("AutDecKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA256withRSA");
			card.assertSigns(qes, "SHA256withRSAandMGF1");
			card.assertDecrypts(aut, SimulatedCardService.PIN);
		}
	}
}
