package de.dalrefen.java.pcsc;

import de.dalrefen.jni.pcsc.PCSCReaderState;

/**
 * 
 * Interface used by {@link JPCSC#status(long, EnhancedJPCSCReaderState)} to get
 * reader status <b>Extend this interface, if you want to get support for extended
 * reader states</b>.
 * 
 * 
 */
public interface JPCSCReaderState extends PCSCReaderState {
}
