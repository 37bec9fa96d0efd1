/*
 * Wraps an X509Certificate and passes each call on to it, except getKeyUsage, which answers with
 * its own array. The key usage array is copied on the way in and on the way out, so neither the
 * constructor's caller nor a reader can change it afterwards. The encoding, the signed bytes and
 * the extension values still come from the base certificate, so they carry the base's key usage.
 * equals and hashCode come from Certificate and compare encodings, so a wrapper equals its base
 * whatever key usage it reports.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate that answers as the given base certificate, except for the key usage, which
 * is the given one. The debug card uses it to offer one certificate as a signature and as an
 * encryption/authentication certificate.
 */
public class SEX509Certificate extends X509Certificate {

	private static final long serialVersionUID = 1L;

	private final X509Certificate base;

	/**
	 * Key usage bits in the order X509Certificate.getKeyUsage uses, from index 0 for
	 * digitalSignature to 8 for decipherOnly.
	 */
	private final boolean[] keyUsage;

	public SEX509Certificate(X509Certificate base, boolean[] keyUsage) {
		this.base = base;
		// A null keyUsage fails here with NullPointerException.
		this.keyUsage = keyUsage.clone();
	}

	@Override
	public boolean[] getKeyUsage() {
		return keyUsage.clone();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		base.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		base.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return base.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return base.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		// Returns the base's X500Principal rather than its getIssuerDN result; X500Principal
		// implements Principal, and getSubjectDN below works the same way.
		return base.getIssuerX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return base.getSubjectX500Principal();
	}

	@Override
	public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
		return base.getIssuerX500Principal();
	}

	@Override
	public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
		return base.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return base.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return base.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return base.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return base.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return base.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return base.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return base.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return base.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return base.getSubjectUniqueID();
	}

	@Override
	public int getBasicConstraints() {
		return base.getBasicConstraints();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		// These are the base certificate's DER bytes, so decoding them again gives back the base's
		// key usage and not the wrapper's.
		return base.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// Checks the base's signature over its unchanged to-be-signed bytes, so the key usage
		// override does not affect verification.
		base.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		base.verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return base.toString();
	}

	@Override
	public PublicKey getPublicKey() {
		return base.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return base.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return base.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return base.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		// For the key usage OID this returns the base certificate's extension, which can differ
		// from getKeyUsage.
		return base.getExtensionValue(oid);
	}
}
