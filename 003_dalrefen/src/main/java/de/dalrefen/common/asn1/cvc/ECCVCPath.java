/*
 * Names the elements of an EC card verifiable certificate as a tree of paths. Each constant gives
 * its tag in hex, an index and its parent: the 7F21 certificate is the root, and the 7F4E body is
 * the parent of the CA reference, the public key and the holder reference. Callers hand these
 * constants to getChildElementByPath to reach one element.
 */
package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.ASN1Path;
import de.dalrefen.common.asn1.OID;

/**
 * Paths into an EC card verifiable certificate (7F21 { 7F4E body { 42 CAR, 7F49 public key,
 * 5F20 CHR, ... }, 5F37 signature }).
 */
public final class ECCVCPath extends ASN1Path {

	private ECCVCPath(final String name, final String tagHex, final int index, final ASN1Path parent) {
		super(name, tagHex, index, parent);
	}

	private ECCVCPath(final String name, final String tagHex, final int index, final ASN1Path parent,
			final Class<OID> encoder) {
		super(name, tagHex, index, parent, encoder);
	}

	public static final ECCVCPath CV_CERTIFICATE = new ECCVCPath("CV_CERTIFICATE", "7F21", 0, null);

	public static final ECCVCPath BODY = new ECCVCPath("BODY", "7F4E", 0, CV_CERTIFICATE);

	public static final ECCVCPath CA_REFERENCE = new ECCVCPath("CA_REFERENCE", "42", 0, BODY);

	public static final ECCVCPath PUBLIC_KEY = new ECCVCPath("PUBLIC_KEY", "7F49", 0, BODY);

	/**
	 * CertificateDescription casts the element found through this path to OID, so this path
	 * carries the OID encoder class.
	 */
	public static final ECCVCPath PUBLIC_KEY_OID = new ECCVCPath("PUBLIC_KEY_OID", "06", 0, PUBLIC_KEY, OID.class);

	public static final ECCVCPath PUBLIC_KEY_PUBLIC_POINT_Y = new ECCVCPath("PUBLIC_KEY_PUBLIC_POINT_Y", "86", 0, PUBLIC_KEY);

	public static final ECCVCPath HOLDER_REFERENCE = new ECCVCPath("HOLDER_REFERENCE", "5F20", 0, BODY);
}
