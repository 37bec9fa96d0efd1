/*
 * Stand-in for a smart-card reader with a PIN pad: the PC/SC part 10 control commands of the
 * simulated reader (SimulatedCardTerminal). When the system property simcard.pinpad.pin holds the
 * digits a user would type on the pad, the reader reports FEATURE_VERIFY_PIN_DIRECT to
 * GET_FEATURE_REQUEST, and on VERIFY_PIN_DIRECT puts those digits into the command of the
 * PIN_VERIFY_STRUCTURE (as its format, block, length and digit-count fields describe; block size 0:
 * as many bytes as the digits need, Lc set by the pad) and sends it to the card; a CT-BCS PERFORM
 * VERIFICATION command given instead is filled as its control byte describes.
 * Without the property the reader has no PIN pad and every control command answers with no data.
 */
package stub.smartcardio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CardException;

public final class SimulatedPinPad {

    /** Where a command with the PIN put in goes: the pad's card connection or a CT-API reader's slot. */
    public interface Card<E extends Exception> {
	byte[] send(byte[] apdu) throws E;
    }

    /** The digits typed on the pad. */
    public static final String PROPERTY_PIN = "simcard.pinpad.pin";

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

    /**
     * Fills the PIN into the APDU of a PIN_VERIFY_STRUCTURE and sends it to the card. With block size
     * 0 the PIN takes the room its digits need, and a command given as its header alone (CLA INS P1
     * P2, or with Lc 00) gets the data and Lc from the pad. A CT-BCS PERFORM VERIFICATION command
     * sent instead of the structure is taken as well.
     */
    private static byte[] verifyPinDirect(SimulatedCard connection, byte[] structure, String pin) throws CardException {
	if (structure.length > 7 && structure[0] == 0x20 && structure[1] == 0x18 && (structure[4] & 0xFF) == structure.length - 5) {
	    return performVerification(connection::send, structure, pin);
	}
	if (structure.length < VERIFY_DATA_OFFSET + 4) {
	    return SimulatedSmartCard.sw(0x6B80);
	}
	int formatString = structure[2] & 0xFF;
	int blockString = structure[3] & 0xFF;
	int lengthFormat = structure[4] & 0xFF;
	int maxDigits = structure[5] & 0xFF;
	int minDigits = structure[6] & 0xFF;
	int dataLength = (structure[15] & 0xFF) | (structure[16] & 0xFF) << 8 | (structure[17] & 0xFF) << 16 | (structure[18] & 0xFF) << 24;
	if (dataLength != structure.length - VERIFY_DATA_OFFSET) {
	    return SimulatedSmartCard.sw(0x6B80);
	}
	if (pin.length() < minDigits || (maxDigits > 0 && pin.length() > maxDigits)) {
	    return SimulatedSmartCard.sw(0x6403);
	}
	// positions count in bits from the first byte of the command data (after CLA INS P1 P2 Lc)
	boolean byteUnits = (formatString & 0x80) != 0;
	int pinPosition = ((formatString >> 3) & 0x0F) * (byteUnits ? 8 : 1);
	boolean right = (formatString & 0x04) != 0;
	int type = formatString & 0x03;
	int blockSize = blockString & 0x0F;
	int lengthSize = (blockString >> 4) & 0x0F;
	int lengthPosition = (lengthFormat & 0x0F) * ((lengthFormat & 0x10) != 0 ? 8 : 1);

	int pinBits = pin.length() * (type == 0x01 ? 4 : 8);
	int blockBits = blockSize > 0 ? blockSize * 8 : (pinBits + 7) / 8 * 8;
	int start = right ? pinPosition + blockBits - pinBits : pinPosition;
	byte[] apdu = Arrays.copyOfRange(structure, VERIFY_DATA_OFFSET, structure.length);
	return connection.send(insert(apdu, pin, type, start, pinPosition + blockBits, lengthSize > 0 ? lengthPosition : -1, lengthSize));
    }

    /**
     * CT-BCS PERFORM VERIFICATION (20 18 P1 P2 Lc, display text DO 50, command-to-perform DO 52):
     * the control byte gives the coding (bits 2-1: 00 BCD, 01 ASCII, 10 format 2 PIN block, whose
     * length nibble is the one before the PIN) and a fixed PIN length (bits 8-5, 0 for any); the
     * insertion position counts from 1 at the CLA of the card command. Also the class 3 CT-API
     * reader's (stub.ctapi.SimulatedCTAPI).
     */
    public static <E extends Exception> byte[] performVerification(Card<E> connection, byte[] command, String pin) throws E {
	int i = 5;
	while (i + 1 < command.length && command[i] != 0x52) {
	    i += 2 + (command[i + 1] & 0xFF);
	}
	if (i + 8 > command.length || i + 2 + (command[i + 1] & 0xFF) > command.length) {
	    return SimulatedSmartCard.sw(0x6A80);
	}
	int control = command[i + 2] & 0xFF;
	int fixedLength = control >> 4;
	if (fixedLength > 0 && pin.length() != fixedLength) {
	    return SimulatedSmartCard.sw(0x6403);
	}
	int coding = control & 0x03;
	int start = ((command[i + 3] & 0xFF) - 6) * 8;
	int end = start + (pin.length() * (coding == 0x01 ? 8 : 4) + 7) / 8 * 8;
	byte[] apdu = Arrays.copyOfRange(command, i + 4, i + 2 + (command[i + 1] & 0xFF));
	return connection.send(insert(apdu, pin, coding == 0x01 ? 0x02 : 0x01, start, end, coding == 0x02 ? start - 4 : -1, 4));
    }

    /**
     * The command with the PIN digits (type as in bmFormatString: 0 binary, 1 BCD, 2 ASCII) written
     * from bit start of its data, and their count in lengthSize bits at lengthPosition (none if
     * negative); data shorter than end bits (none after a bare header) is lengthened, Lc set to
     * its length.
     */
    private static byte[] insert(byte[] apdu, String pin, int type, int start, int end, int lengthPosition, int lengthSize) {
	int given = apdu.length > 5 ? apdu.length - 5 : 0;
	byte[] command = Arrays.copyOf(apdu, 5 + Math.max(given, (end + 7) / 8));
	command[4] = (byte) (command.length - 5);
	int base = 5 * 8;
	byte[] digits = pin.getBytes(StandardCharsets.US_ASCII);
	int bitsPerDigit = type == 0x01 ? 4 : 8;
	for (int i = 0; i < digits.length; i++) {
	    putBits(command, base + start + i * bitsPerDigit, bitsPerDigit, type == 0x02 ? digits[i] : digits[i] - '0');
	}
	if (lengthPosition >= 0) {
	    putBits(command, base + lengthPosition, lengthSize, digits.length);
	}
	return command;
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
