package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.dalrefen.common.HexUtil;

/**
 * The commands the card services send for PIN state, file selection and reading, and the texts
 * they log for the card's answers.
 */
class APDUCommandsTest
{
	@Test
	void commandsAreEncodedAsTheCardsExpectThem()
	{
		// VERIFY without data asks for the retry counter
		assertArrayEquals(HexUtil.parse("00200081"), APDUCommands.createGetRetryCounterCommand((byte) 0x81).getBytes());
		// Le 0x400 means: no Le
		assertArrayEquals(HexUtil.parse("00a4020c022f00"), APDUCommands.createSelectCommand(2, 12, HexUtil.parse("2f00"), 0x400).getBytes());
		assertArrayEquals(HexUtil.parse("00a4040c03a0000100"), APDUCommands.createSelectCommand(4, 12, HexUtil.parse("a00001"), 0).getBytes());
		// offset into P1/P2, length 0 reads up to 256 bytes
		assertArrayEquals(HexUtil.parse("00b0012c00"), APDUCommands.createReadBinaryCommand(300, 0).getBytes());
		assertArrayEquals(HexUtil.parse("002241b6038401a1"),
				APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x41, (byte) 0xb6, HexUtil.parse("8401a1")).getBytes());
		assertArrayEquals(HexUtil.parse("0022f3a4"), APDUCommands.createManageSecurityEnvironmentCommand((byte) 0xf3, (byte) 0xa4, null).getBytes());
	}

	@Test
	void statusWordsAreNamedAndCertificatesOnlyFromCertificateData()
	{
		assertTrue(APDUCommands.getVerifyErrorMsg(0x63C2).contains("2"));
		assertTrue(APDUCommands.getSelectErrorMsg(0x6A82).contains("not found"));
		assertTrue(APDUCommands.getReadBinaryErrorMsg(0x1234).contains("1234"));
		assertNull(APDUCommands.createCertificate(HexUtil.parse("3003020101"), true));
	}
}
