/*
 * Wraps the provider's own ECDH KeyAgreement. Init and doPhase pass straight through to it, and
 * the plain generateSecret forms return its raw shared secret. generateSecret with an algorithm
 * name derives a key encryption key of the size that wrap algorithm needs, using a KDF2 generator
 * over the secret and the keying material from init. Each nested subclass sets one hash, and
 * addCMSEntries registers each under its scheme OID. An instance holds one agreement, one digest
 * and the keying material of its latest init.
 */
package de.dalrefen.gov2.jca_provider.eccipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;

import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;

/**
 * ECDH key agreement of CMS (RFC 5753, dhSinglePass-stdDH-shaXkdf-scheme) with an EC key of a
 * card: the card computes the shared secret (through the provider's key agreement ECDH), and the
 * key encryption key is derived from it with the ANSI X9.63 KDF over the hash of the scheme and
 * the user keying material (ECC-CMS-SharedInfo) given at init.
 */
public abstract class OCFECDHKeyAgreementSpi extends KeyAgreementSpi
{
	/**
	 * Looked up by provider name at construction, so the provider must already be registered, else
	 * NoSuchProviderException.
	 */
	private final KeyAgreement agreement;

	/**
	 * Hash used by the KDF, set by the nested subclass.
	 */
	private final Digest digest;

	/**
	 * Shared info for the KDF; every init clears it, and only a UserKeyingMaterialSpec sets it.
	 */
	private byte[] userKeyingMaterial = null;

	protected OCFECDHKeyAgreementSpi(Digest digest) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		this.agreement = KeyAgreement.getInstance("ECDH", OCFProvider.PROVIDER_NAME);
		this.digest = digest;
	}

	/** dhSinglePass-stdDH-sha1kdf-scheme */
	public static class SHA1KDF extends OCFECDHKeyAgreementSpi
	{
		public SHA1KDF() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super(new SHA1Digest());
		}
	}

	/** dhSinglePass-stdDH-sha224kdf-scheme */
	public static class SHA224KDF extends OCFECDHKeyAgreementSpi
	{
		public SHA224KDF() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super(new SHA224Digest());
		}
	}

	/** dhSinglePass-stdDH-sha256kdf-scheme */
	public static class SHA256KDF extends OCFECDHKeyAgreementSpi
	{
		public SHA256KDF() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super(new SHA256Digest());
		}
	}

	/** dhSinglePass-stdDH-sha384kdf-scheme */
	public static class SHA384KDF extends OCFECDHKeyAgreementSpi
	{
		public SHA384KDF() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super(new SHA384Digest());
		}
	}

	/** dhSinglePass-stdDH-sha512kdf-scheme */
	public static class SHA512KDF extends OCFECDHKeyAgreementSpi
	{
		public SHA512KDF() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super(new SHA512Digest());
		}
	}

	/**
	 * Registers the CMS key agreement schemes (by OID) with the provider.
	 */
	public static void addCMSEntries(Provider provider)
	{
		add(provider, X9ObjectIdentifiers.dhSinglePass_stdDH_sha1kdf_scheme.getId(), SHA1KDF.class);
		add(provider, SECObjectIdentifiers.dhSinglePass_stdDH_sha224kdf_scheme.getId(), SHA224KDF.class);
		add(provider, SECObjectIdentifiers.dhSinglePass_stdDH_sha256kdf_scheme.getId(), SHA256KDF.class);
		add(provider, SECObjectIdentifiers.dhSinglePass_stdDH_sha384kdf_scheme.getId(), SHA384KDF.class);
		add(provider, SECObjectIdentifiers.dhSinglePass_stdDH_sha512kdf_scheme.getId(), SHA512KDF.class);
	}

	private static void add(Provider provider, String oid, Class<?> spi)
	{
		// The JCA creates the class named here through its public no-argument constructor.
		provider.put("KeyAgreement." + oid, spi.getName());
		// The SupportedKeyClasses attribute restricts the entry to OCFPrivateKey keys, so provider
		// selection sends other keys to other providers.
		provider.put("KeyAgreement." + oid + " SupportedKeyClasses", OCFPrivateKey.class.getName());
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
	{
		// Clears keying material left from a previous init.
		userKeyingMaterial = null;
		agreement.init(key, random);
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Null params is allowed and means no keying material; any other spec type is rejected
		// before any state changes.
		if (params != null && !(params instanceof UserKeyingMaterialSpec))
		{
			throw new InvalidAlgorithmParameterException("only UserKeyingMaterialSpec accepted");
		}
		// Must run before the assignment below, because it resets the keying material to null.
		engineInit(key, random);
		userKeyingMaterial = params != null ? ((UserKeyingMaterialSpec) params).getUserKeyingMaterial() : null;
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
	{
		// The key passed is the peer's public key.
		return agreement.doPhase(key, lastPhase);
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException
	{
		// Raw secret from the card agreement, with no KDF; under the JCA contract the agreement is
		// reset afterwards and needs a new doPhase.
		return agreement.generateSecret();
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException
	{
		// The secret is produced first, so a short buffer fails only after the card operation,
		// e.g. a 32-byte secret with buffer length 40 and offset 10 leaves 30 bytes and throws.
		final byte[] secret = engineGenerateSecret();
		if (sharedSecret.length - offset < secret.length)
		{
			throw new ShortBufferException("buffer too short, " + secret.length + " bytes needed");
		}
		System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
		return secret.length;
	}

	/**
	 * @param algorithm the key wrap algorithm (OID or name) the derived key is for
	 * @return the key encryption key: X9.63 KDF of the shared secret, as long as the wrap algorithm
	 *         needs
	 */
	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
	{
		final String keyAlgorithm;
		final int keyLength;
		// OIDs are compared exactly against the AES key wrap OIDs and the CMS triple-DES wrap OID,
		// and names are compared ignoring case.
		if (NISTObjectIdentifiers.id_aes128_wrap.getId().equals(algorithm) || "AES128".equalsIgnoreCase(algorithm))
		{
			keyAlgorithm = "AES";
			keyLength = 16;
		}
		else if (NISTObjectIdentifiers.id_aes192_wrap.getId().equals(algorithm) || "AES192".equalsIgnoreCase(algorithm))
		{
			keyAlgorithm = "AES";
			keyLength = 24;
		}
		else if (NISTObjectIdentifiers.id_aes256_wrap.getId().equals(algorithm) || "AES256".equalsIgnoreCase(algorithm))
		{
			keyAlgorithm = "AES";
			keyLength = 32;
		}
		else if (PKCSObjectIdentifiers.id_alg_CMS3DESwrap.getId().equals(algorithm) || "DESede".equalsIgnoreCase(algorithm))
		{
			keyAlgorithm = "DESede";
			keyLength = 24;
		}
		else
		{
			// Checked before the card is used, so an unknown algorithm costs no card operation.
			throw new NoSuchAlgorithmException("unknown key wrap algorithm: " + algorithm);
		}
		final byte[] secret = engineGenerateSecret();
		final KDF2BytesGenerator kdf = new KDF2BytesGenerator(digest);
		// KDF2 hashes secret, then a 32-bit counter starting at 1, then the shared info, and joins
		// the blocks; without keying material the shared info part is left out.
		kdf.init(new KDFParameters(secret, userKeyingMaterial));
		final byte[] keyBytes = new byte[keyLength];
		// Only the bytes the key needs are taken, e.g. SHA-1 (20 bytes) for AES-256 (32 bytes)
		// hashes two blocks and keeps the first 32 of 40.
		kdf.generateBytes(keyBytes, 0, keyLength);
		return new SecretKeySpec(keyBytes, keyAlgorithm);
	}
}
