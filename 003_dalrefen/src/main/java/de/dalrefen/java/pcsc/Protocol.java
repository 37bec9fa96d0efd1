package de.dalrefen.java.pcsc;

/**
 * 
 * Holds protocol information.
 * 
 */
public class Protocol {

  public Protocol(int value) {
    this(value, null);
  }

  public Protocol(int value, byte[] protocolData) {
    super();
    this.value = value;
    // A null argument keeps the empty-array default, so after construction getProtocolData never
    // returns null.
    if (protocolData != null) {
      this.protocolData = protocolData;
    }
  }

  /*
   * protocol choosen and PCSC Constants determine use
   */
  private int value = -1;

  /**
   * holds extended protocol data, if more information was required
   */
  private byte[] protocolData = new byte[0];

  /**
   * return extended protocol data, if more information was required
   * 
   * @return extended protocol data
   */
  public final byte[] getProtocolData() {
    // The stored array itself is returned, so a caller's changes to it alter this instance.
    return protocolData;
  }

  /**
   * set extended protocol data
   * 
   * @param protocolData
   */
  public final void setProtocolData(byte[] protocolData) {
    // There is no null check here, unlike the constructor, so null can be stored.
    this.protocolData = protocolData;
  }

  /**
   * getValue()
   * 
   * <p>
   * the protocol, where PCSC Constants determine use
   * </p>
   * 
   * @return the protocol value
   */
  public final int getValue() {
    return value;
  }

  /**
   * setValue(int)
   * 
   * <p>
   * set the protocol to use, where PCSC Constants determine use
   * </p>
   * 
   * @param value
   */
  public final void setValue(int value) {
    this.value = value;
  }

}
