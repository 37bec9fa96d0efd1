package de.dalrefen.basecard.common.pin;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.system.LanguageEnum;

/**
 * Parameters of a PIN change at a PIN pad; with an initial PIN the old PIN is not asked for.
 */
public class PinModifyParameters extends PinVerifyParameters {

	private final byte[] initPin;

	public PinModifyParameters(byte pinID, PinEncoder encoder, Integer blockLength, Byte padByte, boolean encodePinLength, int minPinLength, int maxPinLength, int firstTimeout, int secondTimeout, LanguageEnum language, boolean usesCCID, byte[] initPin) {
		super(pinID, encoder, blockLength, padByte, encodePinLength, minPinLength, maxPinLength, firstTimeout, secondTimeout, language, usesCCID);
		this.initPin = initPin == null ? null : initPin.clone();
	}

	public PinModifyParameters(byte[] template, PinEncoder encoder, Integer blockLength, Byte padByte, boolean encodePinLength, int minPinLength, int maxPinLength, int firstTimeout, int secondTimeout, LanguageEnum language, boolean usesCCID, byte[] initPin) {
		super(template, encoder, blockLength, padByte, encodePinLength, minPinLength, maxPinLength, firstTimeout, secondTimeout, language, usesCCID);
		this.initPin = initPin == null ? null : initPin.clone();
	}

	/**
	 * @return the initial PIN (ASCII digits), or null
	 */
	public byte[] getInitPin() {
		return initPin == null ? null : initPin.clone();
	}
}
