/*
 * Static helpers for BER-style ASN.1 tag-length-value data: reading tag, length and value bytes
 * from streams, decoding tag numbers and lengths, classifying tag class and form, rendering values
 * as text, and rebuilding constructed elements. Parsing runs through getDTagBytes, then
 * getBytesOfLength and toLength, then getBytesOfValue, and getElements builds one ASN1 after
 * another from a stream. The editing methods never change their inputs: they re-encode a parent's
 * children into a new byte array and wrap it in a new ASN1. Path-based edits then carry the
 * rebuilt element up to the root through exchangeChildInt. The only shared state is two
 * unmodifiable maps built once in the static initializer.
 */
package de.dalrefen.common.asn1;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.constants.ByteConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Non-instantiable holder of static methods; the private constructor further down blocks
 * instances.
 */
public final class ASN1Util {

	private static final String MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED = "null or empty array not permitted";

	private static final String MSG_UNSUITABLE_PARENT_ELEMENT = "unsuitable parent element";

	private static final String MSG_NULL_NOT_PERMITTED_AS_ARGUMENT = "null not permitted as argument";

	private static final String MSG_TAG_NOT_PERMITTED_AS_NULL = "tag not permitted as null";

	private static final String MSG_END_OF_STREAM_REACHED = "end of stream reached";

	private static final String MSG_NULL_NOT_PERMITTED = "null not permitted";

	/**
	 * Used only at debug level, to record coding errors that the methods below swallow and turn
	 * into null or an empty result.
	 */
	private static final Log LOG = LogFactory.getLog(ASN1Util.class);

	/**
	 * Maps a single tag byte to a display name for getType. The LinkedHashMap keeps insertion
	 * order, and the repeated puts of 0x11 and 0x10 store the same values again while keeping
	 * their first positions.
	 */
	public static final Map<Byte, String> MAP_BYTE_TO_TYPE;

	/**
	 * Maps a dotted OID string to a readable name; getValueAsString appends the name in
	 * parentheses when the OID is a key.
	 */
	public static final Map<String, String> MAP_OID_TO_NAME;

	static {
		final Map<Byte, String> tmp = new LinkedHashMap<Byte, String>();
		tmp.put((byte) 0x01, "Boolean");
		tmp.put((byte) 0x02, "Integer");
		tmp.put((byte) 0x03, "BitString");
		tmp.put((byte) 0x04, "OctetString");
		tmp.put((byte) 0x05, "Null");
		tmp.put((byte) 0x06, "OID");
		tmp.put((byte) 0x11, "Set");
		tmp.put((byte) 0x10, "Sequence");
		tmp.put((byte) 0x0C, "UTF8-String");
		tmp.put((byte) 0x12, "NumericString");
		tmp.put((byte) 0x13, "PrintableString");
		tmp.put((byte) 0x14, "TeletexString");
		tmp.put((byte) 0x15, "VideotexString");
		tmp.put((byte) 0x16, "IA5String");
		tmp.put((byte) 0x19, "GraphicString");
		tmp.put((byte) 0x1A, "VisibleString");
		tmp.put((byte) 0x1B, "GeneralString");
		tmp.put((byte) 0x17, "UTCTime");
		tmp.put((byte) 0x18, "Generalized Time");

		tmp.put((byte) 0x1E, "BMPString");

		tmp.put((byte) 0x11, "Set");
		tmp.put((byte) 0x10, "Sequence");
		// konstruiert
		tmp.put((byte) 0x31, "ConstructedSet");
		tmp.put((byte) 0x30, "ConstructedSequence");
		MAP_BYTE_TO_TYPE = Collections.unmodifiableMap(tmp);
		// Loaded through CollectionUtil from a properties resource tied to this class, converted,
		// then wrapped read-only.
		MAP_OID_TO_NAME = Collections.unmodifiableMap(CollectionUtil.convert(CollectionUtil.readPropertiesResource(ASN1Util.class)));
	}

	/**
	 * Returns null for a null element, a null or empty value, or an unhandled tag. Any exception
	 * during conversion is caught and returned as a message string instead of being thrown.
	 */
	public static String getValueAsString(final ASN1 asn1) {
		String result;
		if (asn1 == null) {
			result = null;
		} else if (asn1.getValue() == null || asn1.getValue().length == 0) {
			result = null;
		} else {
			result = null;
			try {

				byte[] value = asn1.getValue();

				// Switches on the whole tag as an int, so constructed forms such as 0x30 or
				// context tags fall through to default and yield null.
				switch (asn1.getDTag().intValue()) {
				case 0x01: // Boolean
					// Only the first value byte counts: 0x00 is false and any other byte is true.
					result = (asn1.getValue()[0] == (byte) 0x00 ? Boolean.FALSE.toString()
							: Boolean.TRUE.toString());
					break;
				case 0x02: // Integer
					// Read as signed two's complement: value FF gives -1, while 00 FF gives 255.
					result = (new BigInteger(asn1.getValue())).toString();
					break;
				case 0x03: // Bits

					// The first value byte holds the number of unused trailing bits. Example:
					// value 06 C0 gives notUsedBits 6 and C0 as the bits, bitCount 8 - 6 = 2, and
					// 192 shifted right by 6 is 3, so the result is "11".
					int notUsedBits = value[0];
					value = ByteUtil.subbytes(value,1);
					
					int bitCount = value.length * 8 - notUsedBits;
					// If only the unused-bits byte is present, or the unused count is too large,
					// bitCount is zero or less and the result is the empty string.
					String s = bitCount > 0 ? new BigInteger(1,value).shiftRight(notUsedBits).toString(2) : "";
					
					// fill the missing 0
					int numberOfZero = bitCount - s.length();
					// toString(2) drops leading zeros, so they are added back to reach bitCount.
					// Example: value 00 05 gives "101", which is padded with five zeros to
					// "00000101".
					if (numberOfZero > 0){
						s = new String(new char[numberOfZero]).replace('\0', '0') + s;
					}
					
					result = s;
					break;
				case 0x04: // OctetString
					result = HexUtil.hexify(asn1.getValue());
					break;

				case 0x06: // OID
					// The OID is decoded from the full encoding (tag, length and value), not from
					// the value bytes alone.
					String oid = (new OID(asn1.getEncoded())).getOIDString();
					if (MAP_OID_TO_NAME.containsKey(oid)){
						oid += " ("  + MAP_OID_TO_NAME.get(oid) + ")";
					}

					result = oid;
					break;

				// The byte casts change nothing here, since all these labels are below 0x80. Every
				// one of these string types is decoded as UTF-8 whatever its declared character
				// set.
				case (byte) 0x15:// VideotexString
				case 0x0C: // UTF8String
				
				case (byte) 0x12:// NumericString
				case (byte) 0x13:// PrintableString
				case (byte) 0x14:// TeletexString
				
				case (byte) 0x16:// IA5String
				case (byte) 0x19:// GraphicString
				case (byte) 0x1A:// VisibleString
				case (byte) 0x1B:// GeneralString
					result = new String(asn1.getValue(), "UTF-8");
					break;
				case 0x1E: // BMPString
					// Java's "UTF-16" decoder reads big-endian unless a byte order mark says
					// otherwise.
					result = new String(asn1.getValue(), "UTF-16");
					break;
					
				case 0x17: // UTCTime
					// Only values ending in Z are parsed. Every Z is removed, the rest is parsed
					// as yyMMddHHmmss in UTC, and the result is rendered by Date.toString in the
					// JVM's default zone. Any other value is returned as raw text. A parse failure
					// ends in the catch below.
					result = new String(asn1.getValue(), "UTF-8");
					if (result.endsWith("Z")) { // trim
						result = result.replaceAll("Z", "");
						final SimpleDateFormat utcFormat = new SimpleDateFormat("yyMMddHHmmss");
						utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						result = utcFormat.parse(result).toString();
					}

					break;
				default:
					result = null;
				}
			} catch (final Exception e) {
				result = "value to String conversion failed: " + e.getMessage();
			}
		}
		return result;
	}

