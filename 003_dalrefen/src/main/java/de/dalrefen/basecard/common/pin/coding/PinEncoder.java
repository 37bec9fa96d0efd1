package de.dalrefen.basecard.common.pin.coding;

import java.util.Arrays;

/**
 * Encodes a PIN (digits as characters or as ASCII bytes) for a card: as ASCII string (T.50), as
 * BCD, or as ISO 9564 format 1/2 PIN block. The four encoders are the shared instances below and
 * are compared by identity.
 */
public abstract class PinEncoder {

	/** CCID bmFormatString type: binary. */
	public static final int CCID_FORMAT_BINARY = 0;
	/** CCID bmFormatString type: BCD. */
	public static final int CCID_FORMAT_BCD = 1;
	/** CCID bmFormatString type: ASCII string. */
	public static final int CCID_FORMAT_STRING = 2;

	/** PIN as ASCII characters, padded with the pad byte. */
	public static final PinEncoder ENCODER_T50 = new PinEncoder("T.50 Encoding", CCID_FORMAT_STRING, -1) {
		@Override
		byte[] encodeDigits(byte[] digits, int blockLength, byte pad, boolean withLength) {
			int start = withLength ? 1 : 0;
			byte[] block = new byte[Math.max(blockLength, start + digits.length)];
			Arrays.fill(block, pad);
			if (withLength) {
				block[0] = (byte) digits.length;
			}
			for (int i = 0; i < digits.length; i++) {
				block[start + i] = (byte) ('0' + digits[i]);
			}
			return block;
		}
	};

	/** PIN as packed BCD, two digits a byte, the last half byte and the rest padded. */
	public static final PinEncoder ENCODER_BCD = new PinEncoder("BCD Encoding", CCID_FORMAT_BCD, -1) {
		@Override
		byte[] encodeDigits(byte[] digits, int blockLength, byte pad, boolean withLength) {
			return packBCD(digits, blockLength, pad, withLength ? digits.length : -1);
		}
	};

	/** ISO 9564 format 1 PIN block: control nibble 1, length, BCD digits, filled with the pad nibble. */
	public static final PinEncoder ENCODER_FORMAT_1_PIN_BLOCK = new PinEncoder("Format 1 Pin Block Encoding", CCID_FORMAT_BCD, 1) {
		@Override
		byte[] encodeDigits(byte[] digits, int blockLength, byte pad, boolean withLength) {
			return packBCD(digits, PIN_BLOCK_LENGTH, pad, 0x10 | digits.length);
		}
	};

	/** ISO 9564 format 2 PIN block: control nibble 2, length, BCD digits, filled with F. */
	public static final PinEncoder ENCODER_FORMAT_2_PIN_BLOCK = new PinEncoder("Format 2 Pin Block Encoding", CCID_FORMAT_BCD, 2) {
		@Override
		byte[] encodeDigits(byte[] digits, int blockLength, byte pad, boolean withLength) {
			return packBCD(digits, PIN_BLOCK_LENGTH, (byte) 0xFF, 0x20 | digits.length);
		}
	};

	/** Length of an ISO 9564 PIN block. */
	public static final int PIN_BLOCK_LENGTH = 8;

	private static final byte DEFAULT_PAD = (byte) 0xFF;

	private final String name;
	private final int ccidID;
	private final int control;

	private PinEncoder(String name, int ccidID, int control) {
		this.name = name;
		this.ccidID = ccidID;
		this.control = control;
	}

	abstract byte[] encodeDigits(byte[] digits, int blockLength, byte pad, boolean withLength);

	/**
	 * @return the name of the encoding, e.g. "T.50 Encoding"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the CCID bmFormatString type of the encoded PIN
	 */
	public int getCCIDID() {
		return ccidID;
	}

	/**
	 * Encodes the PIN without padding (PIN blocks always have their full length).
	 */
	public byte[] encode(char[] pin) {
		return encode(pin, null, null);
	}

	/**
	 * Encodes the PIN, padded to padLength bytes with pad (0xFF when null) if padLength is given.
	 */
	public byte[] encode(char[] pin, Integer padLength, Byte pad) {
		if (pin == null) {
			throw new IllegalArgumentException("pin not permitted as null");
		}
		byte[] ascii = new byte[pin.length];
		for (int i = 0; i < pin.length; i++) {
			ascii[i] = (byte) pin[i];
		}
		try {
			return encode(ascii, padLength == null ? 0 : padLength.intValue(), pad == null ? DEFAULT_PAD : pad.byteValue(), false);
		} finally {
			Arrays.fill(ascii, (byte) 0);
		}
	}

	/**
	 * Encodes the PIN (ASCII digits) into a block of blockLength bytes filled with pad. With
	 * withLength the first byte holds the number of digits. A null PIN gives the empty block (no
	 * digits), as a PIN pad fills it in.
	 *
	 * @throws IllegalArgumentException if the PIN holds other characters than digits or does not fit
	 */
	public byte[] encode(byte[] pin, int blockLength, byte pad, boolean withLength) throws IllegalArgumentException {
		byte[] digits = new byte[pin == null ? 0 : pin.length];
		for (int i = 0; i < digits.length; i++) {
			if (pin[i] < '0' || pin[i] > '9') {
				throw new IllegalArgumentException("pin must consist of digits only");
			}
			digits[i] = (byte) (pin[i] - '0');
		}
		if (control > 0 && digits.length > 14) {
			throw new IllegalArgumentException("pin too long for a pin block");
		}
		byte[] result = encodeDigits(digits, blockLength, pad, withLength);
		Arrays.fill(digits, (byte) 0);
		if (control < 0 && blockLength > 0 && result.length > blockLength) {
			throw new IllegalArgumentException("encoded pin longer than block length " + blockLength);
		}
		return result;
	}

	/**
	 * Packs the digits two a byte behind an optional leading byte (lead &lt; 0: none), filling the
	 * last half byte with the low nibble of pad and the remaining bytes up to blockLength with pad.
	 */
	static byte[] packBCD(byte[] digits, int blockLength, byte pad, int lead) {
		int start = lead < 0 ? 0 : 1;
		int length = start + (digits.length + 1) / 2;
		byte[] block = new byte[Math.max(blockLength, length)];
		Arrays.fill(block, pad);
		if (lead >= 0) {
			block[0] = (byte) lead;
		}
		for (int i = 0; i < digits.length; i++) {
			int index = start + i / 2;
			if (i % 2 == 0) {
				block[index] = (byte) ((digits[i] << 4) | (pad & 0x0F));
			} else {
				block[index] = (byte) ((block[index] & 0xF0) | digits[i]);
			}
		}
		return block;
	}

	/**
	 * @return the encoder of the given name, or null
	 */
	public static PinEncoder forName(String name) {
		for (PinEncoder encoder : new PinEncoder[] { ENCODER_T50, ENCODER_BCD, ENCODER_FORMAT_1_PIN_BLOCK, ENCODER_FORMAT_2_PIN_BLOCK }) {
			if (encoder.name.equals(name)) {
				return encoder;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
