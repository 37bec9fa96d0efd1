package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.CryptoHandler;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implementing class for AES encryption. The algorithm implemented is 
 * <code>AES/CBC/NoPadding</code>.
 */
public class CryptoAES implements CryptoHandler {

	/** length of Send Sequence Counter */
	private static final int SSC_LENGTH = 16;
	
	/** <code>SecretKey</code> object used for all encryption operations */
	private SecretKey encKey = null;
	
	/** <code>Cipher</code> object used for CBC mode encryption operations */
	private Cipher cbcCipher = null;
	
	/** <code>Cipher</code> object used for ECB mode encryption operations */
	private Cipher ecbCipher = null;
	
	/** <code>SecretKey</code> object used for all MAC generation operations */
	private SecretKey macKey = null;
	
	/** <code>CMAC</code> object for data MAC generation */
	private Mac mac = null;
	
	/**
	 * Bit size used only by generateSecretKey. Keys passed to the setters or mac methods are not
	 * checked against it.
	 */
	private int keyLength;
	
	/**
	 * Constructor initializing cbc, ecb cipher and mac generation
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 */
	public CryptoAES(int keyLength) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException{
		// Validated here so generateSecretKey is only ever called with 128, 192 or 256.
		if(keyLength != 128 && keyLength != 192 && keyLength != 256)
			throw new IllegalArgumentException("keyLength must be one of {128, 192, 256}");
		this.keyLength = keyLength;
		// Both ciphers need the "BC" provider, and a missing provider fails construction with
		// NoSuchProviderException.
		cbcCipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
		ecbCipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
		//compute 64 bit cmac
		mac = new CMac(new AESFastEngine(), 64);
	}
	
	/**
	 * Decryption method for secure messaging receiving encrypted data from card. 
	 * The method uses <code>ssc</code> for IV generation. It then generates a 
	 * <code>Cipher</code> instance and decrypts <code>data</code>. To do so it sets
	 * <code>ecbCipher</code> in <code>Cipher.ENCRYPT_MODE</code> and encrypts 
	 * <code>ssc</code> to get the IV to use for <code>cbcCipher</code>. After IV
	 * generation <code>cbcCipher</code> is set in <code>Cipher.DECRYPT_MODE</code>
	 * and set up using the IV and the key set previously. Then data decryption is 
	 * taking place.
	 *
	 * @param data data to decrypt
	 * @param ssc Send Sequence Counter used for IV generation
	 * @return decrypted data
	 * @throws <code>IllegalArgumentException</code> if one of the parameters is null or 
	 * 	byte array <code>ssc</code> does not have size 16
	 * @throws <code>IllegalStateException</code> in case no key is set
	 * @throws InvalidKeyException in case key set is not matching algorithm "AES"
	 * @throws IllegalBlockSizeException in case padding is not set to "NoPadding"
	 * @throws BadPaddingException in case padding is not set to "NoPadding"
	 * @throws InvalidAlgorithmParameterException in case <code>ssc</code> has different size than the cipher block size 
	 */
	@Override
	public byte[] decrypt(byte[] data, byte[] ssc) throws IllegalArgumentException, IllegalStateException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// ssc must be exactly one AES block of 16 bytes, because it is encrypted as a single ECB
		// block to form the IV.
		if(data == null || data.length == 0 || ssc == null || ssc.length != SSC_LENGTH)
			throw new IllegalArgumentException("null or empty data not permitted, ssc must be 16 bytes long");
		if(encKey == null)
			throw new IllegalStateException("key not set, execution not possible");

		//get iv for DECRYPT method using ssc (ENC ssc)
		ecbCipher.init(Cipher.ENCRYPT_MODE, encKey);
		// The IV is the 16-byte ECB encryption of ssc under encKey. Sender and receiver must use
		// the same ssc, or the first decrypted block comes out wrong.
		byte[] iv = ecbCipher.doFinal(ssc);

