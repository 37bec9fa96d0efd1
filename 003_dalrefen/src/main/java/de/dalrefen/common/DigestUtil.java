/*
 * Turns an algorithm OID into a new MessageDigest from the security provider named "BC", so a
 * signature-algorithm OID and its plain hash OID give the same digest. The OID is checked against
 * fixed groups in turn, and the first group that matches picks the algorithm name.
 */
package de.dalrefen.common;

import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class DigestUtil {

	private DigestUtil() {
	}

	public static MessageDigest getDigestByOID(final OID oid)
			throws NoSuchAlgorithmException, NoSuchProviderException {

		// A null OID is rejected up front, before any equals comparison is tried.
		AssertUtil.notNull(oid, "OID");
		MessageDigest md = null;

		if (oid.equals(OIDConstants.OID_TA_ECDSA_SHA_1)
				|| oid.equals(OIDConstants.OID_TA_RSA_PSS_SHA_1)
				|| oid.equals(OIDConstants.OID_TA_RSA_v1_5_SHA_1)
				|| oid.equals(OIDConstants.OID_RSADSI_SHA1_WITH_RSA)
				|| oid.equals(HashAlgorithm.Algorithm.SHA1.getOID())) {
			// Each call returns a new instance, and getInstance throws NoSuchProviderException
			// when no provider named BC is registered.
			md = MessageDigest.getInstance("SHA1", "BC");
		}

		else if (oid.equals(OIDConstants.OID_TA_ECDSA_SHA_224)
				|| oid.equals(OIDConstants.OID_RSADSI_SHA224_WITH_RSA)
				|| oid.equals(HashAlgorithm.Algorithm.SHA224.getOID())) {
			md = MessageDigest.getInstance("SHA224", "BC");
		}

		else if (oid.equals(OIDConstants.OID_TA_ECDSA_SHA_256)
				|| oid.equals(OIDConstants.OID_TA_RSA_PSS_SHA_256)
				|| oid.equals(OIDConstants.OID_TA_RSA_v1_5_SHA_256)
				|| oid.equals(OIDConstants.OID_RSADSI_SHA256_WITH_RSA)
				|| oid.equals(HashAlgorithm.Algorithm.SHA256.getOID())) {
			md = MessageDigest.getInstance("SHA256", "BC");
		}

		else if (oid.equals(HashAlgorithm.Algorithm.SHA384.getOID())
				|| oid.equals(OIDConstants.OID_TA_ECDSA_SHA_384)
				|| oid.equals(OIDConstants.OID_RSADSI_SHA384_WITH_RSA)) {
			md = MessageDigest.getInstance("SHA384", "BC");
		}

		else if (oid.equals(HashAlgorithm.Algorithm.SHA512.getOID())
				|| oid.equals(OIDConstants.OID_TA_ECDSA_SHA_512)
				|| oid.equals(OIDConstants.OID_RSADSI_SHA512_WITH_RSA)) {
			md = MessageDigest.getInstance("SHA512", "BC");
		}

		else if (oid.equals(HashAlgorithm.Algorithm.RIPEMD160.getOID())) {
			md = MessageDigest.getInstance("RIPEMD160", "BC");
		}

		else if (oid.equals(HashAlgorithm.Algorithm.WHIRLPOOL.getOID())) {
			md = MessageDigest.getInstance("WHIRLPOOL", "BC");
		}

		else {
			// An OID outside every listed group fails here instead of yielding null.
			throw new IllegalArgumentException("unknown OID");
		}

		// md is never null at this point, since every branch either assigns it or throws.
		return md;
	}

}
