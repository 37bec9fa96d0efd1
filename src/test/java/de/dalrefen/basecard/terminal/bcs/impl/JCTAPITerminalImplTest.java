/*
 * Drives JCTAPITerminalImpl both against SimulatedCTAPI with the sample card and against a CT-API
 * driver library loaded at run time. The tests cover connection handling, card commands per ICC
 * slot, CT-BCS eject and request commands, library load and unload rules, status-word checking and
 * ICC status data objects.
 */
package de.dalrefen.basecard.terminal.bcs.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.impl.CommandImpl;
import de.dalrefen.basecard.impl.ResponseImpl;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.bcs.ICCStatusDO;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.system.VersionEnum;
import de.dalrefen.java.ctapi.JCTAPI;
import de.dalrefen.java.ctapi.JCTAPILibraryManager;
import de.dalrefen.java.ctapi.impl.JCTAPIFactoryImpl;
import de.dalrefen.jni.ctapi.CTAPI;
import de.dalrefen.jni.ctapi.CTAPIException;

import org.junit.jupiter.api.Test;

import stub.ctapi.SimulatedCTAPI;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The CT-API terminal over a CT-API reader (the driver stand-in SimulatedCTAPI, sample card in ICC
 * 1, ICC 2 empty), with the native bridge (jsb) on the library path.
 */
class JCTAPITerminalImplTest {

	@Test
	void connectsSendsCardCommandsAndDisconnects() throws Exception {
		SimulatedSmartCard card = SimulatedSmartCard.load("classpath:/simcard/sample-card.properties");
		SimulatedCTAPI ctapi = new SimulatedCTAPI(card, null);
		JCTAPITerminalImpl terminal = new JCTAPITerminalImpl(new JCTAPITerminalInfoImpl(0L, 1, 0), ctapi);
		terminal.connect();
		assertTrue(terminal.isConnected());
		// A second connect on a connected terminal must not throw.
		terminal.connect();

		// The two card commands differ only in their last data byte. The card answers the first
		// with 63C2, a failed verification, and the second with 9000.
		Response wrongPin = terminal.sendCardCommand(1, new CommandImpl(HexUtil.parse("00 20 00 81 06 31 32 33 34 35 39")), null);
		assertEquals("63C2", HexUtil.hexify(wrongPin.getCode()));
		Response pin = terminal.sendCardCommand(1, new CommandImpl(HexUtil.parse("00 20 00 81 06 31 32 33 34 35 36")), null);
		assertEquals("9000", HexUtil.hexify(pin.getCode()));
		// Slot 2 holds no card, so a command to it fails with BTerminalException instead of
		// returning a status word.
		assertThrows(BTerminalException.class,
				() -> terminal.sendCardCommand(2, new CommandImpl(HexUtil.parse("00 A4 00 0C 02 3F 00")), null));

		// CT-BCS commands and card commands with a response buffer are sized by the largest CT-API
		// buffer, which the native bridge (jsb) reports
		terminal.ejectICC(1, 0, 0, null, null);
		// After the eject, the request on slot 1 returns 9001 with the card's ATR as its data.
		Response atr = terminal.requestICC(1, 0, 1, null, null);
		assertEquals("9001", HexUtil.hexify(atr.getCode()));
		assertArrayEquals(card.getATR(), atr.getData());
		assertEquals("9000", HexUtil.hexify(terminal.sendCardCommand(1, new CommandImpl(HexUtil.parse("00 A4 00 0C 02 3F 00")), 256).getCode()));

		terminal.disconnect();
		assertFalse(terminal.isConnected());
	}

