package de.dalrefen.opencard.terminal.pcsc;

import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSCException;
import de.dalrefen.jni.pcsc.PCSCReaderState;
import de.dalrefen.userconf.xml.TerminalType;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;

/**
 * An OpenCard terminal for one PC/SC reader with one slot, polled for card insertion and removal.
 * It keeps the state of the card connection; the PC/SC calls are made by the subclass.
 */
public abstract class PCSCCardTerminal extends CardTerminal implements Pollable {

	/** The PC/SC part 10 features of the reader, or null. */
	protected Pcsc20Features pcsc20features = null;

	protected Tracer itracer = null;

	/** Whether the last status query found a card (with ATR). */
	protected boolean cachedCardStatus = false;

	/** Handle of the card connection, 0 when not connected. */
	protected long cardHandle = 0;

	/** 1 exclusive, 2 shared, 0 not connected. */
	protected int shareMode = 0;

	protected boolean closed = true;

	/** Identification of the card in the slot, or null. */
	protected CardID cid = null;

	/** Whether a card was present at the last poll. */
	protected boolean cardInserted = false;

	private final TerminalType terminalType;

	protected PCSCCardTerminal(String name, String type, String address, TerminalType terminalType) throws CardTerminalException {
		super(name, type, address);
		this.terminalType = terminalType;
	}

	/**
	 * @return the configuration of the terminal, or null
	 */
	public TerminalType getTerminalType() {
		return terminalType;
	}

	public Pcsc20Features getPcsc20Features() {
		return pcsc20features;
	}

	@Override
	public boolean isCardPresent(int slotID) throws CardTerminalException {
		return slotID == 0 && cachedCardStatus;
	}

	@Override
	public CardID getCardID(int slotID) throws CardTerminalException {
		return slotID == 0 && cachedCardStatus ? cid : null;
	}

	/**
	 * Connects the card in the slot in shared mode.
	 */
	public byte[] powerUpCard(int slotID, int flags) throws CardTerminalException {
		return powerUpCard(slotID, flags, 0, null);
	}

	public abstract byte[] powerUpCard(int slotID, int flags, int inflen, Boolean exclusive) throws CardTerminalException;

	public abstract byte[] powerUpCard(int slotID, int flags, int inflen, Boolean exclusive, Protocol protocol) throws CardTerminalException;

	public abstract void resetSlot(int slotID) throws CardTerminalException, IllegalStateException;

	public abstract PCSCReaderState getCardStatus(long contextHandle) throws CardTerminalException, IllegalStateException, IllegalArgumentException;

	public abstract PCSCReaderState getStatus(long contextHandle, int slotID) throws CardTerminalException, IllegalStateException, IllegalArgumentException;

	public abstract long establishContext() throws PCSCException;

	public abstract void releaseContext(long contextHandle) throws PCSCException, IllegalStateException, IllegalArgumentException;

	public abstract long connect(long contextHandle, int slotID, boolean exclusive) throws CardTerminalException, IllegalStateException;

	public abstract long connect(long contextHandle, int slotID, boolean exclusive, Protocol protocol) throws CardTerminalException, IllegalStateException;

	public abstract void disconnect(long cardHandle, int disposition) throws CardTerminalException, IllegalStateException;

	public abstract void cardDisconnect(int disposition) throws CardTerminalException, IllegalStateException;

	public abstract boolean isConnected();

	public abstract boolean beginTransaction(long timeout) throws IllegalStateException;

	public abstract boolean beginTransaction(long cardHandle, long timeout) throws IllegalStateException;

	public abstract boolean endTransaction() throws IllegalStateException;

	public abstract boolean endTransaction(long cardHandle) throws IllegalStateException;

	public abstract boolean isTransactionLocked();

	public abstract ResponseAPDU transmit(long contextHandle, int slotID, CommandAPDU capdu, int timeoutMilliSec) throws CardTerminalException, IllegalStateException, IllegalArgumentException;

	public abstract byte[] sendTerminalCommand(int controlCode, byte[] commandData) throws CardTerminalException, IllegalStateException;

	public abstract byte[] sendTerminalCommand(byte[] data) throws CardTerminalException, IllegalStateException;
}
