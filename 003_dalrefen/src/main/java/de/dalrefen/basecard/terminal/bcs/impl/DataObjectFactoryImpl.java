/*
 * Builds and parses CT-BCS data objects as TLV with a one-byte tag. The label and
 * command-to-perform DOs go through tlv, which picks either a bare length byte or the 81-prefixed
 * form; the waiting time DO is written directly as 80 01 and one byte. PERFORM and MODIFY
 * VERIFICATION data are assembled in two steps. First, commandToPerform packs PIN length and
 * coding into one control byte ahead of the insertion positions and the card command. Then
 * verificationData appends the display texts and the waiting time. Both parsers go through value,
 * which checks tag and length before fields are cut out.
 */
package de.dalrefen.basecard.terminal.bcs.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.terminal.bcs.CardTerminalManufacturerDO;
import de.dalrefen.basecard.terminal.bcs.DataObjectFactory;
import de.dalrefen.basecard.terminal.bcs.ICCStatusDO;
import de.dalrefen.common.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The data objects of CT-BCS, as simple TLV: one tag byte, the length (one byte up to 127, else
 * 81 and one byte), the value.
 */
public final class DataObjectFactoryImpl implements DataObjectFactory {

	private static final DataObjectFactoryImpl INSTANCE = new DataObjectFactoryImpl();

	private static final int MANUFACTURER_FIELD_LENGTH = 5;

	private DataObjectFactoryImpl() {
	}

