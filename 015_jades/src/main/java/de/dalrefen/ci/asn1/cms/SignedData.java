/*
 * Extracts the SignedData from a DER ContentInfo and keeps its re-encoded bytes, with the storage
 * handled by ANY. fromContentInfo turns parse, structure, content type and encoding failures into
 * a ParseException, and ArchiveTimestamp builds its content through it.
 */
package de.dalrefen.ci.asn1.cms;

import de.dalrefen.ci.asn1.ANY;
import de.dalrefen.ci.asn1.ParseException;

import java.io.IOException;

/**
 * A CMS SignedData, kept in its DER encoding.
 */
public class SignedData extends ANY {

	public SignedData(final byte[] encoded) {
		super(encoded);
	}

	/**
	 * The SignedData of a ContentInfo of type signed data.
	 */
	static SignedData fromContentInfo(final byte[] contentInfo) throws ParseException {
		final org.bouncycastle.asn1.cms.ContentInfo ci;
		try {
			// Asn1.parse rejects bytes that are not ASN.1; getInstance throws
			// IllegalArgumentException for ASN.1 that is not a ContentInfo, which is caught below.
			ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(de.dalrefen.ci.asn1.Asn1.parse(contentInfo));
		} catch (final IllegalArgumentException e) {
			throw new ParseException("no ContentInfo: " + e.getMessage(), e);
		}
		// The parsed OID is wrapped so ContentType.equals can compare it with the signed data
		// constant.
		if (!ContentType.id_pkcs7_signed_data.equals(new ContentType(ci.getContentType()))) {
			throw new ParseException("no signed data: " + ci.getContentType());
		}
		if (ci.getContent() == null) {
			throw new ParseException("no signed data content");
		}
		try {
			// The content is re-encoded as DER, so the stored bytes are DER even if the input used
			// another encoding.
			return new SignedData(ci.getContent().toASN1Primitive().getEncoded("DER"));
		} catch (final IOException e) {
			throw new ParseException("signed data not encodable", e);
		}
	}
}
