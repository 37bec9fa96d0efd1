package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fr.certinomis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A Certinomis signature card (GPK) on the simulated reader, taken by the card service factory for
 * its historical bytes (no token info naming InfoCert), then through the JCA: the certificate found
 * in the file read in chunks, retry counter, and a signature of "OCF" over the hash put by PSO HASH.
 */
class CertinomisCardServiceTest {

	@Test
	void recognisedReadsCertificateAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("certinomis-card.properties")) {
			assertInstanceOf(Certinomis.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", sig.getX509Certificate().getSubjectX500Principal().getName());
			assertEquals(3, card.service.getRetryCount(sig));
			card.assertSigns(sig, SimulatedCardService.PIN, "SHA1", "to be signed");
		}
	}
}
