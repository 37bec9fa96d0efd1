/*
 * Answers the security runtime's service-side lookups: a certificate to verify an incoming
 * signature and a private key to decrypt an incoming message. Subclasses supply the candidates
 * through getSignatureVerificationCertificates and getTransportDecryptionCertificatesAndKeys,
 * which each lookup calls again and scans in iteration order. The first matching candidate wins.
 * When none matches, the lookup logs a warning and returns null rather than throwing. Requests for
 * signing keys or encryption certificates throw UnsupportedOperationException.
 */
package de.dalrefen.gov2.server.metro;

import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.DecryptionKeyCallback;
import com.sun.xml.wss.impl.callback.EncryptionKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureVerificationKeyCallback;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.naming.InvalidNameException;

/**
 * Callback Handler used for service side SAML processing.
 * 
 */
public abstract class AbstractServiceCallbackHandler extends AbstractCallbackHandler {

	/**
	 * Both constructors only forward to the superclass; this one also passes the validator class.
	 */
	public AbstractServiceCallbackHandler(String inpLogSuffix, Properties inpDefaultCallbackHandlerProperties, Class<? extends AbstractSAMLValidator> inpSAMLValidatorClass) throws XWSSecurityException {
		super(inpLogSuffix, inpDefaultCallbackHandlerProperties, inpSAMLValidatorClass);
	}

	public AbstractServiceCallbackHandler(String inpLogSuffix, Properties inpDefaultCallbackHandlerProperties) throws XWSSecurityException {
		super(inpLogSuffix, inpDefaultCallbackHandlerProperties);
	}

	/**
	 * Returns all certificates that can be used to validate incoming requests.
	 */
	protected abstract Collection<X509Certificate> getSignatureVerificationCertificates();

	/**
	 * Returns the verification certificate matching the given subject key identifier.
	 * @param inpSubjectKeyIdentifier the subject key identifier
	 * @param inpCallback the callback
	 * @return the verification certificate, or null if none matches
	 */
	@Override
	public X509Certificate getSignatureVerificationCertificate(byte[] inpSubjectKeyIdentifier, SignatureVerificationKeyCallback inpCallback) {
		// Each candidate's subject key identifier is compared byte by byte with the requested one.
		// An exception while reading a candidate's identifier is logged and only that candidate is
		// skipped, so one unreadable certificate does not stop the search.
		for (X509Certificate tmpCertificate : getSignatureVerificationCertificates()) {
			try {
				byte[] tmpSubjectKeyIdentifier = getSubjectKeyIdentifier(tmpCertificate);
				if (Arrays.equals(inpSubjectKeyIdentifier, tmpSubjectKeyIdentifier)) {
					log.debug("getSignatureVerificationCertificate() returning certificate: " + getSubjectName(tmpCertificate) + " for subject key identifier: " + toHexString(inpSubjectKeyIdentifier));
					return tmpCertificate;
				}
			} catch (Exception e) {				// NOPMD catch all exceptions
				log.error("getSignatureVerificationCertificate() ", e);
			}
		}
		log.warn("getSignatureVerificationCertificate() no certificate found for subject key identifier: " + toHexString(inpSubjectKeyIdentifier));
		return null;
	}

	/**
	 * A candidate matches when its serial number equals the requested one and its issuer either
	 * equals the given string exactly or, failing that, satisfies equalsIssuerDN. The serial is
	 * compared first, so the issuer check runs only for serial matches. An InvalidNameException
	 * skips that candidate. A null serial number throws NullPointerException at the first
	 * candidate.
	 */
	@Override
	public X509Certificate getSignatureVerificationCertificate(String inpIssuerName, BigInteger inpSerialNumber, SignatureVerificationKeyCallback inpCallback) {
		for (X509Certificate tmpCertificate : getSignatureVerificationCertificates()) {
			String tmpIssuerName = getIssuerName(tmpCertificate);
			BigInteger tmpSerialNumber = tmpCertificate.getSerialNumber();
			try {
				if (inpSerialNumber.equals(tmpSerialNumber) && (inpIssuerName.equals(tmpIssuerName) || equalsIssuerDN(inpIssuerName, tmpCertificate))) {
					log.debug("getSignatureVerificationCertificate() returning certificate: " + getSubjectName(tmpCertificate));
					return tmpCertificate;
				}
			} catch (InvalidNameException e) {
				log.error("getTransportDecryptionKey() ", e);
			}
		}
		log.warn("getSignatureVerificationCertificate() no certificate found for issuer name: " + inpIssuerName + "; serial number=" + inpSerialNumber);
		return null;
	}

