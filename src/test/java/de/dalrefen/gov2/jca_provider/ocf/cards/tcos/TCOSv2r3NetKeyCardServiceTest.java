package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSClientFactory;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;
import opencard.core.terminal.CardTerminalRegistry;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * A TeleSec NetKey card on TCOS 2.0 release 3 on the simulated reader, found by the card service
 * factory from its historical bytes and EF.GDO, then used through its card service: certificates,
 * retry counter, PIN, SHA-1 signature, client authentication and decryption.
 */
class TCOSv2r3NetKeyCardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void netKeyRecognisedSignsAuthenticatesAndDecrypts() throws Exception {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedSmartCard previous = SimulatedCardTerminal.getTerminal().getCard();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/tcos2-netkey-card.properties"));
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		Properties p = new Properties();
		p.setProperty("OpenCard.services", GovCSClientFactory.class.getName());
		CardTerminalManager ctm = CardTerminalManager.getInstance(p, null, null);
		try {
			Vector<GovCS> services = ctm.getConnectedCardServices();
			for (int i = 0; i < 100 && services.isEmpty(); i++) {
				Thread.sleep(100);
				services = ctm.getConnectedCardServices();
			}
			GovCS cs = assertInstanceOf(TCOSv2r3_TeleSec_NetKey.class, services.get(0));
			cs.analizeCardTerminal(CardTerminalRegistry.getRegistry().getCardTerminals().nextElement(), true);
			cs.setGovCHVDialog(DefaultGovCHVDialog.class);

			Map<String, OCFCertificateInfo> byKey = new HashMap<>();
			for (OCFCertificateInfo info : cs.getAllCertificates()) {
				if (info.getKey() != null) {
					byKey.put(info.getKey().getName(), info);
				}
			}
			OCFCertificateInfo sig = byKey.get("SignatureKey");
			OCFCertificateInfo dec = byKey.get("EncrytpionKey/DecryptionKey");
			assertNotNull(sig, byKey.toString());
			assertNotNull(dec, byKey.toString());
			X509Certificate certificate = sig.getX509Certificate();
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", certificate.getSubjectX500Principal().getName());

			assertEquals(3, cs.getRetryCount(sig));
			assertThrows(WrongPinException.class, () -> cs.verifyPassword(sig, "654321".toCharArray()));
			assertEquals(2, cs.getRetryCount(sig));

			byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
			AlgorithmParameters signParameters = OCFAlgorithmParameters.getInstance("SHA1withRSA",
					new CardExecutionSignAuthenticateParameterSpec("SHA1withRSA", null, Boolean.TRUE, null));
			GovCS.ResultObject signed = cs.signHash(sig, MessageDigest.getInstance("SHA-1").digest(data), PIN, "SHA1", signParameters);
			assertEquals(0x9000, signed.getResultCode());
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(certificate);
			verifier.update(data);
			assertTrue(verifier.verify((byte[]) signed.getResultData()));

			// client authentication with the decryption key: the card answers padding indicator
			// and cryptogram, the card service hands back the cryptogram
			byte[] challenge = MessageDigest.getInstance("SHA-1").digest("challenge".getBytes(StandardCharsets.UTF_8));
			GovCS.ResultObject authenticated = cs.authentify(dec, challenge, PIN, "SHA1", null);
			assertEquals(0x9000, authenticated.getResultCode());
			Signature raw = Signature.getInstance("NONEwithRSA", "BC");
			raw.initVerify(dec.getX509Certificate());
			raw.update(challenge);
			assertTrue(raw.verify((byte[]) authenticated.getResultData()));

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, dec.getX509Certificate().getPublicKey());
			byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
			AlgorithmParameters decryptParameters = OCFAlgorithmParameters.getInstance("RSA",
					new CardExecutionDecryptRSAParameterSpec("RSA", null, null, null, null));
			GovCS.ResultObject decrypted = cs.decrypt(dec, cipher.doFinal(secret), PIN, decryptParameters);
			assertEquals(0x9000, decrypted.getResultCode());
			assertArrayEquals(secret, (byte[]) decrypted.getResultData());
		} finally {
			ctm.stopSmartCardServices();
			if (previous != null) {
				SimulatedCardTerminal.getTerminal().insertCard(previous);
			}
		}
	}
}
