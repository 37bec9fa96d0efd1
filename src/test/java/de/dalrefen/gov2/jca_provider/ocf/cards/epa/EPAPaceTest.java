package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.Arrays;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedReader;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusOutputParameters;

/**
 * The eID card (simcard/epa-card.properties) in the simulated reader: chosen as EPA, PACE with the PIN over the
 * card's EF.CardAccess, then commands in secure messaging; a wrong PIN ends PACE with the retries left; a suspended
 * PIN is resumed with the CAN, a blocked PIN is unblocked after PACE with the PUK, and the PIN is changed after PACE
 * with it.
 */
class EPAPaceTest {

	private static SimulatedReader reader;

	@BeforeAll
	static void start() {
		Security.addProvider(new BouncyCastleProvider());
		reader = new SimulatedReader();
	}

	@AfterAll
	static void stop() throws Exception {
		reader.close();
	}

	private static EPA insertCard() throws Exception {
		GovCS cs = reader.insert("epa-card.properties");
		assertTrue(cs instanceof EPA, String.valueOf(cs));
		return (EPA) cs;
	}

	private static SecureCard.SecurityProtocolResult<?> pace(EPA epa, String password, String value) throws Exception {
		SecureCard.SecurityProtocolResult<?> result = epa.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE,
				new PaceInputParameters(password, value.toCharArray(), null, null));
		epa.releaseSecureContext();
		return result;
	}

	/** Two wrong PINs: one try left. */
	private static void twoWrongPins(EPA epa) throws Exception {
		for (int left = 2; left >= 1; left--) {
			SecureCard.SecurityProtocolResult<?> wrong = pace(epa, PACE.USE_PIN_KEY, "999999");
			assertNotNull(wrong.getThrowable());
			assertEquals(left, ((PacePlusOutputParameters) wrong.getData()).getRetryCounter());
		}
	}

	@Test
	void suspendedPinResumedWithCan() throws Exception {
		EPA epa = insertCard();
		twoWrongPins(epa);
		// with one try left the card takes the PIN only after PACE with the CAN
		SecureCard.SecurityProtocolResult<?> suspended = pace(epa, PACE.USE_PIN_KEY, "123456");
		assertNotNull(suspended.getThrowable());
		assertEquals(1, ((PacePlusOutputParameters) suspended.getData()).getRetryCounter());
		assertEquals(0x9000, epa.resumePassword(null, "500540".toCharArray(), "123456".toCharArray()));
		assertNull(pace(epa, PACE.USE_PIN_KEY, "123456").getThrowable());
	}

	/**
	 * The card service keeps the PACE done with the PIN (releaseSecureContext and a failed PACE leave
	 * it recorded), so a later resume with the CAN is refused even with one try left.
	 */
	@Test
	void noResumeAfterPaceWithThePin() throws Exception {
		EPA epa = insertCard();
		assertNull(pace(epa, PACE.USE_PIN_KEY, "123456").getThrowable());
		twoWrongPins(epa);
		assertTrue(epa.isSecure());
		IllegalStateException refused = assertThrows(IllegalStateException.class,
				() -> epa.resumePassword(null, "500540".toCharArray(), "123456".toCharArray()));
		assertEquals("PIN was used for PACE, no need to resume", refused.getMessage());
	}

	@Test
	void blockedPinUnblockedWithPukThenChanged() throws Exception {
		EPA epa = insertCard();
		twoWrongPins(epa);
		// the last try, after PACE with the CAN, blocks the PIN
		try {
			assertNotEquals(0x9000, epa.resumePassword(null, "500540".toCharArray(), "999999".toCharArray()));
		} catch (OCFPinRelatedException e) {
			// the wrong PIN may be reported as an exception
		}
		assertTrue(epa.isUnblockPinRequired(null));

		// PACE with the PUK, then RESET RETRY COUNTER in its secure messaging
		assertNull(pace(epa, PACE.USE_PUK_KEY, "1234567890").getThrowable());
		assertEquals(0x9000, epa.unblockPassword(null, null, null));
		assertFalse(epa.isUnblockPinRequired(null));

		// change: PACE with the current PIN, then the new PIN sent in secure messaging
		assertEquals(0x9000, epa.changePassword((OCFCertificateInfo) null, "123456".toCharArray(), "654321".toCharArray()));
		assertNotNull(pace(epa, PACE.USE_PIN_KEY, "123456").getThrowable());
		assertNull(pace(epa, PACE.USE_PIN_KEY, "654321").getThrowable());
	}

	@Test
	void paceWithPinThenSecureMessaging() throws Exception {
		EPA epa = insertCard();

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
