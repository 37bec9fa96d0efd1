/*
 * Stand-in for a smart-card reader with a PIN pad: the PC/SC part 10 control commands of the
 * simulated reader (SimulatedCardTerminal). When the system property simcard.pinpad.pin holds the
 * digits a user would type on the pad, the reader reports FEATURE_VERIFY_PIN_DIRECT to
 * GET_FEATURE_REQUEST, and on VERIFY_PIN_DIRECT puts those digits into the command of the
 * PIN_VERIFY_STRUCTURE (as its format, block and length fields describe) and sends it to the card.
 * Without the property the reader has no PIN pad and every control command answers with no data.
 */
package stub.smartcardio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CardException;

final class SimulatedPinPad {

    /** The digits typed on the pad. */
    static final String PROPERTY_PIN = "simcard.pinpad.pin";

    /** GET_FEATURE_REQUEST: SCARD_CTL_CODE(3400) on pcsc-lite and on Windows. */
    static final int GET_FEATURE_REQUEST = 0x42000D48;
    static final int GET_FEATURE_REQUEST_WINDOWS = 0x00313520;

    static final int FEATURE_VERIFY_PIN_DIRECT = 0x06;

    /** The control code the reader gives for VERIFY_PIN_DIRECT. */
    static final int VERIFY_PIN_DIRECT = 0x42330006;

    /** Offset of abData in the PIN_VERIFY_STRUCTURE. */
    private static final int VERIFY_DATA_OFFSET = 19;

    private SimulatedPinPad() {
    }

    static byte[] control(SimulatedCard connection, int controlCode, byte[] command) throws CardException {
	String pin = System.getProperty(PROPERTY_PIN);
	if (pin == null) {
	    return new byte[0];
	}
	if (controlCode == GET_FEATURE_REQUEST || controlCode == GET_FEATURE_REQUEST_WINDOWS) {
	    return new byte[] { FEATURE_VERIFY_PIN_DIRECT, 4, (byte) (VERIFY_PIN_DIRECT >> 24), (byte) (VERIFY_PIN_DIRECT >> 16),
		    (byte) (VERIFY_PIN_DIRECT >> 8), (byte) VERIFY_PIN_DIRECT };
	}
	if (controlCode == VERIFY_PIN_DIRECT) {
	    return verifyPinDirect(connection, command, pin);
	}
	throw new CardException("control code not supported: " + Integer.toHexString(controlCode));
    }

    /** Fills the PIN into the APDU of a PIN_VERIFY_STRUCTURE and sends it to the card. */
    private static byte[] verifyPinDirect(SimulatedCard connection, byte[] s, String pin) throws CardException {
	if (s.length < VERIFY_DATA_OFFSET + 5) {
	    return SimulatedSmartCard.sw(0x6B80);
	}
	int formatString = s[2] & 0xFF;
	int blockString = s[3] & 0xFF;
	int lengthFormat = s[4] & 0xFF;
	int maxDigits = s[5] & 0xFF;
	int minDigits = s[6] & 0xFF;
	int dataLength = (s[15] & 0xFF) | (s[16] & 0xFF) << 8 | (s[17] & 0xFF) << 16 | (s[18] & 0xFF) << 24;
	if (dataLength != s.length - VERIFY_DATA_OFFSET) {
	    return SimulatedSmartCard.sw(0x6B80);
	}
	if (pin.length() < minDigits || (maxDigits > 0 && pin.length() > maxDigits)) {
	    return SimulatedSmartCard.sw(0x6403);
	}
	byte[] apdu = Arrays.copyOfRange(s, VERIFY_DATA_OFFSET, s.length);
	// positions count from the first byte of the command data (after CLA INS P1 P2 Lc)
	int base = 5 * 8;
	boolean byteUnits = (formatString & 0x80) != 0;
	int pinPosition = ((formatString >> 3) & 0x0F) * (byteUnits ? 8 : 1);
	boolean right = (formatString & 0x04) != 0;
	int type = formatString & 0x03;
	int blockSize = blockString & 0x0F;
	int lengthSize = (blockString >> 4) & 0x0F;
	int lengthPosition = (lengthFormat & 0x0F) * ((lengthFormat & 0x10) != 0 ? 8 : 1);

	byte[] digits = pin.getBytes(StandardCharsets.US_ASCII);
	int bitsPerDigit = type == 0x01 ? 4 : 8;
	int pinBits = digits.length * bitsPerDigit;
	int start = base + pinPosition;
	if (right && blockSize > 0) {
	    start = base + pinPosition + blockSize * 8 - pinBits;
	}
	for (int i = 0; i < digits.length; i++) {
	    int value = type == 0x02 ? digits[i] : digits[i] - '0';
	    putBits(apdu, start + i * bitsPerDigit, bitsPerDigit, value);
	}
	if (lengthSize > 0) {
	    putBits(apdu, base + lengthPosition, lengthSize, digits.length);
	}
	return connection.send(apdu);
    }

    /** Writes the low size bits of value at a bit offset (most significant bit first). */
    private static void putBits(byte[] b, int offset, int size, int value) {
	for (int i = 0; i < size; i++) {
	    int bit = (value >> (size - 1 - i)) & 1;
	    int pos = offset + i;
	    int mask = 0x80 >> (pos % 8);
	    if (bit != 0) {
		b[pos / 8] |= mask;
	    } else {
		b[pos / 8] &= ~mask;
	    }
	}
    }
}
