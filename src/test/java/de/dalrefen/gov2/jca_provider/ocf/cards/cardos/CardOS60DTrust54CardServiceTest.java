package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A CardOS 6.0 seal card of the D-Trust 5.4 Standard RSA layout (the D-Trust 4.4 seal card service
 * with the CardOS 6.0 constants) from the key store load: recognition by historical bytes and token
 * label, certificate, retry counter, PIN and signature.
 */
class CardOS60DTrust54CardServiceTest {

	@Test
	void recognisedReadsCertificateVerifiesPinAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("cardos60-dtrust54-card.properties")) {
			CardOS60DTrust54Standard cs = assertInstanceOf(CardOS60DTrust54Standard.class, card.service);
			assertEquals("CardOS 6.0", cs.getOSName());
			OCFCertificateInfo qes = card.key("QES SignatureKey");

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA256withRSA");
		}
	}
}
