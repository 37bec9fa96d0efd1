/*
 * Wraps another JPCSC and forwards every interface call to it, writing log lines through log4j
 * before and after the call when the matching debug category is switched on. Results and
 * exceptions from the wrapped object pass through unchanged. If the wrapped call throws, its
 * "after" line is never written, so a "before" line with no "after" line marks a failed call. The
 * static checks read MCardPcscDebugSetting constants to pick which operations log. The transaction
 * flag is different: it decides whether beginTransaction and endTransaction reach the wrapped
 * object at all.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.java.Support;
import de.dalrefen.java.pcsc.EnhancedJPCSCReaderState;
import de.dalrefen.java.pcsc.JPCSC;
import de.dalrefen.java.pcsc.JPCSCReaderState;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * This class decorates a {@link JPCSC} with logging.
 *
 */
public class DebugJPCSC implements JPCSC {

  private static final Logger LOG = Logger.getLogger(DebugJPCSC.class);

  /**
   * Wrapped implementation that receives every call, set once in the constructor.
   */
  private final JPCSC jpcsc;

  /**
   * Starts every log line. It is built from this instance's toString(), which is not overridden
   * here, so lines from different wrappers can be told apart.
   */
  private String prefix;

  public DebugJPCSC(JPCSC jpcsc) {
    this.jpcsc = jpcsc;
    this.prefix = toString() + "-mcard.pcsc.";
  }

  /**
   * When this returns false, beginTransaction and endTransaction return without calling the
   * wrapped object.
   */
  public static boolean isPcscTransactionEnabled() {
    return MCardPcscDebugSetting.TRANSACTION_ENABLED.isEnabled();
  }


  public static boolean isPcscTransactionKeepAliveEnabled() {
    return MCardPcscDebugSetting.TRANSACTION_KEEP_ALIVE_ENABLED.isEnabled();
  }

  /**
   * Wraps only when PC/SC debugging is enabled and otherwise returns the argument itself, so
   * callers pay nothing for logging when it is off.
   */
  static JPCSC getJPCSC(JPCSC jpcsc) {
    if (MCardPcscDebugSetting.isPcscDebugEnabled()) {
      return new DebugJPCSC(jpcsc);
    }
    return jpcsc;
  }


  /**
   * Each of these checks reads its setting when called and caches nothing, and the instance
   * methods call them both before and after each delegated call.
   */
  public static boolean isPcscDebugAllEnabled() {
    return MCardPcscDebugSetting.ALL.isEnabled();
  }


  public static boolean isPcscDebugManageAllEnabled() {
    return MCardPcscDebugSetting.MANAGE_ALL.isEnabled();
  }


  public static boolean isPcscDebugManageContextEnabled() {
    return MCardPcscDebugSetting.MANAGE_CONTEXT.isEnabled();
  }


  public static boolean isPcscDebugManageCardEnabled() {
    return MCardPcscDebugSetting.MANAGE_CARD.isEnabled();
  }


  public static boolean isPcscDebugReadersEnabled() {
    return MCardPcscDebugSetting.READERS.isEnabled();
  }


  public static boolean isPcscDebugStatusAllEnabled() {
    return MCardPcscDebugSetting.STATUS_ALL.isEnabled();
  }


  public static boolean isPcscDebugStatusReaderEnabled() {
    return MCardPcscDebugSetting.STATUS_READER.isEnabled();
  }


  public static boolean isPcscDebugStatusCardEnabled() {
    return MCardPcscDebugSetting.STATUS_CARD.isEnabled();
  }


  public static boolean isPcscDebugTransactionEnabled() {
    return MCardPcscDebugSetting.TRANSACTION.isEnabled();
  }


  public static boolean isPcscDebugComEnabled() {
    return MCardPcscDebugSetting.COM.isEnabled();
  }


  /**
   * Forwarded without any logging, as are mapThrowable and the attribute methods below.
   */
  @Override
  public Support supports(int requestedOS, int requestedVersion) {
    return jpcsc.supports(requestedOS, requestedVersion);
  }

  @Override
  public PCSCException mapThrowable(int code, PCSCException e) {
    return jpcsc.mapThrowable(code, e);
  }

