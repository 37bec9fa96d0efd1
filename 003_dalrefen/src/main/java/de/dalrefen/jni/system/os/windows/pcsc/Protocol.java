package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Protocol constants used by the SCardConnect function.
 */
interface Protocol
{
  /**
   * A protocol has not been set.
   */
  int SCARD_PROTOCOL_UNDEFINED = 0x0000; 

  /**
   * T=0 (character) active protocol.
   */
  int SCARD_PROTOCOL_T0 = 0x0001; 

  /**
   * T=1 (block) active protocol.
   */
  int SCARD_PROTOCOL_T1 = 0x0002; 

  /**
   * Raw active protocol.
   */
  int SCARD_PROTOCOL_RAW = 0x10000; 

  /**
   * (T=0 or T=1) active protocol.
   */
  int SCARD_PROTOCOL_TX = (SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1); 

  /**
   * Use implicit PTS.
   */
  int SCARD_PROTOCOL_DEFAULT = 0x80000000;

  /**
   * Use implicit PTS.
   */
  int SCARD_PROTOCOL_OPTIMAL = 0x0000;

    /**
     * TX is computed as T0|T1, which is 0x0003. OPTIMAL and UNDEFINED are both 0, and DEFAULT has
     * the sign bit set, so it is negative.
     */
    String toString();
}
