/*
 * Immutable value holding one digest algorithm's name, JCA name, OID, XML URI and digest length;
 * equality is by reference, since equals is not overridden, and AlgorithmService creates the
 * shared instances.
 */
package de.dalrefen.algorithm_identifier;

/**
 * A digest algorithm: name, JCA name, OID, XML URI and digest size in bytes.
 */
public final class DigestAlgorithm {

	private final String name;

	private final String jcaName;

	private final String oid;

	private final String uri;

	/**
	 * Length of the digest output in bytes, e.g. 32 for SHA-256 and 64 for SHA3-512.
	 */
	private final int digestSize;

	public DigestAlgorithm(final String name, final String jcaName, final String oid, final String uri, final int digestSize) {
		this.name = name;
		this.jcaName = jcaName;
		this.oid = oid;
		this.uri = uri;
		this.digestSize = digestSize;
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

	public int getDigestSize() {
		return digestSize;
	}

	/**
	 * Prints only the short name, e.g. "SHA256", not the JCA name "SHA-256".
	 */
	@Override
	public String toString() {
		return name;
	}
}
