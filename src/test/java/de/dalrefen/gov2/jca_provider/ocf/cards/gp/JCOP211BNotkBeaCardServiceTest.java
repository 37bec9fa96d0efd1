package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A GlobalPlatform 2.1.1 card with the beA applet from the key store load: recognition by historical
 * bytes, the GlobalPlatform 2.1.1 OID in the card manager's FCI and the applet, certificate, retry
 * counter, PIN, and an RSA PKCS#1 v1.5 signature and decryption, both padded on the host.
 */
class JCOP211BNotkBeaCardServiceTest {

	@Test
	void recognisedReadsCertificateVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("jcop211-bnotk-card.properties")) {
			assertInstanceOf(JCOP211BNotkBea.class, card.service);
			OCFCertificateInfo key = card.key("CardKey");

			card.assertWrongPinCountsDown(key);
			card.assertSigns(key, "SHA256withRSA");
			card.assertDecrypts(key, SimulatedCardService.PIN);
		}
	}
}
