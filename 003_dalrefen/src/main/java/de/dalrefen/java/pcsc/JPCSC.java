package de.dalrefen.java.pcsc;

import de.dalrefen.java.JUno;
import de.dalrefen.jni.pcsc.PCSCException;

/**
 * 
 * JPCSC API specification meant to be used for all platforms.
 * 
 */
public interface JPCSC extends JUno<PCSCException> {

  /**
   * Use the value as constant, that indicates, that there was a timeout for a
   * requested operation.
   */
  public static final int ERROR_TIMEOUT = -1;

  /**
   * Use this constant, if a default time out shall be used.
   */
  public static final int DEFAULT_TIMEOUT = 10000;

  /**
   * Establish context based on PCSC
   * 
   * @param scope
   *          is scope to use,
   * @param reserved1
   *          (will be ignored) is for future use and used as null at
   *          SCardEstablishContext
   * @param reserved2
   *          (will be ignored) is for future use and used as null at
   *          SCardEstablishContext
   * @return context handle to be used for communication
   * @throws PCSCException
   * @throws IllegalArgumentException
   */
  long establishContext(int scope, Object reserved1, Object reserved2)
      throws PCSCException, IllegalArgumentException;

  /**
   * releaseContext(long)
   * 
   * <p>
   * release native context
   * </p>
   * 
   * @param context
   * @throws PCSCException
   */
  void releaseContext(long context) throws PCSCException;

  /**
   * Response delivers true to indicate that the context is valid, false if
   * not.
   * 
   * @param context
   * @return true if context is valid
   * @throws PCSCException
   */
  boolean isValidContext(long context) throws PCSCException;

  /**
   * List available groups of reader by name. Group null may not be searched
   * on Windows until service Windows Smart Card was startet.
   * 
   * @param context
   *          to use for group request
   * @return array of group names list
   * @throws PCSCException
   */
  String[] listReaderGroups(long context) throws PCSCException;

  /**
   * List readers of specified groups or any reader for null.
   * 
   * @param context
   *          to use for reader request
   * @param groups
   *          array of groups, that shall be used as filter, null for all
   *          groups, no null values are permitted inside list
   * @return reader list matching specified groups
   * @throws PCSCException
   * @throws IllegalArgumentException
   */
  String[] listReaders(long context, String[] groups) throws PCSCException,
      IllegalArgumentException;

  /**
   * Initialize the first entry of the array of states, that has a reader name
   * set without modified atributes and status information with that reader
   * name.
   * <ul>
   * <li>Use "\\PnP\\Notification" as reader name to detect device arrival or
   * reader arrival</li>
   * <li>use #invalidateCache() to empty reader name cache to start a new
   * search</li>
   * <li><b>SCARD_STATE_CHANGED</b> is not used</li>
   * </ul>
   * 
   * @param context
   *          PC/SC context to use, get it via
   *          {@link JPCSC#establishContext(int, Object, Object)}
   * @param readerState
   *          array of readers states to get status for
   * @throws PCSCException
   *           if context is not valid or waiting was canceled by calling
   *           {@link #cancel(long)} or on PC/SC API error
   * @throws IllegalArgumentException
   *           if a null parameter was specified
   */
  void status(long context, EnhancedJPCSCReaderState readerState)
      throws PCSCException, IllegalArgumentException;

  /**
   * Same as {@link #status(long, EnhancedJPCSCReaderState)} with
   * customized time out.
   * 
   * @param context
   *          PC/SC context to use, get it via
   *          {@link JPCSC#establishContext(int, Object, Object)}
   * @param readerState
   *          array of readers states to get status for
   * @param timeout
   *          in ms (provided value will be rounded up to 100)
   * @throws PCSCException
   *           if context is not valid or waiting was canceled by calling
   *           {@link #cancel(long)}, on PC/SC API error or in case of time
   *           out (the latter will also hold for calls without time out,
   *           if the PC/SC system does not support infinite time out,
   *           which is the case for all version but Windows)
   * @throws IllegalArgumentException
   *           if a null parameter was specified
   * @see #status(long, EnhancedJPCSCReaderState)
   */
  void status(long context, EnhancedJPCSCReaderState readerState, int timeout)
      throws PCSCException, IllegalArgumentException;

