package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Disposition mode constants used by the SCardDisconnect function.
 */
public interface DispositionMode
{
    /**
     * Do not do anything special on close
     */
    int SCARD_LEAVE_CARD = 0x0000;

    /**
     * Reset the card on close
     */
    int SCARD_RESET_CARD = 0x0001;

    /**
     * Power down the card on close
     */
    int SCARD_UNPOWER_CARD = 0x0002;

    /**
     * Eject the card on close
     */
    int SCARD_EJECT_CARD = 0x0003;

    /**
     * The four modes 0 to 3 are exclusive values for one argument, not flags to combine.
     * Redeclaring toString obliges no implementer.
     */
    String toString();
}