	public static DataObjectFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public byte[] createApplicationLabel(String label) throws IllegalArgumentException {
		if (label == null) {
			throw new IllegalArgumentException("label not permitted as null");
		}
		// Characters outside ISO-8859-1 are not rejected but replaced with '?' by the charset
		// encoder.
		return createApplicationLabel(label.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public byte[] createApplicationLabel(byte[] label) throws IllegalArgumentException {
		if (label == null) {
			throw new IllegalArgumentException("label not permitted as null");
		}
		return tlv(TAG_DISPLAY_TEXT, label);
	}

	@Override
	public byte[] createWaitingTime(Integer seconds) throws IllegalArgumentException {
		if (seconds == null || seconds < 0 || seconds > 255) {
			throw new IllegalArgumentException("waiting time must be 0-255 seconds: " + seconds);
		}
		// The range check keeps the count within one unsigned byte, so 200 is written as 80 01 C8.
		return new byte[] { TAG_WAITING_TIME, 1, (byte) seconds.intValue() };
	}

	@Override
	public byte[] combine(byte[] first, byte[] second) {
		// Null and empty arrays are treated alike, and every non-null result is a new array, so
		// callers may change it without touching their inputs.
		boolean noFirst = first == null || first.length == 0;
		boolean noSecond = second == null || second.length == 0;
		if (noFirst && noSecond) {
			return null;
		}
		if (noFirst) {
			return second.clone();
		}
		if (noSecond) {
			return first.clone();
		}
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	@Override
	public ICCStatusDO createICCStatusDO(int icc, byte[] data) throws IllegalArgumentException {
		byte[] value = value(TAG_ICC_STATUS, data, "ICC status DO");
		// A one-byte value is the answer for a single ICC, so it is taken as the status of icc
		// without checking the number.
		if (value.length == 1) {
			return new ICCStatusDO(icc, value[0]);
		}
		// Otherwise byte icc-1 belongs to ICC icc: for 80 02 01 05, ICC 2 yields 05 and ICC 3 is
		// refused.
		if (icc < 1 || icc > value.length) {
			throw new IllegalArgumentException("no status of ICC " + icc + " in " + HexUtil.hexify(data));
		}
		return new ICCStatusDO(icc, value[icc - 1]);
	}

	@Override
	public CardTerminalManufacturerDO createCardTerminalManufacturerDO(byte[] data) throws IllegalArgumentException {
		byte[] value = value(TAG_MANUFACTURER, data, "card terminal manufacturer DO");
		// CTM, CTT and CTSV need 3 x 5 = 15 bytes; whatever follows them, possibly nothing,
		// becomes the discretionary data.
		if (value.length < 3 * MANUFACTURER_FIELD_LENGTH) {
			throw new IllegalArgumentException("card terminal manufacturer DO too short: " + HexUtil.hexify(data));
		}
		return new CardTerminalManufacturerDO(text(value, 0), text(value, 1), text(value, 2),
				Arrays.copyOfRange(value, 3 * MANUFACTURER_FIELD_LENGTH, value.length));
	}

	@Override
	public byte[] createDataPerformVerfication(byte pinLength, byte pinCoding, int insertPosition, Command cardCommand,
			String promptMsg, String successMsg, String failedMsg, Integer timeout) throws IllegalArgumentException {
		byte[] commandToPerform = commandToPerform(pinLength, pinCoding, new int[] { insertPosition }, cardCommand);
		return verificationData(commandToPerform, new String[] { promptMsg, successMsg, failedMsg }, timeout);
	}

	@Override
	public byte[] createDataModifyVerficationData(byte pinLength, byte pinCoding, int pinInsertPosition, int newPinInsertPosition,
			Command cardCommand, String promptMsg, String successMsg, String failedMsg, String promptNewMsg,
			String repeatNewMsg, String repeatFailedMsg, Integer timeout) throws IllegalArgumentException {
		byte[] commandToPerform = commandToPerform(pinLength, pinCoding, new int[] { pinInsertPosition, newPinInsertPosition },
				cardCommand);
		return verificationData(commandToPerform,
				new String[] { promptMsg, successMsg, failedMsg, promptNewMsg, repeatNewMsg, repeatFailedMsg }, timeout);
	}

	/**
	 * 52: control byte (PIN length in the high, coding in the low half), insertion position(s),
	 * card command.
	 */
	private static byte[] commandToPerform(byte pinLength, byte pinCoding, int[] insertPositions, Command cardCommand) {
		if (cardCommand == null || cardCommand.getBytes() == null || cardCommand.getBytes().length == 0) {
			throw new IllegalArgumentException("card command expected");
		}
		// The length must fit the high nibble of the control byte, while pinCoding is masked to
		// its low nibble instead of being checked.
		if (pinLength < 0 || pinLength > 15) {
			throw new IllegalArgumentException("PIN length must be 0-15: " + pinLength);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example: length 6 and coding 1 give the control byte 0x61.
		out.write((pinLength << 4) | (pinCoding & 0x0F));
		for (int position : insertPositions) {
			// Each position takes exactly one byte.
			if (position < 0 || position > 255) {
				throw new IllegalArgumentException("illegal insertion position: " + position);
			}
			out.write(position);
		}
		byte[] command = cardCommand.getBytes();
		out.write(command, 0, command.length);
		// The control byte, positions and card command together must stay within 255 bytes, or tlv
		// refuses them.
		return tlv(TAG_COMMAND_TO_PERFORM, out.toByteArray());
	}

	private byte[] verificationData(byte[] commandToPerform, String[] messages, Integer timeout) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(commandToPerform, 0, commandToPerform.length);
		int last = messages.length - 1;
		// Trailing null texts are left out entirely, while a null before a given text is sent as
		// the empty DO 50 00 to keep the positions. For example, prompt, null, failed gives three
		// 50 DOs with the middle one empty, and prompt, null, null gives one.
		while (last >= 0 && messages[last] == null) {
			last--;
		}
		for (int i = 0; i <= last; i++) {
			byte[] text = createApplicationLabel(messages[i] != null ? messages[i] : "");
			out.write(text, 0, text.length);
		}
		// The waiting time DO comes last and is left out when timeout is null.
		if (timeout != null) {
			byte[] time = createWaitingTime(timeout);
			out.write(time, 0, time.length);
		}
		return out.toByteArray();
	}

	private static byte[] tlv(byte tag, byte[] value) {
		// The single length byte after 81 cannot express more than 255.
		if (value.length > 255) {
			throw new IllegalArgumentException("data object too long: " + value.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Values of 128-255 bytes get the 81 prefix, so a 200-byte value starts with the tag, then
		// 81 C8.
		if (value.length > 127) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	/**
	 * @return the value of the DO with the tag at the start of data
	 */
	private static byte[] value(byte tag, byte[] data, String name) {
		if (data == null || data.length < 2 || data[0] != tag) {
			throw new IllegalArgumentException("no " + name + ": " + (data == null ? "null" : HexUtil.hexify(data)));
		}
		int offset = 2;
		int length = data[1] & 0xFF;
		// 81 means the length sits in the next byte; a bare 81 with nothing after it stays as
		// length 129 and fails the bound check below.
		if (length == 0x81 && data.length > 2) {
			length = data[2] & 0xFF;
			offset = 3;
		}
		// A zero-length DO is refused along with one that overruns data, while bytes after the DO
		// are ignored.
		if (offset + length > data.length || length == 0) {
			throw new IllegalArgumentException(name + " with wrong length: " + HexUtil.hexify(data));
		}
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	private static String text(byte[] value, int field) {
		// Field 0 covers bytes 0-4, field 1 bytes 5-9 and field 2 bytes 10-14, each decoded byte
		// for byte as ISO-8859-1.
		return new String(value, field * MANUFACTURER_FIELD_LENGTH, MANUFACTURER_FIELD_LENGTH, StandardCharsets.ISO_8859_1);
	}
}
