/*
 * Wraps a content type OID so it can be compared by value: equals and hashCode both go through the
 * OID, and toString gives its dotted form.
 */
package de.dalrefen.ci.asn1.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * The content type OID of a CMS ContentInfo.
 */
public final class ContentType {

	/**
	 * Shared constants; a ContentType built from a parsed OID equals one of them exactly when the
	 * OIDs match, which the signed data checks rely on.
	 */
	public static final ContentType id_pkcs7_enveloped_data = new ContentType(PKCSObjectIdentifiers.envelopedData);

	public static final ContentType id_pkcs7_signed_data = new ContentType(PKCSObjectIdentifiers.signedData);

	private final ASN1ObjectIdentifier oid;

	public ContentType(final ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ContentType && ((ContentType) obj).oid.equals(oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return oid.getId();
	}
}
