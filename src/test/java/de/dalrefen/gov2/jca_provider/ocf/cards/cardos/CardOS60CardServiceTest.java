package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A CardOS 6.0 card (D-Trust 5.1 Standard RSA layout) on the simulated reader, found by the card
 * service factory from its historical bytes and the token label in EF.TokenInfo, then used through
 * its card service: certificates, retry counter, PIN, QES signature and decryption.
 */
class CardOS60CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("cardos60-card.properties")) {
			assertInstanceOf(CardOS60DTrust51Standard.class, card.service);
			OCFCertificateInfo qes = card.key("QES SignatureKey");
			OCFCertificateInfo aut = card.key("SignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());
			assertEquals(qes.getX509Certificate(), aut.getX509Certificate());

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA256withRSA");
			// PSS: the environment restored names RSASSA-PSS, the card signs the hash so
			card.assertSigns(qes, "SHA384withRSAandMGF1");
			card.assertDecrypts(aut, SimulatedCardService.PIN);
			// OAEP by the Cipher's name: the environment restored (32) names RSAES-OAEP with SHA-256
			String oaep = "RSA/NONE/OAEPWithSHA256AndMGF1Padding";
			card.assertDecrypts(aut, SimulatedCardService.PIN, oaep, oaep);
		}
	}

	@Test
	void eccMulticardSignsWithTheKeyOfTheSelectedApplication() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("cardos60-ec-card.properties")) {
			// the ESIGN authentication key signs after MSE RESTORE in its own DF, not with the QES key
			card.assertSigns(card.key("SignatureKey"), "SHA384withECDSA");
			card.assertSigns(card.key("QES SignatureKey"), "SHA384withECDSA");
		}
	}
}
