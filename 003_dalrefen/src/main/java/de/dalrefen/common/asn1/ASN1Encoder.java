package de.dalrefen.common.asn1;

/**
 * Turns a plain ASN.1 element into a typed one (used by {@link ASN1Path}s that name an encoder).
 * Implementations need a public no-argument constructor.
 */
public interface ASN1Encoder {

	ASN1 decode(ASN1 encoded);
}
