package de.dalrefen.jni.pcsc;

/**
 * State of a reader as SCardGetStatusChange reads and reports it (SCARD_READERSTATE).
 */
public interface PCSCReaderState {

	public String getName();

	public byte[] getATR();

	public void setATR(byte[] atr);

	/**
	 * @return the state the caller knows (dwCurrentState)
	 */
	public int getCurrentState();

	public void setCurrentState(int currentState);

	/**
	 * @return the state found (dwEventState)
	 */
	public int getEventState();

	public void setEventState(int eventState);
}