  /**
   * Waits for changes of states
   * 
   * @param context
   *          PC/SC context to use, get it via
   *          {@link JPCSC#establishContext(int, Object, Object)}
   * @param timeout
   *          in ms (provided value will be rounded up to 100) or
   *          {@link #DEFAULT_TIMEOUT} for a default time out
   * @param readerStates
   *          array of readers to wait for
   * @throws PCSCException
   *           if context is not valid or waiting was canceled by calling
   *           {@link #cancel(long)}, on PC/SC API error or in case of time
   *           out (the latter will also hold for calls without time out, if
   *           the PC/SC system does not support infinite time out, which is
   *           the case for all version but Windows)
   * @throws IllegalArgumentException
   *           if a null parameter was specified
   */
  void getStatusChange(long context, int timeout, JPCSCReaderState[] readerStates)
      throws PCSCException, IllegalArgumentException;

  /**
   * Connect to a reader. Shared mode direct shall not be used here, because
   * {@link #connect(long, String, int, Protocol, int)} shall be used to pass
   * control commands to a card reader to be able to detect, if a reader
   * supports a special feature or not.
   * 
   * @param context
   *          to use for database search
   * @param reader
   *          name, may not be empty
   * @param shareMode
   *          share mode, PCSC Constants determine use
   * @param preferredProtocol
   *          preferred protocol instance to set. If you tend to use auto
   *          protocol select without any preference, pass
   *          PCSCProtocol.AUTO_PROTOCOL constant. Otherwise set a protocol
   *          and keep the protocol data empty, which is the case for
   *          PCSCProtocol.T0_PROTOCOL and PCSCProtocol.T1_PROTOCOL. PCSC
   *          Constants determine use.
   * @return card handle retrieved
   * @throws PCSCException
   * @throws IllegalArgumentException
   *           for empty reader names
   */
  long connect(long context, String reader, int shareMode, Protocol preferredProtocol)
      throws PCSCException, IllegalArgumentException;

  /**
   * Same as {@link #connect(long, String, int, Protocol)} but sharing mode
   * direct can be used, if command
   * {@link #control(long, int, byte[], int)} shall be used.
   * 
   * @param context
   *          to use for database search
   * @param reader
   *          name, may not be empty
   * @param shareMode
   *          share mode, may be SCARD_SHARE_DIRECT, PCSC Constants determine
   *          use
   * @param preferredProtocol
   *          protocol to use for connection, ignored if sharing mode is set
   *          to direct. In this case protocol will be protocol undefined.
   *          If you tend to use auto protocol select without any
   *          preference, pass PCSCProtocol.AUTO_PROTOCOL constant.
   *          Otherwise set a protocol and keep the protocol data empty,
   *          which is the case for PCSCProtocol.T0_PROTOCOL and
   *          PCSCProtocol.T1_PROTOCOL. PCSC Constants determine use.
   * @param timeout in ms
   * @return card handle retrieved
   * @throws PCSCException
   * @throws IllegalArgumentException
   *           for empty reader names
   */
  long connect(long context, String reader, int shareMode, Protocol preferredProtocol, int timeout)
      throws PCSCException, IllegalArgumentException;

  /**
   * disconnect from card handle card
   * 
   * @param card
   *          card handle disposition for disconnect operation, PCSC Constants
   *          determine use
   * @param disposition
   *          for disconnect operation, PCSC Constants determine use
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0
   */
  void disconnect(long card, int disposition) throws PCSCException, IllegalArgumentException;

  /**
   * disconnect from card handle card
   * 
   * @param card
   *          card handle disposition for disconnect operation, PCSC Constants
   *          determine use
   * @param disposition
   *          for disconnect operation, PCSC Constants determine use
   * @param timeout in ms
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0
   */
  void disconnect(long card, int disposition, int timeout) throws PCSCException, IllegalArgumentException;

  /**
   * Reconnects to disconnected card
   * 
   * @param card
   *          card handle
   * @param shareMode
   *          use PCSC constants
   * @param preferredProtocol
   *          if more than one protocol is permitted to be set, remember, that
   *          this will be handled as preference only
   * @param initialization
   *          use PCSC constants
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0
   */
  void reconnect(long card, int shareMode, Protocol preferredProtocol, int initialization)
      throws PCSCException, IllegalArgumentException;

