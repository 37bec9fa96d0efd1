package de.dalrefen.common.asn1;

import java.math.BigInteger;

/**
 * Constants of the ASN.1 (BER-TLV) coding.
 */
public interface ASN1Constants {

	/**
	 * Marker returned by ASN1Util.toLength for the indefinite length form (length byte 80); it is
	 * compared by identity.
	 */
	BigInteger LENGTH_UNDETERMINED = new BigInteger("-1");

	/** End-of-contents element 00 00 that ends a value of indefinite length. */
	ASN1 EOC_ASN1 = new ASN1(new byte[] { 0 }, new byte[0]);

	ASN1[] EMPTY_ASN1_ARRAY = new ASN1[0];

	BigInteger BI_BUFFER_SIZE = BigInteger.valueOf(4096);

	/** Format of ASN1.toString: type, tag, length and value on one line. */
	int FULL_FORMAT = 0;

	/** Format of ASN1.toString: tag and value only. */
	int SHORT_FORMAT = 1;
}
