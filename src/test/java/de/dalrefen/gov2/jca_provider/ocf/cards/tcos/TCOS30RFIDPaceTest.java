package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;

/**
 * A contactless TCOS 3.0 SC 2.0 multicard on the simulated reader (no PACE reader): PACE with the
 * CAN on the host over the card's EF.CardAccess, a wrong CAN refused; then signature and decryption
 * in AES secure messaging, all in one card transaction.
 */
class TCOS30RFIDPaceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void paceWithCanThenSignsAndDecryptsInSecureMessaging() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("tcos30sc20m-rfid-card.properties")) {
			TCOS30SC20MRFID cs = assertInstanceOf(TCOS30SC20MRFID.class, card.service);
			OCFCertificateInfo qes = card.key("QualifiedSignatureKey");
			OCFCertificateInfo dec = card.key("EncryptionKey/DecryptionKey 1");

			// inside one card transaction, as the contactless card service runs its operations
			boolean tx = cs.beginTransaction();
			try {
				SecureCard.SecurityProtocolResult<?> wrong = cs.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE,
						new PaceInputParameters(PACE.USE_CAN_KEY, "135790".toCharArray(), null, null));
				assertNotNull(wrong.getThrowable());
				assertFalse(cs.isSecure());

				SecureCard.SecurityProtocolResult<?> result = cs.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE,
						new PaceInputParameters(PACE.USE_CAN_KEY, "246810".toCharArray(), null, null));
				assertNull(result.getThrowable());
				assertTrue(cs.isSecure());

				card.assertSigns(qes, PIN, "SHA256", "signed contactless");
				card.assertDecrypts(dec, PIN);
			} finally {
				cs.endTransaction(tx);
			}
		}
	}
}
