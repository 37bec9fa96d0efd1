package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.CryptoHandler;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implementing class for Triple-DES encryption. The algorithm implemented is 
 * <code>DESede/CBC/NoPadding</code>.
 */
public class Crypto3DES implements CryptoHandler {

	/** length of Send Sequence Counter */
	private static final int SSC_LENGTH = 8;
	
	/** default <code>IvParameterSpec</code> object to use, avoids generation of parameters */
	private static final IvParameterSpec DEFAULT_IV_PARAMETER_SPEC = new IvParameterSpec(new byte[8]);
	
	/** <code>SecretKey</code> object used for all encryption operations */
	private SecretKey encKey = null;
	
	/** <code>Cipher</code> object used for CBC mode encryption operations */
	private Cipher cbcCipher = null;
	
	/** <code>Cipher</code> object used for ECB mode encryption operations */
	private Cipher ecbCipher = null;
	
	/** <code>SecretKey</code> object used for all MAC generation operations */
	private SecretKey macKey = null;
	
	/** <code>Mac</code> object for data MAC generation */
	private Mac mac = null;

	/**
	 * Constructor initializing cbc, ecb cipher and mac generation
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 */
	public Crypto3DES() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException{
		// Both ciphers require the "BC" provider to be registered before construction, or
		// NoSuchProviderException is thrown.
		cbcCipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
		ecbCipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
		// This Mac is used only by mac(byte[]) and cannot produce a value until setMACKey has
		// initialized it.
		mac = Mac.getInstance("ISO9797ALG3MAC");
	}
		
	/**
	 * Decryption method for secure messaging encrypted data from card. The method 
	 * sets <code>cbcCipher</code> in <code>Cipher.DECRYPT_MODE</code> with the key 
	 * set previously and an all zero IV and decrypts <code>data</code>. 
	 * <code>ssc</code> is only checked for its length.
	 * 
	 * @param data data to decrypt
	 * @param ssc Send Sequence Counter
	 * @return decrypted data
	 * @throws <code>IllegalArgumentException</code> if one of the parameters is null or 
	 * 	byte array <code>ssc</code> does not have size 8
	 * @throws <code>IllegalStateException</code> in case no key is set
	 * @throws InvalidKeyException in case key set is not matching algorithm "DESede"
	 * @throws IllegalBlockSizeException in case padding is not set to "NoPadding"
	 * @throws BadPaddingException in case padding is not set to "NoPadding"
	 * @throws InvalidAlgorithmParameterException in case the IV has different size than the cipher block size 
	 */
	@Override
	public byte[] decrypt(byte[] data, byte[] ssc) throws IllegalArgumentException, IllegalStateException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// Arguments are checked before the key. A null argument therefore reports
		// IllegalArgumentException even when no key is set.
		if(data == null || data.length == 0 || ssc == null || ssc.length != SSC_LENGTH)
			throw new IllegalArgumentException("null or empty data not permitted, ssc must be 8 bytes long");
		if(encKey == null)
			throw new IllegalStateException("key not set, execution not possible");
	
