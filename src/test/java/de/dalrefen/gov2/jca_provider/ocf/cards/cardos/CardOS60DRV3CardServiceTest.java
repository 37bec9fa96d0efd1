package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A CardOS 6.0 card of the DRV SigG V3 layout (the CardOS 5.0 DRV V2 card service with the CardOS 6.0
 * historical bytes) from the key store load: recognition by historical bytes and token label,
 * certificate, retry counter, PIN and signature.
 */
class CardOS60DRV3CardServiceTest {

	@Test
	void recognisedReadsCertificateVerifiesPinAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("cardos60-drv3-card.properties")) {
			CardOS60DRV3IDCard cs = assertInstanceOf(CardOS60DRV3IDCard.class, card.service);
			assertEquals("CardOS 6.0", cs.getOSName());
			OCFCertificateInfo sig = card.key("SignatureKey");

			card.assertWrongPinCountsDown(sig);
			card.assertSigns(sig, "SHA256withRSA");
		}
	}
}