	/**
	 * Matches by PublicKey.equals, so the result depends on the key classes' equality. A null
	 * requested key throws NullPointerException once there is any candidate.
	 */
	@Override
	public X509Certificate getSignatureVerificationCertificate(PublicKey inpPublicKey, SignatureVerificationKeyCallback inpCallback) {
		for (X509Certificate tmpCertificate : getSignatureVerificationCertificates()) {
			PublicKey tmpPublicKey = tmpCertificate.getPublicKey();
			if (inpPublicKey.equals(tmpPublicKey)) {
				log.debug("getSignatureVerificationCertificate() returning certificate: " + getSubjectName(tmpCertificate));
				return tmpCertificate;
			}			
		}
		log.warn("getSignatureVerificationCertificate() no certificate found for public key: " + inpPublicKey);
		return null;
	}

	/**
	 * Compares the value getThumbprintIdentifier yields for each candidate with the requested
	 * bytes. Encoding or missing-algorithm failures are logged for that candidate and the scan
	 * continues.
	 */
	@Override
	public X509Certificate getSignatureVerificationCertificateForThumbprint(byte[] inpThumbprintIdentifier, SignatureVerificationKeyCallback inpCallback) {
		for (X509Certificate tmpCertificate : getSignatureVerificationCertificates()) {
			try {
				byte[] tmpThumbprintIdentifier = getThumbprintIdentifier(tmpCertificate);
				if (Arrays.equals(inpThumbprintIdentifier, tmpThumbprintIdentifier)) {
					log.debug("getSignatureVerificationCertificateForThumbprint() returning certificate: " + getSubjectName(tmpCertificate) + " for thumb print: " + toHexString(tmpThumbprintIdentifier));
					return tmpCertificate;
				}
			} catch (CertificateEncodingException e) {
				log.error("getSignatureVerificationCertificateForThumbprint() ", e);
			} catch (NoSuchAlgorithmException e) {
				log.error("getSignatureVerificationCertificateForThumbprint() ", e);
			}
		}
		log.warn("getSignatureVerificationCertificate() no certificate found for thumb print: " + toHexString(inpThumbprintIdentifier));
		return null;
	}

	/**
	 * Returns the private keys that can be used to decrypt requests.
	 */
	protected abstract Map<X509Certificate, PrivateKey> getTransportDecryptionCertificatesAndKeys();

	/**
	 * Uses the same subject key identifier match as the verification lookup, but over the
	 * decryption map's certificates, and returns the private key mapped to the first match.
	 */
	@Override
	public PrivateKey getTransportDecryptionKey(byte[] inpSubjectKeyIdentifier, DecryptionKeyCallback inpCallback) {
		for (Map.Entry<X509Certificate, PrivateKey> tmpEntry : getTransportDecryptionCertificatesAndKeys().entrySet()) {
			X509Certificate tmpCertificate = tmpEntry.getKey();
			try {
				byte[] tmpSubjectKeyIdentifier = getSubjectKeyIdentifier(tmpCertificate);
				if (Arrays.equals(inpSubjectKeyIdentifier, tmpSubjectKeyIdentifier)) {
					PrivateKey retTransportDecryptionKey = tmpEntry.getValue();
					log.debug("getTransportDecryptionKey() returning PrivateKey for subject key identifier: " + toHexString(inpSubjectKeyIdentifier) + " with subjectDN: " + getSubjectName(tmpCertificate));
					return retTransportDecryptionKey;
				}
			} catch (Exception e) {				// NOPMD catch all exceptions
				log.error("getTransportDecryptionKey() ", e);
			}
		}
		log.warn("getTransportDecryptionKey() no PrivateKey found for subject key identifier: " + toHexString(inpSubjectKeyIdentifier));
		return null;
	}

	/**
	 * Issuer and serial matching follows the verification lookup: serial first, then exact issuer
	 * string or equalsIssuerDN. An unparsable name skips only that entry.
	 */
	@Override
	public PrivateKey getTransportDecryptionKey(String inpIssuerName, BigInteger inpSerialNumber, DecryptionKeyCallback inpCallback) {
		for (Map.Entry<X509Certificate, PrivateKey> tmpEntry : getTransportDecryptionCertificatesAndKeys().entrySet()) {
			X509Certificate tmpCertificate = tmpEntry.getKey();
			String tmpIssuerName = getIssuerName(tmpCertificate);
			BigInteger tmpSerialNumber = tmpCertificate.getSerialNumber();
			try {
				if (inpSerialNumber.equals(tmpSerialNumber) && (inpIssuerName.equals(tmpIssuerName) || equalsIssuerDN(inpIssuerName, tmpCertificate))) {
					PrivateKey retTransportDecryptionKey = tmpEntry.getValue();
					log.debug("getTransportDecryptionKey() returning PrivateKey for issuer name: " + inpIssuerName + "; serial number:" + inpSerialNumber + " with subjectDN: " + getSubjectName(tmpCertificate));
					return retTransportDecryptionKey;
				}
			} catch (InvalidNameException e) {
				log.error("getTransportDecryptionKey() ", e);
			}
		}
		log.warn("getTransportDecryptionKey() no PrivateKey found for issuer name:" + inpIssuerName + "; serial number: " + inpSerialNumber);
		return null;
	}

