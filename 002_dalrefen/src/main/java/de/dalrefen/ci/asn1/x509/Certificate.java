/*
 * Wraps a Bouncy Castle X.509 certificate structure parsed from the DER bytes of a JCA
 * certificate. It offers the encoding, the serial number and the first subject common name.
 * Instances come only from forX509, because the constructor is private.
 */
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.asn1.INTEGER;

import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * An X.509 certificate.
 */
public class Certificate {

	private final org.bouncycastle.asn1.x509.Certificate certificate;

	private Certificate(final org.bouncycastle.asn1.x509.Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * @throws IllegalArgumentException if the certificate can not be encoded
	 */
	public static Certificate forX509(final java.security.cert.Certificate certificate) {
		try {
			// Parses the JCA encoding into the ASN.1 structure; an encoding failure becomes an
			// unchecked IllegalArgumentException.
			return new Certificate(org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded()));
		} catch (final CertificateEncodingException e) {
			throw new IllegalArgumentException("certificate not encodable", e);
		}
	}

	public byte[] getEncoded() {
		try {
			// Re-encodes the structure in DER; an IOException becomes an IllegalStateException.
			return certificate.getEncoded("DER");
		} catch (final java.io.IOException e) {
			throw new IllegalStateException("certificate not encodable", e);
		}
	}

	public INTEGER getSerialNumber() {
		// Unwraps the ASN.1 serial number to a BigInteger inside a new INTEGER.
		return new INTEGER(certificate.getSerialNumber().getValue());
	}

	/**
	 * The first common name of the subject, null without one.
	 */
	public String getSubjectCommonName() {
		final RDN[] cn = certificate.getSubject().getRDNs(BCStyle.CN);
		// Takes the first value of the first CN RDN, so in a multi-valued RDN only that first
		// value counts.
		return cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue());
	}
}
