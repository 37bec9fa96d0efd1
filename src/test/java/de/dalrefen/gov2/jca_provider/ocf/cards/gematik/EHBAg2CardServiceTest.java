package de.dalrefen.gov2.jca_provider.ocf.cards.gematik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

/**
 * A gematik eHBA of the second generation on the simulated reader, found by the card service factory
 * from its health professional application, then used through its card service: certificates,
 * retry counter, PIN and a QES signature.
 */
class EHBAg2CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("ehba-g2-card.properties")) {
			assertInstanceOf(EHBAg2.class, card.service);
			OCFCertificateInfo qes = card.key("QESRSASignatureKey");

			card.assertWrongPinCountsDown(qes);
			// both keys offer RSASSA-PSS alone
			card.assertSigns(qes, "SHA256withRSAandMGF1");
			card.assertSigns(card.key("AuthenticationKeyRSA"), "SHA256withRSAandMGF1");
		}
	}

	@Test
	void pinChVerifiesTheAuthenticationPinNotTheQesPin() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("ehba-g2-card.properties")) {
			CardPin pinCH = card.service.getCardObject().getPinByName("PIN.CH", 1);

			// a wrong PIN.CH takes a try from PIN.CH (01), which guards the authentication key
			assertThrows(WrongPinException.class, () -> card.service.verifyPassword(pinCH, "654321".toCharArray()));
			assertEquals(2, card.service.getRetryCount(card.key("AuthenticationKeyRSA")));
			assertEquals(3, card.service.getRetryCount(card.key("QESRSASignatureKey")));
		}
	}
}
