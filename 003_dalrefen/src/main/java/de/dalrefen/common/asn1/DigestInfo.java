/*
 * Builds a DigestInfo SEQUENCE (tag 30) from an encoded algorithm element and a hash. encode wraps
 * the algorithm bytes plus a NULL parameter (05 00) in an inner SEQUENCE and appends the hash as
 * an OCTET STRING, with lengths computed by ASN1.
 */
package de.dalrefen.common.asn1;

import de.dalrefen.common.ByteUtil;

/**
 * PKCS#1 DigestInfo: SEQUENCE { SEQUENCE { OID of the hash, NULL }, OCTET STRING hash }.
 */
public class DigestInfo extends ASN1 {

	public DigestInfo(final HashInfo algorithm, final byte[] hash) {
		super((byte) 0x30, encode(algorithm, hash));
	}

	private static byte[] encode(final HashInfo algorithm, final byte[] hash) {
		if (algorithm == null || hash == null) {
			throw new IllegalArgumentException("algorithm and hash not permitted as null");
		}
		final ASN1 algorithmIdentifier = new ASN1((byte) 0x30,
				ByteUtil.combine(algorithm.getEncoded(), new byte[] { 0x05, 0x00 }));
		return ByteUtil.combine(algorithmIdentifier.getEncoded(), new ASN1((byte) 0x04, hash).getEncoded());
	}
}
