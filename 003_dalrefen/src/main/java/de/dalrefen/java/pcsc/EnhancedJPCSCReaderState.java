package de.dalrefen.java.pcsc;

import de.dalrefen.jni.pcsc.EnhancedPCSCReaderState;

/**
 * 
 * Extends the common {@link PCSCReaderState} interface to contain more
 * information about a PC/SC reader, for example the current protocol used.
 * <p>
 * Additionally there is support for state handling by using a customized
 * {@link #getReaderState()} method provided by the interface
 * {@link PCSCReaderState}.
 * </p>
 * 
 * 
 */
public interface EnhancedJPCSCReaderState extends EnhancedPCSCReaderState,
    JPCSCReaderState {

  /**
   * Returns the current protocol used.
   * 
   * @return the current protocol instance
   */
  public Protocol getProtocol();

  /**
   * Set the current protocol used.
   * 
   * @param protocol
   *          the current protocol to set
   * @throws IllegalArgumentException
   *           if the protocol is null
   */
  public void setProtocol(Protocol protocol) throws IllegalArgumentException;

  /**
   * Tries to find out, which sharing mode may be used to access the reader
   * using getStatus. Sharing mode is a PCSC constant.
   * 
   * @return the sharing mode guessed
   */
  public int getSharingMode();

  /**
   * Set the sharing mode used to access the reader. Sharing mode is a PCSC
   * constant.
   * 
   * @param sharingMode
   *          the sharing mode to set
   * @throws IllegalArgumentException
   *           if the sharing mode does not fall in a valid range
   */
  public void setSharingMode(int sharingMode) throws IllegalArgumentException;

  /**
   * Get the reader state transformed to a <em>leveled</em> state. Undesirable
   * events like PCSC command failures may result in {@link ReaderState}
   * constants above level {@link ReaderState#PCSC_EXCEPTION}. Additionally a
   * card may be in {@link ReaderState#CARD_ACCEPTED} flagged as mute. This does
   * not make sense to a consumer which only wants to know, if a card is present
   * and shared information may be read out. This method hides all of this states
   * and returns one ignoring mute flag and any state above unstable.
   * 
   * @return {@link ReaderState#CARD_ACCEPTED} if a card is present and ready for
   *         read operations, {@link ReaderState#CARD_REMOVED} if no card is
   *         present and {@link ReaderState#UNSTABLE} otherwise
   */
  public int getLeveledReaderState();

  /**
   * Set the {@link ReaderStateLeveler} {@link #getLeveledReaderState()} has to
   * use for leveling.
   * 
   * @param readerStateLeveler
   *          the reader state leveler
   */
  public void setReaderStateLeveler(ReaderStateLeveler readerStateLeveler);

  /**
   * Get the reader state leveler assigned to this instance.
   * 
   * @return the reader state leveler used
   */
  public ReaderStateLeveler getReaderStateLeveler();

}
