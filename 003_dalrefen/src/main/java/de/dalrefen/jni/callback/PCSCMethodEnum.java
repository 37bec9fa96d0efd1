package de.dalrefen.jni.callback;

/**
 * The PC/SC functions; the ordinal is the method number of the PC/SC context (0: all).
 */
public enum PCSCMethodEnum {

	ALL("all"),
	SCARD_ESTABLISH_CONTEXT("SCardEstablishContext"),
	SCARD_RELEASE_CONTEXT("SCardReleaseContext"),
	SCARD_IS_VALID_CONTEXT("SCardIsValidContext"),
	SCARD_LIST_READER_GROUPS("SCardListReaderGroups"),
	SCARD_LIST_READERS("SCardListReaders"),
	SCARD_GET_STATUS_CHANGE("SCardGetStatusChange"),
	SCARD_CONNECT("SCardConnect"),
	SCARD_DISCONNECT("SCardDisconnect"),
	SCARD_RECONNECT("SCardReconnect"),
	SCARD_CONTROL("SCardControl"),
	SCARD_TRANSMIT("SCardTransmit"),
	SCARD_STATUS("SCardStatus"),
	SCARD_BEGIN_TRANSACTION("SCardBeginTransaction"),
	SCARD_END_TRANSACTION("SCardEndTransaction"),
	SCARD_CANCEL("SCardCancel"),
	SCARD_GET_ATTRIB("SCardGetAttrib"),
	SCARD_SET_ATTRIB("SCardSetAttrib");

	private final String name;

	private PCSCMethodEnum(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * @param method the method number
	 * @return the function of that number
	 * @throws IllegalArgumentException if no function has that number
	 */
	public static PCSCMethodEnum valueOf(int method) throws IllegalArgumentException {
		if (method < 0 || method >= values().length) {
			throw new IllegalArgumentException("unknown PC/SC method: " + method);
		}
		return values()[method];
	}
}
