package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Java interface for all PCSC/SCard constants
 */
public interface PCSCConstants
    extends
        DispositionMode, Error, Protocol, ReaderState, Scope, ShareMode, State
{
    /**
     * Constants of the package-private Error, Protocol, Scope and State reach other packages
     * through this interface.
     */
    String toString();
}
