package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Share mode constants used by the SCardConnect function.
 */
public interface ShareMode
{
  /**
   * This application is not willing to share this card with other applications.
   */
  int SCARD_SHARE_EXCLUSIVE = 0x0001; 

  /**
   * This application is willing to share this card with other applications. 
   */
  int SCARD_SHARE_SHARED = 0x0002; 

  /**
   * This application demands direct control of the reader, so it is not available to other
   * applications.
   */
  int SCARD_SHARE_DIRECT = 0x0003; 

    /**
     * DIRECT (3) equals EXCLUSIVE|SHARED numerically, so these are single choices and are never
     * OR-ed together.
     */
    String toString();
}
