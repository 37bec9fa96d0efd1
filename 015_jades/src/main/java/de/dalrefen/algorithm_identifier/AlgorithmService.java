/*
 * Holds a fixed table of eight digest and thirteen signature algorithms, built once in the static
 * initializer, and answers lookups by JCA name, name or XML signature URI. Each lookup walks its
 * list from the start and returns the first matching entry, or null. Signature entries point at
 * the same DigestAlgorithm instances that the digest list holds. A signature's
 * getDigestAlgorithm() is therefore the identical object that getDigestForJCAName returns for that
 * digest.
 */
package de.dalrefen.algorithm_identifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The known digest and signature algorithms, looked up by name.
 */
public final class AlgorithmService {

	/**
	 * Namespace prefixes; each URI in the table is one of them followed by a suffix, e.g.
	 * DSIG_MORE + "rsa-sha256".
	 */
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	private static final String DSIG_MORE = "http://www.w3.org/2001/04/xmldsig-more#";

	private static final String DSIG_MORE_2007 = "http://www.w3.org/2007/05/xmldsig-more#";

	private static final String XMLENC = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Both lists are wrapped unmodifiable once filled, so the tables cannot change after class
	 * initialization; their order is the search order.
	 */
	private static final List<DigestAlgorithm> DIGESTS;

	private static final List<SignatureAlgorithm> SIGNATURES;

	static {
		// The digests are kept in locals so the signature entries below can reference the very
		// same objects.
		final List<DigestAlgorithm> d = new ArrayList<DigestAlgorithm>();
		// The last argument is the digest length in bytes: 160-bit SHA-1 gives 20, and SHA-256
		// gives 256 / 8 = 32.
		final DigestAlgorithm sha1 = new DigestAlgorithm("SHA1", "SHA-1", "1.3.14.3.2.26", DSIG + "sha1", 20);
		final DigestAlgorithm sha224 = new DigestAlgorithm("SHA224", "SHA-224", "2.16.840.1.101.3.4.2.4", DSIG_MORE + "sha224", 28);
		final DigestAlgorithm sha256 = new DigestAlgorithm("SHA256", "SHA-256", "2.16.840.1.101.3.4.2.1", XMLENC + "sha256", 32);
		final DigestAlgorithm sha384 = new DigestAlgorithm("SHA384", "SHA-384", "2.16.840.1.101.3.4.2.2", DSIG_MORE + "sha384", 48);
		final DigestAlgorithm sha512 = new DigestAlgorithm("SHA512", "SHA-512", "2.16.840.1.101.3.4.2.3", XMLENC + "sha512", 64);
		final DigestAlgorithm sha3256 = new DigestAlgorithm("SHA3-256", "SHA3-256", "2.16.840.1.101.3.4.2.8", DSIG_MORE_2007 + "sha3-256", 32);
		final DigestAlgorithm sha3384 = new DigestAlgorithm("SHA3-384", "SHA3-384", "2.16.840.1.101.3.4.2.9", DSIG_MORE_2007 + "sha3-384", 48);
		final DigestAlgorithm sha3512 = new DigestAlgorithm("SHA3-512", "SHA3-512", "2.16.840.1.101.3.4.2.10", DSIG_MORE_2007 + "sha3-512", 64);
		Collections.addAll(d, sha1, sha224, sha256, sha384, sha512, sha3256, sha3384, sha3512);
		DIGESTS = Collections.unmodifiableList(d);

		final List<SignatureAlgorithm> s = new ArrayList<SignatureAlgorithm>();
		s.add(new SignatureAlgorithm("RSA-SHA1", "SHA1withRSA", "1.2.840.113549.1.1.5", DSIG + "rsa-sha1", sha1));
		s.add(new SignatureAlgorithm("RSA-SHA224", "SHA224withRSA", "1.2.840.113549.1.1.14", DSIG_MORE + "rsa-sha224", sha224));
		s.add(new SignatureAlgorithm("RSA-SHA256", "SHA256withRSA", "1.2.840.113549.1.1.11", DSIG_MORE + "rsa-sha256", sha256));
		s.add(new SignatureAlgorithm("RSA-SHA384", "SHA384withRSA", "1.2.840.113549.1.1.12", DSIG_MORE + "rsa-sha384", sha384));
		s.add(new SignatureAlgorithm("RSA-SHA512", "SHA512withRSA", "1.2.840.113549.1.1.13", DSIG_MORE + "rsa-sha512", sha512));
		// The three RSA-PSS entries share one OID, so the OID alone does not tell them apart;
		// their names, JCA names and URIs differ.
		s.add(new SignatureAlgorithm("RSA-PSS-SHA256", "SHA256withRSAandMGF1", "1.2.840.113549.1.1.10", DSIG_MORE_2007 + "sha256-rsa-MGF1", sha256));
		s.add(new SignatureAlgorithm("RSA-PSS-SHA384", "SHA384withRSAandMGF1", "1.2.840.113549.1.1.10", DSIG_MORE_2007 + "sha384-rsa-MGF1", sha384));
		s.add(new SignatureAlgorithm("RSA-PSS-SHA512", "SHA512withRSAandMGF1", "1.2.840.113549.1.1.10", DSIG_MORE_2007 + "sha512-rsa-MGF1", sha512));
		s.add(new SignatureAlgorithm("ECDSA-SHA1", "SHA1withECDSA", "1.2.840.10045.4.1", DSIG_MORE + "ecdsa-sha1", sha1));
		s.add(new SignatureAlgorithm("ECDSA-SHA224", "SHA224withECDSA", "1.2.840.10045.4.3.1", DSIG_MORE + "ecdsa-sha224", sha224));
		s.add(new SignatureAlgorithm("ECDSA-SHA256", "SHA256withECDSA", "1.2.840.10045.4.3.2", DSIG_MORE + "ecdsa-sha256", sha256));
		s.add(new SignatureAlgorithm("ECDSA-SHA384", "SHA384withECDSA", "1.2.840.10045.4.3.3", DSIG_MORE + "ecdsa-sha384", sha384));
		s.add(new SignatureAlgorithm("ECDSA-SHA512", "SHA512withECDSA", "1.2.840.10045.4.3.4", DSIG_MORE + "ecdsa-sha512", sha512));
		SIGNATURES = Collections.unmodifiableList(s);
	}