  /**
   * Sends direct command to the reader without any card involvement. Use
   * direct sharing mode to get permission for that use. Preferred protocol
   * may be any protocol.
   * 
   * @param card
   *          card handle
   * @param controlCode
   *          special control code. These codes are vendor- or device-specific
   *          and are not portable among PC/SC implementations.
   * @param data
   *          data payload, that is send to the reader
   * @param outLength
   *          may be used as value different to the length of the data buffer.
   *          If you pass 0 the length of the data buffer will be used as
   *          value. In this case only data are send as payload of the
   *          control command. If you happen to know the correct length,
   *          which is returned as last byte inside the direct control
   *          response, you are free to define an expected length, that needs
   *          not to match the length reported as last byte at the direct
   *          control response. Remember, that the value defined inside the
   *          returned payload of the direct control response will be removed
   *          from the returned payload, which complies with the
   *          specification of a returned payload for any other card response.
   *          Payload is defined to be response data without SW information.
   * @return returned response data from card
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0 or outLength is a negative value
   */
  byte[] control(long card, int controlCode, byte[] data, int outLength)
      throws PCSCException, IllegalArgumentException;

  /**
   * Default transmit message without any additional features for a connected
   * card and the attached reader.
   * 
   * @param card
   *          card handle
   * @param protocol
   *          protocol to use
   * @param data
   *          data payload
   * @param outLength
   *          may be used as value different to the length of the data buffer.
   *          If you pass 0 the length of the data buffer will be used as
   *          value. In this case only data are send as payload of the
   *          control command. If you happen to know the correct length,
   *          which is returned as last byte inside the direct control
   *          response, you are free to define an expected length, that needs
   *          not to match the length reported as last byte at the direct
   *          control response. Remember, that the value defined inside the
   *          returned payload of the direct control response will be removed
   *          from the returned payload, which complies with the
   *          specification of a returned payload for any other card response.
   *          Payload is defined to be response data without SW information.
   * @return response payload from card
   * @throws PCSCException
   * @throws IllegalArgumentException
   *           if card handle is 0, if protocol is null or undefined
   */
  byte[] transmit(long card, Protocol protocol, byte[] data, int outLength)
      throws PCSCException, IllegalArgumentException;

  /**
   * Start transaction
   * 
   * @param card
   *          card handle
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0
   */
  void beginTransaction(long card) throws PCSCException;

  /**
   * Start transaction
   * 
   * @param card
   *          card handle
   * @param timeout
   *          in ms
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0
   */
  void beginTransaction(long card, int timeout) throws PCSCException, IllegalArgumentException;

  /**
   * Ends transaction.
   * 
   * @param card
   *          card handle
   * @param disposition
   *          use PCSC Constants to determine disposition for end transaction
   *          operation
   * @throws PCSCException
   * @throws IllegalArgumentException if card handle is 0
   */
  void endTransaction(long card, int disposition) throws PCSCException, IllegalArgumentException;

  /**
   * Cancels waiting calls
   * 
   * @param context
   *          PC/SC context to use
   * @throws PCSCException
   */
  void cancel(long context) throws PCSCException;

  /**
   * Retrieves card, reader or provider relevant attributes without any size
   * limitation. Call {@link #getAttrib(long, int, int)} with a maxAttribLen
   * to avoid big byte arrays to be transfered via JNI!
   * 
   * @param card
   *          card handle
   * @param attribId
   *          attribute ID to retrieve, use PCSC Constants
   * @return array of attribute bytes
   * @throws PCSCException
   */
  byte[] getAttrib(long card, int attribId) throws PCSCException;

  /**
   * Retrieves card, reader or provider relevant attributes limited to
   * maxAttribLen
   * 
   * @param card
   *          card handle
   * @param attribId
   *          attribute ID to retrieve, use PCSC Constants
   * @param maxAttribLen
   *          maximum attribute length to return, 0 to define no constraint
   * @return array of attribute bytes
   * @throws PCSCException
   */
  byte[] getAttrib(long card, int attribId, int maxAttribLen) throws PCSCException;

  /**
   * setAttrib(long,int,byte[])
   * 
   * <p>
   * set attrib inside card, reader, key value store based on attribute ID
   * </p>
   * 
   * @param card
   *          card handle
   * @param attribId
   *          attribute ID, use PCSC Constants
   * @param attrib
   *          attribute byte array
   * @throws PCSCException
   * @throws IllegalArgumentException
   *           if card, reader or key value store parameter is <b>0</b> or
   *           <b>null</b>
   */
  void setAttrib(long card, int attribId, byte[] attrib)
      throws PCSCException, IllegalArgumentException;

}
