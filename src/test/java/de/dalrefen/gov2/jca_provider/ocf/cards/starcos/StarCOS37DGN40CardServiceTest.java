package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

/**
 * A STARCOS 3.7 DGN service card 4.0 from the key store load: recognition by historical bytes, issuer
 * data and the signature counter of the QES password record, certificate, retry counter, PIN and QES
 * signature.
 */
class StarCOS37DGN40CardServiceTest {

	@Test
	void recognisedReadsCertificateVerifiesPinAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos37-dgn40-card.properties")) {
			assertInstanceOf(StarCOS37DGN40.class, card.service);
			OCFCertificateInfo qes = card.key("QESRSASignatureKey");

			card.assertWrongPinCountsDown(qes);
			// both keys offer RSASSA-PSS alone
			card.assertSigns(qes, "SHA256withRSAandMGF1");
			card.assertSigns(card.key("AuthenticationKeyRSA"), "SHA256withRSAandMGF1");
		}
	}

	@Test
	void pinChListsTheKeysItGuards() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos37-dgn40-card.properties")) {
			CardPin pinCH = card.key("AuthenticationKeyRSA").getPin();
			assertEquals("PIN.CH", pinCH.getName());
			List<String> keys = Arrays.stream(pinCH.getKeys()).map(CardKey::getName).collect(Collectors.toList());
			assertEquals(List.of("AuthenticationKeyRSA", "DecryptionKeyRSA", "AuthenticationKeyEC", "DecryptionKeyEC"), keys);
		}
	}
}
