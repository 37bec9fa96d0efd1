package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A STARCOS 3.7.4 card (D-Trust 6.1 Standard RSA layout) on the simulated reader, found by the card
 * service factory from its historical bytes and the PKCS#15 token label, then used through
 * its card service: certificates, retry counter, 8-digit PIN, QES signature and decryption.
 */
class StarCOS374CardServiceTest {

	/** The PIN of the card data: 8 digits, as the card service asks for. */
	private static final char[] PIN = "12345678".toCharArray();

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos374-card.properties")) {
			assertInstanceOf(StarCOS374DTrust61Standard.class, card.service);
			OCFCertificateInfo qes = card.key("QES SignatureKey RSA");
			OCFCertificateInfo aut = card.key("AuthenticationKey RSA");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(qes);
			// each getKey reads the password record from EF.KEYD; both keys offer RSASSA-PSS alone
			card.assertSigns(qes, PIN, "SHA256withRSAandMGF1");
			card.assertSigns(aut, PIN, "SHA256withRSAandMGF1");
			card.assertSigns(qes, PIN, "SHA512withRSAandMGF1");
			card.assertDecryptsRSA(aut, PIN, null);
		}
	}
}
