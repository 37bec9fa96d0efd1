package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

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
 * and the CA reference of its CV certificate, then used through its card service: certificate,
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

			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key.getX509Certificate().getPublicKey(),
					new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
			AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance("RSA",
					new CardExecutionDecryptRSAParameterSpec("RSA", null, null, HexUtil.parse("00"), HexUtil.parse("0222")));
			GovCS.ResultObject decrypted = card.service.decrypt(key, cipher.doFinal(secret), SimulatedCardService.PIN, parameters);
			assertEquals(0x9000, decrypted.getResultCode());
			assertArrayEquals(secret, (byte[]) decrypted.getResultData());
		}
	}
}