	/**
	 * Gives a display name: null when the element or its tag bytes are missing or empty, "special"
	 * for any multi-byte tag, "TaggedObject" for constructed context or private class, the map
	 * entry otherwise, and "unknown" if the map has no entry.
	 */
	public static String getType(final ASN1 asn1) {
		String result;
		byte[] tagBytes;
		if (asn1 == null) {
			result = null;
		} else if ((tagBytes = asn1.getDTagBytes()) == null
				|| tagBytes.length == 0) {
			result = null;
		} else {
			if (tagBytes.length > 1) {
				result = "special";
			} else {
				final byte tagByte = tagBytes[0];
				// Both sides are sign-extended ints, so this holds exactly when bits 0x80 and 0x20
				// are set and bit 0x40 is ignored. So A0, A3 and E1 all give "TaggedObject", while
				// 0x80 does not.
				if ((tagByte & ~0x5F) == (byte) 0xA0) {
					result = "TaggedObject";
				} else {
					result = MAP_BYTE_TO_TYPE.get(tagByte);
					if (result == null || result.isEmpty()) {
						result = "unknown";
					}
				}
			}
		}
		return result;
	}

	/**
	 * Validates tag bytes and returns the same array for chaining. When ByteUtil.areBitsSet
	 * reports the 0x1F bits of the first byte set (high tag number form), at least two bytes are
	 * required. Each later byte except the last must have bit 8 set, the last must have it clear,
	 * and each must have a nonzero low seven bits. Example: 1F 81 01 passes, 1F 80 01 fails at
	 * index 1 and 1F 81 fails at index 1. Otherwise exactly one byte is allowed.
	 */
	public static byte[] checkTagBytes(final byte[] dTagBytes) {
		AssertUtil.notNullOrEmpty(dTagBytes, "tag bytes");
		if (ByteUtil.areBitsSet(dTagBytes[0], (byte) 0x1F)) {
			AssertUtil.greaterEquals(dTagBytes.length, 2, "tag bytes count");
			for (int i = 1; i < dTagBytes.length; ++i) {
				if (i == dTagBytes.length - 1
						&& ByteUtil.areBitsSet(dTagBytes[i], ByteConstants.MASK_BIT8)) {
					throw new IllegalArgumentException(
							"tag bytes not valid, most significant bit not expected to be set at last byte, but found: "
									+ HexUtil.hexify(dTagBytes[i]));
				} else if (i != dTagBytes.length - 1
						&& !ByteUtil.areBitsSet(dTagBytes[i], ByteConstants.MASK_BIT8)) {
					throw new IllegalArgumentException(
							"tag bytes not valid, at all tag bytes from second up to next to last most significant bit expected to be set, but not found at byte index "
									+ i + ": " + HexUtil.hexify(dTagBytes[i]));
				} else if ((dTagBytes[i] & 0x7F) == 0) {
					throw new IllegalArgumentException(
							"tag bytes not valid, at all tag bytes from first up to last at least one bit expected to be set, but not found at byte index "
									+ i + ": " + HexUtil.hexify(dTagBytes[i]));
				}
			}
		} else if (dTagBytes.length != 1) {
			throw new IllegalArgumentException(
					"only one byte for tag permitted, because extended tag not indicated at first byte, tag bytes  not valid");
		}
		return dTagBytes;
	}

	private ASN1Util() {
	}