	/**
	 * Only static lookups; no instances.
	 */
	private AlgorithmService() {
	}

	/**
	 * The digest with this JCA name ("SHA-256"), compared without case; null if unknown.
	 */
	public static DigestAlgorithm getDigestForJCAName(final String jcaName) {
		if (jcaName != null) {
			for (final DigestAlgorithm d : DIGESTS) {
				// Only the JCA name is compared, so "sha-256" finds the SHA-256 entry but the
				// short name "SHA256" returns null.
				if (d.getJCAName().equalsIgnoreCase(jcaName)) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * The signature algorithm with this name or JCA name ("SHA256withECDSA"), compared without
	 * case; null if unknown.
	 */
	public static SignatureAlgorithm getSignatureForName(final String name) {
		if (name != null) {
			for (final SignatureAlgorithm s : SIGNATURES) {
				// A hit on either field counts, so "sha256withecdsa" and "ECDSA-SHA256" both
				// return the same entry; null input skips the loop and returns null.
				if (s.getJCAName().equalsIgnoreCase(name) || s.getName().equalsIgnoreCase(name)) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * The signature algorithm with this XML signature URI; null if unknown.
	 */
	public static SignatureAlgorithm getSignatureForURI(final String uri) {
		// Unlike the name lookups, this comparison is exact and case-sensitive; a null uri matches
		// nothing because equals(null) is false, so it returns null.
		for (final SignatureAlgorithm s : SIGNATURES) {
			if (s.getURI().equals(uri)) {
				return s;
			}
		}
		return null;
	}
}
