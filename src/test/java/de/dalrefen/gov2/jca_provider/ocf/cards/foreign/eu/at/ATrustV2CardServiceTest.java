package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.at;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * An a-Trust card on the simulated reader, recognised by its historical bytes alone, used through
 * its card service: both certificates, the PIN in an 8-byte block (no retry counter read), a
 * signature over the hash put by PSO HASH and a client authentication by INTERNAL AUTHENTICATE.
 */
class ATrustV2CardServiceTest {

	@Test
	void recognisedReadsCertificatesSignsAndAuthenticates() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("atrust-v2-card.properties")) {
			assertInstanceOf(ATrustV2Card.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo aut = card.key("SignatureKey2");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", aut.getX509Certificate().getSubjectX500Principal().getName());

			assertEquals(-1, card.service.getRetryCount(sig));
			assertThrows(WrongPinException.class, () -> card.service.verifyPassword(sig, "654321".toCharArray()));

			card.assertSigns(sig, "SHA256withRSA");
			// a 28-byte SHA-224 hash put by PSO HASH
			card.assertSigns(sig, "SHA224withRSA");
			card.assertAuthenticates(aut, SimulatedCardService.PIN, "SHA256", true);
		}
	}
}