		//initialize cbc for decryption
		cbcCipher.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(iv));
		// NoPadding requires data to be a multiple of 16 bytes, e.g. 32 bytes in gives 32 bytes
		// out.
		return cbcCipher.doFinal(data);
	}
	
	/**
	 * Decrypts exactly one 16-byte block in ECB mode with the given key. ecbCipher is re-keyed,
	 * and later encrypt/decrypt calls re-key it with encKey.
	 */
	@Override
	public byte[] decryptNonce(SecretKey key, byte[] encryptedNonce) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if(key == null || encryptedNonce == null)
			throw new IllegalArgumentException("null key or data not permitted");
		if(encryptedNonce.length != ecbCipher.getBlockSize())
			throw new IllegalArgumentException("data length not matching block length of cipher");
		ecbCipher.init(Cipher.DECRYPT_MODE, key);
		return ecbCipher.doFinal(encryptedNonce);
	}

	/**
	 * encrypt() method for secure messaging sending encrypted data to card. The method 
	 * uses <code>ssc</code> for IV generation. It sets <code>ecbCipher</code> in 
	 * <code>Cipher.ENCRYPT_MODE</code> and encrypts <code>ssc</code> to get 
	 * the IV to use for <code>cbcCipher</code>. After IV generation <code>cbcCipher
	 * </code> is set in <code>Cipher.ENCRYPT_MODE</code> and set up using the IV and 
	 * the key set previously. Then data encryption is taking place.
	 * 
	 * @param data data to encrypt
	 * @param ssc Send Sequence Counter used for IV generation
	 * @return encrypted data
	 * @throws <code>IllegalArgumentException</code> if one of the parameters is null or 
	 * 	byte array <code>ssc</code> does not have size 16
	 * @throws <code>IllegalStateException</code> in case no key is set
	 * @throws InvalidKeyException in case key set is not matching algorithm "AES"
	 * @throws IllegalBlockSizeException in case padding is not set to "NoPadding"
	 * @throws BadPaddingException in case padding is not set to "NoPadding"
	 * @throws InvalidAlgorithmParameterException in case <code>ssc</code> has different size than the cipher block size 
	 */
	@Override
	public byte[] encrypt(byte[] data, byte[] ssc) throws IllegalArgumentException, IllegalStateException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		if(data == null || data.length == 0 || ssc == null || ssc.length != SSC_LENGTH)
			throw new IllegalArgumentException("null or empty data not permitted, ssc must be 16 bytes long");
		if(encKey == null)
			throw new IllegalStateException("key not set, execution not possible");

		// The IV is derived as in decrypt, so both directions agree for the same ssc.
		ecbCipher.init(Cipher.ENCRYPT_MODE, encKey);
		byte[] iv = ecbCipher.doFinal(ssc);

		cbcCipher.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(iv));
		// Output length equals input length, which must be a multiple of 16.
		return cbcCipher.doFinal(data);
	}

	/**
	 * Generate a MAC out of data and key given by parameters.
	 * 
	 * @param key key to use for mac generation
	 * @param data data for which the mac shall be generated
	 * @param byteLength length of the resulting MAC, only values up to 16 may be used
	 * 		for <code>AES</code>
	 * @return truncated MAC for given input
	 * @throws IllegalArgumentException in case <code>key</code> is null, <code>data</code>
	 * 		is null, <code>byteLength</code> is not between 1 and 16
	 */ 
	@Override
	public byte[] mac(SecretKey key, byte[] data, int byteLength) throws IllegalArgumentException {
		// Null arguments are checked before the length range.
		if(key == null || data == null)
			throw new IllegalArgumentException("null not permitted");
		if(byteLength < 1 || byteLength > 16)
			throw new IllegalArgumentException("length of mac must be in range [1..16]");
		
		BlockCipher bc = new AESFastEngine();
		// CMac takes its size in bits: byteLength 8 gives 64 bits, 16 gives the full 128.
		Mac m = new CMac(bc, byteLength * Byte.SIZE);
		
		// Raw encoded key bytes are used. Their length (16, 24 or 32) selects the AES variant
		// independently of keyLength.
		m.init(new KeyParameter(key.getEncoded()));
		byte[] result = new byte[byteLength];
		m.update(data, 0, data.length);
		// Writes exactly byteLength bytes into result, which is sized to match.
		m.doFinal(result, 0);
		return result;
	}
	
	/**
	 * Generate an 8 byte MAC out of data and key given by parameters.
	 * 
	 * @param key key to use for mac generation
	 * @param data data for which the mac shall be generated
	 * @return truncated MAC for given input
	 * @throws IllegalArgumentException in case <code>key</code> is null or <code>data</code>
	 * 		is null
	 */ 
	@Override
	public byte[] mac(SecretKey key, byte[] data) throws IllegalArgumentException {
		if(key == null || data == null)
			throw new IllegalArgumentException("null not permitted");
		
		BlockCipher bc = new AESFastEngine();
		// DEFAULT_MAC_BYTE_LENGTH is 8, so the result matches mac(key, data,
		// 8).
		Mac m = new CMac(bc, DEFAULT_MAC_BYTE_LENGTH * Byte.SIZE);
		
		m.init(new KeyParameter(key.getEncoded()));
		byte[] result = new byte[DEFAULT_MAC_BYTE_LENGTH];
		m.update(data, 0, data.length);
		m.doFinal(result, 0);
		return result;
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
		// Empty data is accepted, and only null is rejected.
		if(data == null)
			throw new IllegalArgumentException("null or empty data not permitted");
		if(macKey == null)
			throw new IllegalStateException("key not set, execution not possible");
		// The buffer size must match the 64-bit CMac built in the constructor. Changing one
		// requires changing the other.
		byte[] result = new byte[DEFAULT_MAC_BYTE_LENGTH];
		mac.update(data, 0, data.length);
		// doFinal resets the CMac, so the next call starts fresh under the same key.
		mac.doFinal(result, 0);
		return result;
	}
	
	/**
	 * Specific method for this class. Sets the given key as key to use for all encryption 
	 * operations. 
	 * 
	 * @param key key to use for encryption operations
	 * @throws IllegalArgumentException if given key is null or does not have matching 
	 * 			algorithm "AES"
	 */
	@Override
	public void setEncryptionKey(SecretKey key) throws IllegalArgumentException {
		if(key == null || !key.getAlgorithm().equals("AES"))
			throw new IllegalArgumentException("null or wrong algorithm not permitted");
		this.encKey = key;
	}
	
	/**
	 * Specific method for this class. Sets the given key as key to use for all MAC 
	 * generation operations. 
	 * 
	 * @param key key to use for MAC generation
	 * @throws IllegalArgumentException if given key is null or does not have matching 
	 * 			algorithm "AES"
	 */
	@Override
	public void setMACKey(SecretKey key) throws IllegalArgumentException {
		if(key == null || !key.getAlgorithm().equals("AES"))
			throw new IllegalArgumentException("null or wrong algorithm not permitted");
		this.macKey = key;
		// The CMac is keyed once here from the raw key bytes and reused by every mac(byte[]) call.
		mac.init(new KeyParameter(macKey.getEncoded()));
	}
	
	/**
	 * Generates a <code>SecretKey</code>
	 * 
	 * @return <code>SecretKey</code> instance for "AES" algorithm
	 */
	@Override
	public SecretKey generateSecretKey() throws NoSuchAlgorithmException {
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		// keyLength is in bits, e.g. 128 gives a 16-byte key.
		gen.init(keyLength);
		return gen.generateKey();
	}

	/**
	 * Encrypts block by block in ECB mode with the given key and leaves encKey untouched. data
	 * must be a multiple of 16 bytes.
	 */
	@Override
	public byte[] encrypt(SecretKey key, byte[] data) throws IllegalArgumentException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if(key == null || data == null || data.length == 0)
			throw new IllegalArgumentException("null or empty data not permitted");
		ecbCipher.init(Cipher.ENCRYPT_MODE, key);
		return ecbCipher.doFinal(data);
	}
}
