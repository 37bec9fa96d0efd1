package de.dalrefen.gov2.jca_provider.ocf.cards.safenet;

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

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.HexUtil;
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
 * A SafeNet Sign8 smart card on the simulated reader, found by the card service factory from its
 * historical bytes and the application AID, then used through its card service: certificate, retry
 * counter, PIN and a signature (the hash handed to the card with PSO HASH, then signed with PKCS#1).
 */
class Sign8CardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void recognisedReadsCertificatesVerifiesPinAndSigns() throws Exception {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedSmartCard previous = SimulatedCardTerminal.getTerminal().getCard();
		SimulatedSmartCard simulated = SimulatedSmartCard.load("classpath:/simcard/sign8-card.properties");
		SimulatedCardTerminal.getTerminal().insertCard(simulated);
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
			GovCS cs = assertInstanceOf(Sign8Card.class, services.get(0));
			// the two steps no provider code takes yet: terminal attributes and PIN dialog class
			cs.analizeCardTerminal(CardTerminalRegistry.getRegistry().getCardTerminals().nextElement(), true);
			cs.setGovCHVDialog(DefaultGovCHVDialog.class);

			Map<String, OCFCertificateInfo> byKey = new HashMap<>();
			for (OCFCertificateInfo info : cs.getAllCertificates()) {
				if (info.getKey() != null) {
					byKey.put(info.getKey().getName(), info);
				}
			}
			OCFCertificateInfo qes = byKey.get("QualifiedSignatureKey");
			assertNotNull(qes, byKey.toString());
			X509Certificate certificate = qes.getX509Certificate();
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", certificate.getSubjectX500Principal().getName());

			// Token-PIN: retry counter, a wrong PIN counts down
			assertEquals(3, cs.getRetryCount(qes));
			assertThrows(WrongPinException.class, () -> cs.verifyPassword(qes, "654321".toCharArray()));
			assertEquals(2, cs.getRetryCount(qes));

			assertEquals(0x9000, cs.verifyPassword(qes, PIN));

			byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
			AlgorithmParameters signParameters = OCFAlgorithmParameters.getInstance("SHA256withRSA",
					new CardExecutionSignAuthenticateParameterSpec("SHA256withRSA", null, Boolean.FALSE, HexUtil.parse("42")));
			GovCS.ResultObject signed = cs.signHash(qes, hash, PIN, "SHA256", signParameters);
			assertEquals(0x9000, signed.getResultCode());
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(certificate);
			verifier.update(data);
			assertTrue(verifier.verify((byte[]) signed.getResultData()));
		} finally {
			ctm.stopSmartCardServices();
			if (previous != null) {
				SimulatedCardTerminal.getTerminal().insertCard(previous);
			}
		}
	}
}