	/**
	 * Looks the certificate up as a map key instead of scanning, so a match depends on the map's
	 * key lookup. For hash-based maps, that lookup uses X509Certificate.equals and hashCode. A key
	 * mapped to null is reported as not found.
	 */
	@Override
	public PrivateKey getTransportDecryptionKey(X509Certificate inpCertificate, DecryptionKeyCallback inpCallback) {
		PrivateKey retTransportDecryptionKey = getTransportDecryptionCertificatesAndKeys().get(inpCertificate);
		if (retTransportDecryptionKey != null) {
			log.debug("getTransportDecryptionKey() returning PrivateKey for certificate: " + getSubjectName(inpCertificate));
			return retTransportDecryptionKey;
		}
		log.warn("getTransportDecryptionKey() no PrivateKey found for certificate: " + getSubjectName(inpCertificate));
		return null;
	}

	/**
	 * Scans the decryption entries for a certificate whose public key equals the requested one and
	 * returns that entry's private key.
	 */
	@Override
	public PrivateKey getTransportDecryptionKey(PublicKey inpPublicKey, DecryptionKeyCallback inpCallback) {
		for (Map.Entry<X509Certificate, PrivateKey> tmpEntry : getTransportDecryptionCertificatesAndKeys().entrySet()) {
			X509Certificate tmpCertificate = tmpEntry.getKey();
			PublicKey tmpPublicKey = tmpCertificate.getPublicKey();
			if (inpPublicKey.equals(tmpPublicKey)) {
				PrivateKey retTransportDecryptionKey = tmpEntry.getValue();
				log.debug("getTransportDecryptionKey() returning PrivateKey for public key with subjectDN: " + getSubjectName(tmpCertificate));
				return retTransportDecryptionKey;
			}
		}
		log.warn("getTransportDecryptionKey() no PrivateKey found for public key: " + inpPublicKey);
		return null;
	}

	/**
	 * Thumbprint variant of the decryption lookup; a candidate whose thumbprint cannot be computed
	 * is logged and skipped.
	 */
	@Override
	public PrivateKey getTransportDecryptionKeyForThumbprint(byte[] inpThumbprintIdentifier, DecryptionKeyCallback inpCallback) {
		for (Map.Entry<X509Certificate, PrivateKey> tmpEntry : getTransportDecryptionCertificatesAndKeys().entrySet()) {
			X509Certificate tmpCertificate = tmpEntry.getKey();
			try {
				byte[] tmpThumbprintIdentifier = getThumbprintIdentifier(tmpCertificate);
				if (Arrays.equals(inpThumbprintIdentifier, tmpThumbprintIdentifier)) {
					PrivateKey retTransportDecryptionKey = tmpEntry.getValue();
					log.debug("getTransportDecryptionKeyForThumbprint() returning PrivateKey for thumb print: " + toHexString(inpThumbprintIdentifier) + " with subjectDN: " + getSubjectName(tmpCertificate));
					return retTransportDecryptionKey;
				}
			} catch (CertificateEncodingException e) {
				log.error("getTransportDecryptionKeyForThumbprint() ", e);
			} catch (NoSuchAlgorithmException e) {
				log.error("getTransportDecryptionKeyForThumbprint() ", e);
			}
		}
		log.warn("getTransportDecryptionKeyForThumbprint() no PrivateKey found for thumb print: " + toHexString(inpThumbprintIdentifier));
		return null;
	}

	/**
	 * This handler provides no signing key, signing certificate or encryption certificate. These
	 * four overrides always throw UnsupportedOperationException, so it cannot serve outbound
	 * signing or encryption.
	 */
	@Override
	protected PrivateKey getTransportSignatureKey(SignatureKeyCallback inpCallback) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected X509Certificate getTransportSignatureCertificate(SignatureKeyCallback inpCallback) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected X509Certificate getEncryptionCertificate(PublicKey inpPublicKey, EncryptionKeyCallback inpCallback) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected X509Certificate getEncryptionCertificate(String inpAlias,
			EncryptionKeyCallback inpCallback) {
		throw new UnsupportedOperationException();
	}
}
