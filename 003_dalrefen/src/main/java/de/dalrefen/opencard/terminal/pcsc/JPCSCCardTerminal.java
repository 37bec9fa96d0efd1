package de.dalrefen.opencard.terminal.pcsc;

import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.impl.TerminalParametersImpl;
import de.dalrefen.basecard.terminal.pcsc.PCSCTerminal;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.basecard.terminal.pcsc.impl.JPCSCTerminalImpl;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSCException;
import de.dalrefen.jni.pcsc.PCSCReaderState;
import de.dalrefen.userconf.xml.SCDriverTypes;
import de.dalrefen.userconf.xml.TerminalType;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;

/**
 * OCF card terminal implementation based on PCSC access via
 * {@link de.dalrefen.java.pcsc.PCSC} implementation.
 *
 */
public class JPCSCCardTerminal extends PCSCCardTerminal {

    // ======================================================================
    // INSTANCE VARIABLES
    private PCSCTerminal innerTerminal = null;

    // ======================================================================
    // INITIALIZATION

    /**
     * Creates the terminal with one slot, backed by a
     * {@link JPCSCTerminalImpl} for the given reader name.
     */
    protected JPCSCCardTerminal(String primaryname, String secondaryname,
            TerminalType tt) throws CardTerminalException {
        // The driver type handed to the base class is always the PC/SC driver name. The reader
        // name is what binds the inner terminal to one physical reader.
        super(primaryname, SCDriverTypes.PCSC.name(), secondaryname, tt);

        // Create an inner terminal
        innerTerminal = new JPCSCTerminalImpl(primaryname);

        // If this yields null or NO_FEATURES_CREATED_WHEN_CARD_INSERTED, cardInserted(int) asks the inner terminal
        // again each time a card is reported.
        pcsc20features = innerTerminal.getFeatures();

        // Exactly one slot. Every slot ID below is either 0 or not passed on.
        addSlots(1);
        itracer = new Tracer(this, JPCSCCardTerminal.class);
    }

    // ======================================================================
    // METHODS

    // ----------------------------------------------------------------------
    // PCSC METHODS

    /**
     * @param contextHandle
     *            ignored.
     * @see de.dalrefen.java.pcsc.PCSC#getStatus()
     */
    @Override
    public synchronized PCSCReaderState getCardStatus(long contextHandle)
            throws CardTerminalException, IllegalStateException,
            IllegalArgumentException {

        try {
            // The context handle argument is not used; the inner terminal works with its own
            // context.
            return innerTerminal.getStatus();
        } catch (PCSCException p) {
            throw translatePcscException(p);
        }
    }

