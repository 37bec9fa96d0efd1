package de.dalrefen.gov2.jca_provider.ocf.channel;

/**
 * Layer data of an ExtendedLengthLayer. isSupported counts payload bytes only. Callers must allow
 * for APDU and secure messaging overhead themselves, because a secure messaging domain can still
 * shorten the usable payload.
 */
public interface ExtendedLengthState
{
	/**
	 * Gives the information that the key as length could be sent using
	 * the current channel with the given layer data and the countBytes.
	 * 
	 * Request the {@link TerminalState} interface of the channel for this state interface
	 * to proof the supported buffer size <br>(optional: buffer for for command-chaining 
	 * and optional: for extended length simply from FCP).
	 * 
	 * WARNING: This interface does not check the payload size of this 
	 * current selected securemessaging domain for which the layer state
	 * is requested for. If the payload will be limited by this securemessaging
	 * domain, the payload could shorten to unusable length to send any data.
	 * 
	 * @param countBytes expected count of bytes to send (without APDU and SM
	 * 		overhead)
	 * @param layerData given layerData for this expected command to send
	 * @return true if keyLength bytes could be sent using this extended length state
	 * @throws IllegalArgumentException
	 * 		an IllegalArgumentException is thrown, if keyLength is less
	 * 		equals 0 or keyLength + given countBytes is not in integer
	 * 		range
	 */
	public boolean isSupported(int countBytes, Integer layerData);
}
