package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Multicard;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminalFactory;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Staple signatures (the provider's default settings: staple signatures on, no server environment) with a
 * multi-signature card (simcard/cardos60-multi-card.properties): the card service takes the staple path with the
 * staple sign counter, and inside one terminal transaction one PIN entry serves the following signatures.
 */
class GovCSStapleModeTest {

	private static final LinkedBlockingQueue<GovCS> ADDED = new LinkedBlockingQueue<>();

	private static CardTerminalManager manager;

	@BeforeAll
	static void start() {
		SimulatedProvider.install();
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedCardTerminal.getTerminal().removeCard();
		Properties p = new Properties();
		p.setProperty(CardTerminalManager.PROPERTY_TERMINALS, JPCSCCardTerminalFactory.class.getName());
		p.setProperty(CardTerminalManager.PROPERTY_SERVICES, GovCSClientFactory.class.getName());
		manager = CardTerminalManager.getInstance(p, null, null);
		manager.addGovCSListener(new GovCSListener() {
			@Override
			public void cardServiceAdded(GovCS cs) {
				ADDED.add(cs);
			}

			@Override
			public void cardServiceRemoved(GovCS cs) {
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		manager.stopSmartCardServices();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/sample-card.properties"));
	}

	@Test
	void onePinServesTheSignaturesOfATransaction() throws Exception {
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/cardos60-multi-card.properties"));
		GovCS cs = ADDED.poll(20, TimeUnit.SECONDS);
		assertTrue(cs instanceof CardOS60DTrust51Multicard, String.valueOf(cs));
		assertTrue(cs.isStapleSign());
		assertEquals(GovCS.MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, cs.getStapleSignCounter());
		// a PIN window whose user cancels: any PIN request ends the signature
		cs.setGovCHVDialog(GovCSCardOperationsTest.CancellingDialog.class);
		OCFCertificateInfo qes = null;
		for (OCFCertificateInfo info : cs.getAllCertificates()) {
			if (info.getKey() != null && "QES SignatureKey".equals(info.getKey().getName())) {
				qes = info;
			}
		}
		assertNotNull(qes);
		byte[] hash = MessageDigest.getInstance("SHA-384").digest("staple".getBytes(StandardCharsets.UTF_8));
		AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance("SHA384withECDSA",
				new CardExecutionSignAuthenticateParameterSpec("SHA384withECDSA", null, Boolean.FALSE, HexUtil.parse("22")));

		// one PIN, then signatures without one while the transaction lasts
		boolean started = cs.beginTransaction();
		assertTrue(started);
		assertEquals(0x9000, cs.signHash(qes, hash, "123456".toCharArray(), "SHA384", parameters).getResultCode());
		assertEquals(0x9000, cs.signHash(qes, hash, null, "SHA384", parameters).getResultCode());
		cs.endTransaction(started);
	}
}
