package de.dalrefen.common.asn1;

/**
 * Extra information on an {@link ASN1Path} element.
 */
public enum ASN1PathType {
	NO_INFORMATION, OPTIONAL
}
