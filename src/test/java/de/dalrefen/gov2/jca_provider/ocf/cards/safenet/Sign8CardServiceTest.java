package de.dalrefen.gov2.jca_provider.ocf.cards.safenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A SafeNet Sign8 smart card on the simulated reader, found by the card service factory from its
 * historical bytes and the application AID, then used through its card service: certificate, retry
 * counter, PIN and a signature (the hash handed to the card with PSO HASH, then signed with PKCS#1).
 */
class Sign8CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("sign8-card.properties")) {
			assertInstanceOf(Sign8Card.class, card.service);
			OCFCertificateInfo qes = card.key("QualifiedSignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			// Token-PIN: retry counter, a wrong PIN counts down
			card.assertWrongPinCountsDown(qes);
			assertEquals(0x9000, card.service.verifyPassword(qes, SimulatedCardService.PIN));
			card.assertSigns(qes, "SHA256withRSA");
			card.assertSigns(qes, "SHA512withRSAandMGF1");
		}
	}
}