		// The cipher is re-initialized on every call, so no chaining state carries over from an
		// earlier message. NoPadding means data must be a multiple of 8 bytes.
		cbcCipher.init(Cipher.DECRYPT_MODE, encKey, DEFAULT_IV_PARAMETER_SPEC);
		return cbcCipher.doFinal(data);
	}

	/**
	 * Decrypts 8 byte length nonce received from puce card in a <code>DESede</code> 
	 * instance to read out a length 8 byte challenge. Thus length of encryptedNonce 
	 * array has to be 8.
	 * 
	 * @param key secret key to use for decryption
	 * @param encryptedNonce nonce to decrypt
	 * @return decrypted nonce
	 * @throws IllegalArgumentException if key is null, if encryptedNonce is null 
	 * 			or nonce length is not 8
	 * @throws NoSuchAlgorithmException if "DESede" algorithm is not available
	 * @throws NoSuchPaddingException if "DESede" padding algorithm is not available
	 * @throws InvalidKeyException if key does not fit algorithm "DESede"
	 * @throws IllegalBlockSizeException if encryptedNonce doesn't have the right size for cipher
	 * @throws BadPaddingException if padding mode of cipher is not set to "NoPadding"
	 */
	@Override
	public byte[] decryptNonce(SecretKey key, byte[] encryptedNonce) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// The length is compared with the block size before init. A wrong-sized nonce fails with
		// IllegalArgumentException rather than a cipher exception.
		if(key == null || encryptedNonce == null)
			throw new IllegalArgumentException("null key or data not permitted");
		if(encryptedNonce.length != ecbCipher.getBlockSize())
			throw new IllegalArgumentException("data length not matching block length of cipher");
		// ECB needs no IV because the nonce is exactly one 8-byte block. ecbCipher is shared with
		// encrypt(SecretKey, byte[]), and each call re-keys it.
		ecbCipher.init(Cipher.DECRYPT_MODE, key);
		return ecbCipher.doFinal(encryptedNonce);
	}

	/**
	 * Encrypts each 8-byte block on its own in ECB mode with the given key. The stored encryption
	 * key is neither used nor changed. A 16-byte input gives 16 bytes out, and a length that is
	 * not a multiple of 8 throws IllegalBlockSizeException.
	 */
	@Override
	public byte[] encrypt(SecretKey key, byte[] data) throws IllegalArgumentException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if(key == null || data == null || data.length == 0)
			throw new IllegalArgumentException("null or empty data not permitted");
		ecbCipher.init(Cipher.ENCRYPT_MODE, key);
		return ecbCipher.doFinal(data);
	}

	/**
	 * encrypt() method for secure messaging sending encrypted data to card. The method 
	 * sets <code>cbcCipher</code> in <code>Cipher.ENCRYPT_MODE</code> with the key 
	 * set previously and an all zero IV and encrypts <code>data</code>. 
	 * <code>ssc</code> is only checked for its length.
	 * 
	 * @param data data to encrypt
	 * @param ssc Send Sequence Counter
	 * @return encrypted data
	 * @throws <code>IllegalArgumentException</code> if one of the parameters is null or 
	 * 	byte array <code>ssc</code> does not have size 8
	 * @throws <code>IllegalStateException</code> in case no key is set
	 * @throws InvalidKeyException in case key set is not matching algorithm "DESede"
	 * @throws IllegalBlockSizeException in case padding is not set to "NoPadding"
	 * @throws BadPaddingException in case padding is not set to "NoPadding"
	 * @throws InvalidAlgorithmParameterException in case the IV has different size than the cipher block size 
	 */
	@Override
	public byte[] encrypt(byte[] data, byte[] ssc) throws IllegalArgumentException, IllegalStateException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		if(data == null || data.length == 0 || ssc == null || ssc.length != SSC_LENGTH)
			throw new IllegalArgumentException("null or empty data not permitted, ssc must be 8 bytes long");
		if(encKey == null)
			throw new IllegalStateException("key not set, execution not possible");

		cbcCipher.init(Cipher.ENCRYPT_MODE, encKey, DEFAULT_IV_PARAMETER_SPEC);
		return cbcCipher.doFinal(data);
	}

	/**
	 * Generate a MAC out of data and key given by parameters.
	 * 
	 * @param key key to use for mac generation
	 * @param data data for which the mac shall be generated
	 * @param byteLength length of the resulting MAC, only values up to 8 may be used
	 * 		for <code>DESede</code>
	 * @return truncated MAC for given input
	 * @throws IllegalArgumentException in case <code>key</code> is null, <code>data</code>
	 * 		is null or <code>byteLength</code> is not between 1 and 8
	 * @throws InvalidKeyException if set key does not fit <code>DESede</code> algorithm
	 */ 
	@Override
	public byte[] mac(SecretKey key, byte[] data, int byteLength) throws InvalidKeyException, IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException  {
		// The range is checked before key and data, so an out-of-range length is reported even
		// when they are null.
		if(byteLength < 1 || byteLength > 8)
			throw new IllegalArgumentException("byteLength must be in range [1..8]");
		// The full MAC is 8 bytes. With byteLength 4 its first 4 bytes are returned.
		byte[] fullMAC = mac(key, data);
		return ByteUtil.subbytes(fullMAC, 0, byteLength);
	}
	
	/**
	 * Uses a fresh Mac per call, so the key set by setMACKey is neither used nor disturbed. Empty
	 * data is accepted.
	 */
	@Override
	public byte[] mac(SecretKey key, byte[] data) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException {
		if(key == null || data == null)
			throw new IllegalArgumentException("null or empty data not permitted");
		// No provider is named here, unlike the ciphers in the constructor.
		Mac mac = Mac.getInstance("ISO9797ALG3MAC");
		mac.init(key);
		return mac.doFinal(data);
	}

	/**
	 * Wrapper for <code>doFinal()</code> method of MAC generation. Returns the MAC for
	 * the internal MAC instance of <code>this</code>.
	 * 
	 * @param data Data to use for mac generation
	 * @return generated MAC for given data
	 * @throws IllegalArgumentException if <code>data</code> is null
	 * @throws IllegalStateException if no MAC key has been set via setMACKey(SecretKey)
	 */
	@Override
	public byte[] mac(byte[] data) throws IllegalArgumentException, IllegalStateException {
		// Only null is rejected, and empty data still yields a MAC.
		if(data == null)
			throw new IllegalArgumentException("null or empty data not permitted");
		if(macKey == null)
			throw new IllegalStateException("key not set, execution not possible");
		
		// doFinal resets the Mac to its keyed state. Each call therefore covers only its own data
		// under the key from setMACKey.
		return mac.doFinal(data);
	}
	
	/**
	 * Specific method for this class. Sets the given key as key to use for all encryption 
	 * operations. 
	 * 
	 * @param key key to use for encryption operations
	 * @throws IllegalArgumentException if given key is null or does not have matching 
	 * 			algorithm "DESede"
	 */
	@Override
	public void setEncryptionKey(SecretKey key) throws IllegalArgumentException{
		// Only the algorithm name is checked, not the key length.
		if(key == null || !key.getAlgorithm().equals("DESede"))
			throw new IllegalArgumentException("null or wrong algorithm not permitted");
		this.encKey = key;
	}
	
	/**
	 * Specific method for this class. Sets the given key as key to use for all MAC 
	 * generation operations. 
	 * 
	 * @param key key to use for MAC generation
	 * @throws IllegalArgumentException if given key is null or does not have matching 
	 * 			algorithm "DESede"
	 */
	@Override
	public void setMACKey(SecretKey key) throws IllegalArgumentException, InvalidKeyException {
		// The check runs before assignment, so a rejected key leaves the previous MAC key in
		// place.
		if(key == null || !key.getAlgorithm().equals("DESede"))
			throw new IllegalArgumentException("null or wrong algorithm not permitted");
		this.macKey = key;
		// The shared Mac is keyed once here, and later mac(byte[]) calls reuse this
		// initialization.
		mac.init(key);
	}
	
	/**
	 * Generates a <code>SecretKey</code>object for "DESede" algorithm
	 * 
	 * @return <code>SecretKey</code> instance for "DESede" algorithm
	 */
	@Override
	public SecretKey generateSecretKey() throws NoSuchAlgorithmException {
		// Uses the provider's default DESede key size, since no init is called.
		KeyGenerator gen = KeyGenerator.getInstance("DESede");
		return gen.generateKey();
	}
}
