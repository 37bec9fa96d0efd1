package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A GlobalPlatform 2.3.1 card of the BNotK second generation (notary card) on the simulated reader,
 * found by the card service factory from its historical bytes, the card manager's FCI, the beA applet
 * and the CA reference of its CV certificate, then used through its card service and the JCA: certificate,
 * PIN (a staple-sign card), an RSA-PSS signature and an RSA-OAEP decryption, both padded on the host.
 */
class JCOP231BNotkV2GPCardServiceTest {

	@Test
	void recognisedReadsCertificateVerifiesPinSignsWithPSSAndDecryptsOAEP() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("jcop-bnotk-card.properties")) {
			assertInstanceOf(JCOP231BNotkV2GP.class, card.service);
			OCFCertificateInfo key = card.key("CardKey");

			card.assertStapleCardRefusesWrongPin(key);

			card.assertSigns(key, "SHA256withRSAandMGF1");

			// RSA-OAEP (SHA-256) by the Cipher's name, padded on the host
			card.assertDecrypts(key, SimulatedCardService.PIN, "RSA/NONE/OAEPWithSHA256AndMGF1Padding", "RSA/ECB/OAEP");
		}
	}

	@Test
	void decryptsPkcs1SecretHoldingZeroBytes() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("jcop-bnotk-card.properties")) {
			OCFCertificateInfo key = card.key("CardKey");
			byte[] secret = HexUtil.parse("11 00 22 00 33");
			Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			encrypt.init(Cipher.ENCRYPT_MODE, key.getX509Certificate().getPublicKey());
			// function 0x200 (decryption) with padding 0x10 (PKCS#1 v1.5), removed on the host
			GovCS.ResultObject decrypted = card.service.decrypt(key, encrypt.doFinal(secret), SimulatedCardService.PIN,
					OCFAlgorithmParameters.getInstance("RSA", new CardExecutionDecryptRSAParameterSpec("RSA", null, null,
							HexUtil.parse("81"), HexUtil.parse("0210"))));
			assertEquals(0x9000, decrypted.getResultCode());
			assertArrayEquals(secret, (byte[]) decrypted.getResultData());
		}
	}
}
