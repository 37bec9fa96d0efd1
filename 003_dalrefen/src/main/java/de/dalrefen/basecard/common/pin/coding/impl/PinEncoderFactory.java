package de.dalrefen.basecard.common.pin.coding.impl;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;

/**
 * Encodes PINs with an encoder chosen by its name (see {@link PinEncoder#getName()}).
 */
public final class PinEncoderFactory {

	private static final PinEncoderFactory INSTANCE = new PinEncoderFactory();

	private PinEncoderFactory() {
	}

	public static PinEncoderFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param encoderName name of the encoder, e.g. "T.50 Encoding"
	 * @param pin the PIN as ASCII digits
	 * @param padLength length of the padded PIN
	 * @param pad pad byte, 0xFF when null
	 * @return the encoded PIN
	 * @throws IllegalArgumentException if no encoder has that name
	 */
	public byte[] encode(String encoderName, byte[] pin, int padLength, Byte pad) throws IllegalArgumentException {
		PinEncoder encoder = PinEncoder.forName(encoderName);
		if (encoder == null) {
			throw new IllegalArgumentException("unknown pin encoder: " + encoderName);
		}
		return encoder.encode(pin, padLength, pad == null ? (byte) 0xFF : pad.byteValue(), false);
	}
}
