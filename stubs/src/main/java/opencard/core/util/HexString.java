/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.util;

/**
 * Hex text for bytes and back. Bytes are written as two lower-case digits, separated by one space
 * unless asked otherwise (e.g. "5a 0a 67").
 */
public final class HexString {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexString() {
	}

	public static String hexify(byte[] data) {
		return hexify(data, true, false);
	}

	/**
	 * Bytes separated by a space, as the card services compare them with issuer constants such as
	 * "5a 0a 89 49 01 72 60".
	 * @param upperCase whether the digits a-f are written in upper case.
	 */
	public static String hexify(byte[] data, boolean upperCase) {
		return hexify(data, true, upperCase);
	}

	/**
	 * @param spaced whether the bytes are separated by a space.
	 * @param upperCase whether the digits a-f are written in upper case.
	 */
	public static String hexify(byte[] data, boolean spaced, boolean upperCase) {
		if (data == null) {
			return "null";
		}
		return hexify(data, 0, data.length, spaced, upperCase);
	}

	/**
	 * @param offset index of the first byte.
	 * @param length number of bytes.
	 * @param spaced whether the bytes are separated by a space.
	 */
	public static String hexify(byte[] data, int offset, int length, boolean spaced) {
		if (data == null) {
			return "null";
		}
		return hexify(data, offset, length, spaced, false);
	}

	private static String hexify(byte[] data, int offset, int length, boolean spaced,
			boolean upperCase) {
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++) {
			if (spaced && i > offset) {
				sb.append(' ');
			}
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		String s = sb.toString();
		return upperCase ? s.toUpperCase() : s;
	}

	/**
	 * @return the low byte of the value as two hex digits.
	 */
	public static String hexify(int value) {
		return new String(new char[] { DIGITS[(value >> 4) & 0x0F], DIGITS[value & 0x0F] });
	}

	/**
	 * Reads hex text; white space and ':' between the digits are ignored.
	 * @throws NumberFormatException for other characters or an odd number of digits.
	 */
	public static byte[] parseHexString(String text) {
		String digits = text.replaceAll("[\\s:]", "");
		if (digits.length() % 2 != 0) {
			throw new NumberFormatException("odd number of hex digits: " + text);
		}
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(digits.charAt(2 * i), 16);
			int lo = Character.digit(digits.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new NumberFormatException("not hex: " + text);
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}

	/**
	 * A dump of the bytes: lines of 16, each with the offset, the hex digits and the printable
	 * characters.
	 */
	public static String dump(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < data.length; line += 16) {
			int n = Math.min(16, data.length - line);
			sb.append(String.format("%04x: ", line));
			sb.append(hexify(data, line, n, true, false));
			for (int pad = n; pad < 16; pad++) {
				sb.append("   ");
			}
			sb.append("  ");
			for (int i = line; i < line + n; i++) {
				char c = (char) (data[i] & 0xFF);
				sb.append(c >= 0x20 && c < 0x7F ? c : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
