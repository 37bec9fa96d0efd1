/*
 * Holds a PC/SC reader state in plain fields that the status calls fill in and callers read back.
 * The ATR is cloned on the way in and on the way out, so no caller shares the array with the
 * holder. The state, ATR and protocol accessors synchronize on the instance; name and application
 * data do not.
 */
package de.dalrefen.jni.pcsc;

/**
 * Plain holder of a reader state.
 */
public class EnhancedPCSCReaderStateImpl implements EnhancedPCSCReaderState {

	private String name;
	/**
	 * Set only by the constructor and null from both shorter constructors.
	 */
	private final Object applicationData;
	private int readerState;
	private int currentState;
	private int eventState;
	private byte[] atr;
	private int protocol;

	/**
	 * All states and the protocol start at 0, and name and ATR start as null.
	 */
	public EnhancedPCSCReaderStateImpl() {
		this(null, null, 0, 0, 0, null, 0);
	}

	public EnhancedPCSCReaderStateImpl(String name, int readerState, int currentState, int eventState, byte[] atr, int protocol) {
		this(name, null, readerState, currentState, eventState, atr, protocol);
	}

	public EnhancedPCSCReaderStateImpl(String name, Object applicationData, int readerState, int currentState, int eventState, byte[] atr, int protocol) {
		this.name = name;
		this.applicationData = applicationData;
		this.readerState = readerState;
		this.currentState = currentState;
		this.eventState = eventState;
		// Copied so that later writes to the caller's array do not reach the held ATR.
		this.atr = atr == null ? null : atr.clone();
		this.protocol = protocol;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public Object getApplicationData() {
		return applicationData;
	}

	@Override
	public synchronized byte[] getATR() {
		return atr == null ? null : atr.clone();
	}

	@Override
	public synchronized void setATR(byte[] atr) {
		this.atr = atr == null ? null : atr.clone();
	}

	@Override
	public synchronized int getCurrentState() {
		return currentState;
	}

	@Override
	public synchronized void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	@Override
	public synchronized int getEventState() {
		return eventState;
	}

	@Override
	public synchronized void setEventState(int eventState) {
		this.eventState = eventState;
	}

	@Override
	public synchronized int getReaderState() {
		return readerState;
	}

	@Override
	public synchronized void setReaderState(int readerState) {
		this.readerState = readerState;
	}

	@Override
	public synchronized int getProtocolValue() {
		return protocol;
	}

	@Override
	public synchronized void setProtocolValue(int protocol) {
		this.protocol = protocol;
	}

	@Override
	public String toString() {
		// Prints the state masks in hex without padding, and leaves out the ATR and the
		// application data.
		return getClass().getSimpleName() + "[name=" + name + ", readerState=0x" + Integer.toHexString(readerState) + ", currentState=0x" + Integer.toHexString(currentState)
				+ ", eventState=0x" + Integer.toHexString(eventState) + ", protocol=" + protocol + "]";
	}
}
