package de.dalrefen.basecard.common.pin;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.system.LanguageEnum;

/**
 * Parameters of a PIN verification at a PIN pad: the PIN reference (or the command template to
 * send), the encoding and padding of the PIN block, the PIN lengths, the timeouts and the
 * language of the terminal messages.
 */
public class PinVerifyParameters {

	private final byte pinID;
	private byte[] template;
	private final PinEncoder encoder;
	private final Integer blockLength;
	private final Byte padByte;
	private final boolean encodePinLength;
	private final int minPinLength;
	private final int maxPinLength;
	private final int firstTimeout;
	private final int secondTimeout;
	private final LanguageEnum language;
	private final boolean usesCCID;

	public PinVerifyParameters(byte pinID, PinEncoder encoder, Integer blockLength, Byte padByte, boolean encodePinLength, int minPinLength, int maxPinLength, int firstTimeout, int secondTimeout, LanguageEnum language, boolean usesCCID) {
		this(pinID, null, encoder, blockLength, padByte, encodePinLength, minPinLength, maxPinLength, firstTimeout, secondTimeout, language, usesCCID);
	}

	/**
	 * @param template the command to send (CLA INS P1 P2 ...); P2 is taken as the PIN reference
	 */
	public PinVerifyParameters(byte[] template, PinEncoder encoder, Integer blockLength, Byte padByte, boolean encodePinLength, int minPinLength, int maxPinLength, int firstTimeout, int secondTimeout, LanguageEnum language, boolean usesCCID) {
		this(template != null && template.length > 3 ? template[3] : 0, template, encoder, blockLength, padByte, encodePinLength, minPinLength, maxPinLength, firstTimeout, secondTimeout, language, usesCCID);
	}

	private PinVerifyParameters(byte pinID, byte[] template, PinEncoder encoder, Integer blockLength, Byte padByte, boolean encodePinLength, int minPinLength, int maxPinLength, int firstTimeout, int secondTimeout, LanguageEnum language, boolean usesCCID) {
		this.pinID = pinID;
		this.template = template == null ? null : template.clone();
		this.encoder = encoder;
		this.blockLength = blockLength;
		this.padByte = padByte;
		this.encodePinLength = encodePinLength;
		this.minPinLength = minPinLength;
		this.maxPinLength = maxPinLength;
		this.firstTimeout = firstTimeout;
		this.secondTimeout = secondTimeout;
		this.language = language;
		this.usesCCID = usesCCID;
	}

	public byte getPinID() {
		return pinID;
	}

	public byte[] getTemplate() {
		return template == null ? null : template.clone();
	}

	public void setTemplate(byte[] template) {
		this.template = template == null ? null : template.clone();
	}

	public PinEncoder getEncoder() {
		return encoder;
	}

	/**
	 * @return length of the PIN block, or null when the PIN is not padded
	 */
	public Integer getBlockLength() {
		return blockLength;
	}

	/**
	 * @return the pad byte, or null when the PIN is not padded
	 */
	public Byte getPadByte() {
		return padByte;
	}

	public boolean encodePinLength() {
		return encodePinLength;
	}

	public int getMinPinLength() {
		return minPinLength;
	}

	public int getMaxPinLength() {
		return maxPinLength;
	}

	public int getFirstTimeout() {
		return firstTimeout;
	}

	public int getSecondTimeout() {
		return secondTimeout;
	}

	public LanguageEnum getLanguage() {
		return language;
	}

	public boolean usesCCID() {
		return usesCCID;
	}
}