	@Test
	void runsOverTheCTAPIDriverLibrary() throws Exception {
		// the driver stand-in (libctapi-sim.so beside jsb) hands the calls on to SimulatedCTAPI, whose
		// slots hold the simulated readers' cards (the sample card)
		JCTAPILibraryManager libraries = JCTAPILibraryManager.getLibraryManager();
		long handle = libraries.loadLibrary(System.getProperty("java.library.path") + "/libctapi-sim.so");
		JCTAPI jctapi = JCTAPIFactoryImpl.getFactory().getImplementation(VersionEnum.ORDINAL_VERSION1);
		JCTAPITerminalImpl terminal = new JCTAPITerminalImpl(new JCTAPITerminalInfoImpl(handle, 1, 0), jctapi);
		terminal.connect();
		assertEquals("9001", HexUtil.hexify(terminal.requestICC(1, 0, 1, null, null).getCode()));
		Response pin = terminal.sendCardCommand(1, new CommandImpl(HexUtil.parse("00 20 00 81 06 31 32 33 34 35 36")), null);
		assertEquals("9000", HexUtil.hexify(pin.getCode()));
		// The test expects unloading to fail while the terminal is connected, and to succeed after
		// disconnect, leaving a library count of 0.
		assertThrows(IllegalStateException.class, () -> libraries.unloadLibrary(handle));
		// handle + 1 names no loaded library, so ctData fails with a CTAPIException whose native
		// step is 0.
		CTAPIException unknown = assertThrows(CTAPIException.class, () -> CTAPI.ctData(handle + 1, 1, 2, 1, new byte[4], new byte[2]));
		assertEquals(Integer.valueOf(0), unknown.getNativeStep());
		terminal.disconnect();
		libraries.unloadLibrary(handle);
		assertEquals(0, libraries.getLibraryCount());
	}

	@Test
	void terminalStatusWordsAndICCStatus() throws Exception {
		JCTAPITerminalImpl terminal = new JCTAPITerminalImpl(new JCTAPITerminalInfoImpl(0L, 1, 0), new SimulatedCTAPI((SimulatedSmartCard) null));
		Command requestICC = terminal.buildCTBCSCommand((byte) 0x12, (byte) 1, (byte) 1, null, 0);
		// The built command is the byte 20, then the 12, 1 and 1 passed in, then 00 for the final
		// 0 argument.
		assertEquals("20120101" + "00", HexUtil.hexify(requestICC.getBytes()));
		// 9001 and 6201 are accepted without an exception. 6A00 is rejected with a
		// BTerminalException that carries the very response it rejected.
		terminal.checkResponse(requestICC, new ResponseImpl(HexUtil.parse("3B 02 41 42 90 01")));
		terminal.checkResponse(requestICC, new ResponseImpl(HexUtil.parse("62 01")));
		Response wrongParameters = new ResponseImpl(HexUtil.parse("6A 00"));
		BTerminalException e = assertThrows(BTerminalException.class, () -> terminal.checkResponse(requestICC, wrongParameters));
		assertSame(wrongParameters, e.getResponse());

		// One status object serves both slots. The test expects ICC 1 to read the first value
		// byte, 05, as present and connected, and ICC 2 to read the second, 00, as no card. With a
		// single value byte, ICC 2 reads that byte as present.
		byte[] status = HexUtil.parse("80 02 05 00");
		ICCStatusDO icc1 = DataObjectFactoryImpl.getInstance().createICCStatusDO(1, status);
		ICCStatusDO icc2 = DataObjectFactoryImpl.getInstance().createICCStatusDO(2, status);
		assertTrue(icc1.isCardPresent() && icc1.isCardConnected());
		assertFalse(icc2.isCardPresent());
		assertTrue(DataObjectFactoryImpl.getInstance().createICCStatusDO(2, HexUtil.parse("80 01 01")).isCardPresent());
		// Combining concatenates the two data objects: the label "OK" under tag 50 with length 2,
		// then the waiting time 30 under tag 80 with length 1.
		assertArrayEquals(new byte[] { 0x50, 2, 'O', 'K', (byte) 0x80, 1, 30 }, DataObjectFactoryImpl.getInstance().combine(
				DataObjectFactoryImpl.getInstance().createApplicationLabel("OK"), DataObjectFactoryImpl.getInstance().createWaitingTime(30)));
	}
}
