package de.dalrefen.basecard.terminal.pcsc.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.dialog.BEnhancedTerminalDialog;
import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.TerminalParameters;
import de.dalrefen.basecard.terminal.impl.AbstractBTerminalImpl;
import de.dalrefen.basecard.terminal.pcsc.PCSCTerminal;
import de.dalrefen.basecard.terminal.pcsc.PaceCapabilities;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Constants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.basecard.terminal.pcsc.handler.Pcsc20PinStructureHandler;
import de.dalrefen.basecard.terminal.pcsc.handler.impl.Pcsc20PinStructureHandlerFactory;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPinStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PinModifyStructure;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.JUnoNotFoundException;
import de.dalrefen.java.pcsc.EnhancedJPCSCReaderState;
import de.dalrefen.java.pcsc.JPCSC;
import de.dalrefen.java.pcsc.JPCSCReaderState;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.java.pcsc.impl.EnhancedJPCSCReaderStateImpl;
import de.dalrefen.java.pcsc.impl.JPCSCFactoryImpl;
import de.dalrefen.jni.pcsc.PCSCException;
import de.dalrefen.jni.pcsc.PCSCReaderState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * The PC/SC implementation of the Terminal Java class.
 *
 */
public class JPCSCTerminalImpl
        extends AbstractBTerminalImpl
        implements PCSCTerminal, Pcsc20Constants {

    private static final Logger LOG = Logger.getLogger(JPCSCTerminalImpl.class);

    /** implementation of pcsc */
    private static JPCSC jpcsc = null;

    /** Context - a context is required for calling PCSC function */
    private static long contextHandle = 0L;

    /**
     * Counts connections made through connect across all instances. It is changed under the class
     * lock and reset to 0 when the context is released.
     */
    private static int connectionCount = 0;

    /**
     * Holds the reader names that have a live instance, allowing at most one instance per reader.
     */
    private static List<String> existingTerminalNames = new ArrayList<String>();

    /** Handle of the reader. */
    private long cardHandle = 0L;

    /** Name of the reader with index */
    private String name = null;

    /** Says whether the terminal is currently locked or not. */
    private boolean transactionLocked = false;

    /** Whether the card answers case 4 commands with ISO TPDU status words. */
    private boolean tpduUsesISO = true;

    /** state of reader  */
    private EnhancedJPCSCReaderState readerState = null;

    /**
     * Returns the reader name.
     *
     * @return the reader name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Creates a terminal instance for the given reader name.
     *
     * @param name name of the reader
     */
    public JPCSCTerminalImpl(final String name)
            throws JUnoNotFoundException, IllegalArgumentException {
        super(null);
        if (name == null) {
            throw new IllegalArgumentException("null name not permitted");
        }
        // The name is registered first, so a second instance for the same reader fails before any
        // other state is built.
        initJPCSC(name);
        this.name = name;
        readerState = new EnhancedJPCSCReaderStateImpl(name, 0, 0, 0, null, 0);

        String usesStandardIsoTpdu = "";
        try {
            // Only the exact value "false" turns ISO TPDU handling off. An absent or different
            // value, or an exception, keeps it on.
            usesStandardIsoTpdu = System.getProperty("Uses_Standard_ISO_TPDU", "");
            if ("false".equals(usesStandardIsoTpdu)) {
                tpduUsesISO = false;

            } else {
                tpduUsesISO = true;
            }
        } catch (Exception e) {
            tpduUsesISO = true;
        }
        // This also establishes the shared context, so creating a terminal opens it.
        createPcsc20Features();
        this.transactionKeepAliveRunnable =
                WindowsPCSCTransactionManagementRunnable.createKeepAliveRunnable(this);
    }

    /**
     * @param name name of reader
     */
    private void initJPCSC(String name) {
        // There is one JPCSC implementation, chosen by operating system, and one name registry for
        // all instances, both guarded by the class lock.
        synchronized (JPCSCTerminalImpl.class) {
            if (jpcsc == null) {
                jpcsc = JPCSCFactoryImpl.getFactory().getImplementation(
                        SystemEnum.getCurrentSystem().ordinal());
            }
            if (existingTerminalNames.contains(name)) {
                throw new IllegalArgumentException("terminal instance for " + name + " already existing");
            }
            existingTerminalNames.add(name);
        }
    }

    /**
     * Establishes the context.
     * @return the context handle
     * @throws de.dalrefen.jni.pcsc.PCSCException
     */
    @Override
    public long establishContext() throws PCSCException {
        synchronized (JPCSCTerminalImpl.class) {
            // One context is shared by all instances. It is created on first call and reused until
            // released.
            if (jpcsc == null) {
                jpcsc = JPCSCFactoryImpl.getFactory().getImplementation(
                        SystemEnum.getCurrentSystem().ordinal());
            }
            if (contextHandle == 0L) {
                contextHandle = jpcsc.establishContext(0, null, null);
            }
        }
        return contextHandle;
    }

    /**
     * Releases the context ... Throws an exception when there is still some active connection existing.
     * @throws de.dalrefen.jni.pcsc.PCSCException
     * @throws IllegalStateException when there is still some active connection existing
     */
    @Override
    public void releaseContext() throws PCSCException, IllegalStateException {
        synchronized (JPCSCTerminalImpl.class) {
            if (jpcsc != null) {
                checkContextEstablished();
                // Release is allowed only with no connections left, or when the single one left
                // belongs to this instance. Example: two connected terminals give a count of 2,
                // which throws.
                if (connectionCount > 1 || (connectionCount == 1 && cardHandle == 0)) {
                    throw new IllegalStateException("there are still some active connections in this context");
                }
                releaseContextShutdown();
            }
        }
        // The handle and lock flag are cleared here without a disconnect call.
        cardHandle = 0L;
        transactionLocked = false;
    }

    /**
     * Releases the shared context and resets the static connection state.
     * @throws de.dalrefen.jni.pcsc.PCSCException
     * @throws IllegalStateException when no context is established
     */
    private static void releaseContextShutdown() throws PCSCException, IllegalStateException {
        synchronized (JPCSCTerminalImpl.class) {
            if (jpcsc != null) {
                checkContextEstablished();
                try {
                    // Errors from the native release are ignored, so the static state is always
                    // reset.
                    jpcsc.releaseContext(contextHandle);
                } catch (Throwable t) {}
                contextHandle = 0;
                connectionCount = 0;
                // With jpcsc set to null, the next constructor creates a fresh implementation.
                jpcsc = null;
            }
        }
    }

    /**
     * Gets the current status of the smartcard reader.
     * @return Status of the smartcard reader.
     * @throws PCSCException
     * @throws IllegalStateException
     */
    @Override
    public PCSCReaderState getStatus() throws PCSCException, IllegalStateException  {
        if (readerState instanceof EnhancedJPCSCReaderState) {
            checkContextEstablished();
            synchronized (this) {
                // status writes into this instance's readerState, and the same object is returned
                // on every call.
                jpcsc.status(cardHandle, readerState);
            }
            return readerState;
        }
        return null;
    }

    /**
     * Waits until the state of the reader changes to the current state of the <code>PCSCReaderState</code> instance.
     *
     * @return A <code>PCSCReaderState</code> of the reader.
     * @throws PCSCException Thrown by some error in the call of the <code>getStatusChange()</code> function of the
     * PC/SC interface.
     */
    @Override
    public PCSCReaderState getStatusChange() throws PCSCException, IllegalStateException  {
        // The default wait is 1000 ms.
        return getStatusChange(1000);
    }

    /**
     * Waits until the state of the reader changes to the current state of the <code>PCSCReaderState</code> instance.
     *
     * @return A <code>PCSCReaderState</code> of the reader.
     * @throws PCSCException Thrown by some error in the call of the <code>getStatusChange()</code> function of the
     * PC/SC interface.
     */
    @Override
    public PCSCReaderState getStatusChange(final int timeout) throws PCSCException, IllegalStateException, IllegalArgumentException {
        checkContextEstablished();
        try {
            jpcsc.getStatusChange(contextHandle, timeout, new JPCSCReaderState[] { readerState });
        } catch (PCSCException ex) {
            // After a failure, a new context is tried unless the keep-alive runnable is shut down.
            // In that case the exception is dropped and readerState is returned unchanged.
            if (!this.transactionKeepAliveRunnable.isShutdown()) {
                // error occurred during getStatusChange() => retry with a new context
                try {
                    LOG.error("try reestablishing context...");
                    long lContextHandle = jpcsc.establishContext(0, null, null);
                    jpcsc.getStatusChange(lContextHandle, timeout, new JPCSCReaderState[] { readerState });
                    // The static context is replaced only after the retry succeeds, which affects
                    // every instance. Features are then reloaded against it.
                    synchronized (JPCSCTerminalImpl.class) {
                        contextHandle = lContextHandle;
                    }
                    // the original context is not released
                    createPcsc20Features();
                    LOG.error("reestablising new context ... successful");
                } catch (PCSCException t) {
                    LOG.error("reestablising new context ... failed");
                    // The first failure is rethrown, not the retry's.
                    throw ex;
                }
            }
        }
        return readerState;
    }

    /**
     * Connects to the card present in the smartcard terminal. The established exclusive connection is associated with
     * the returned handle.
     *
     * @param exclusive if <code>true</code> an exclusive connection is established, <code>false</code> for sharing with
     * other applications
     * @return a handle to identify the card
     * @throws PCSCException Thrown if any error occurs while connecting to a card
     */
    @Override
    public long connect(boolean exclusive) throws PCSCException, IllegalStateException {
        return connect(exclusive, null);
    }

    /**
     * Connects to the card present in the smartcard terminal using the given communication protocol. The established
     * connection is associated with the returned handle.
     *
     * @param exclusive if <code>true</code> an exclusive connection is established, <code>false</code> for sharing with
     * other applications
     * @param protocol the communication protocol as specified in PC/SC (typically T0 or T1)
     * @return a handle to identify the card
     * @throws PCSCException Thrown if any error occurs while connecting to a card
     */
    @Override
    public long connect(boolean exclusive, Protocol protocol) throws PCSCException, IllegalStateException {
        synchronized (this) {
            // Only one connection per instance is allowed.
            if (this.isConnected()) {
                throw new IllegalStateException("terminal already connected");
            }
            // 3 = T0 | T1
            Protocol prot = (protocol == null) ? new Protocol(3) : protocol;
            // 1 = exclusive, 2 = shared
            int requestedShareMode = exclusive ? 1 : 2;
            synchronized (JPCSCTerminalImpl.class) {
                checkContextEstablished();
                cardHandle = jpcsc.connect(contextHandle, name, requestedShareMode, prot);
                // This counter covers all instances and is what releaseContext checks.
                connectionCount++;
            }
            // update state
            readerState.setProtocol(prot);
            readerState.setSharingMode(requestedShareMode);
        }
        return cardHandle;
    }

    /**
     * Disconnects from the card present in the smartcard terminal. After disconnect another connection to another card
     * can be established.
     *
     * @throws PCSCException Thrown if any error occurs while disconnecting from a card
     */
    @Override
    public synchronized void disconnect(int disposition) throws PCSCException, IllegalStateException {
        checkConnectionEstablished();
        // The keep-alive runnable is stopped before the handle is dropped.
        setKeepAliveRunnableDeactivated();
        jpcsc.disconnect(cardHandle, disposition);
        synchronized (JPCSCTerminalImpl.class) {
            connectionCount--;
        }
        cardHandle = 0L;
        readerState.setProtocolValue(0);
        // reset transaction lock after disconnect
        transactionLocked = false;
    }

    /**
     * Checks whether a connection has been established.
     *
     * @return <code>true</code> if a connection has been established.
     */
    @Override
    public boolean isConnected() {
        return cardHandle != 0L;
    }

    /** timeout for transaction to be gained, in milliseconds */
    private static final int BEGIN_TX_TIMEOUT = 10000;

    /**
     * Locks the reader into a transaction with exclusive access to the card. This is helpful when two (or more) PC/SC
     * <code>transmit</code> calls are directly following each other.
     *
     * @return <code>true</code> if the transaction lock was gained
     */
    @Override
    public boolean beginTransaction() throws IllegalStateException {
        return beginTransaction(BEGIN_TX_TIMEOUT);
    }

    /**
     * Locks the reader into a transaction with exclusive access to the card. This is helpful when two (or more) PC/SC
     * <code>transmit</code> calls are directly following each other.
     *
     * @return <code>true</code> if the transaction lock was gained
     */
    @Override
    public boolean beginTransaction(final int timeout) throws IllegalStateException {
        synchronized (this) {
            // Transactions are not re-entrant: a second begin without an end throws, even on the
            // same thread.
            if (transactionLocked) {
                throw new IllegalStateException("terminal already locked");
            }
            checkConnectionEstablished();
            try {
                jpcsc.beginTransaction(cardHandle, timeout);
                transactionLocked = true;
                setKeepAliveRunnableActive();
            } catch (PCSCException e) {
                setKeepAliveRunnableDeactivated();
                // card was reset (0x80100068)
                if (e.getCode() == -2146434968L) {
                    try {
                        // After a reset the handle is reconnected with the stored share mode and
                        // protocol. The transaction itself is not retried, so false is returned
                        // and the caller must begin again.
                        jpcsc.reconnect(cardHandle,
                                            readerState.getSharingMode(),
                                            readerState.getProtocol(),
                                            0);
                    } catch (PCSCException e1) {
                        throw new IllegalStateException(
                                "state of card not recoverable, reconnect failed, giving up");
                    } catch (IllegalArgumentException e1) {
                        LOG.debug("", e1);
                    }
                }
                transactionLocked = false;
            }
        }
        return transactionLocked;
    }

    private void setKeepAliveRunnableActive() {
        this.transactionKeepAliveRunnable.setActive(true);
    }

    /**
     * Unlocks the transaction on the card. If there is no transaction locked an <code>IllegalStateException</code> is thrown.
     *
     * @return <code>true</code> if the transaction lock was released
     */
    @Override
    public synchronized boolean endTransaction() throws IllegalStateException {
        if (!transactionLocked) {
            throw new IllegalStateException("no transaction lock existing");
        }
        boolean result = false;
        try {
            // The keep-alive runnable is stopped before the lock is given up.
            setKeepAliveRunnableDeactivated();
            jpcsc.endTransaction(cardHandle, 0);
            transactionLocked = false;
            result = true;
        } catch (PCSCException e) {
            // card removed (0x80100069) or reset (0x80100068): the lock is gone anyway
            if (e.getCode() == -2146434967L || e.getCode() == -2146434968L) {
                result = true;
                transactionLocked = false;
            } else {
                // Other errors leave transactionLocked true, so endTransaction can be called
                // again.
                result = false;
            }
        }
        return result;
    }

    private void setKeepAliveRunnableDeactivated() {
        this.transactionKeepAliveRunnable.setActive(false);
    }

    @Override
    public boolean isTransactionLocked() {
        return transactionLocked;
    }

    /**
     * Sends a data buffer to the smartcard reader. A connection to the reader has to be established before.
     *
     * @param command Data buffer that is sent to the smartcard reader.
     * @returns The data buffer that is returned by the smartcard reader.
     * @throws PCSCException Thrown by errors in the call of the <code>Transmit</code> function of the PC/SC interface.
     */
    @Override
    public byte[] transmit(byte[] command) throws PCSCException, IllegalStateException, IllegalArgumentException {
        return transmit(command, 2048);
    }

    /**
     * Sends a data buffer to the smartcard reader. A connection to the reader has to be established before.
     *
     * @param command Data buffer that is sent to the smartcard reader.
     * @param responseBufferSize data buffer size.
     * @returns The data buffer that is returned by the smartcard reader.
     * @throws PCSCException Thrown by errors in the call of the <code>Transmit</code> function of the PC/SC interface.
     */
    @Override
    public synchronized byte[] transmit(final byte[] command, int responseBufferSize) throws PCSCException, IllegalStateException, IllegalArgumentException {
    	// The access time is refreshed before the connection check, even when the call then fails.
    	this.transactionKeepAliveRunnable.updateAccessTime();
        checkConnectionEstablished();
        // 2 = T1
        if (readerState.getProtocolValue() == 2) {
            return jpcsc.transmit(cardHandle, readerState.getProtocol(), command, responseBufferSize);
        } else {
            return t0Transmit(command, responseBufferSize);
        }
    }

    /**
     * Calls the <code>Control</code> function of the PC/SC interface to send terminal specific control codes.
     *
     * @param controlCode Control code for sending data buffer to reader.
     * @param cmd Data buffer that is sent to the terminal.
     * @returns The data buffer that is returned by the terminal.
     * @throws PCSCException Thrown by errors in the call of the <code>Transmit</code> function of the PC/SC interface.
     */
    @Override
    public synchronized byte[] sendTerminalCommand(final int controlCode, final byte[] cmd) throws PCSCException, IllegalStateException {
        return sendTerminalCommand(controlCode, cmd, 2048);
    }

    /**
     * Calls the <code>Control</code> function of the PC/SC interface to send terminal specific control codes.
     *
     * @param controlCode Control code for sending data buffer to reader.
     * @param cmd Data buffer that is sent to the terminal.
     * @returns The data buffer that is returned by the terminal.
     * @throws PCSCException Thrown by errors in the call of the <code>Transmit</code> function of the PC/SC interface.
     */
    @Override
    public synchronized byte[] sendTerminalCommand(final int controlCode, final byte[] cmd, int responseBufferSize) throws PCSCException, IllegalStateException, IllegalArgumentException {
        checkConnectionEstablished();
        this.transactionKeepAliveRunnable.updateAccessTime();
        return jpcsc.control(cardHandle, controlCode, cmd, responseBufferSize);
    }

    /**
     * If the connection is in a T0 protocol this transmit will handle the naturally occurring Case4 APDUs. The if the
     * communication
     * is running over a T1 protocol no special handling is needed and a simple PC/SC transmit is done.
     *
     * @param command Data buffer that is sent to the smartcard reader.
     * @param resultBufferSize data buffer size.
     * @returns The data buffer that is returned by the smartcard reader.
     * @throws PCSCException Thrown by errors in the call of the <code>Transmit</code> function of the PC/SC interface.
     */
    @SuppressWarnings("fallthrough")
    private byte[] t0Transmit(byte[] command, final int resultBufferSize) throws PCSCException, IllegalArgumentException {
        byte[] apduCommand = command;
        byte[] responseData = null;
        int commandLength = apduCommand.length;
        // get Le which is the length of the expected response
        int le = 0;
        // Byte 4 is read unsigned and 0 means 256. For case 3 and case 4 this byte is really Lc,
        // which is why the checks below compare it with the total length.
        if (commandLength > 4) {
            le = apduCommand[4];
            le = convertByte(le);
            if (le == 0) {
                le = 256;
            }
        }
        int caseAPDU = 0;
        // four bytes => case 1
        if (commandLength == 4) {
            caseAPDU = 1;
            //five bytes => case 2s
        } else if (commandLength == 5) {
            caseAPDU = 2;
            le = apduCommand[4];
            //Lc and data, no Le ==> case 3s
        } else if (le + 5 == commandLength) {
            caseAPDU = 3;
            //le and lc are present ==> case 4s
        } else if (le + 5 + 1 == commandLength) {
            caseAPDU = 4;
            le = convertByte(apduCommand[apduCommand.length - 1]);
            byte[] sendBuffer = new byte[apduCommand.length - 1];
            System.arraycopy(apduCommand, 0, sendBuffer, 0, sendBuffer.length);
            apduCommand = sendBuffer;
            // extended APDUs
            // command has three bytes of length
            // if the first byte is not zero.... fancy APDU we can not handle
        } else if (apduCommand[4] != 0) {
            throw new IllegalArgumentException("Did not recognize the APDU command");
            //extended APDU
        } else {
            //case 2e
            if (commandLength == 7) {
                // Because byte 4 is zero, this BigInteger is never negative and equals bytes 5 and
                // 6 read as an unsigned 16-bit value.
                BigInteger leExtended = new BigInteger(new byte[]{apduCommand[4], apduCommand[5], apduCommand[6]});
                caseAPDU = 2;
                le = leExtended.intValue();
                //case 3e
            } else {
                BigInteger lcExtended = new BigInteger(new byte[]{apduCommand[4], apduCommand[5], apduCommand[6]});
                // Extended case 3 is 4 header bytes, 3 length bytes and Lc data bytes. Case 4 adds
                // a 2-byte Le, and unlike the short form the command is sent untrimmed.
                if (lcExtended.intValue() + 3 + 4 == commandLength) {
                    caseAPDU = 3;
                    le = lcExtended.intValue();
                    //case 4e
                } else if (lcExtended.intValue() + 3 + 4 + 2 == commandLength) {
                    caseAPDU = 4;
                    le = ((apduCommand[commandLength - 2] & 0xFF) << 8) | (apduCommand[commandLength - 1] & 0xFF);
                    //unforseeable state of confusion had arrived
                } else {
                    throw new IllegalArgumentException("Did not recognize the APDU command");
                }
            }
        }

        this.transactionKeepAliveRunnable.updateAccessTime();
        responseData = jpcsc.transmit(cardHandle, readerState.getProtocol(), apduCommand, resultBufferSize);

        checkNonNullResponse(responseData);
        switch (caseAPDU) {
            case 2:
                // SW1 6C means a wrong Le, and SW2 gives the available length. The command is
                // resent with Le set to SW2 and trimmed back if the caller asked for fewer bytes.
                // Example: Le 0x10 and reply 6C 20 lead to a resend with Le 0x20; the first 16
                // data bytes plus the two status bytes are kept, 18 bytes in all.
                if (responseData[responseData.length - 2] == (byte) 0x6c) {
                    int availableLen = convertByte(responseData[responseData.length - 1]);
                    if (availableLen == 0) {
                        availableLen = 256;
                    }
                    int requestedLen = convertByte(le);
                    if (requestedLen == 0) {
                        requestedLen = 256;
                    }
                    // In case 2 apduCommand is still the caller's array, so this write also
                    // changes the caller's command.
                    apduCommand[4] = responseData[responseData.length - 1];
                    responseData = jpcsc.transmit(cardHandle, readerState.getProtocol(), apduCommand, resultBufferSize);
                    checkNonNullResponse(responseData);
                    if (requestedLen < availableLen) {
                        byte[] trimmed = new byte[requestedLen + 2];
                        System.arraycopy(responseData, 0, trimmed, 0, requestedLen);
                        System.arraycopy(responseData, responseData.length - 2, trimmed, requestedLen, 2);
                        responseData = new byte[trimmed.length];
                        System.arraycopy(trimmed, 0, responseData, 0, trimmed.length);
                    }
                }
                break;
            case 4:
                StringBuffer sb = new StringBuffer("Case 4  + ISO TPDU support :  ");
                sb.append(tpduUsesISO).append("  status returned by the card ");
                sb.append(responseData[responseData.length - 2]);
                // SW1 61 or 9F means more data is waiting. 90 counts only when tpduUsesISO is set;
                // with it unset, a 90 reply is returned as it is.
                if (responseData[responseData.length - 2] == (byte) 0x61
                        || ((responseData[responseData.length - 2] == (byte) 0x90) && tpduUsesISO)
                        || (responseData[responseData.length - 2] == (byte) 0x9f)) {
                    // A 90 reply that already carries data needs no GET RESPONSE.
                    if (responseData.length > 2) {
                        if (responseData[responseData.length - 2] == (byte) 0x90) {
                            break;
                        }
                    }

                    // GET RESPONSE to fetch the remaining data
                    byte[] getResponseApdu = new byte[5];
                    // GET RESPONSE reuses the class byte of the command that was sent.
                    getResponseApdu[0] = apduCommand[0];
                    getResponseApdu[1] = (byte) 0xc0;
                    getResponseApdu[2] = 0;
                    getResponseApdu[3] = 0;
                    int leValue = convertByte(le);
                    if (le == 0) {
                        leValue = 256;
                    }
                    // (byte) 256 is 0, which in a short Le stands for 256.
                    getResponseApdu[4] = (byte) le;
                    // For 61 and 9F, SW2 is the number of bytes waiting, and a smaller count
                    // replaces Le. Example: le 32 and reply 61 10 give an Le of 16.
                    if (responseData[responseData.length - 2] != (byte) 0x90) {
                        if (convertByte(responseData[responseData.length - 1]) < leValue) {
                            getResponseApdu[4] = responseData[responseData.length - 1];
                        }
                    }
                    responseData = jpcsc.transmit(cardHandle, readerState.getProtocol(), getResponseApdu, resultBufferSize);
                    checkNonNullResponse(responseData);
                    // The GET RESPONSE answer gets the same 6C resend-and-trim handling as case 2.
                    if (responseData[responseData.length - 2] == (byte) 0x6c) {
                        // Incase the Le doesn't match the returned data length ,Below code is used to handle 6c element
                        int availableLength = convertByte(responseData[responseData.length - 1]);
                        leValue = convertByte(le);
                        if (leValue == 0) {
                            leValue = 256;
                        }
                        getResponseApdu[4] = responseData[responseData.length - 1];
                        responseData = jpcsc.transmit(cardHandle, readerState.getProtocol(), getResponseApdu, resultBufferSize);
                        checkNonNullResponse(responseData);
                        if (leValue < availableLength) {
                            byte[] trimmedResult = new byte[leValue + 2];
                            System.arraycopy(responseData, 0, trimmedResult, 0, leValue);
                            System.arraycopy(responseData, responseData.length - 2, trimmedResult, leValue, 2);
                            responseData = new byte[trimmedResult.length];
                            System.arraycopy(trimmedResult,
                                    0,
                                    responseData,
                                    0,
                                    trimmedResult.length);
                        }
                    }
                }
                break;
        }
        return responseData;
    }

    /**
     * Converts a byte value to a int value. Negative values will be handled as 128 to 255.
     * @param b byte value to be converted
     * @return int value
     */
    private static int convertByte(int b) {
        // This equals b & 0xFF, so only the low 8 bits count. Example: -1 gives 255 and 256 gives
        // 0.
        int result = b & 127;
        if ((b & 128) == 128) {
            result += 128;
        }
        return result;
    }

    private static void checkNonNullResponse(byte[] response)
            throws IllegalArgumentException {
        if (response == null) {
            throw new IllegalArgumentException("No response from reader");
        }
    }

    private static void checkContextEstablished() throws IllegalStateException {
        if (contextHandle == 0L) {
            throw new IllegalStateException("no context established");
        }
    }

    private void checkConnectionEstablished() throws IllegalStateException {
        if (cardHandle == 0L) {
            throw new IllegalStateException("no connection established");
        }
    }

    /**
     * destroy terminal instance.   !!!!  no further method calls allowed on instance after destroying it.
     */
     public synchronized void destroy() {
        // An open transaction is ended while the keep-alive runnable still exists.
        if (this.transactionLocked) {
            this.endTransaction();
        }
        WindowsPCSCTransactionManagementRunnable.removeKeyAliveRunnable(name);
        this.transactionKeepAliveRunnable.shutdown();
        if (isConnected()) {
        	try {
        		disconnect(0);
			} catch (PCSCException e) {
			}
        }
        this.transactionKeepAliveRunnable = null;
        // The last instance to unregister releases the shared context. Errors such as other live
        // connections are only logged.
        synchronized (JPCSCTerminalImpl.class) {
            existingTerminalNames.remove(this.name);
            if (existingTerminalNames.isEmpty()) {
                try {
                    releaseContext();
                } catch (Exception ex) {
                    LOG.error("error releasing PC/SC context:" + ex.getMessage(), ex);
                }
            }
        }
        // After this the name is null and the instance must not be used again.
        this.name = null;
    }

    @Override
    public Response processCommand(int slot, Command cardCommand, TerminalParameters terminalParameters)
            throws BTerminalException, IllegalArgumentException {
        if (terminalParameters == null) {
            throw new IllegalArgumentException("terminalParameters must not be null");
        } else if (terminalParameters.getPinParameters() == null) {
            throw new IllegalArgumentException("pinParameters (in terminalParameters) must not be null");
        } else if (terminalParameters.getDialog() == null) {
            throw new IllegalArgumentException("dialog (in terminalParameters) must not be null");
        }
        PinVerifyParameters pvp = terminalParameters.getPinParameters();

        if (cardCommand != null) {
            // A template already in the parameters must match the command bytes exactly. Otherwise
            // the command bytes become the template, which changes the caller's parameters.
            if (pvp.getTemplate() != null && !ByteUtil.equals(pvp.getTemplate(), cardCommand.getBytes())) {
                throw new IllegalArgumentException("inconsistency: cardCommand and template in terminalParameters differ");
            } else {
                pvp.setTemplate(cardCommand.getBytes());
            }
        }

        // only a PC/SC 2.0 handler is used
        if (this.structureHandler == null) {
            structureHandler = Pcsc20PinStructureHandlerFactory.getHandler(this.name);
        }
        AbstractPinStructure aps = structureHandler.buildPinOperationStructure(pvp);
        byte[] res = null;
        try {
            res = sendPinTerminalCmd(aps, terminalParameters.getDialog());
        } catch (PCSCException e) {
            // throw only BTerminalException instances
            throw new BTerminalException(e);
        }
        return convert(res);
    }

    private byte[] sendPinTerminalCmd(AbstractPinStructure aps, BTerminalDialog chvDialog) throws PCSCException, BTerminalException, IllegalArgumentException, IllegalStateException {
        if (aps == null) {
            throw new IllegalArgumentException("pin structure instance required, must not be null");
        } else if (chvDialog == null) {
            throw new IllegalArgumentException("dialog instance required, must not be null");
        }
        // Features can still be null if the constructor could not open a context or connect to the
        // reader.
        if (this.features == null || this.features == Pcsc20Features.NO_FEATURES_CREATED_WHEN_CARD_INSERTED) {
            this.createPcsc20Features();
        }
        if (this.features == null) {
            throw new BTerminalException(new IllegalStateException("no features available for terminal " + this.name));
        }
        boolean verify = true;
        if (aps instanceof PinModifyStructure) {
            verify = false;
        }
        LOGGER.debug("PV/PM CMD : " + HexUtil.hexify(aps.getEncoded()));
        Object monitor = null;
        boolean useDirect = this.features.usePCSCVerifyModifyDirect(this.name, verify);
        byte[] rc = null;
        try {
            monitor = chvDialog.showReaderMessage();
            // PM - modify pin start / finish (feature 3)
            if (!useDirect && !verify && this.features.isFeatureSupported(Pcsc20Features.FEATURE_MODIFY_PIN_START)) {
                int okCountMax = 3;
                int codeStart = this.features.getModifyPINStart().valueAsNumber().intValue();
                int codeFinish = this.features.getModifyPINFinish().valueAsNumber().intValue();
                String descShort = "PM";
                String descStart = "perform modification - modify pin start";
                String descFinish = "perform modification - modify pin finish";
                return doVerifyOrModifyStartFinish(aps, chvDialog, monitor, okCountMax, codeStart, codeFinish, descShort, descStart, descFinish);
                // PV - verify pin start / finish (feature 1)
            } else if (!useDirect && verify && this.features.isFeatureSupported(Pcsc20Features.FEATURE_VERIFY_PIN_START)) {
                int okCountMax = 1;
                int codeStart = this.features.getVerifyPINStart().valueAsNumber().intValue();
                int codeFinish = this.features.getVerifyPINFinish().valueAsNumber().intValue();
                String descShort = "PV";
                String descStart = "perform verification - verify pin start";
                String descFinish = "perform verification - verify pin finish";
                return doVerifyOrModifyStartFinish(aps, chvDialog, monitor, okCountMax, codeStart, codeFinish, descShort, descStart, descFinish);
            } else if (!verify && this.features.isFeatureSupported(Pcsc20Features.FEATURE_MODIFY_PIN_DIRECT)) {
                LOGGER.debug("PM CMD [perform modification - modify pin direct]: " + HexUtil.hexify(aps.getEncoded()));
                rc = sendTerminalCommand(this.features.getModifyPINDirect().valueAsNumber().intValue(), aps.getEncoded());
                LOGGER.debug("PM RES [perform modification - modify pin direct]: " + HexUtil.hexify(rc));
                LOGGER.debug("RES: " + HexUtil.hexify(rc));
                return rc;
            } else if (verify && this.features.isFeatureSupported(Pcsc20Features.FEATURE_VERIFY_PIN_DIRECT)) {
                LOGGER.debug("PV CMD [perform verification - verify pin direct]: " + HexUtil.hexify(aps.getEncoded()));
                rc = sendTerminalCommand(this.features.getVerifyPINDirect().valueAsNumber().intValue(), aps.getEncoded());
                LOGGER.debug("PV RES [perform verification - verify pin direct]: " + HexUtil.hexify(rc));
                return rc;
            }
        } finally {
            // The reader message is hidden on every path, including exceptions.
            if (monitor != null) {
                chvDialog.hideReaderMessage(monitor);
            }
        }
        // This is reached only when the reader offers none of the four methods; the dialog is
        // already hidden by then.
        throw new IllegalArgumentException("illegal execution");
    }

    private byte[] doVerifyOrModifyStartFinish(AbstractPinStructure aps, BTerminalDialog chvDialog, Object monitor, int okCountMax, int codeStart, int codeFinish, String descShort, String descStart, String descFinish) throws PCSCException {
        int okCount = 0;
        BEnhancedTerminalDialog enhancedDialog = null;
        if (BEnhancedTerminalDialog.class.isInstance(chvDialog)) {
            enhancedDialog = (BEnhancedTerminalDialog) chvDialog;
            // In CARD_INIT_2 mode one confirmation counts as already given, so one fewer ENTER
            // ends the loop.
            if (enhancedDialog.getMode() == BDialogMode.CARD_INIT_2) {
                okCount = 1;
            }
        }
        byte[] rc = null;
        // No other code holds this local object, so each wait is a pause of about
        // GET_KEY_PRESSED_DELAY, and one poll round takes about 100 ms.
        Object lock = new Object();
        // The budget covers every ENTER still expected. Example: modify with CARD_INIT_2 leaves 3
        // - 1 = 2 timeouts.
        long timeout = calculateTimeout(aps.getEncoded()) * (okCountMax - okCount);
        byte key = 0;

        int len = 0;

        // Get pin properties
        if (this.features.isFeatureSupported(Pcsc20Features.FEATURE_IFD_PIN_PROPERTIES)) {
            LOGGER.debug("CMD: [get ifd pin properties]");
            rc = sendTerminalCommand(this.features.getIFDPINProperties().valueAsNumber().intValue(), new byte[0]);
            LOGGER.debug("RES [get ifd pin properties]: " + HexUtil.hexify(rc));
        }

        // Execute start
        LOGGER.debug(descShort + " CMD [" + descStart + "]: " + HexUtil.hexify(aps.getEncoded()));
        this.transactionKeepAliveRunnable.updateAccessTime();
        rc = sendTerminalCommand(codeStart, aps.getEncoded());
        LOGGER.debug(descShort + " RES [" + descStart + "]: " + HexUtil.hexify(rc));

        long start = System.currentTimeMillis();
        long now = 0;
        // while not timed out and verify not okay
        synchronized (lock) {
            try {
                // The loop also ends as soon as the connection is gone.
                while ((now = System.currentTimeMillis()) - start <= timeout && this.isConnected()) {
                    try {
                        lock.wait(GET_KEY_PRESSED_DELAY);
                    } catch (InterruptedException e) {
                        break;
                    }

                    // get key pressed
                    rc = sendTerminalCommand(this.features.getGetKeyPressed().valueAsNumber().intValue(), new byte[0]);
                    if (ArrayUtil.isNullOrEmpty(rc)) {
                        // not implemented or invalid response => abort
                        break;
                    }

                    try {
                        lock.wait(GET_KEY_PRESSED_DELAY);
                    } catch (InterruptedException e) {
                        break;
                    }
                    key = rc[0];
                    if (key == NO_KEY) {
                        // With no key pressed the display is not updated.
                        continue;
                    } else if (key == VALID_KEY /*DS8_KEY_PLUS*/) {
                        len++;
                    } else if (key == OK_KEY /*DS8_KEY_ENTER*/) {
                        // ENTER closes one PIN entry, and the digit count restarts for the next
                        // entry.
                        okCount++;
                        if (okCount == okCountMax) {
                            break;
                        } else {

                            // update display
                            if (enhancedDialog != null) {
                                enhancedDialog.displayMessage(monitor, okCount);
                            }
                            len = 0;
                        }
                    } else if (key == CANCEL_KEY /*DS8_KEY_CANCEL*/) {
                        break;
                    } else if (key == BSPACE /*DS8_KEY_CLEAR*/) {
                        if (len == 0) {
                            // CLEAR on an empty entry is ignored, so len never goes below zero.
                            continue;
                        }
                        len--;
                    } else if (key == ALLC_KEY /*DS8_KEY_CORRECT*/) {
                        len = 0;
                    } else if (key == ERROR /*DS8_KEY_ERROR*/) {
                        LOGGER.debug("error indicated by terminal...");
                        break;
                    } else {
                        LOGGER.debug("unknown return of reader: " + HexUtil.hexify(rc));
                        break;
                    }
                    // The dialog receives only the digit count, never key values.
                    chvDialog.pseudoDisplay(len);
                }
            } catch (PCSCException e) {
                LOGGER.debug("communication with terminal failed: " + e.getMessage());
            }
        }

        // Execute finish
        LOGGER.debug(descShort + " CMD: [" + descFinish + "]");
        // Finish is sent after every way out of the loop, including ENTER, cancel, error, timeout
        // and interrupt, and its reply is the result.
        rc = sendTerminalCommand(codeFinish, new byte[0]);
        LOGGER.debug(descShort + " RES [" + descFinish + "]: " + HexUtil.hexify(rc));
        return rc;
    }

    private static final Log LOGGER = LogFactory.getLog(JPCSCTerminalImpl.class);

    /**
     * Bytes 0 and 1 of the encoded PIN structure are read unsigned and scaled to milliseconds.
     * Example: 30 and 15 give 30000 + 12 * 15000 = 210000 ms. With both at 255 the result is
     * 3315000, which still fits an int.
     */
    private static long calculateTimeout(byte[] cmd) {
        int delayInput = cmd[0];
        // if byte is negative it is really > 128
        if (delayInput < 0) {
            delayInput += 256;
        }
        int delayKey = cmd[1];
        // if byte is negative it is really > 128
        if (delayKey < 0) {
            delayKey += 256;
        }
        // input timeout plus TIMEOUT_KEY_COUNT_FACTOR key timeouts, in milliseconds
        return delayInput * MILLISECONDS_FACTOR + TIMEOUT_KEY_COUNT_FACTOR * delayKey * MILLISECONDS_FACTOR;
    }

    /**
     * This opens its own short-lived connection to read the reader features. The handle is neither
     * stored in cardHandle nor counted in connectionCount, and the finally block disconnects it.
     */
    private void createPcsc20Features() {
        Pcsc20Features result = null;
        long context = 0L;
        try {
            // A failure here leaves features null, so getFeatures and sendPinTerminalCmd try again
            // later.
            context = this.establishContext();
        } catch (PCSCException e1) {
            return;
        }
        Protocol prot = new Protocol(3);
        long handle = 0;
        try {
            // connect direct
            try {
                // Share mode 3 is tried first and shared mode 2 is the fallback. If both fail,
                // features stay null.
                handle = jpcsc.connect(context,
                        name,
                        3,
                        prot);
            } catch (PCSCException e) {
                // direct connect failed, try shared connect
                try {
                    handle = jpcsc.connect(context,
                            name,
                            2,
                            prot);
                } catch (PCSCException e1) {
                    return;
                }

            }

            byte[] featureResponse = null;
            List<Integer> ioFeatureRequestControlCodes = Pcsc20Features.getCM_IOCTL_GET_FEATURE_REQUEST();
            // If there is no code list, features are left as they were.
            if (ioFeatureRequestControlCodes != null) {
                int controlCode = -1;
                // Each known request code is tried in turn, and the first non-null reply, even an
                // empty one, is used.
                for (int i = 0; i < ioFeatureRequestControlCodes.size(); i++) {
                    controlCode = ioFeatureRequestControlCodes.get(i);
                    try {
                        LOGGER.debug("getFeatures - requesting features: " + (controlCode == CM_IOCTL_GET_FEATURE_REQUEST_WINDOWS ? "windows" : "linux/pcsc-lite"));
                        featureResponse = jpcsc.control(handle, controlCode, null, 2048);
                        LOGGER.debug("getFeatures - response: " + HexUtil.hexify(featureResponse));
                    } catch (PCSCException e1) {
                        // no result received from terminal ...
                        featureResponse = null;
                    }
                    LOGGER.debug("getFeatures requested - analyze result");
                    if (featureResponse != null && featureResponse.length >= 0) {
                        LOGGER.debug("getFeatures - using response: " + HexUtil.hexify(featureResponse));
                        break;
                    } else {
                        LOGGER.debug("getFeatures - loop and try next request code");
                    }
                }
                // featureResponse is null here only if every request code failed.
                if (featureResponse != null) {
                    result = new Pcsc20Features(featureResponse);
                    if (result.isFeatureSupported(Pcsc20Features.FEATURE_EXECUTE_PACE)) {
                        try {

                            // PACE capabilities are optional; a failed query leaves them null
                            // without dropping the other features.
                            byte[] paceCapabilities = jpcsc.control(handle, result.getExecutePACE().valueAsNumber(), HexUtil.parse("010000"), 2048);
                            result.setPaceCapabilities(new PaceCapabilities(paceCapabilities));
                        } catch (PCSCException e) {
                            result.setPaceCapabilities(null);
                        }
                    }
                    this.features = result;
                    return;
                }
                // When every request code failed, a placeholder is stored; getFeatures tries again
                // (e.g. when a card is inserted).
                result = Pcsc20Features.NO_FEATURES_CREATED_WHEN_CARD_INSERTED;
                this.features = result;
            }
        } finally {
            // disconnect ...
            if (handle != 0) {
                try {
                    jpcsc.disconnect(handle, 0);
                } catch (PCSCException disconnectError) {
                    LOG.debug("disconnection failed", disconnectError);
                }
            }
        }
    }

    /**
     * provide information about features of terminal.
     * @return information about features of terminal if present at all, otherwise null
     */
    @Override
    public Pcsc20Features getFeatures() {
        if (this.features == null || this.features == Pcsc20Features.NO_FEATURES_CREATED_WHEN_CARD_INSERTED) {
            this.createPcsc20Features();
        }
        return this.features;
    }

    private WindowsPCSCTransactionManagementRunnable transactionKeepAliveRunnable;
    /** delay in milliseconds between the waits of the key polling loop */
    public static final int GET_KEY_PRESSED_DELAY = 50;
    
    // timeout calculation
    private final static int TIMEOUT_KEY_COUNT_FACTOR = 12;
    private final static int MILLISECONDS_FACTOR = 1000;

    private Pcsc20PinStructureHandler structureHandler = null;
    private Pcsc20Features features = null;

	@Override
	public long getCurrentContextHandle() {
		return contextHandle;
	}

	/**
	 * Returns the shared static handle, or 0 when no context is established.
	 */
	public static long getSystemContextHandle() {
		return contextHandle;
	}

}
