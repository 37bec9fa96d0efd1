package de.dalrefen.ci.asn1;

/**
 * An ASN.1 value of any type, kept in its DER encoding.
 */
public class ANY {

	private final byte[] encoded;

	public ANY(final byte[] encoded) {
		this.encoded = encoded.clone();
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
