/*
 * Gathers, for one card credential, its X.509 certificate, a keystore alias, an OCFPrivateKey
 * bound to the card service, and the terminal holding the card. The constructor builds the alias
 * from the certificate's subject, key usage bits, serial number and the credential's name; with no
 * certificate it builds it from terminal and slot instead. It links itself into the
 * OCFCertificateInfo before calling that object's init, then uses key and PIN identifiers to
 * decide whether the bag counts as a key entry.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.common.crypto.ECDSASignatureConverter;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * This class is a bag for all elements needed, it holds the aliase for the certificate it holds the certificate it holds a OCFPrivateKey that is
 * connected to this certificate
 *
 */
public class OCFCertificateBag
{
	public static final String GLOBAL_CARD_KEY_PREFIX = "card_at_terminal_'";
	/**
	 * These are indices into the boolean array returned by X509Certificate.getKeyUsage; the
	 * constructor and OCFCipher read entries 0 to 4.
	 */
	public static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
	public static final int KEY_USAGE_NONE_REPUDIATION = 1;
	public static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
	public static final int KEY_USAGE_DATA_ENCIPHERMENT = 3;
	public static final int KEY_USAGE_KEY_AGREEMENT = 4;
	public static final int KEY_USAGE_CRL_SIGN = 5;
	public static final int KEY_USAGE_ENCIPHER_ONLY = 6;
	public static final int KEY_USAGE_DECIPHER_ONLY = 7;

	private String alias = null;
	private X509Certificate certificate = null;
	private OCFPrivateKey privateKey = null;
	private boolean keyEntry = false;
	private Object cardTerminalReference = null;

	public OCFCertificateBag(GovCS _cs, OCFCertificateInfo ocfCert) throws CertificateException
	{
		this.cardTerminalReference = _cs.getCardTerminal();
		this.certificate = ocfCert.getX509Certificate();
		boolean[] ku = certificate != null ? this.certificate.getKeyUsage() : null;
		if (ku == null)
		{
			// A certificate without a key usage extension, or no certificate at all, gets an
			// all-false array, so no usage words are added to the alias.
			ku = new boolean[9];
		}
		if (certificate != null)
		{
			this.alias = certificate.getSubjectDN().getName();
			if (ku[KEY_USAGE_NONE_REPUDIATION])
			{
				this.alias += ", signature";
			}
			if (ku[KEY_USAGE_KEY_ENCIPHERMENT] || ku[KEY_USAGE_DATA_ENCIPHERMENT])
			{
				this.alias += ", encryption";
			}
			if (ku[KEY_USAGE_DIGITAL_SIGNATURE])
			{
				this.alias += ", authentification";
			}
			// For subject CN=A with only nonRepudiation set, the alias becomes "CN=A, signature,
			// <serial>, <name>". Several usage words can appear together, always in the order
			// signature, encryption, authentification.
			this.alias += ", " + certificate.getSerialNumber();
			this.alias += ", " + ocfCert.getNameString();
		}
		else
		{
			// Without a certificate, the alias names terminal and slot, e.g.
			// card_at_terminal_'T'_at_slot_'2'.
			this.alias = GLOBAL_CARD_KEY_PREFIX + _cs.getCardTerminal().getName() + "'_at_slot_'" + _cs.getSlotID() + "'";
		}
		ocfCert.setAlias(this.alias);
		// Read back after setting, so the bag holds exactly the alias the certificate info
		// reports.
		this.alias = ocfCert.getAlias();
		PublicKey pubKey = certificate != null ? this.certificate.getPublicKey() : null;
		RSAPublicKey rsapk = (RSAPublicKey.class.isInstance(pubKey)) ? (RSAPublicKey) pubKey : null;
		ECPublicKey ecpk = (ECPublicKey.class.isInstance(pubKey)) ? (ECPublicKey) pubKey : null;
		// RSA keys pass their modulus and EC keys pass their integer encoding length in its place;
		// any other key, or no key, passes null.
		BigInteger modulus = rsapk != null ? rsapk.getModulus() : null;
		if (ecpk != null)
			modulus = BigInteger.valueOf(ECDSASignatureConverter.getIntegerEncodingLength(ecpk));
		this.privateKey = new OCFPrivateKey(_cs, ocfCert, modulus);
		// for a bidirectional construction
		ocfCert.setCertificateBag(this);
		ocfCert.init();
		// Evaluated after init; a non-null key ID or a non-zero PIN ID marks the bag as a key
		// entry.
		this.keyEntry = (ocfCert.getKeyID() != null) || (ocfCert.getPinID() != 0);
	}

	public String getAlias()
	{
		return this.alias;
	}

	public X509Certificate getCertificate()
	{
		return this.certificate;
	}

	public OCFPrivateKey getPrivateKey()
	{
		return this.privateKey;
	}

	public boolean isKeyEntry()
	{
		return this.keyEntry;
	}

	public boolean isCertificateEntry()
	{
		// True exactly when a certificate was present at construction.
		return this.certificate == null ? false : true;
	}

	public Object getCardTerminalReference()
	{
		return this.cardTerminalReference;
	}

}
