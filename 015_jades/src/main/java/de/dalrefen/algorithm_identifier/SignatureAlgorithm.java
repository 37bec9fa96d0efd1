/*
 * Immutable value describing one signature algorithm by name, JCA name, OID and XML URI, linked to
 * the DigestAlgorithm it hashes with; equality is by reference, since equals is not overridden.
 */
package de.dalrefen.algorithm_identifier;

/**
 * A signature algorithm: name, JCA name, OID, XML URI and its digest algorithm.
 */
public final class SignatureAlgorithm {

	private final String name;

	private final String jcaName;

	private final String oid;

	private final String uri;

	/**
	 * This is the object from AlgorithmService's digest list, so
	 * getDigestAlgorithm().getDigestSize() gives the hash length, e.g. 48 for the SHA-384 entries.
	 */
	private final DigestAlgorithm digestAlgorithm;

	public SignatureAlgorithm(final String name, final String jcaName, final String oid, final String uri,
			final DigestAlgorithm digestAlgorithm) {
		this.name = name;
		this.jcaName = jcaName;
		this.oid = oid;
		this.uri = uri;
		this.digestAlgorithm = digestAlgorithm;
	}

	public String getName() {
		return name;
	}

	public String getJCAName() {
		return jcaName;
	}

	public String getOID() {
		return oid;
	}

	public String getURI() {
		return uri;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	@Override
	public String toString() {
		return name;
	}
}
