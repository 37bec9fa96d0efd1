package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSClientFactory;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSListener;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusOutputParameters;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminalFactory;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The eID card (simcard/epa-card.properties) in the simulated reader: chosen as EPA, PACE with the PIN over the
 * card's EF.CardAccess, then commands in secure messaging; a wrong PIN ends PACE with the retries left.
 */
class EPAPaceTest {

	private static final LinkedBlockingQueue<GovCS> ADDED = new LinkedBlockingQueue<>();

	private static CardTerminalManager manager;

	@BeforeAll
	static void start() {
		Security.addProvider(new BouncyCastleProvider());
		SimulatedProvider.install();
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
	void paceWithPinThenSecureMessaging() throws Exception {
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/epa-card.properties"));
		GovCS cs = ADDED.poll(20, TimeUnit.SECONDS);
		assertTrue(cs instanceof EPA, String.valueOf(cs));
		EPA epa = (EPA) cs;

		// a wrong PIN: PACE fails with the retries left
		SecureCard.SecurityProtocolResult<?> wrong = epa.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE,
				new PaceInputParameters(PACE.USE_PIN_KEY, "111111".toCharArray(), null, null));
		assertTrue(wrong.getThrowable() != null);
		assertEquals(2, ((PacePlusOutputParameters) wrong.getData()).getRetryCounter());
		epa.releaseSecureContext();

		SecureCard.SecurityProtocolResult<?> result = epa.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE,
				new PaceInputParameters(PACE.USE_PIN_KEY, "123456".toCharArray(), null, null));
		assertNull(result.getThrowable());
		// EF.CardAccess read twice in secure messaging (the send sequence counter goes on between them)
		for (int i = 0; i < 2; i++) {
			ResponseAPDU read = epa.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00B09C0000")));
			assertEquals(0x9000, read.sw());
			assertArrayEquals(HexUtil.parse("3114301206"), Arrays.copyOf(read.data(), 5));
		}
		epa.releaseSecureContext();
	}
}
