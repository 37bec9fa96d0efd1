package de.dalrefen.jni.pcsc;

/**
 * Reader state with what SCardStatus reports of a connected card: reader name, card state and
 * active protocol.
 */
public interface EnhancedPCSCReaderState extends PCSCReaderState {

	public void setName(String name);

	/**
	 * @return the card state (SCARD_ABSENT, SCARD_PRESENT, ... SCARD_SPECIFIC)
	 */
	public int getReaderState();

	public void setReaderState(int readerState);

	public int getProtocolValue();

	public void setProtocolValue(int protocol);
}
