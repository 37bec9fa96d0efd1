package de.dalrefen.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for byte arrays. Methods returning an array return a new one unless noted; and, fill,
 * setBit and setBits change the given array.
 */
public final class ByteUtil {

	private ByteUtil() {
	}

	/**
	 * Bytes from beginIndex to the end.
	 */
	public static byte[] subbytes(final byte[] bytes, final int beginIndex) {
		return subbytes(bytes, beginIndex, bytes.length);
	}

	/**
	 * Bytes from beginIndex (inclusive) to endIndex (exclusive).
	 */
	public static byte[] subbytes(final byte[] bytes, final int beginIndex, final int endIndex) {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes not permitted as null");
		}
		if (beginIndex < 0 || endIndex > bytes.length || beginIndex > endIndex) {
			throw new IndexOutOfBoundsException("begin " + beginIndex + ", end " + endIndex + ", length " + bytes.length);
		}
		return Arrays.copyOfRange(bytes, beginIndex, endIndex);
	}

	/**
	 * Concatenation; null counts as empty.
	 */
	public static byte[] combine(final byte[] first, final byte[] second) {
		return combine(new byte[][] { first, second });
	}

	public static byte[] combine(final byte[][] arrays) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (arrays != null) {
			for (final byte[] a : arrays) {
				if (a != null) {
					out.write(a, 0, a.length);
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Each character as one byte (its low 8 bits), e.g. a PIN '1','2' gives 31 32.
	 */
	public static byte[] convert(final char[] chars) {
		if (chars == null) {
			return null;
		}
		final byte[] result = new byte[chars.length];
		for (int i = 0; i < chars.length; ++i) {
			result[i] = convert(chars[i]);
		}
		return result;
	}

	public static byte convert(final char c) {
		return (byte) c;
	}

	public static byte[] convertHex(final String hex) {
		return HexUtil.parse(hex);
	}

	public static boolean equals(final byte[] a, final byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte[] copy(final byte[] bytes) {
		return bytes == null ? null : bytes.clone();
	}

	/**
	 * Reversed byte order.
	 */
	public static byte[] flip(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		final byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; ++i) {
			result[i] = bytes[bytes.length - 1 - i];
		}
		return result;
	}

	/**
	 * The bytes followed by count zero bytes.
	 */
	public static byte[] extend(final byte[] bytes, final int count) {
		return Arrays.copyOf(bytes, bytes.length + count);
	}

	public static byte[] addLeadingZero(final byte[] bytes) {
		return combine(new byte[] { 0 }, bytes);
	}

	/**
	 * Drops one leading zero byte, if there is one.
	 */
	public static byte[] removeLeadingZero(final byte[] bytes) {
		if (bytes != null && bytes.length > 0 && bytes[0] == 0) {
			return subbytes(bytes, 1);
		}
		return bytes;
	}

	/**
	 * The first length bytes.
	 */
	public static byte[] cutByteArray(final byte[] bytes, final int length) {
		return subbytes(bytes, 0, length);
	}

	public static byte[] xorBits(final byte[] a, final byte[] b) {
		if (a == null || b == null || a.length != b.length) {
			throw new IllegalArgumentException("arrays of the same length expected");
		}
		final byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; ++i) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		return result;
	}

	public static int indexOf(final byte[] data, final byte[] search) {
		return indexOf(data, search, 0);
	}

	public static int indexOf(final byte[] data, final byte[] search, final int fromIndex) {
		if (data == null || search == null) {
			return -1;
		}
		outer: for (int i = Math.max(0, fromIndex); i <= data.length - search.length; ++i) {
			for (int j = 0; j < search.length; ++j) {
				if (data[i + j] != search[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static int lastIndexOf(final byte[] data, final byte[] search) {
		if (data == null || search == null) {
			return -1;
		}
		outer: for (int i = data.length - search.length; i >= 0; --i) {
			for (int j = 0; j < search.length; ++j) {
				if (data[i + j] != search[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * Parts of size bytes each; the last part holds the rest.
	 */
	public static byte[][] split(final byte[] bytes, final int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("size expected positive");
		}
		final List<byte[]> parts = new ArrayList<byte[]>();
		for (int i = 0; i < bytes.length; i += size) {
			parts.add(subbytes(bytes, i, Math.min(bytes.length, i + size)));
		}
		return parts.toArray(new byte[parts.size()][]);
	}

	/**
	 * Two parts: before index and from index on.
	 */
	public static byte[][] splitAt(final byte[] bytes, final int index) {
		return new byte[][] { subbytes(bytes, 0, index), subbytes(bytes, index) };
	}

	public static void fill(final byte[] bytes, final byte value) {
		Arrays.fill(bytes, value);
	}

	/**
	 * Fills from fromIndex (inclusive) to toIndex (exclusive).
	 */
	public static void fill(final byte[] bytes, final byte value, final int fromIndex, final int toIndex) {
		Arrays.fill(bytes, fromIndex, toIndex, value);
	}

	/**
	 * bytes[i] &= mask[i] in place, for the positions both arrays have.
	 */
	public static void and(final byte[] bytes, final byte[] mask) {
		for (int i = 0; i < Math.min(bytes.length, mask.length); ++i) {
			bytes[i] &= mask[i];
		}
	}

	/**
	 * Sets bit number bit (0 = least significant) of bytes[index].
	 */
	public static void setBit(final byte[] bytes, final int index, final int bit) {
		bytes[index] |= (byte) (1 << bit);
	}

	/**
	 * Sets the bits of mask in bytes[index].
	 */
	public static void setBits(final byte[] bytes, final int index, final byte mask) {
		bytes[index] |= mask;
	}

	public static boolean areBitsSet(final byte value, final byte mask) {
		return (value & mask) == mask;
	}
}
