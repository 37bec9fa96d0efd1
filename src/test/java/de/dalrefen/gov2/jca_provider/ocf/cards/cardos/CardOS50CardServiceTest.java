package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A CardOS 5.0 card of the D-Trust Card 3.1 standard layout from the key store load: recognition by
 * historical bytes and token label, certificates, retry counter, PIN, signature and decryption.
 */
class CardOS50CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("cardos50-card.properties")) {
			assertInstanceOf(CardOS50DTrust31Standard.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo dec = card.key("DecEncAutKey");

			card.assertWrongPinCountsDown(sig);
			card.assertSigns(sig, "SHA256withRSA");
			card.assertSigns(sig, "SHA256withRSAandMGF1");
			// the decryption/authentication key has its own certificate: it authenticates and decrypts
			card.assertSigns(dec, "SHA256withRSA");
			card.assertDecrypts(dec, SimulatedCardService.PIN);
		}
	}
}
