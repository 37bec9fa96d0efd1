/*
 * Converts between bytes and upper-case hex text. hexify renders arrays, single bytes and ints,
 * parse reads hex back while skipping separators, and dump lays the bytes out as lines with
 * offsets. All output digits come from the shared DIGITS table. Null input gives null, except in
 * dump, which returns the text "null".
 */
package de.dalrefen.common;

import java.io.ByteArrayOutputStream;

/**
 * Hex conversion of bytes and numbers.
 */
public final class HexUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	public static String hexify(final byte[] bytes) {
		return hexify(bytes, "");
	}

	public static String hexify(final byte[] bytes, final String separator) {
		if (bytes == null) {
			return null;
		}
		// Capacity allows two characters per byte plus one separator each, one more separator than
		// the output needs.
		final StringBuilder sb = new StringBuilder(bytes.length * (2 + (separator != null ? separator.length() : 0)));
		for (int i = 0; i < bytes.length; ++i) {
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			// Masking with 0x0F after the shift keeps negative bytes in range: (byte) 0x9A shifted
			// right gives 0xFFFFFFF9, and the mask leaves 9.
			sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String hexify(final byte b) {
		return hexify(new byte[] { b });
	}

	public static String hexify(final Byte b) {
		return b == null ? null : hexify(b.byteValue());
	}

	/**
	 * Big-endian hex of the value without leading zero bytes, at least one byte: 0x9000 gives
	 * "9000", 5 gives "05".
	 */
	public static String hexify(final int value) {
		int n = 4;
		// Drops zero bytes from the top while more than one byte remains: 5 leaves n = 1, 0x9000
		// leaves n = 2, and a negative value keeps all 4 bytes.
		while (n > 1 && ((value >>> ((n - 1) * 8)) & 0xFF) == 0) {
			--n;
		}
		final byte[] bytes = new byte[n];
		for (int i = 0; i < n; ++i) {
			bytes[i] = (byte) (value >>> ((n - 1 - i) * 8));
		}
		return hexify(bytes);
	}

	public static String hexify(final Integer value) {
		return value == null ? null : hexify(value.intValue());
	}

	/**
	 * Parses hex digits; blanks, line breaks, ':' and '-' between them are skipped. An odd count
	 * of digits is read with a leading zero.
	 */
	public static byte[] parse(final String hex) {
		if (hex == null) {
			return null;
		}
		final StringBuilder digits = new StringBuilder(hex.length());
		for (int i = 0; i < hex.length(); ++i) {
			final char c = hex.charAt(i);
			if (Character.digit(c, 16) >= 0) {
				digits.append(c);
			} else if (!Character.isWhitespace(c) && c != ':' && c != '-') {
				throw new IllegalArgumentException("no hex character: '" + c + "' in " + hex);
			}
		}
		// Example: "ABC" becomes "0ABC" and parses to 0A BC; "90:00" parses to 90 00.
		if (digits.length() % 2 != 0) {
			digits.insert(0, '0');
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream(digits.length() / 2);
		for (int i = 0; i < digits.length(); i += 2) {
			out.write((Character.digit(digits.charAt(i), 16) << 4) | Character.digit(digits.charAt(i + 1), 16));
		}
		return out.toByteArray();
	}

	/**
	 * Hex dump with offset, 16 bytes a line and the printable characters.
	 */
	public static String dump(final byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder();
		for (int off = 0; off < bytes.length; off += 16) {
			// Offsets have four hex digits. A short last line is padded with three blanks per
			// missing byte so its character column lines up, and bytes outside 0x20 to 0x7E show
			// as '.'.
			sb.append(String.format("%04X: ", off));
			final StringBuilder chars = new StringBuilder();
			for (int i = off; i < off + 16; ++i) {
				if (i < bytes.length) {
					sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]).append(' ');
					final char c = (char) (bytes[i] & 0xFF);
					chars.append(c >= 0x20 && c < 0x7F ? c : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}
}
