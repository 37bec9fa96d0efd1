package de.dalrefen.java.pcsc;

/**
 * 
 * Interface used to find leveled state for {@link PCSCReaderState#getReaderState()}.
 * 
 * 
 */
public interface ReaderStateLeveler {

  /**
   * Get level for a given reader state
   * 
   * @param readerState
   *          the reader state to get level for
   * @return the level for the given state or {@link ReaderState#UNSTABLE} if
   *         unknown
   */
  public int toLeveledState(int readerState);

}
