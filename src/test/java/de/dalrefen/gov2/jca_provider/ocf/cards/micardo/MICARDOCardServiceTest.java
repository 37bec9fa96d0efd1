package de.dalrefen.gov2.jca_provider.ocf.cards.micardo;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A D-Trust card on MICARDO 2.1 on the simulated reader, found by the card service factory from its
 * historical bytes and EF.GDO (whose issuer ends in 00), then used through its card service:
 * certificates, retry counter from the PIN's record, 8-byte PIN blocks, SHA-1 signature, client
 * authentication (INTERNAL AUTHENTICATE over the DigestInfo) and decryption.
 */
class MICARDOCardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void recognisedSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("micardo-card.properties")) {
			assertInstanceOf(MICARDOv21r1_DTrust.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo aut = card.key("EncryptionKey/DecryptionKey/AuthenticationKey");

			card.assertWrongPinCountsDown(sig);

			card.assertSigns(sig, PIN, "SHA1", "to be signed");
			card.assertAuthenticates(aut, PIN, "SHA1", true);
			card.assertDecrypts(aut, PIN);
		}
	}

	@Test
	void masterFilePinObjectRefusesWrongPin() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("micardo-card.properties")) {
			OCFCertificateInfo aut = card.key("EncryptionKey/DecryptionKey/AuthenticationKey");
			// the PIN object of the master file verifies through the key it lists
			assertThrows(WrongPinException.class, () -> card.service.verifyPassword(aut.getPin(), "654321".toCharArray()));
		}
	}
}
