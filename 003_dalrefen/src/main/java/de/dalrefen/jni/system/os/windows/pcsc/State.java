package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Reader state flags used by the SCardGetStatusChange function.
 */
interface State {

    /**
     * Indicates that the current state has not been determined.
     */
    int SCARD_STATE_UNAWARE = 0x0000; 

    /**
     * The application requested that this reader be ignored. No other bits will be set.
     */
    int SCARD_STATE_IGNORE = 0x0001; 

    /**
     * An event has occurred for this reader (usually a state change)
     */
    int SCARD_STATE_CHANGED = 0x0002;

    /**
     * The specified reader name is not recognized
     */
    int SCARD_STATE_UNKNOWN = 0x0004;

    /**
     * The actual state of this reader is not available.
     */
    int SCARD_STATE_UNAVAILABLE = 0x0008;

    /**
     * There is no card in the reader.
     */
    int SCARD_STATE_EMPTY = 0x0010;

    /**
     * There is a card in the reader.
     */
    int SCARD_STATE_PRESENT = 0x0020;

    /**
     * There is a card in the reader, with an ATR matching one of the target cards.
     * If this bit is set, SCARD_STATE_PRESENT will also be set. This bit is only returned
     * on the SCardLocateCard() function.
     */
    int SCARD_STATE_ATRMATCH = 0x0040;

    /**
     * The card in the reader is allocated for exclusive use by another application. If this
     * bit is set, SCARD_STATE_PRESENT will also be set.
     */
    int SCARD_STATE_EXCLUSIVE = 0x0080;

    /**
     * The card in the reader is in use by one or more other applications, but may be
     * connected to in shared mode. If this bit is set, SCARD_STATE_PRESENT will also be set
     */
    int SCARD_STATE_INUSE = 0x0100;

    /**
     * There is an unresponsive card in the reader.
     */
    int SCARD_STATE_MUTE = 0x0200;

    /**
     * The card in this reader has not been powered up.
     */
    int SCARD_STATE_UNPOWERED = 0x0400;

    /**
     * Unlike ReaderState, these are single-bit flags that combine, so a reader state is the OR of
     * several; for example PRESENT|INUSE = 0x0120. Test each flag with a mask, not ==. UNAWARE is
     * 0 and tests as absent under any mask, so compare it with == instead.
     */
    String toString();
}