	/**
	 * Reads exactly as many bytes as the EOC encoding holds and compares them one by one. The
	 * first mismatch throws IOException naming the index. At end of stream, read's -1 becomes 0xFF
	 * through the mask before it is compared.
	 */
	public static void skipEOC(final InputStream stream) throws IOException {
		byte b;

		if (stream == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		final byte[] eoc = ASN1Constants.EOC_ASN1.getEncoded();
		for (int i = 0, n = eoc.length; i < n; ++i) {
			b = (byte) (stream.read() & 0xFF);
			if (b != eoc[i]) {
				throw new IOException("EOC not found, error at index " + i
						+ ": " + HexUtil.hexify(eoc[i]) + " <> "
						+ HexUtil.hexify(b));
			}
		}
	}

	/**
	 * Prints the whole element tree, as built by toString with depth 0, to standard output.
	 */
	public static void printASN1(final ASN1 asn1) {
		System.out.println(toString(null, asn1, 0));
	}

	/**
	 * Recursive tree printer. It appends into the given builder, or a new one if null, and returns
	 * the builder's full content. Nested calls ignore the returned string, so only the top-level
	 * caller uses it. Each depth level adds three spaces.
	 */
	public static String toString(final StringBuilder builder,
			final ASN1 asn1, final int depth) {
		String indent;
		StringBuilder lBuilder;
		if (asn1 == null) {
			throw new IllegalArgumentException("asn1 not permitted as null");
		}
		if (depth < 0) {
			throw new IllegalArgumentException("depth expected greater equals than 0");
		}
		lBuilder = builder;
		if (lBuilder == null) {
			lBuilder = new StringBuilder();
		}
		indent(lBuilder, depth);

		indent = "";
		for (int i = 0; i < depth; ++i) {
			indent += "   ";
		}

		lBuilder.append(asn1
				.toString(indent, "", ASN1Constants.FULL_FORMAT)
				+ "\n");
		// If children cannot be decoded, the error is logged at debug level and the element is
		// printed as a leaf.
		try {
			if (asn1.getChildElements().length > 0) {
				for (final ASN1 sub : asn1.getChildElements()) {
					toString(lBuilder, sub, depth + 1);
				}
			}
		} catch (final IOException e1) {
			LOG.debug("ignored ASN.1 coding error", e1);
		}

		return lBuilder.toString();
	}

	private static void indent(final StringBuilder builder, final int depth) {
		for (int i = 0; i < depth; ++i) {
			builder.append("   ");
		}
	}

	/**
	 * Decodes the tag number from tag bytes. In high tag number form the low seven bits of each
	 * byte after the first are joined big-endian: 1F 81 01 gives 1 << 7 | 1 = 129. In the
	 * single-byte form only bit 8 is cleared, so the class and constructed bits stay in the
	 * number: 0x02 gives 2, 0x30 gives 48 and 0xA0 gives 32.
	 */
	public static BigInteger extractTag(final byte[] dTagBytes) {
		BigInteger result;

		result = null;
		if (dTagBytes == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		} else if (dTagBytes.length < 1) {
			throw new IllegalArgumentException(
					"tag descriptor bytes expected as array with at least 1 byte");
		}
		int offset = 0; // because of possible leading 0
		// One leading 0x00, as BigInteger.toByteArray adds for values with the top bit set, is
		// skipped. A lone 0x00 is kept and gives tag 0.
		if (dTagBytes[0] == 0 && dTagBytes.length > 1) {
			offset = 1;
		}
		final byte firstTagByte = dTagBytes[offset];

		if ((firstTagByte & 0x1F) == 0x1F) {
			BigInteger tag;

			// ignore 1st byte, because of special tag
			tag = BigInteger.valueOf(0);
			BigInteger tagBits = null;
			for (int i = offset + 1; i < dTagBytes.length; ++i) {
				tag = tag.shiftLeft(7);
				tagBits = BigInteger.valueOf(0x7F & dTagBytes[i]);
				tag = tag.or(tagBits);
			}
			result = tag;
		} else {
			// just 1st byte for tag permitted
			if ((dTagBytes.length - offset) != 1) {
				throw new IllegalArgumentException(
						"only 1 byte expected as tag descriptor bytes (leading null-byte ignored)");
			}
			result = BigInteger.valueOf(firstTagByte & 0x7F);
		}
		return result;
	}

	/**
	 * True only if the first element parsed from bytes spans the whole array. Trailing bytes give
	 * false, and so does any IOException while parsing. Other exceptions are not caught here.
	 */
	public static boolean isCompleteASN1(final byte[] bytes) {
		try {
			return new ASN1(bytes).getEncoded().length == bytes.length;
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Supports length-coding up to 2^31.
	 */
	public static byte[] getLengthBytes(final byte[] value) {
		// A null value encodes as length 0. Lengths below 127 use one short-form byte, so 127
		// itself takes the long form 81 7F.
		byte[] result;
		if (value == null) {
			result = new byte[] { 0 };
		} else {
			result = null;
			if (value.length < 127) {
				result = new byte[] { (byte) value.length };
			} else {
				// Long form. Example: 200 gives toByteArray 00 C8, whose sign byte is skipped, and
				// the result is 81 C8. 300 gives 01 2C with no sign byte, and the result is 82 01
				// 2C.
				final byte[] lengthValueBytes = BigInteger.valueOf(value.length)
						.toByteArray();
				int offset = 0; // because of possible leading 0
				if (lengthValueBytes[0] == 0) {
					offset = 1;
				}
				final byte[] encodedLengthBytes = new byte[lengthValueBytes.length
						+ 1 - offset];

				System.arraycopy(lengthValueBytes, offset, encodedLengthBytes, 1,
						lengthValueBytes.length - offset);
				// The count is set from the full toByteArray length, then reduced by one when a
				// sign byte was dropped, so that it matches the bytes actually copied.
				encodedLengthBytes[0] = (byte) (lengthValueBytes.length | 0x80);
				encodedLengthBytes[0] -= lengthValueBytes[0] == 0 ? 1 : 0;
				result = encodedLengthBytes;
			}
		}
		return result;
	}

	/**
	 * Total encoded size of the first element: tag bytes plus length bytes plus content length. A
	 * coding error is logged and null is returned.
	 */
	public static BigInteger getEncodedLength(final byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		try {
			return getEncodedLength(
					new ByteArrayInputStream(bytes), true);
		} catch (final IOException e) {
			LOG.debug("ignored ASN.1 coding error getEncodedLength", e);
		}
		return null;
	}

	public static BigInteger getEncodedLength(final InputStream stream)
			throws IOException {
		return getEncodedLength(stream, true);
	}

	/**
	 * Reads only the tag and length header, not the value. Example: 30 82 01 2C gives 300 + 1 + 3
	 * = 304. When close is true the stream is closed even on failure, and a failure while closing
	 * is only logged.
	 */
	public static BigInteger getEncodedLength(final InputStream stream,
			final boolean close) throws IOException {
		byte[] tagDescriptorBytes, lengthBytes;
		BigInteger length;

		if (stream == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		try {
			tagDescriptorBytes = getDTagBytes(stream);
			lengthBytes = getBytesOfLength(stream);
			length = toLength(lengthBytes);
			return length.add(BigInteger.valueOf(tagDescriptorBytes.length))
					.add(BigInteger.valueOf(lengthBytes.length));
		} finally {
			if (close) {
				try {
					stream.close();
				} catch (final IOException e) {
					LOG.debug("ignored ASN.1 coding error getEncodedLength", e);
				}
			}
		}
	}

	public static BigInteger getLength(final byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		try {
			return getLength(new ByteArrayInputStream(bytes), true);
		} catch (final IOException e) {
			LOG.debug("ignored ASN.1 coding error getLength", e);
		}
		return null;
	}

	public static BigInteger getLength(final InputStream stream)
			throws IOException {
		return getLength(stream, true);
	}

	/**
	 * Content length only. The tag bytes are read just to move the stream past them, and closing
	 * works as in getEncodedLength.
	 */
	public static BigInteger getLength(final InputStream stream,
			final boolean close) throws IOException {
		byte[] lengthBytes;
		if (stream == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		try {
			getDTagBytes(stream);
			lengthBytes = getBytesOfLength(stream);

			return toLength(lengthBytes);
		} finally {
			if (close) {
				try {
					stream.close();
				} catch (final IOException e) {
					LOG.debug("ignored ASN.1 coding error getLength", e);
				}
			}
		}
	}

	/**
	 * Receives the bytes of the length-coded value of an ASN.1-stack in a high
	 * order order.
	 * 
	 * @param bytesOfLength
	 *            the bytes of length
	 * @return the bytes of length as decoded
	 * @throws IllegalArgumentException
	 *             if the length coding is missing or wrong
	 */
	public static BigInteger toLength(final byte[] bytesOfLength) {
		// Single 0x80 returns the shared LENGTH_UNDETERMINED object (indefinite length). Any other
		// single byte with bit 8 set is rejected. In long form the low seven bits of the first
		// byte must equal the count of bytes that follow.
		BigInteger result;
		if (bytesOfLength == null || bytesOfLength.length == 0) {
			throw new IllegalArgumentException(
					"bytes with length of ASN.1-structure expected");
		}
		if (bytesOfLength.length == 1 && bytesOfLength[0] == (byte) 0x80) {
			result = ASN1Constants.LENGTH_UNDETERMINED;
		} else {
			if (bytesOfLength.length == 1 && bytesOfLength[0] < 0) {
				throw new IllegalArgumentException(
						"wrong length coding: one byte length, but more than one byte announced");
			}
			if (bytesOfLength[0] < 0
					&& (bytesOfLength[0] & 0x7F) != bytesOfLength.length - 1) {
				throw new IllegalArgumentException(
						"wrong length coding: number of bytes announced not matching number of bytes present");
			}

			// A single 0x00 fails the > 0 test and takes the else branch, where zeroing the first
			// byte also yields 0.
			if (bytesOfLength.length == 1 && bytesOfLength[0] > 0
					&& bytesOfLength[0] <= 0x7F) {
				result = BigInteger.valueOf(bytesOfLength[0] & 0xFF);
			} else {
				byte[] unsignedLengthBytes;

				unsignedLengthBytes = new byte[bytesOfLength.length];
				System.arraycopy(bytesOfLength, 0, unsignedLengthBytes, 0,
						bytesOfLength.length);
				// Zeroing the count byte leaves a positive big-endian number, even when the next
				// byte has its top bit set: 82 01 2C reads as 00 01 2C = 300, and 81 C8 reads as
				// 00 C8 = 200.
				unsignedLengthBytes[0] = 0;
				result = new BigInteger(unsignedLengthBytes);
			}
		}

		return result;
	}

	public static boolean isSequence(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		// True for universal class with tag number 16, so both the primitive 0x10 and the
		// constructed 0x30 count. Only the first byte is examined.
		return isUniversal(dTagBytes)
				&& (dTagBytes[0] & 0x1F) == 0x10;
	}

	public static boolean isSet(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		return isUniversal(dTagBytes)
				&& (dTagBytes[0] & 0x1F) == 0x11;
	}

	public static boolean isUniversal(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		// True when the two class bits are clear, which means the first byte is in the range 0x00
		// to 0x3F.
		return (dTagBytes[0] & ~0x3F) == 0x00;
	}

	public static boolean isApplication(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		return (dTagBytes[0] & ~0x3F) == 0x40;
	}

	public static boolean isContextSpecific(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		// The byte operand is sign-extended to int, so the constant needs the (byte) cast to be
		// sign-extended too; without it 0x80 could never match. This holds for bytes 0x80 to 0xBF,
		// and isPrivate holds for 0xC0 to 0xFF.
		return (dTagBytes[0] & ~0x3F) == (byte) 0x80;
	}

	public static boolean isPrivate(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		return (dTagBytes[0] & ~0x3F) == (byte) 0xC0;
	}

	public static boolean isPrimitive(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		// Only the constructed bit 0x20 of the first byte decides; a high tag number is not looked
		// at.
		return (dTagBytes[0] & 0x20) == 0x00;
	}

	public static boolean isConstructed(final byte[] dTagBytes) {
		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		return !isPrimitive(dTagBytes);
	}

	/**
	 * Parses children for sequences, sets, any constructed tag and any non-universal tag,
	 * including primitive context tags. Universal primitive elements give EMPTY_ASN1_ARRAY. Parse
	 * errors come back as IOException from getElements.
	 */
	public static ASN1[] getChildElements(final ASN1 asn1) throws IOException {
		ASN1[] result;
		byte[] tagDescriptorBytes;
		byte[] valueBytes;
		ByteArrayInputStream bis;

		if (asn1 == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		result = ASN1Constants.EMPTY_ASN1_ARRAY;
		tagDescriptorBytes = asn1.getDTagBytes();
		if (isSequence(tagDescriptorBytes) || isSet(tagDescriptorBytes)
				|| isConstructed(tagDescriptorBytes)
				|| !isUniversal(tagDescriptorBytes)) {
			valueBytes = asn1.getValue();
			byte[] contentBytes = valueBytes;
			// A single leading 0x00 value byte is dropped before the remaining bytes are parsed as
			// consecutive elements.
			if (valueBytes != null && valueBytes.length > 0
					&& valueBytes[0] == 0) {
				contentBytes = new byte[valueBytes.length - 1];
				System.arraycopy(valueBytes, 1, contentBytes, 0, contentBytes.length);
			}
			bis = new ByteArrayInputStream(contentBytes);
			result = getElements(bis, true);
		}
		return result;
	}

	/**
	 * Like getChildElements but without the non-universal clause, so a primitive context or
	 * application element yields an empty list here. Null children are skipped, and the result is
	 * a new mutable ArrayList.
	 */
	public static List<ASN1> getChildElementList(final ASN1 asn1) throws IOException {
		ASN1[] children;
		byte[] tagDescriptorBytes;
		byte[] valueBytes;
		ByteArrayInputStream bis;

		if (asn1 == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		children = ASN1Constants.EMPTY_ASN1_ARRAY;
		tagDescriptorBytes = asn1.getDTagBytes();
		final List<ASN1> result = new ArrayList<ASN1>();
		if (isSequence(tagDescriptorBytes) || isSet(tagDescriptorBytes)
				|| isConstructed(tagDescriptorBytes)) {
			valueBytes = asn1.getValue();
			byte[] contentBytes = valueBytes;
			if (valueBytes != null && valueBytes.length > 0
					&& valueBytes[0] == 0) {
				contentBytes = new byte[valueBytes.length - 1];
				System.arraycopy(valueBytes, 1, contentBytes, 0, contentBytes.length);
			}
			bis = new ByteArrayInputStream(contentBytes);
			children = getElements(bis, true);
		}

		if (children != null) {
			for (ASN1 child : children) {
				if (child != null) {
					result.add(child);
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns a new element with the parent's tag and with the child's full encoding appended
	 * after the existing value. The parent is left unchanged. A parent that is universal,
	 * primitive and neither sequence nor set is rejected.
	 */
	public static ASN1 addChild(final ASN1 parent, final ASN1 child)
			throws IOException {
		ASN1 result;
		byte[] tagDescriptorBytes;

		if (parent == null || child == null) {
			throw new IllegalArgumentException(
					MSG_NULL_NOT_PERMITTED_AS_ARGUMENT);
		}
		tagDescriptorBytes = parent.getDTagBytes();
		if (!isSequence(tagDescriptorBytes) && !isSet(tagDescriptorBytes)
				&& !isConstructed(tagDescriptorBytes)
				&& isUniversal(tagDescriptorBytes)) {
			throw new IllegalArgumentException(MSG_UNSUITABLE_PARENT_ELEMENT);
		} else {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write(parent.getValue());
			baos.write(child.getEncoded());
			baos.close();
			result = new ASN1(tagDescriptorBytes, baos.toByteArray());
		}
		return result;
	}

	/**
	 * Returns a copy of parent without the index-th child among those whose tag bytes equal tag
	 * exactly. Example: with children 02, 04, 02, tag 02 and index 1, the second 02 is removed. If
	 * the index is out of range, the content is unchanged. Other children are copied byte for
	 * byte.
	 */
	public static ASN1 removeChild(final ASN1 parent, final byte[] tag,
			final int index) throws IOException {
		ASN1 result;
		byte[] tagDescriptorBytes;

		if (parent == null || tag == null || tag.length == 0) {
			throw new IllegalArgumentException(
					"null or empty array not permitted as argument");
		}
		tagDescriptorBytes = parent.getDTagBytes();
		if (!isSequence(tagDescriptorBytes) && !isSet(tagDescriptorBytes)
				&& !isConstructed(tagDescriptorBytes)
				&& isUniversal(tagDescriptorBytes)) {
			throw new IllegalArgumentException(MSG_UNSUITABLE_PARENT_ELEMENT);
		} else {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int counter = 0;
			for (final ASN1 asn1 : parent.getChildElements()) {
				if (Arrays.equals(asn1.getDTagBytes(), tag)) {
					if (counter != index) {
						baos.write(asn1.getEncoded());
					}
					++counter;
				} else {
					baos.write(asn1.getEncoded());
				}
			}
			baos.close();
			result = new ASN1(tagDescriptorBytes, baos.toByteArray());
		}
		return result;
	}

	/**
	 * The path must have a parent. A parent path with no parent of its own stands for the root
	 * itself. The matching child is removed from its parent, and then exchangeChildInt rebuilds
	 * every ancestor up to a new root.
	 */
	public static ASN1 removeChild(final ASN1 root, final ASN1Path path)
			throws IOException {
		ASN1 result;
		byte[] tagDescriptorBytes;
		ASN1Path parentPath;
		ASN1 parent;

		if (root == null || path == null) {
			throw new IllegalArgumentException(
					MSG_NULL_NOT_PERMITTED_AS_ARGUMENT);
		} else if (path.getParent() == null) {
			throw new IllegalArgumentException(
					"path without parent not permitted");
		}
		tagDescriptorBytes = root.getDTagBytes();
		if (!isSequence(tagDescriptorBytes) && !isSet(tagDescriptorBytes)
				&& !isConstructed(tagDescriptorBytes)
				&& isUniversal(tagDescriptorBytes)) {
			throw new IllegalArgumentException("unsuitable root element");
		} else {
			parentPath = path.getParent();
			if (parentPath.getParent() == null) {
				parent = root;
			} else {
				parent = root.getChildElementByPath(parentPath);
			}
			// The path's tag is turned into bytes with BigInteger.toByteArray and compared exactly
			// with each child's tag bytes, so a leading sign byte would stop the match.
			parent = removeChild(parent, path.getTag().toByteArray(),
					path.getIndex());
			result = exchangeChildInt(root, parentPath, parent);
		}
		return result;
	}

	public static ASN1 exchangeChildValue(final ASN1 root,
			final ASN1Path path, final byte[] newValue) throws IOException {
		ASN1 result;
		byte[] tagDescriptorBytes;
		ASN1 newChild;

		if (root == null || path == null || newValue == null) {
			throw new IllegalArgumentException(
					MSG_NULL_NOT_PERMITTED_AS_ARGUMENT);
		} else if (path.getParent() == null) {
			throw new IllegalArgumentException(
					"path without parent not permitted");
		}
		tagDescriptorBytes = root.getDTagBytes();
		if (!isSequence(tagDescriptorBytes) && !isSet(tagDescriptorBytes)
				&& !isConstructed(tagDescriptorBytes)
				&& isUniversal(tagDescriptorBytes)) {
			throw new IllegalArgumentException("unsuitable root element");
		} else {
			// The replacement element takes the path's tag with the new value, and
			// exchangeChildInt starts the rebuild at the path itself.
			newChild = new ASN1(path.getTag().toByteArray(), newValue);
			result = exchangeChildInt(root, path, newChild);
		}
		return result;
	}

	/**
	 * Walks from path up to the root. At each level it finds the parent in the original root,
	 * swaps in the current child, and makes the rebuilt parent the next child. Example: for root,
	 * seq[0], int[1], the first pass rebuilds seq[0] with the new int[1], and the second rebuilds
	 * root with that seq[0]. lRoot never changes, which works because only the path's ancestors
	 * differ from the original tree. The rebuilt root is returned.
	 */
	private static ASN1 exchangeChildInt(final ASN1 root,
			final ASN1Path path, final ASN1 child) throws IOException {
		ASN1 result;
		ASN1 lChild;
		ASN1 lParent, lRoot;
		ASN1Path lPath;

		if (root == null || path == null || child == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		} else {
			lRoot = root;
			lPath = path;
			lChild = child;
			while (lPath.getParent() != null) {
				if (lPath.getParent().getParent() == null) {
					lParent = lRoot;
				} else {
					lParent = lRoot.getChildElementByPath(lPath.getParent());
				}
				// Children are matched by lChild's own tag bytes and lPath's index among siblings
				// with that tag, and the replacement copies lChild's value under that tag.
				lParent = exchangeChildValue(lParent, lChild.getDTagBytes(),
						lPath.getIndex(), lChild.getValue());
				lPath = lPath.getParent();
				lChild = lParent;
			}
			result = lChild;
		}
		return result;
	}

	/**
	 * Returns a copy of parent in which the index-th child with exactly matching tag bytes is
	 * re-encoded with newValue. Every other child is copied byte for byte, and an out-of-range
	 * index leaves the content unchanged.
	 */
	public static ASN1 exchangeChildValue(final ASN1 parent, final byte[] tag,
			final int index, final byte[] newValue) throws IOException {
		ASN1 result;
		byte[] tagDescriptorBytes;

		if (parent == null || tag == null || tag.length == 0
				|| newValue == null) {
			throw new IllegalArgumentException(
					"null or empty array not permitted as argument");
		}
		tagDescriptorBytes = parent.getDTagBytes();
		if (!isSequence(tagDescriptorBytes) && !isSet(tagDescriptorBytes)
				&& !isConstructed(tagDescriptorBytes)
				&& isUniversal(tagDescriptorBytes)) {
			throw new IllegalArgumentException(MSG_UNSUITABLE_PARENT_ELEMENT);
		} else {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int counter = 0;
			for (final ASN1 asn1 : parent.getChildElements()) {
				if (Arrays.equals(asn1.getDTagBytes(), tag)) {
					if (counter != index) {
						baos.write(asn1.getEncoded());
					} else {
						baos.write((new ASN1(tag, newValue)).getEncoded());
					}
					++counter;
				} else {
					baos.write(asn1.getEncoded());
				}
			}
			baos.close();
			result = new ASN1(tagDescriptorBytes, baos.toByteArray());
		}
		return result;
	}

	/**
	 * Like exchangeChildValue, but keeps the matched child's value and re-encodes it under newTag.
	 */
	public static ASN1 exchangeChildTag(final ASN1 parent, final byte[] tag,
			final int index, final byte[] newTag) throws IOException {
		ASN1 result;
		byte[] tagDescriptorBytes;

		if (parent == null || tag == null || tag.length == 0 || newTag == null
				|| newTag.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_NOT_PERMITTED_AS_ARGUMENT);
		}
		tagDescriptorBytes = parent.getDTagBytes();
		if (!isSequence(tagDescriptorBytes) && !isSet(tagDescriptorBytes)
				&& !isConstructed(tagDescriptorBytes)
				&& isUniversal(tagDescriptorBytes)) {
			throw new IllegalArgumentException(MSG_UNSUITABLE_PARENT_ELEMENT);
		} else {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int counter = 0;
			for (final ASN1 asn1 : parent.getChildElements()) {
				if (Arrays.equals(asn1.getDTagBytes(), tag)) {
					if (counter != index) {
						baos.write(asn1.getEncoded());
					} else {
						baos.write((new ASN1(newTag, asn1.getValue()))
								.getEncoded());
					}
					++counter;
				} else {
					baos.write(asn1.getEncoded());
				}
			}
			baos.close();
			result = new ASN1(tagDescriptorBytes, baos.toByteArray());
		}
		return result;
	}

	public static ASN1[] getElements(final InputStream stream)
			throws IOException {
		return getElements(stream, null, true);
	}

	public static ASN1[] getElements(final InputStream stream,
			final boolean close) throws IOException {
		return getElements(stream, null, close);
	}

	/**
	 * Reads elements one after another for as long as available() is nonzero, so it suits streams
	 * that report all remaining bytes, such as ByteArrayInputStream. With endValue set, reading
	 * stops at the first equal element, which is left out of the result. Any failure is wrapped in
	 * IOException, and the stream is closed first when close is true.
	 */
	public static ASN1[] getElements(final InputStream stream,
			final ASN1 endValue, final boolean close) throws IOException {
		final List<ASN1> resultList;
		boolean endValueFound;

		resultList = new ArrayList<ASN1>();
		endValueFound = false;
		if (stream == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		try {
			ASN1 element;

			element = null;
			while (stream.available() != 0) {
				element = new ASN1(stream, false);
				if (endValue != null && endValue.equals(element)) {
					endValueFound = true;
					break;
				}
				resultList.add(element);
			}
		} catch (final Exception e) {
			throw new IOException("no valid ASN.1 coding: " + e.getMessage(), e);
		} finally {
			if (close) {
				stream.close();
			}
		}

		// This runs after the stream may have been closed: a given end value that never appeared
		// is an error even when parsing succeeded.
		if (endValue != null && !endValueFound) {
			throw new IOException(
					"terminating end value not read from stream: "
							+ HexUtil.hexify(endValue.getEncoded()));
		}

		return resultList.toArray(new ASN1[resultList.size()]);
	}

	/**
	 * The boxed overloads reject null, and every overload ends in the long version, which compares
	 * with each element's decoded getTag() value.
	 */
	public static ASN1[] filterByTag(final ASN1[] asn1s, final Short tag) {
		if (tag == null) {
			throw new IllegalArgumentException(MSG_TAG_NOT_PERMITTED_AS_NULL);
		}
		return filterByTag(asn1s, tag.longValue());
	}

	public static ASN1[] filterByTag(final ASN1[] asn1s, final Integer tag) {
		if (tag == null) {
			throw new IllegalArgumentException(MSG_TAG_NOT_PERMITTED_AS_NULL);
		}
		return filterByTag(asn1s, tag.longValue());
	}

	public static ASN1[] filterByTag(final ASN1[] asn1s, final Long tag) {
		if (tag == null) {
			throw new IllegalArgumentException(MSG_TAG_NOT_PERMITTED_AS_NULL);
		}
		return filterByTag(asn1s, tag.longValue());
	}

	public static ASN1[] filterByTag(final ASN1[] asn1s, final short tag) {
		return filterByTag(asn1s, (long) tag);
	}

	public static ASN1[] filterByTag(final ASN1[] asn1s, final int tag) {
		return filterByTag(asn1s, (long) tag);
	}

	/**
	 * A null array gives EMPTY_ASN1_ARRAY, and null entries are skipped.
	 */
	public static ASN1[] filterByTag(final ASN1[] asn1s, final long tag) {
		ASN1[] lResult;
		BigInteger tagValue;

		lResult = ASN1Constants.EMPTY_ASN1_ARRAY;
		if (asn1s != null) {
			tagValue = BigInteger.valueOf(tag);
			final List<ASN1> resultList = new ArrayList<ASN1>();
			for (int i = 0; i < asn1s.length; ++i) {

				if (asn1s[i] != null && asn1s[i].getTag().equals(tagValue)) {
					resultList.add(asn1s[i]);
				}
			}
			lResult = resultList.toArray(new ASN1[resultList.size()]);
		}
		return lResult;
	}

	/**
	 * Converts dTag to bytes, decodes its tag number with extractTag (which skips a sign byte),
	 * and compares that number with each element's getTag(). Example: dTag 0xA0 gives 00 A0 and
	 * then tag 32.
	 */
	public static ASN1[] filterByTagOfDTag(final ASN1[] asn1s,
			final BigInteger dTag) {
		if (dTag == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		return filterByTagOfDTagBytes(asn1s, dTag.toByteArray());
	}

	public static ASN1[] filterByTagOfDTagBytes(final ASN1[] asn1s,
			final byte[] dTagBytes) {
		BigInteger tag;
		ASN1[] lResult;

		if (dTagBytes == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		lResult = ASN1Constants.EMPTY_ASN1_ARRAY;
		if (asn1s != null) {
			tag = extractTag(dTagBytes);

			final List<ASN1> resultList = new ArrayList<ASN1>();
			for (int i = 0; i < asn1s.length; ++i) {

				if (asn1s[i] != null && asn1s[i].getTag().equals(tag)) {
					resultList.add(asn1s[i]);
				}
			}
			lResult = resultList.toArray(new ASN1[resultList.size()]);
		}
		return lResult;
	}

	public static ASN1[] filterByDTag(final ASN1[] asn1Objects,
			final BigInteger dTag) {
		if (dTag == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		return filterByDTagBytes(asn1Objects, dTag.toByteArray());
	}

	public static ASN1[] filterByDTagBytes(final ASN1[] asn1s,
			final byte[] dTagBytes) {
		byte[] lDTagBytes;
		int i;
		ASN1[] lResult;

		if (dTagBytes == null || dTagBytes.length == 0) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		lDTagBytes = dTagBytes;
		lResult = ASN1Constants.EMPTY_ASN1_ARRAY;
		// Leading zero bytes, such as the sign byte from BigInteger.toByteArray, are skipped so
		// that 00 A0 matches stored tag bytes A0.
		for (i = 0; lDTagBytes[i] == 0; ++i) {
			// skip leading zero bytes
		}

		lDTagBytes = ByteUtil.subbytes(ByteUtil.copy(lDTagBytes), i);
		if (asn1s != null) {
			final List<ASN1> resultList = new ArrayList<ASN1>();
			for (i = 0; i < asn1s.length; ++i) {
				if (asn1s[i] != null
						&& Arrays.equals(asn1s[i].getDTagBytes(), lDTagBytes)) {
					resultList.add(asn1s[i]);
				}
			}
			lResult = resultList.toArray(new ASN1[resultList.size()]);
		}
		return lResult;
	}

	/**
	 * With a definite length, exactly that many bytes are read. With an indefinite length, a
	 * universal primitive element other than a sequence or set is read raw up to and including the
	 * EOC bytes. Other elements are parsed as children up to the EOC element, and those children
	 * are re-encoded without it.
	 */
	public static byte[] getBytesOfValue(final byte[] dTagBytes,
			final BigInteger length, final InputStream stream)
			throws IOException {
		byte[] result;

		result = null;
		if (dTagBytes == null || dTagBytes.length == 0 || length == null
				|| stream == null) {
			throw new IllegalArgumentException(
					MSG_NULL_OR_EMPTY_ARRAY_NOT_PERMITTED);
		}
		// Identity comparison: only the constant object that toLength returns marks indefinite
		// length, and an equal but separate BigInteger would be read as a definite length.
		if (length != ASN1Constants.LENGTH_UNDETERMINED) {
			result = readValueOfDeterminedLength(length, stream);
		} else {
			if (!isSequence(dTagBytes) && !isSet(dTagBytes)
					&& !isConstructed(dTagBytes) && isUniversal(dTagBytes)) {
				result = readValueEndingWithEOC(stream);
			} else {
				final ASN1[] asn1Values = getElements(stream,
						ASN1Constants.EOC_ASN1, false);
				result = encode(asn1Values);
			}
		}
		return result;
	}

	private static byte[] readValueOfDeterminedLength(
			final BigInteger length, final InputStream stream)
			throws IOException {
		// Lengths must fit in a non-negative int.
		if (length.signum() < 0 || length.bitLength() > 31) {
			throw new IOException("length not supported: " + length);
		}
		// The counts come from ASN1Constants.BI_BUFFER_SIZE while each counted block reads 4096
		// bytes, so the two must agree for the total to equal length. With 4096, a length of 10000
		// gives two full blocks and 1808 more bytes.
		final int modBufferLength = length
				.mod(ASN1Constants.BI_BUFFER_SIZE).intValue();
		final int divBufferCount = length.divide(ASN1Constants.BI_BUFFER_SIZE)
				.intValue();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int r = 0;
		final byte[] buffer = new byte[4096];
		for (int i = 0; i < divBufferCount; ++i) {
			int blockSum = 0;
			// Short reads add up until the block is full. In this loop the first end of stream
			// throws.
			while (blockSum < 4096) {
				r = stream.read(buffer, 0, 4096 - blockSum);
				if (r == -1) {
					throw new IOException("insufficient data: "
							+ (4096 - blockSum) + " byte more expected");
				}
				baos.write(buffer, 0, r);
				blockSum += r;
			}
		}
		if (modBufferLength > 0) {
			int rSum = 0;
			int retries = 10;
			// The remainder loop allows up to ten end-of-stream results from read before it stops
			// and reports how many bytes are still missing.
			while (retries > 0 && modBufferLength != rSum) {
				r = stream.read(buffer, 0, modBufferLength - rSum);
				if (r != -1) {
					rSum += r;
					baos.write(buffer, 0, r);
				} else {
					--retries;
				}
			}
			if (modBufferLength != rSum) {
				throw new IOException("insufficient data: "
						+ (modBufferLength - rSum) + " byte more expected");
			}
		}
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Copies bytes until the full EOC byte sequence has been seen in a row, and keeps the EOC
	 * bytes in the result. If the stream ends first, the loop stops and IOException is thrown.
	 */
	private static byte[] readValueEndingWithEOC(final InputStream stream) throws IOException {
		final ByteArrayOutputStream baos;
		int eocByteCounter;
		byte[] eoc;
		int b;

		baos = new ByteArrayOutputStream();
		eocByteCounter = 0;
		b = 0;
		eoc = ASN1Constants.EOC_ASN1.getEncoded();
		while (eocByteCounter < eoc.length) {
			b = stream.read();
			if (b == -1) {
				break;
			}
			baos.write((byte) b);
			if (eocByteCounter == 0) {
				if (b == eoc[eocByteCounter]) {
					++eocByteCounter;
				}
			} else if (b == eoc[eocByteCounter]) {
				++eocByteCounter;
			} else {
				// A byte that breaks a partial match resets the count to zero; the same byte is
				// not tested as the start of a new match.
				eocByteCounter = 0;
			}
		}
		baos.flush();
		baos.close();
		if (eocByteCounter != ASN1Constants.EOC_ASN1.getEncoded().length) {
			throw new IOException("insufficient data: EOC bytes not found");
		}
		return baos.toByteArray();
	}

	/**
	 * Appends the bytes as space-separated hex with indent at the start and after every newline in
	 * HexUtil's output, so wrapped lines line up.
	 */
	protected static void appendBytes(final StringBuilder builder,
			final String indent, final byte[] bytes) {
		if (builder == null || indent == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		} else {
			String hex = HexUtil.hexify(bytes, " ");
			hex = hex.replaceAll("\n", "\n" + indent);
			builder.append(indent + hex);
		}
	}

	/**
	 * Joins the encodings in array order. A null or empty array gives an empty array, and any
	 * exception, including one from a null entry, also gives an empty array instead of being
	 * thrown.
	 */
	public static byte[] encode(final ASN1[] asn1s) throws IOException {
		byte[] result;

		result = null;
		if (asn1s == null || asn1s.length <= 0) {
			result = new byte[0];
		} else {
			try {
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					for (int i = 0; i < asn1s.length; ++i) {
						baos.write(asn1s[i].getEncoded());
					}
					result = baos.toByteArray();
				}
			} catch (final Exception e) {
				result = new byte[0];
			}
		}
		return result;
	}

	public static byte[] getDTagBytes(final InputStream stream)
			throws IOException {
		ByteArrayOutputStream baos;
		int tag;
		byte[] result;

		if (stream == null) {
			throw new IllegalArgumentException(MSG_NULL_NOT_PERMITTED);
		}
		result = null;
		tag = stream.read();

		// The first byte is required; an empty stream throws.
		if (tag < 0) {
			throw new IOException(MSG_END_OF_STREAM_REACHED);
		}
		// High tag number form: the second byte is always taken. While bytes have bit 8 set,
		// reading goes on, and the first byte below 0x80 ends the tag. Example: 1F 81 01 returns
		// all three bytes, and 1F 05 returns two.
		if ((tag & 0x1F) == 0x1F) {
			baos = new ByteArrayOutputStream();
			baos.write((byte) tag);
			tag = stream.read();
			baos.write((byte) tag);
			if (tag >= 0x80) {
				while ((tag = stream.read()) >= 0x80) {
					baos.write((byte) tag);
				}
				baos.write((byte) tag);
			}
			baos.flush();
			baos.close();
			result = baos.toByteArray();
		} else {
			result = new byte[] { (byte) tag };
		}
		return result;
	}

	/**
	 * Returns the raw length bytes, including the first byte, ready for toLength. A byte below
	 * 0x80 is the short form, and 0x80 alone means indefinite length. A byte above it announces (b
	 * & 0x7F) more bytes: 82 01 2C is returned whole. The 0x81 test must come before the wider >
	 * 0x80 test to route to its own handler.
	 */
	public static byte[] getBytesOfLength(final InputStream stream)
			throws IOException {
		int length;
		byte[] result;

		if (stream == null) {
			throw new IllegalArgumentException(
					"null nor permitted");
		} else {
			result = null;
			length = stream.read();
			if (length < 0) {
				throw new IOException(MSG_END_OF_STREAM_REACHED);
			}
			if (length < 0x80) {
				result = new byte[] { (byte) length };
			} else if (length == 0x81) {
				result = handleLongFormatLeadingZero(stream, length);
			} else if (length > 0x80) {
				result = handleLongFormatDetermined(stream, length);
			} else if (length == 0x80) {
				result = new byte[] { (byte) length };
			}
		}
		return result;
	}

	/**
	 * Reads the one byte that 0x81 announces, like handleLongFormatDetermined but without an
	 * end-of-stream check: a -1 from read is stored as 0xFF.
	 */
	private static byte[] handleLongFormatLeadingZero(final InputStream stream,
			final int firstLengthByte) throws IOException {
		final ByteArrayOutputStream baos;
		int length;
		int i, n;

		baos = new ByteArrayOutputStream();
		baos.write((byte) (firstLengthByte));
		length = (firstLengthByte) & 0x7F;
		for (i = 0, n = length; i < n; ++i) {
			length = stream.read();
			baos.write((byte) length);
		}
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}

	private static byte[] handleLongFormatDetermined(final InputStream stream,
			final int firstLengthByte) throws IOException {
		final ByteArrayOutputStream baos;
		int length;
		int i, n;

		baos = new ByteArrayOutputStream();
		baos.write((byte) (firstLengthByte));
		length = (firstLengthByte) & 0x7F;
		// Each announced byte must be present; a short stream throws IOException.
		for (i = 0, n = length; i < n; ++i) {
			length = stream.read();
			if (length < 0) {
				throw new IOException(MSG_END_OF_STREAM_REACHED);
			}
			baos.write((byte) length);
		}
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Decodes the raw length bytes first. toLength returns the LENGTH_UNDETERMINED object itself,
	 * so the identity check in the other overload still detects indefinite length.
	 */
	public static byte[] getBytesOfValue(final byte[] dTagBytes,
			final byte[] length, final InputStream stream) throws IOException {
		return getBytesOfValue(dTagBytes, toLength(length), stream);
	}

}
