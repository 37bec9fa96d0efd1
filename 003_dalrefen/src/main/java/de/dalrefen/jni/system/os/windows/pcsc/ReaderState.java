package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Reader state constants returned by the SCardStatus function.
 */
public interface ReaderState {
    
  /**
   * The current state of the reader is unknown.
   */
    int SCARD_UNKNOWN = 0x0000; 

  /**
   * There is a card in the reader
   */
    int SCARD_PRESENT = 0x0002; 

  /**
   * There is a card in the reader in an un-powered state.
   */
  int SCARD_SWALLOWED = 0x0003; 
  
  /**
   * Power is being provided to the card, but the Reader Driver is unaware of the mode of
   * the card.
   */
  int SCARD_POWERED = 0x0004; 
  
  /**
   * The card has been reset and is awaiting PTS negotiation.
   */
  int SCARD_NEGOTIABLE = 0x0005; 
  
  /** 
   * The card has been reset and specific communication protocols have been established.
   */
  int SCARD_SPECIFIC = 0x0006; 

  /**
   * These are exclusive codes, not bit flags. SWALLOWED (3) shares bit 0x2 with PRESENT (2), so
   * test them with == rather than with a mask.
   */
  String toString();
}
