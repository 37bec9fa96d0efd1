/*
 * Converts between the dotted text form of an object identifier and its BER value bytes. encode
 * packs the first two arcs into one subidentifier and writes each arc in base 128; getOIDString
 * reverses that. decode lets ASN1.getChildElementByPath turn a found element into an OID in place.
 */
package de.dalrefen.common.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * An ASN.1 OBJECT IDENTIFIER (tag 06).
 */
public class OID extends ASN1 implements ASN1Encoder {

	private static final byte TAG_OID = 0x06;

	/**
	 * Empty OID, to be filled by {@link #decode(ASN1)}.
	 */
	public OID() {
		super(TAG_OID, new byte[0]);
	}

	/**
	 * @param oid dotted form, e.g. "1.2.840.113549.1.1.11"
	 */
	public OID(final String oid) {
		super(TAG_OID, encode(oid));
	}

	/**
	 * @param encoded the complete element 06 len value
	 */
	public OID(final byte[] encoded) throws IOException {
		super(encoded);
		if (getDTagBytes().length != 1 || getDTagBytes()[0] != TAG_OID) {
			throw new IOException("no OBJECT IDENTIFIER: tag " + getDTag().toString(16));
		}
	}

	private static byte[] encode(final String oid) {
		if (oid == null) {
			throw new IllegalArgumentException("OID not permitted as null");
		}
		final String[] parts = oid.trim().split("\\.");
		if (parts.length < 2) {
			throw new IllegalArgumentException("OID needs at least two arcs: " + oid);
		}
		final BigInteger[] arcs = new BigInteger[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			try {
				arcs[i] = new BigInteger(parts[i]);
			} catch (final NumberFormatException e) {
				throw new IllegalArgumentException("no valid OID: " + oid, e);
			}
			if (arcs[i].signum() < 0) {
				throw new IllegalArgumentException("no valid OID: " + oid);
			}
		}
		// The first arc must be 0, 1 or 2, and under 0 or 1 the second arc may be at most 39, so
		// that first*40+second stays unambiguous.
		if (arcs[0].intValue() > 2 || (arcs[0].intValue() < 2 && arcs[1].compareTo(BigInteger.valueOf(39)) > 0)) {
			throw new IllegalArgumentException("no valid OID: " + oid);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example 1.2.840: 1*40+2 = 42 gives 2A, and 840 gives 86 48, so the value is 2A 86 48.
		writeArc(out, arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1]));
		for (int i = 2; i < arcs.length; ++i) {
			writeArc(out, arcs[i]);
		}
		return out.toByteArray();
	}

	private static void writeArc(final ByteArrayOutputStream out, final BigInteger arc) {
		// Number of 7-bit groups, at least one so that arc 0 writes 00; 840 has bitLength 10,
		// giving (10+6)/7 = 2.
		final int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int g = groups - 1; g >= 0; --g) {
			// The most significant group comes first, and every group but the last gets the
			// continuation bit 80: 840>>7 = 6 gives 86, then 840&7F = 72 gives 48.
			int b = arc.shiftRight(g * 7).intValue() & 0x7F;
			if (g > 0) {
				b |= 0x80;
			}
			out.write(b);
		}
	}

	/**
	 * The dotted form, e.g. "2.16.840.1.101.3.4.2.1".
	 */
	public String getOIDString() {
		final byte[] value = getValue();
		final StringBuilder sb = new StringBuilder();
		BigInteger arc = BigInteger.ZERO;
		boolean first = true;
		for (final byte b : value) {
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			if ((b & 0x80) == 0) {
				if (first) {
					final BigInteger forty = BigInteger.valueOf(40);
					// The first subidentifier holds both leading arcs: below 80 it splits into
					// value/40 and value%40 (42 gives 1.2); otherwise the first arc is 2 and the
					// rest goes to the second.
					if (arc.compareTo(BigInteger.valueOf(80)) < 0) {
						sb.append(arc.divide(forty)).append('.').append(arc.mod(forty));
					} else {
						sb.append("2.").append(arc.subtract(BigInteger.valueOf(80)));
					}
					first = false;
				} else {
					sb.append('.').append(arc);
				}
				arc = BigInteger.ZERO;
			}
		}
		return sb.toString();
	}

	/**
	 * Takes over the given element as this OID.
	 */
	@Override
	public ASN1 decode(final ASN1 encoded) {
		if (encoded == null) {
			return null;
		}
		// Takes over tag, length and value as they are and drops cached children; the same
		// instance is returned and is overwritten by each call.
		copy(encoded);
		return this;
	}
}
