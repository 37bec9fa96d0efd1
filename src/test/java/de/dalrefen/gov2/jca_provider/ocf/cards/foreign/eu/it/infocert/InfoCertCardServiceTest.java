package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.it.infocert;

import static de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedFamilyCard.verifies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedFamilyCard;

/**
 * An InfoCert signature card (GPK, as the Certinomis cards) on the simulated reader, told from a
 * Certinomis card by the issuer in its PKCS#15 token info, then used through its card service: the
 * certificate found in the file read in chunks, retry counter, 16-byte PIN blocks and a signature
 * over the hash put by PSO HASH.
 */
class InfoCertCardServiceTest {

	@Test
	void recognisedByTokenInfoReadsCertificateAndSigns() throws Exception {
		try (SimulatedFamilyCard card = SimulatedFamilyCard.insert("infocert-card.properties")) {
			GovCS cs = assertInstanceOf(InfoCert.class, card.cs);
			OCFCertificateInfo sig = card.byKey.get("SignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", sig.getX509Certificate().getSubjectX500Principal().getName());

			assertEquals(3, cs.getRetryCount(sig));
			WrongPinException wrong = assertThrows(WrongPinException.class, () -> cs.verifyPassword(sig, "654321".toCharArray()));
			assertEquals(2, wrong.getRetries());

			byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
			GovCS.ResultObject signed = cs.signHash(sig, MessageDigest.getInstance("SHA-1").digest(data), "123456".toCharArray(), "SHA1",
					OCFAlgorithmParameters.getInstance("SHA1withRSA", new CardExecutionSignAuthenticateParameterSpec("SHA1withRSA", null, null, null)));
			assertEquals(0x9000, signed.getResultCode());
			assertTrue(verifies("SHA1withRSA", sig.getX509Certificate().getPublicKey(), data, (byte[]) signed.getResultData()));
		}
	}
}
