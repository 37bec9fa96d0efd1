package de.dalrefen.ci.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Parsing helper of this package: bytes to a BouncyCastle primitive, errors as ParseException.
 */
public final class Asn1 {

	private Asn1() {
	}

	public static ASN1Primitive parse(final byte[] bytes) throws ParseException {
		try {
			final ASN1Primitive p = ASN1Primitive.fromByteArray(bytes);
			if (p == null) {
				throw new ParseException("no ASN.1 data");
			}
			return p;
		} catch (final IOException | IllegalArgumentException e) {
			throw new ParseException("no valid ASN.1 data: " + e.getMessage(), e);
		}
	}
}