  @Override
  public long establishContext(int scope, Object pvReserved1, Object pvReserved2)
      throws PCSCException, IllegalArgumentException {
    // Context creation, release, validity checks and cancel all log under the manage-context
    // category.
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "establishContext (before) - scope: " + scope + ", pvReserved1: "
          + pvReserved1 + ", pvReserved2: " + pvReserved2);
    }
    // The handle is returned as the wrapped object produced it; logging never changes it.
    long contextHandle = jpcsc.establishContext(scope, pvReserved1, pvReserved2);
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "establishContext (after) - scope: " + scope + ", pvReserved1: "
          + pvReserved1 + ", pvReserved2: " + pvReserved2 + " -> contextHandle: " + contextHandle);
    }
    return contextHandle;
  }

  @Override
  public void releaseContext(long contextHandle) throws PCSCException {
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "releaseContext (before) - contextHandle: " + contextHandle);
    }
    jpcsc.releaseContext(contextHandle);
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "releaseContext (after) - contextHandle: " + contextHandle);
    }
  }

  @Override
  public boolean isValidContext(long contextHandle) throws PCSCException {
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "isValidContext (before) - contextHandle: " + contextHandle);
    }
    boolean valid = jpcsc.isValidContext(contextHandle);
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "isValidContext (after) - contextHandle: " + contextHandle + " -> valid: "
          + valid);
    }
    return valid;
  }

  @Override
  public String[] listReaderGroups(long contextHandle) throws PCSCException {
    if (isPcscDebugReadersEnabled()) {
      LOG.info(prefix + "listReaderGroups (before) - contextHandle: " + contextHandle);
    }
    String[] readerGroups = jpcsc.listReaderGroups(contextHandle);
    if (isPcscDebugReadersEnabled()) {
      // A null or empty array from the wrapped call is logged as "- no reader groups-" and is
      // still returned unchanged.
      LOG.info(
          prefix + "listReaderGroups (after) - contextHandle: " + contextHandle
              + " -> reader groups: " + (readerGroups != null && readerGroups.length > 0
                  ? Arrays.asList(readerGroups) : "- no reader groups-"));
    }
    return readerGroups;
  }

  @Override
  public String[] listReaders(long contextHandle, String[] readerGroups) throws PCSCException, IllegalArgumentException {
    // The readerGroups argument uses the same null-or-empty rule, and it is passed to the wrapped
    // call unchanged.
    if (isPcscDebugReadersEnabled()) {
      LOG.info(prefix + "listReaders (before) - contextHandle:" + contextHandle + ", readerGroups: "
          + (readerGroups != null && readerGroups.length > 0 ? Arrays.asList(readerGroups)
              : "- no reader groups-"));

    }
    String[] readers = jpcsc.listReaders(contextHandle, readerGroups);
    if (isPcscDebugReadersEnabled()) {
      LOG.info(prefix + "listReaders (after) - contextHandle:" + contextHandle + ", readerGroups: "
          + (readerGroups != null && readerGroups.length > 0 ? Arrays.asList(readerGroups)
              : "- no reader groups-")
          + " -> readers: "
          + (readers != null && readers.length > 0 ? Arrays.asList(readers) : "- no readers-"));
    }
    return readers;
  }

  @Override
  public void status(long cardHandle, EnhancedJPCSCReaderState readerState)
      throws PCSCException, IllegalArgumentException {
    // readerState must be non-null when card-status logging is on, because its name is read before
    // the wrapped call.
    if (isPcscDebugStatusCardEnabled()) {
      LOG.info(prefix + "status (before) - cardHandle: " + cardHandle + ", reader: "
          + readerState.getName());
    }
    // The wrapped call fills readerState in place, so the second log line reads event, reader and
    // current state after it has been updated.
    jpcsc.status(cardHandle, readerState);
    if (isPcscDebugStatusCardEnabled()) {
      LOG.info(prefix + "status (before) - cardHandle: " + cardHandle + ", reader: "
          + readerState.getName() + " -> event state: " + readerState.getEventState()
          + ", reader state: " + readerState.getReaderState() + ", current state: "
          + readerState.getCurrentState());
    }
  }

  @Override
  public void status(long cardHandle, EnhancedJPCSCReaderState readerState, int timeout)
      throws PCSCException, IllegalArgumentException {
    if (isPcscDebugStatusCardEnabled()) {
      LOG.info(prefix + "status (before) - cardHandle: " + cardHandle + ", reader: "
          + readerState.getName() + ", timeout: " + timeout);
    }
    jpcsc.status(cardHandle, readerState, timeout);
    if (isPcscDebugStatusCardEnabled()) {
      LOG.info(
          prefix + "status (before) - cardHandle: " + cardHandle + ", reader: "
              + readerState.getName() + ", timeout: " + timeout + " -> event state: "
              + readerState.getEventState() + ", reader state: " + readerState.getReaderState()
              + ", current state: " + readerState.getCurrentState());
    }
  }

  @Override
  public void getStatusChange(long contextHandle, int timeout, JPCSCReaderState[] readerStates)
      throws PCSCException, IllegalArgumentException {

    // Names are gathered only when reader-status logging is on, and only once before the call. The
    // after line therefore repeats the same names and does not show the updated states.
    StringBuilder readerNames = new StringBuilder();

    if (isPcscDebugStatusReaderEnabled()) {
      if (readerStates != null && readerStates.length > 0) {
        for (JPCSCReaderState readerState : readerStates) {
          // Each name goes on its own line, and an element whose name is null prints as "null".
          readerNames.append(readerState.getName() + "\n");
        }
      }

      LOG.info(prefix + "getStatusChange (before) - contextHandle: " + contextHandle + ", timeout: "
          + timeout + ", readers\n " + readerNames);
    }

    jpcsc.getStatusChange(contextHandle, timeout, readerStates);

    if (isPcscDebugStatusReaderEnabled()) {
      LOG.info(prefix + "getStatusChange (after) - contextHandle: " + contextHandle + ", timeout: "
          + timeout + ", readers\n " + readerNames);
    }
  }

  @Override
  public long connect(long contextHandle, String reader, int shareMode, Protocol protocol)
      throws PCSCException, IllegalArgumentException {

    // Card connect, disconnect and reconnect log under the manage-card category, and the protocol
    // is shown through toProtocolValue.
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "connect (before) - contextHandle: " + contextHandle + ", reader: " + reader
          + ", shareMode: " + shareMode + ", protocol: " + toProtocolValue(protocol));
    }
    long cardHandle = jpcsc.connect(contextHandle, reader, shareMode, protocol);
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "connect (after) - contextHandle: " + contextHandle + ", reader: " + reader
          + ", shareMode: " + shareMode + ", protocol: " + toProtocolValue(protocol)
          + " -> cardHandle: " + cardHandle);
    }
    return cardHandle;
  }

  private String toProtocolValue(Protocol protocol) {
    // Shows the protocol as "T=" followed by its value minus one. For example, getValue() 1 prints
    // "T=0" and 2 prints "T=1". A null protocol prints "- no protocol -".
    return protocol != null ? "T=" + (protocol.getValue() - 1) : "- no protocol -";
  }

  @Override
  public long connect(long contextHandle, String reader, int shareMode, Protocol protocol, int timeout)
      throws PCSCException, IllegalArgumentException {

    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "connect (before) - contextHandle: " + contextHandle + ", reader: " + reader
          + ", shareMode: " + shareMode  + ", protocol: " + toProtocolValue(protocol) + ", timeout: " + timeout);
    }
    long cardHandle = jpcsc.connect(contextHandle, reader, shareMode, protocol, timeout);
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "connect (after) - contextHandle: " + contextHandle + ", reader: " + reader
          + ", shareMode: " + shareMode + ", protocol: " + toProtocolValue(protocol)
          + ", timeout: " + timeout + " -> cardHandle: " + cardHandle);
    }
    return cardHandle;
  }

  @Override
  public void disconnect(long cardHandle, int dispositionMode)
      throws PCSCException, IllegalArgumentException {
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "disconnect (before) - cardHandle: " + cardHandle + ", disposition: "
          + dispositionMode);
    }
    jpcsc.disconnect(cardHandle, dispositionMode);
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "disconnect (after) - cardHandle: " + cardHandle + ", disposition: "
          + dispositionMode);
    }
  }

  @Override
  public void disconnect(long cardHandle, int dispositionMode, int timeout) throws PCSCException,
      IllegalArgumentException {
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "disconnect (before) - cardHandle: " + cardHandle + ", disposition: "
          + dispositionMode + ", timeout: " + timeout);
    }
    jpcsc.disconnect(cardHandle, dispositionMode, timeout);
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "disconnect (after) - cardHandle: " + cardHandle + ", disposition: "
          + dispositionMode + ", timeout: " + timeout);
    }

  }

  @Override
  public void reconnect(long cardHandle, int shareMode, Protocol protocol, int dispositionMode)
      throws PCSCException, IllegalArgumentException {

    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "reconnect (before) - cardHandle: " + cardHandle + ", shareMode: "
          + shareMode + ", protocol: " + toProtocolValue(protocol) + ", dispostionMode: " + dispositionMode);
    }
    jpcsc.reconnect(cardHandle, shareMode, protocol, dispositionMode);
    if (isPcscDebugManageCardEnabled()) {
      LOG.info(prefix + "reconnect (after) - cardHandle: " + cardHandle + ", shareMode: "
          + shareMode + ", protocol: " + toProtocolValue(protocol) + ", dispostionMode: " + dispositionMode);
    }
  }

  @Override
  public byte[] control(long cardHandle, int controlCode, byte[] sendBuffer, int responseBufferSize)
      throws PCSCException, IllegalArgumentException {

    // Only the handle and control code are logged; the contents of sendBuffer are never written.
    if (isPcscDebugComEnabled()) {
      LOG.info(prefix + "control (before) - cardHandle: " + cardHandle + ", control code: "
          + controlCode);
    }
    byte[] response = jpcsc.control(cardHandle, controlCode, sendBuffer, responseBufferSize);
    if (isPcscDebugComEnabled()) {
      LOG.info(prefix + "control (after) - cardHandle: " + cardHandle
          + ", control code: " + controlCode
          + " -> response: " + toResponseValue(response));
    }
    return response;
  }

  private String toResponseValue(byte[] response) {
    // Logs the response length, never its bytes. A 2-byte response prints "2", and a null or empty
    // one prints "- no response -".
    return response != null && response.length != 0
        ? String.valueOf(response.length)
            : "- no response -";
  }

  @Override
  public byte[] transmit(long cardHandle, Protocol protocol, byte[] sendBuffer, int responseBufferSize)
      throws PCSCException, IllegalArgumentException {

    // Transmit logs under the same communication category as control, and it also logs only the
    // protocol and response length.
    if (isPcscDebugComEnabled()) {
      LOG.info(prefix + "control (before) - cardHandle: " + cardHandle + ", protocol: "
          + toProtocolValue(protocol));
    }
    byte[] response = jpcsc.transmit(cardHandle, protocol, sendBuffer, responseBufferSize);
    if (isPcscDebugComEnabled()) {
      LOG.info(prefix + "control (after) - cardHandle: " + cardHandle + ", protocol: "
          + toProtocolValue(protocol) + " -> response: " + toResponseValue(response));
    }
    return response;
  }


  @Override
  public void beginTransaction(long cardHandle) throws PCSCException {
    // With transactions disabled, the wrapped object is never called and no lock is requested; the
    // method only logs and returns.
    if (!isPcscTransactionEnabled()) {
      LOG.info(
          prefix + "beginTransaction - attention, security leak: transactions are disabled");
      return;
    }
    // Unlike the timeout overload, this overload writes both lines whenever transactions are
    // enabled, without checking the transaction debug category.
    LOG.info(prefix + "beginTransaction (before) - cardHandle: "+ cardHandle);
    jpcsc.beginTransaction(cardHandle);
    LOG.info(prefix + "beginTransaction (after) - cardHandle: "+ cardHandle);
  }

  @Override
  public void beginTransaction(long cardHandle, int timeout)
      throws PCSCException, IllegalArgumentException {
    // Same gate as the other beginTransaction, so both overloads skip the wrapped object under the
    // same setting.
    if (!isPcscTransactionEnabled()) {
      LOG.info(
          prefix + "beginTransaction - attention, security leak: transactions are disabled");
      return;
    }

    if (isPcscDebugTransactionEnabled()) {
      LOG.info(
          prefix + "beginTransaction (before) - cardHandle: " + cardHandle + ", timeout: "
              + timeout);
    }
    jpcsc.beginTransaction(cardHandle, timeout);
    if (isPcscDebugTransactionEnabled()) {
      LOG.info(
          prefix + "beginTransaction (after) - cardHandle : " + cardHandle + ", timeout: "
              + timeout);
    }
  }

  @Override
  public void endTransaction(long cardHandle, int dispositionMode)
      throws PCSCException, IllegalArgumentException {

    // The same gate skips the end call, so begin and end are skipped together and the wrapped
    // object never sees an unmatched end.
    if (!isPcscTransactionEnabled()) {
      LOG.info(prefix + "endTransaction - attention, security leak: transactions are disabled");
      return;
    }
    if (isPcscDebugTransactionEnabled()) {
      LOG.info(prefix + "endTransaction (before) - cardHandle: "+ cardHandle + ", dispostionMode: " + dispositionMode);
    }
    jpcsc.endTransaction(cardHandle, dispositionMode);
    if (isPcscDebugTransactionEnabled()) {
      LOG.info(prefix + "endTransaction (after) - cardHandle: "+ cardHandle + ", dispostionMode: " + dispositionMode);
    }
  }

  @Override
  public void cancel(long contextHandle) throws PCSCException {
    // Cancel logs under the manage-context category, not a card category, because it takes a
    // context handle.
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "cancel (before) - contextHandle: "+ contextHandle);
    }
    jpcsc.cancel(contextHandle);
    if (isPcscDebugManageContextEnabled()) {
      LOG.info(prefix + "cancel (after) - contextHandle: "+ contextHandle);
    }
  }

  /**
   * Attribute reads and writes pass straight through, with no logging for any category.
   */
  @Override
  public byte[] getAttrib(long cardHandle, int attrID) throws PCSCException {
    return jpcsc.getAttrib(cardHandle, attrID);
  }

  @Override
  public byte[] getAttrib(long cardHandle, int attrID, int timeout) throws PCSCException {
    return jpcsc.getAttrib(cardHandle, attrID, timeout);
  }

  @Override
  public void setAttrib(long cardHandle, int attrID, byte[] attrValue) throws PCSCException, IllegalArgumentException {
    jpcsc.setAttrib(cardHandle, attrID, attrValue);
  }

}
