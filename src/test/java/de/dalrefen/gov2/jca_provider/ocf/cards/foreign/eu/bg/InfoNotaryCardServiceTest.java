package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.bg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * An InfoNotary card (CardOS 4.3B) on the simulated reader, recognised by the operating system's
 * GET DATA text joined with the marker in its PKCS#15 token info, used through the key store: its
 * one certificate, the PIN (no retry counter read), a signature over a block padded by the card
 * service and sent through PSO DECIPHER, and a decryption whose padding the card service strips.
 */
class InfoNotaryCardServiceTest {

	@Test
	void recognisedReadsCertificateSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("infonotary-card.properties")) {
			assertInstanceOf(InfoNotary.class, card.service);
			OCFCertificateInfo key = card.key("SignatureKey/EncryptionKey/DecryptionKey/AuthenticationKey");
			assertEquals("CN=Simulated Card RSA 1024,O=Simulated Card", key.getX509Certificate().getSubjectX500Principal().getName());

			assertEquals(-1, card.service.getRetryCount(key));
			assertThrows(WrongPinException.class, () -> card.service.verifyPassword(key, "654321".toCharArray()));

			card.assertSigns(key, SimulatedCardService.PIN, "SHA1", "to be signed");
			card.assertDecrypts(key, SimulatedCardService.PIN);
		}
	}
}
