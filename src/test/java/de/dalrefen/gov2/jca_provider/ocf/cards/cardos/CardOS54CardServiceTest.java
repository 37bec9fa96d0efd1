package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A CardOS 5.4 card (D-Trust 4.1 Multicard ECC layout) on the simulated reader, found by the card
 * service factory from its historical bytes and the token label in EF.TokenInfo, then used through
 * its card service: certificates, PIN and an ECDSA QES signature.
 */
class CardOS54CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinAndSignsWithECDSA() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("cardos54-card.properties")) {
			assertInstanceOf(CardOS54DTrust41Multicard.class, card.service);
			OCFCertificateInfo qes = card.key("QES SignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card EC", qes.getX509Certificate().getSubjectX500Principal().getName());

			// a multi-sign card signs in staple mode here
			card.assertStapleCardRefusesWrongPin(qes);
			card.assertSigns(qes, "SHA256withECDSA");
		}
	}
}
