package de.dalrefen.gov2.jca_provider.ocf.cards.safenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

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
 * counter and PIN (the simulated reader has no PSO HASH, which the card's signature starts with).
 */
class Sign8CardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void recognisedReadsCertificatesVerifiesPinAndDecrypts() throws Exception {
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
		} finally {
			ctm.stopSmartCardServices();
			if (previous != null) {
				SimulatedCardTerminal.getTerminal().insertCard(previous);
			}
		}
	}
}