    /**
     * @param contextHandle
     *            the {@link de.dalrefen.java.pcsc.PCSC} context handle.
     * @param slotid
     *            the slot to get the status for.
     * @return the reader state, or null if no ATR is present.
     * @see de.dalrefen.java.pcsc.PCSC#getStatus()
     */
    @Override
    public synchronized PCSCReaderState getStatus(long contextHandle, int slotid)
            throws CardTerminalException, IllegalStateException,
            IllegalArgumentException {
        PCSCReaderState status = null;
        try {
            status = innerTerminal.getStatusChange(slotid);
        } catch (PCSCException p) {
            throw translatePcscException(p);
        }

        // a card counts as present only if it delivered an ATR
        byte[] atr = status.getATR();
        // An empty ATR counts the same as a missing one. cachedCardStatus is the presence flag
        // that resetSlot, internalReset, powerUpCard and close rely on, so every status query
        // updates it.
        if (atr != null && atr.length > 0) {
            cachedCardStatus = true;
            return status;
        } else {
            cachedCardStatus = false;
            return null;
        }
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#establishContext()
     * @see #releaseContext(long)
     */
    @Override
    public long establishContext() throws PCSCException {
        return innerTerminal.establishContext();
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#releaseContext()
     * @see #establishContext
     */
    @Override
    public void releaseContext(long contextHandle) throws PCSCException,
            IllegalStateException, IllegalArgumentException {
        // The handle argument is not passed on; the inner terminal releases its own current
        // context.
        innerTerminal.releaseContext();

        // Tell the cached card status that it's in fact out of bounds
        // now
        cardHandle = 0;
        // shareMode 0 means no connection. A later reconnect that tests shareMode == 1 then
        // connects shared.
        shareMode = 0;
    }

    /**
     * Shortcut for {@link #connect(long, int, boolean, Protocol)}. Tries to
     * auto-select a protocol supported by both host and card. The
     * <code>contextHandle</code> parameter will be ignored.<br />
     * We recommend to use {@link #connect(long, int, boolean, Protocol)} which
     * allows the specification of the protocol.
     */
    @Override
    public long connect(long contextHandle, int slotID, boolean exclusive)
            throws CardTerminalException, IllegalStateException {
        // A null protocol leaves the protocol choice to the inner connect.
        return connect(contextHandle, slotID, exclusive, null);
    }

    /**
     * @param contextHandle
     *            ignored.
     * @param slotID
     *            the slot to power up.
     * @param exclusive
     *            indicates whether the connection should be exclusive.
     * @param protocol
     *            specifies the protocol to be used. Protocol is automatically
     *            determined if protocol is null.
     * @see de.dalrefen.java.pcsc.PCSC#connect(Protocol)
     */
    @Override
    public long connect(long contextHandle, int slotID, boolean exclusive,
            Protocol protocol) throws CardTerminalException, IllegalStateException {
        // This only connects when cachedCardStatus is true. Otherwise cardHandle keeps its
        // previous value, which is 0 after any disconnect or context release.
        powerUpCard(slotID, 0, 0, exclusive, protocol);

        return cardHandle;
    }

    /**
     * The <code>extCardHandle</code> parameter will be ignored. Use
     * {@link #cardDisconnect(int)} instead.
     * @see de.dalrefen.java.pcsc.PCSC#disconnect(int)
     */
    @Override
    public void disconnect(long extCardHandle, int disposition)
            throws CardTerminalException, IllegalStateException {
        cardDisconnect(disposition);
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#disconnect(int)
     */
    @Override
    public void cardDisconnect(int disposition) throws CardTerminalException,
            IllegalStateException {
        try {
            innerTerminal.disconnect(disposition);
        } catch (PCSCException p) {
            throw translatePcscException(p);
        }

        // Tell cached card status that is physically out of bounds now
        cardHandle = 0;
        // These are cleared only after a successful disconnect. If the inner disconnect throws,
        // both keep their old values.
        shareMode = 0;
    }

    /**
     * @return true if Card is physically disconnected
     */
    @Override
    public boolean isConnected() {
        return innerTerminal.isConnected();
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#beginTransaction(int)
     * @see #endTransaction
     * @see #isTransactionLocked
     */
    @Override
    public boolean beginTransaction(long timeout) throws IllegalStateException {
        // The cast to int keeps only the low 32 bits, so timeouts beyond the int range wrap.
        return innerTerminal.beginTransaction((int) timeout);
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#beginTransaction(int)
     * @see #endTransaction
     * @see #isTransactionLocked
     */
    @Override
    public boolean beginTransaction(long cardHandle, long timeout)
            throws IllegalStateException {
        // The cardHandle argument is not used; the lock always applies to the inner terminal's
        // current card.
        return innerTerminal.beginTransaction((int) timeout);
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#endTransaction()
     * @see #beginTransaction(int timeout)
     * @see #isTransactionLocked()
     */
    @Override
    public boolean endTransaction() throws IllegalStateException {
        return innerTerminal.endTransaction();
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#endTransaction()
     * @see #beginTransaction(int timeout)
     * @see #isTransactionLocked()
     */
    @Override
    public boolean endTransaction(long cardHandle) throws IllegalStateException {
        // The cardHandle argument is not used; this ends the inner terminal's current transaction.
        return innerTerminal.endTransaction();
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#isTransactionLocked()
     * @see #beginTransaction(int timeout)
     * @see #endTransaction()
     */
    @Override
    public boolean isTransactionLocked() {
        // innerTerminal is null after close(), so this reports false there instead of throwing.
        return (innerTerminal == null) ? false : innerTerminal
                .isTransactionLocked();
    }

    /**
     * @param contextHandle
     *            ignored.
     * @param slotID
     *            the slot ID.
     * @param capdu
     *            a {@link opencard.core.terminal.CommandAPDU} to send.
     * @param timeoutMilliSec
     *            not used.
     * @see de.dalrefen.java.pcsc.PCSC#transmit(byte[])
     */
    @Override
    public ResponseAPDU transmit(long contextHandle, int slotID,
            CommandAPDU capdu, int timeoutMilliSec)
            throws CardTerminalException, IllegalStateException,
            IllegalArgumentException {
        // The command is rejected here, before any bytes reach the reader.
        if (capdu == null) {
            throw new IllegalArgumentException("command must not be null");
        }

        byte rapdu[] = null;
        try {
            rapdu = innerTerminal.transmit(capdu.getBytes());
        } catch (PCSCException p) {
            throw translatePcscException(p);
        }

        return new ResponseAPDU(rapdu);
    }

    /**
     * {@inheritDoc}
     * @see PCSCCardTerminal#internalSendAPDU(int,
     *      opencard.core.terminal.CommandAPDU, int)
     */
    @Override
    protected ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu,
            int infBytes) throws CardTerminalException, IllegalStateException,
            IllegalArgumentException {
        // ensure that at least one connection is done
        if (cardHandle == 0) {
            // Connecting on demand lets the first APDU after insertion go through without an
            // explicit connect. infBytes ends up as the timeout, which transmit does not use.
            powerUpCard(0, 0);
        }
        return transmit(0, slotID, capdu, infBytes);
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#sendTerminalCommand(int, byte[])
     */
    @Override
    public byte[] sendTerminalCommand(int controlCode, byte commandData[])
            throws CardTerminalException, IllegalStateException {
        byte[] response = null;

        try {
            response = innerTerminal.sendTerminalCommand(controlCode,
                    commandData);
        } catch (PCSCException p) {
            throw translatePcscException(p);
        }

        // A null reply becomes an exception, so callers never receive null.
        if (response == null) {
            throw new CardTerminalException("No response from reader", this);
        }

        return response;
    }

    /**
     * @see de.dalrefen.java.pcsc.PCSC#sendTerminalCommand(byte[])
     */
    @Override
    public byte[] sendTerminalCommand(byte data[]) throws CardTerminalException,
            IllegalStateException {
        // The single-argument form always uses control code 0.
        return sendTerminalCommand(0, data);
    }

    // ----------------------------------------------------------------------
    // CARD TERMINAL METHODS / CONNECTIONS

    /**
     * Disconnects the card with disposition 2 and reconnects it with the
     * current share mode.
     * @param slotID not used.
     */
    @Override
    public void resetSlot(int slotID) throws CardTerminalException,
            IllegalStateException {
        // Nothing happens unless a card is cached as present and connected. The reconnect reuses
        // the last share mode (1 exclusive, anything else shared) and leaves shareMode unchanged.
        if (cachedCardStatus && cardHandle != 0) {
            try {
                // Reset card (disconnect and reconnect).
                innerTerminal.disconnect(2);
                cardHandle = innerTerminal.connect(shareMode == 1);
            } catch (PCSCException p) {
                throw translatePcscException(p);
            }
        }
    }

    /**
     * Establishes a PC/SC context and registers this object at
     * {@link opencard.core.terminal.CardTerminalRegistry}.
     */
    @Override
    public void open() throws CardTerminalException {
        try {
            // The context must exist before registration, because poll() reads the inner
            // terminal's current context handle.
            establishContext();
        } catch (PCSCException p) {
            throw translatePcscException(p);
        }

        // Add myself to CardTerminalRegistry
        CardTerminalRegistry.getRegistry().addPollable(this);

        // Tell internal state that it's open now
        closed = false;
    }

    /**
     * Deregisters this object from
     * {@link opencard.core.terminal.CardTerminalRegistry}, fires a card
     * removed event if a card is present, ends a pending transaction,
     * disconnects the card and destroys the inner terminal.
     * @throws CardTerminalException if the terminal is already closed.
     */
    @Override
    public void close() throws CardTerminalException {
        if (!closed) {
            // Set first so that a poll() entered after this point returns at once.
            closed = true;

            // Deregistering before teardown stops the registry from polling a terminal whose inner
            // terminal is about to become null.
            removePollable();

            // Does this reader contain a card at the moment?
            // In case card stuck within the reader for whatever
            // reason, close and fire event
            if (cachedCardStatus) {
                // This relies on the cached flag and does not query the reader again.
                super.cardRemoved(0);
            }

            // Make sure the transaction counter gets closed if there
            // is any
            if (innerTerminal.isTransactionLocked()) {
                try {
                    // Errors here are swallowed so that disconnect and destroy still run.
                    endTransaction();
                } catch (Exception e) {
                    // Ignore exceptions
                }
            }

            // Terminal did not stuck; remove the card
            if (isConnected()) {
                // cid is dropped before the disconnect, so it is null even if cardDisconnect
                // throws. Disposition 0 is used here.
                cid = null;
                cardDisconnect(0);
            }

            // Only JPCSCTerminalImpl offers destroy(); the constructor always creates that type.
            if (innerTerminal instanceof JPCSCTerminalImpl) {
                ((JPCSCTerminalImpl) innerTerminal).destroy();
            }
            // From here on, open() and every other method that dereferences innerTerminal, except
            // isTransactionLocked, throw NullPointerException.
            innerTerminal = null;
        } else {
            // A second close() always throws.
            throw new CardTerminalException("JPCSCCardTerminal: already closed");
        }
    }

    /**
     * Deregisters this object as pollable from the
     * {@link opencard.core.terminal.CardTerminalRegistry}.
     */
    public void removePollable() {
        synchronized (this) {
            // This takes the same lock as poll(), so removal waits for a running poll to finish.
            CardTerminalRegistry.getRegistry().removePollable(this);
        }
    }

    // ----------------------------------------------------------------------
    // CARD RESETTING

    /**
     * Reconnects the card and creates a new CardID from its ATR. The
     * <code>slotID</code> and <code>flags</code> parameter will be ignored.
     * @see PCSCCardTerminal#internalReset(int, int)
     */
    @Override
    protected CardID internalReset(int slotID, int flags)
            throws CardTerminalException {
        PCSCReaderState status;

        // Check if we have cached card status
        if (cachedCardStatus) {
            // If reconnecting fails, cid stays null, so the next powerUpCard reads the ATR again.
            cid = null; // will be set properly later in this method, when the
            // card is inserted
            try {
                if (cardHandle != 0) {
                    // Disposition 1 is used here, unlike the 2 in resetSlot and powerUpCard.
                    innerTerminal.disconnect(1);
                }
                // Reconnects in the previous share mode. After a disconnect shareMode is 0, which
                // reconnects shared. A null protocol means automatic selection.
                connect(shareMode == 1, null);
            } catch (PCSCException p) {
                throw translatePcscException(p);
            }

            // Obtain ATR and create new CardID
            status = getStatus(0, 0);
            // getStatus already returns null for a missing or empty ATR and refreshes
            // cachedCardStatus as it does so.
            if (status == null || status.getATR() == null) {
                throw new CardTerminalException(
                        "No ATR present. Card badly inserted? ", this);
            } else {
                cid = new CardID(this, 0, status.getATR());
            }
            return cid;
        }

        // When no card is cached as present, this returns null and changes no state.
        return null;
    }

    /**
     * @see opencard.core.terminal.CardTerminal#poll()
     */
    @Override
    public synchronized void poll() throws CardTerminalException,
            IllegalStateException {
        // After close() innerTerminal may be null, so no reader access is attempted.
        if (closed) {
            return;
        }

        // Query reader status
        PCSCReaderState status = getStatus(innerTerminal.getCurrentContextHandle(), 0);

        // status is only read on the insertion branch. It is null when the reader delivered no
        // ATR.
        try {
            // Query card presence
            boolean newStatus = isCardPresent(0);

            // Inform registry if presence status has changed
            // Keep in mind: slot shall be 0 always, because a terminal
            // has only one slot attached to it !!!
            if (cardInserted != newStatus) {
                // Events fire only when presence changes, so repeated polls in the same state stay
                // silent.
                cardInserted = newStatus;

                if (cardInserted) {
                    // a handle still held is the one to the card taken out before: it is
                    // released, so that the new card gets a connection of its own
                    if (cardHandle != 0) {
                        try {
                            cardDisconnect(0);
                        } catch (CardTerminalException e) {
                            cardHandle = 0;
                        }
                    }
                    // New card inserted; generate appropriate CardID
                    cid = new CardID(this, 0, status.getATR());
                    // This calls the override below, which retries feature detection before the
                    // base handling.
                    cardInserted(0);
                } else {
                    super.cardRemoved(0);
                    cid = null;
                }
            }
        } catch (CardTerminalException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public byte[] powerUpCard(int slotID, int flags, int inflen, Boolean exclusive)
            throws CardTerminalException {
        return powerUpCard(slotID, flags, inflen, exclusive, null);
    }

    /**
     * @see PCSCCardTerminal#powerUpCard(int,
     *      int, int, java.lang.Boolean)
     */
    @Override
    public byte[] powerUpCard(int slotID, int flags, int inflen,
            Boolean exclusive, Protocol protocol) throws CardTerminalException {
        PCSCReaderState status;

        // Without a cached card, nothing is connected and no exception is thrown. Callers get null
        // in every case.
        if (cachedCardStatus) {
            try {
                // Disconnect first if a card is already connected
                if (cardHandle != 0) {
                    // Here we will fail if we are not able to
                    // disconnect....
                    disconnect(0, 2);
                }
                // Reconnect to card, called directly on underlying PCSC
                // implementation

                if (exclusive != null) {
                    // A null Boolean falls through to a shared connection.
                    connect(exclusive, protocol);
                } else {
                    connect(false, protocol);
                }

                // cid survives reconnects; the ATR is read only when no CardID exists yet.
                if (cid == null) {
                    // Try to fetch CardID if not done at least once so far
                    status = getStatus(0, 0);
                    if (status == null || status.getATR() == null) {
                        throw new CardTerminalException(
                                "No ATR present. Card badly inserted? ",
                                this);
                    } else {
                        cid = new CardID(this, 0, status.getATR());
                    }
                }
            } catch (PCSCException p) {
                // Clearing cid on failure makes the next successful power-up read the ATR again.
                cid = null;
                throw translatePcscException(p);
            }
        }
        // the ATR is not returned here
        return null;
    }

    @Override
    protected void cardInserted(int slotid) {
        if (pcsc20features == null
                || pcsc20features == Pcsc20Features.NO_FEATURES_CREATED_WHEN_CARD_INSERTED) {
            pcsc20features = innerTerminal.getFeatures();
        }
        super.cardInserted(slotid);
    }

    // ----------------------------------------------------------------------
    // MISC METHODS

    /**
     * Translates the {@link PCSCException} to a
     * {@link opencard.core.terminal.CardTerminalException}.
     * @param p
     *            the exception to be translated.
     * @return CardTerminalException
     */
    CardTerminalException translatePcscException(PCSCException p) {
        // Only the message is carried over; the PCSCException itself is not attached as a cause.
        return new CardTerminalException("JPCSCCardTerminal: "
                + p.getMessage(), this);
    }

    /**
     * Connects to a card directly, without OpenCard framework's help.
     *
     * @param exclusive
     * @return cardHandle
     * @throws PCSCException
     * @throws IllegalStateException
     * @see de.dalrefen.java.pcsc.PCSC#connect(Protocol)
     */
    private long connect(boolean exclusive, Protocol protocol)
            throws PCSCException, IllegalStateException {
        cardHandle = innerTerminal.connect(exclusive, protocol);
        // 1 means exclusive and 2 means shared; 0 (set on disconnect) means not connected.
        // resetSlot and internalReset test for 1.
        shareMode = (exclusive) ? 1 : 2;
        return cardHandle;
    }

    /**
     * Performs a PIN operation on the reader with the given dialog and
     * verify parameters and returns the raw result.
     */
    public byte[] pinOperation(BTerminalDialog chvDialog,
            PinVerifyParameters pvp) throws IllegalArgumentException,
            BTerminalException {
        // Slot 0 and a null command are always passed; the dialog and PIN parameters travel only
        // inside the parameters object.
        return innerTerminal.processCommand(0, null,
                new TerminalParametersImpl(chvDialog, pvp, null)).getRaw();
    }

}
