package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

import static de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedFamilyCard.encrypt;
import static de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedFamilyCard.verifies;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedFamilyCard;

/**
 * An HVB bank card on SECCOS on the simulated reader, found by the card service factory from its
 * historical bytes and EF.GDO, then used through its card service: certificates, retry counter from
 * the PIN's record, format 2 PIN blocks, signature of a hash put by PSO HASH, client authentication
 * and decryption.
 */
class SECCOSCardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void recognisedSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedFamilyCard card = SimulatedFamilyCard.insert("seccos-card.properties")) {
			GovCS cs = assertInstanceOf(SECCOS_HVB.class, card.cs);
			OCFCertificateInfo sig = card.byKey.get("SignatureKey");
			OCFCertificateInfo aut = card.byKey.get("EncryptionKey/DecryptionKey/AuthenticationKey");
			PublicKey key = sig.getX509Certificate().getPublicKey();
			assertEquals(key, aut.getX509Certificate().getPublicKey());

			assertEquals(3, cs.getRetryCount(sig));
			WrongPinException wrong = assertThrows(WrongPinException.class, () -> cs.verifyPassword(sig, "654321".toCharArray()));
			assertEquals(2, wrong.getRetries());

			byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
			GovCS.ResultObject signed = cs.signHash(sig, MessageDigest.getInstance("SHA-1").digest(data), PIN, "SHA1",
					OCFAlgorithmParameters.getInstance("SHA1withRSA", new CardExecutionSignAuthenticateParameterSpec("SHA1withRSA", null, null, null)));
			assertEquals(0x9000, signed.getResultCode());
			assertTrue(verifies("SHA1withRSA", key, data, (byte[]) signed.getResultData()));

			// client authentication: PSO 86 80 over the hash as given
			byte[] challenge = MessageDigest.getInstance("SHA-1").digest("challenge".getBytes(StandardCharsets.UTF_8));
			GovCS.ResultObject authenticated = cs.authentify(aut, challenge, PIN, "SHA1", null);
			assertEquals(0x9000, authenticated.getResultCode());
			assertTrue(verifies("NONEwithRSA", key, challenge, (byte[]) authenticated.getResultData()));

			byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
			GovCS.ResultObject decrypted = cs.decrypt(aut, encrypt(key, secret), PIN,
					OCFAlgorithmParameters.getInstance("RSA", new CardExecutionDecryptRSAParameterSpec("RSA", null, null, null, null)));
			assertEquals(0x9000, decrypted.getResultCode());
			assertArrayEquals(secret, (byte[]) decrypted.getResultData());
		}
	}
}
