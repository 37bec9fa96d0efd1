/*
 * Tests the PC/SC terminal classes against a simulated reader supplied through javax.smartcardio.
 * The BeforeAll method installs the simulated provider and makes it the default TerminalFactory
 * type, so the reader list and the terminals below see the simulated reader. The reader is a
 * single shared instance: each test inserts a card from a property file and closes its terminal in
 * finally, and what one test leaves in the reader is what the next one finds.
 */
package de.dalrefen.opencard.terminal.pcsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.basecard.terminal.pcsc.impl.JPCSCTerminalImpl;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.pcsc.JPCSC;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.java.pcsc.impl.JPCSCFactoryImpl;
import de.dalrefen.jni.pcsc.EnhancedPCSCReaderState;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.Arrays;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The PC/SC stack (PCSC over javax.smartcardio, LinuxMacosJPCSC, JPCSCTerminalImpl,
 * JPCSCCardTerminal) on the simulated reader.
 */
class JPCSCCardTerminalTest {

	@BeforeAll
	static void simulatedReader() {
		// Runs before any JPCSC call, so the factory type is in place when the stack first creates
		// its TerminalFactory.
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
	}

	@Test
	void readerListCardEventsTransmitTransactionAndRemoval() throws Exception {
		// The implementation is chosen by the ordinal of the current system.
		JPCSC jpcsc = JPCSCFactoryImpl.getFactory().getImplementation(SystemEnum.getCurrentSystem().ordinal());
		// A context is opened only to list the readers and released at once.
		long context = jpcsc.establishContext(0, null, null);
		String[] readers = jpcsc.listReaders(context, null);
		jpcsc.releaseContext(context);
		String reader = SimulatedCardTerminal.getTerminal().getName();
		// The full reader list is the failure message, to show what was found instead.
		assertTrue(Arrays.asList(readers).contains(reader), Arrays.toString(readers));

		// The card goes in before the terminal opens, so the first poll finds it.
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/sample-card.properties"));
		// Opened in SHARED mode, with null as the third argument.
		JPCSCCardTerminal terminal = new JPCSCCardTerminal(reader, "SHARED", null);
		terminal.open();
		try {
			terminal.poll();
			assertTrue(terminal.isCardPresent(0));
			assertArrayEquals(SimulatedCardTerminal.getTerminal().getCard().getATR(), terminal.getCardID(0).getATR());
			// Polling records the card's ATR without connecting; the first APDU below connects on
			// demand, as the following assertion shows.
			assertFalse(terminal.isConnected());

			// EF.GDO by short file identifier: the card serial number
			ResponseAPDU response = terminal.internalSendAPDU(0, new CommandAPDU(HexUtil.parse("00 B0 82 00 0C")), 0);
			assertTrue(terminal.isConnected());
			assertEquals(0x9000, response.sw());
			assertArrayEquals(HexUtil.parse("5A 0A 01 02 03 04 05 06 07 08 09 10"), response.data());

			// The lock is requested with 1000 as the wait argument, and isTransactionLocked must
			// report it until endTransaction.
			assertTrue(terminal.beginTransaction(1000));
			assertTrue(terminal.isTransactionLocked());
			assertTrue(terminal.endTransaction());
			// The card status of slot 0 carries the reader's name.
			assertEquals(reader, terminal.getCardStatus(0).getName());

			// After removal a transmit fails with a CardTerminalException whose message names the
			// transmit step, while presence only clears on the next poll.
			SimulatedCardTerminal.getTerminal().removeCard();
			CardTerminalException removed = assertThrows(CardTerminalException.class,
					() -> terminal.transmit(0, 0, new CommandAPDU(HexUtil.parse("00 B0 82 00 0C")), 0));
			assertTrue(removed.getMessage().contains("transmit"), removed.getMessage());
			terminal.poll();
			assertFalse(terminal.isCardPresent(0));
		} finally {
			// The no-argument insertCard runs in finally before close, so the shared reader is
			// handled the same way whether or not the test failed.
			SimulatedCardTerminal.getTerminal().insertCard();
			terminal.close();
		}
	}

	@Test
	void t0FetchesCase4ResponseWithGetResponse() throws Exception {
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/sample-card.properties"));
		String reader = SimulatedCardTerminal.getTerminal().getName();
		JPCSCCardTerminal terminal = new JPCSCCardTerminal(reader, "SHARED", null);
		terminal.open();
		// Set after open and cleared in finally; with it false the card answers 61xx and the
		// terminal has to send GET RESPONSE itself.
		System.setProperty("simcard.autoGetResponse", "false");
		try {
			terminal.poll();
			// Connects slot 0 asking for protocol value 1, which the next assertion reads back
			// from the reader state.
			terminal.connect(0, 0, false, new Protocol(1));
			assertEquals(1, ((EnhancedPCSCReaderState) terminal.getCardStatus(0)).getProtocolValue());
			// SELECT EF.GDO returning its FCP: sent without Le under T=0, answered 61xx
			ResponseAPDU response = terminal.transmit(0, 0, new CommandAPDU(HexUtil.parse("00 A4 00 04 02 2F 02 00")), 0);
			// 9000 with data means the terminal fetched the remaining bytes; a bare 61xx would
			// mean it had not.
			assertEquals(0x9000, response.sw());
			assertEquals(0x62, response.data()[0] & 0xFF);
		} finally {
			System.clearProperty("simcard.autoGetResponse");
			terminal.close();
		}
	}

	@Test
	void destroyDisconnectsAConnectedTerminal() throws Exception {
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/sample-card.properties"));
		String reader = SimulatedCardTerminal.getTerminal().getName();
		JPCSCTerminalImpl inner = new JPCSCTerminalImpl(reader);
		inner.connect(false);
		// destroy on a connected terminal must leave it disconnected.
		inner.destroy();
		assertFalse(inner.isConnected());
		// the reader's name is free again
		new JPCSCTerminalImpl(reader).destroy();
	}

	@Test
	void returnCodesAreEvaluatedByTheCallbackHandler() throws Exception {
		JPCSC jpcsc = JPCSCFactoryImpl.getFactory().getImplementation(SystemEnum.getCurrentSystem().ordinal());
		long context = jpcsc.establishContext(0, null, null);
		jpcsc.releaseContext(context);
		// Releasing the same context a second time throws, and the exception carries both a return
		// code and the PC/SC function that failed.
		PCSCException released = assertThrows(PCSCException.class, () -> jpcsc.releaseContext(context));
		assertEquals(0x80100003, (int) released.getCode());
		assertEquals("SCardReleaseContext", released.getMethodName());
		// isValidContext answers false for the released context rather than throwing.
		assertFalse(jpcsc.isValidContext(context));

		long other = jpcsc.establishContext(0, null, null);
		try {
			// Connecting to an unknown reader name throws with its own code and a non-null
			// message.
			PCSCException unknown = assertThrows(PCSCException.class,
					() -> jpcsc.connect(other, "no such reader", 2, new Protocol(3)));
			assertEquals(0x80100009, (int) unknown.getCode());
			assertNotNull(unknown.getMessage());
		} finally {
			// The second context is released in finally even when the assertion fails.
			jpcsc.releaseContext(other);
		}
	}
}
