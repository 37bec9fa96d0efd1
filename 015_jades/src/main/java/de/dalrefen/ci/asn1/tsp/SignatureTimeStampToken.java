/*
 * Parses a time-stamp token as a ContentInfo and accepts it only if it carries signed data.
 */
package de.dalrefen.ci.asn1.tsp;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.Run;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.cms.SignedData;

/**
 * A signature time-stamp token (RFC 3161): a ContentInfo of signed data.
 */
public class SignatureTimeStampToken extends ContentInfo {

	public SignatureTimeStampToken(final BSource source) throws ParseException {
		super(Run.create(source));
		// Runs after the superclass has parsed the content; a wrong content type and absent
		// content both give a ParseException.
		if (!de.dalrefen.ci.asn1.cms.ContentType.id_pkcs7_signed_data.equals(getContentType()) || getContent() == null) {
			throw new ParseException("time-stamp token without signed data: " + getContentType());
		}
	}

	/**
	 * A new SignedData is built from the content bytes on each call.
	 */
	public SignedData getSignedData() {
		return new SignedData(getContent().getEncoded());
	}
}
