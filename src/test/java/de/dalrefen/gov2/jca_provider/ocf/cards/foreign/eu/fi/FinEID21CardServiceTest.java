package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A FINEID 2.1 card on the simulated reader, recognised by its historical bytes, used through its
 * card service: both certificates of the PKCS#15 application, the signature PIN's retry counter, a
 * SHA-1 signature with the signature key, and a decryption and a SHA-1 signature with the other key under
 * its own PIN.
 */
class FinEID21CardServiceTest {

	@Test
	void recognisedReadsCertificatesSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("fineid21-card.properties")) {
			assertInstanceOf(FinEID21.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo dec = card.key("AuthenticationDecryptionKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA Authentication and Encryption", dec.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(sig);
			card.assertSigns(sig, "SHA1withRSA");
			card.assertDecrypts(dec, "1234".toCharArray());
			// the other key through Signature: its DigestInfo padded by PSO COMPUTE DIGITAL SIGNATURE, the answer kept whole
			card.assertSigns(dec, "1234".toCharArray(), "SHA1withRSA");
		}
	}
}
