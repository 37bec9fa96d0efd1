package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.ASN1Path;

/**
 * Paths into a certificate description (BSI TR-03110): SEQUENCE { OID, [1] issuer name,
 * [2] issuer URL, [3] subject name, [4] subject URL, [5] terms of usage, [6] redirect URL,
 * [7] communication certificates }.
 */
public final class CertificateDescriptionPath extends ASN1Path {

	private CertificateDescriptionPath(final String name, final String tagHex, final int index, final ASN1Path parent) {
		super(name, tagHex, index, parent);
	}

	public static final CertificateDescriptionPath CERTIFICATE_DESCRIPTION = new CertificateDescriptionPath(
			"CERTIFICATE_DESCRIPTION", "30", 0, null);

	public static final CertificateDescriptionPath TERMS_OF_USAGE = new CertificateDescriptionPath("TERMS_OF_USAGE",
			"A5", 0, CERTIFICATE_DESCRIPTION);

	/** Terms of usage as plain text (UTF8String). */
	public static final CertificateDescriptionPath TERMS_OF_USAGE_PLAIN_TEXT = new CertificateDescriptionPath(
			"TERMS_OF_USAGE_PLAIN_TEXT", "0C", 0, TERMS_OF_USAGE);
}
