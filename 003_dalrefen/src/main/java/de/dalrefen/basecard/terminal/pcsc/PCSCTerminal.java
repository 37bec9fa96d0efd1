/*
 * Declares the operations of a PC/SC reader on top of BTerminal's processCommand. These cover a
 * context to establish and release, a card connection opened with or without a chosen protocol,
 * transaction locking, raw APDU transmission, reader control commands and the reader's part 10
 * features.
 */
package de.dalrefen.basecard.terminal.pcsc;

import de.dalrefen.basecard.terminal.BTerminal;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSCException;
import de.dalrefen.jni.pcsc.PCSCReaderState;

/**
 * A PC/SC reader: context, connection, transactions, APDU and control commands, and the PC/SC
 * part 10 features of the reader.
 */
public interface PCSCTerminal extends BTerminal {

	public String getName();

	public long establishContext() throws PCSCException;

	public void releaseContext() throws PCSCException, IllegalStateException;

	public long getCurrentContextHandle();

	public PCSCReaderState getStatus() throws PCSCException, IllegalStateException;

	public PCSCReaderState getStatusChange() throws PCSCException, IllegalStateException;

	/**
	 * Unlike the overload without a timeout, this one may also throw IllegalArgumentException.
	 */
	public PCSCReaderState getStatusChange(int timeout) throws PCSCException, IllegalStateException, IllegalArgumentException;

	public long connect(boolean exclusive) throws PCSCException, IllegalStateException;

	public long connect(boolean exclusive, Protocol protocol) throws PCSCException, IllegalStateException;

	public void disconnect(int disposition) throws PCSCException, IllegalStateException;

	public boolean isConnected();

	/**
	 * Transaction methods report their outcome as a boolean rather than a PCSCException, and only
	 * IllegalStateException is declared.
	 */
	public boolean beginTransaction() throws IllegalStateException;

	public boolean beginTransaction(int timeout) throws IllegalStateException;

	public boolean endTransaction() throws IllegalStateException;

	public boolean isTransactionLocked();

	public byte[] transmit(byte[] command) throws PCSCException, IllegalStateException, IllegalArgumentException;

	/**
	 * The overload taking a response buffer size adds IllegalArgumentException, like
	 * sendTerminalCommand below.
	 */
	public byte[] transmit(byte[] command, int responseBufferSize) throws PCSCException, IllegalStateException, IllegalArgumentException;

	/**
	 * A control command carries an int control code besides its bytes, unlike transmit.
	 */
	public byte[] sendTerminalCommand(int controlCode, byte[] command) throws PCSCException, IllegalStateException;

	public byte[] sendTerminalCommand(int controlCode, byte[] command, int responseBufferSize) throws PCSCException, IllegalStateException, IllegalArgumentException;

	public Pcsc20Features getFeatures();
}
