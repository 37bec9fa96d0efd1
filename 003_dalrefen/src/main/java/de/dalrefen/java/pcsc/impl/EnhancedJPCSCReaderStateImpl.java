/*
 * Reader state that adds a Protocol object, a share mode and a pluggable ReaderStateLeveler to the
 * JNI-side EnhancedPCSCReaderStateImpl. The Protocol object and the superclass's int protocol
 * value are kept in step by setProtocol. getLeveledReaderState passes the raw reader state through
 * the current leveler.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.pcsc.EnhancedJPCSCReaderState;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.java.pcsc.ReaderStateLeveler;
import de.dalrefen.jni.pcsc.EnhancedPCSCReaderStateImpl;

/**
 * Basic implementation of a {@link EnhancedJPCSCReaderState}.
 * 
 */
public class EnhancedJPCSCReaderStateImpl extends EnhancedPCSCReaderStateImpl
    implements EnhancedJPCSCReaderState {

  /**
   * Identity leveler that returns the state unchanged. It is used unless a Windows leveler or a
   * caller-supplied one replaces it.
   */
  public static final ReaderStateLeveler DEFAULT_LEVELER = s -> {
    return s;
  };

  private ReaderStateLeveler leveler = DEFAULT_LEVELER;

  private Protocol protocol = null;

  /**
   * Stays -1 until setSharingMode stores one of the accepted modes.
   */
  private int shareMode = -1;


  public EnhancedJPCSCReaderStateImpl(String name, int readerState, int currentState,
      int eventState, byte[] atr, int protocol) {
    super(name, readerState, currentState, eventState, atr, protocol);
    // This constructor keeps DEFAULT_LEVELER on every system; only the other constructor switches
    // levelers.
    this.protocol = new Protocol(protocol);
  }

  public EnhancedJPCSCReaderStateImpl(String name, Object applicationData, int readerState,
      int currentState, int eventState, byte[] atr, int protocol) {
    super(name, applicationData, readerState, currentState, eventState, atr, protocol);
    this.protocol = new Protocol(protocol);
    // Picks WindowsStateLeveler when the current system's ordinal is in WINDOWS_ALL.
    if (SystemEnum.WINDOWS_ALL.contains(SystemEnum.getCurrentSystem().ordinal())) {
      this.leveler = new WindowsStateLeveler();
    }
  }

  @Override
  public Protocol getProtocol() {
    return protocol;
  }

  @Override
  public synchronized void setProtocol(Protocol protocol) {
    if (protocol == null) {
      throw new IllegalArgumentException("protocol not permitted as null");
    }
    this.protocol = protocol;
    // Also writes the int value into the superclass, so getProtocol() and the inherited protocol
    // value agree.
    super.setProtocolValue(this.protocol.getValue());
  }

  @Override
  public int getLeveledReaderState() {
    return this.leveler.toLeveledState(getReaderState());
  }

  @Override
  public ReaderStateLeveler getReaderStateLeveler() {
    return this.leveler;
  }

  @Override
  public void setReaderStateLeveler(ReaderStateLeveler newLeveler) {
    // A null argument restores the identity leveler, so the leveler field never becomes null.
    if (newLeveler == null) {
      this.leveler = DEFAULT_LEVELER;
    } else {
      this.leveler = newLeveler;
    }
  }

  @Override
  public int getSharingMode() {
    return shareMode;
  }

  @Override
  public void setSharingMode(int mode) {
    // PC/SC share modes: 3 = direct, 1 = exclusive, 2 = shared
    if (mode != 3 && mode != 1
        && mode != 2) {
      throw new IllegalArgumentException("unknown/unsupported sharing mode: " + mode);
    }
    // Only 1, 2 and 3 are stored; any other value throws and leaves the previous mode in place.
    this.shareMode = mode;
  }
}
