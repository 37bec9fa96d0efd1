package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.ASN1;

import java.io.IOException;

/**
 * An EC card verifiable certificate (tag 7F21); its parts are read with {@link ECCVCPath}s.
 */
public class ECCVCertificate extends ASN1 implements EIDConstants {

	/**
	 * @throws IOException if the bytes are no CV certificate
	 */
	public ECCVCertificate(final byte[] encoded) throws IOException {
		super(encoded);
		if (getDTag().intValue() != TAG_CV_CERTIFICATE) {
			throw new IOException("no CV certificate: tag " + getDTag().toString(16));
		}
	}
}
