package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Interface that specifies the needed crypto operations for secure messaging. 
 * Implementing classes exist for 3DES and AES.
 */
public interface CryptoHandler {

	/**
	 * The length to use for mac() method with only data parameter.
	 */
	public static final int DEFAULT_MAC_BYTE_LENGTH = 8;
	
	/**
	 * Decrypts a nonce from puce card whose length is the block length of the cipher. 
	 * 
	 * @param key secret key to use for decryption
	 * @param encryptedNonce nonce to decrypt
	 * @return decrypted nonce
	 * @throws IllegalArgumentException if key is null, if encryptedNonce is null 
	 * 			or nonce length does not match the cipher block length
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 * @throws NoSuchPaddingException if the padding algorithm is not available
	 * @throws InvalidKeyException if key does not fit the involved algorithm
	 * @throws IllegalBlockSizeException if encryptedNonce doesn't have the right size for cipher
	 * @throws BadPaddingException if padding mode of cipher is not set to "NoPadding"
	 */
	public byte[] decryptNonce(SecretKey key, byte[] encryptedNonce) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;
	
	/**
	 * Encrypt <code>data</code> using <code>key</code> for encryption. 
	 * 
	 * Encryption is taking place by calling <code>doFinal()</code> method of cipher.
	 * In case <code>data</code> does not have correct size or does not match the 
	 * encryption mode of used algorithm an exception is thrown.
	 * 
	 * @param key Key to use for encryption
	 * @param data Data to encrypt
	 * @return Encrypted input data as byte array
	 * @throws IllegalArgumentException if input parameter is null or empty
	 * @throws InvalidKeyException if key does not fit involved algorithm
	 * @throws IllegalBlockSizeException if input data has wrong size
	 * @throws BadPaddingException if padding mode is not set to "NoPadding"
	 */
	public byte[] encrypt(SecretKey key, byte[] data) throws IllegalArgumentException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Compute MAC out of key <code>key</code> and data <code>data</code>.
	 * 
	 * @param key key to use for MAC generation
	 * @param data data for which MAC is to be generated
	 * @return generated MAC for data
	 * @throws IllegalArgumentException if input parameter are null
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 */
	public byte[] mac(SecretKey key, byte[] data) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException;

	/**
	 * Compute MAC out of key <code>key</code> and data <code>data</code>.
	 * 
	 * @param key key to use for MAC generation
	 * @param data data for which MAC is to be generated
	 * @param byteLength length of MAC to return
	 * @return generated MAC for data
	 * @throws IllegalArgumentException if <code>byteLength</code> is out of the range supported by the algorithm
	 * @throws InvalidKeyException if key does not fit the involved algorithm
	 */
	
	public byte[] mac(SecretKey key, byte[] data, int byteLength) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException;
	
	/**
	 * Decryption method for secure messaging encrypted data from card. It sets up 
	 * a cipher in <code>Cipher.DECRYPT_MODE</code> with the key set previously and 
	 * an IV and decrypts <code>data</code>.
	 *
	 * @param data data to decrypt
	 * @param ssc Send Sequence Counter
	 * @return decrypted data
	 * @throws <code>IllegalArgumentException</code> if one of the parameters is null or 
	 * 	byte array <code>ssc</code> does not have the expected size
	 * @throws <code>IllegalStateException</code> in case no key is set
	 * @throws InvalidKeyException in case key set is not matching the algorithm
	 * @throws IllegalBlockSizeException in case padding is not set to "NoPadding"
	 * @throws BadPaddingException in case padding is not set to "NoPadding"
	 * @throws InvalidAlgorithmParameterException in case the IV has different size than the cipher block size 
	 */
	public byte[] decrypt(byte[] data, byte[] ssc) throws IllegalArgumentException, IllegalStateException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException;
	
	/**
	 * Encryption method for secure messaging sending encrypted data to card. It sets up 
	 * a cipher in <code>Cipher.ENCRYPT_MODE</code> with the key set previously and an IV 
	 * and encrypts <code>data</code>.
	 * 
	 * @param data data to encrypt
	 * @param ssc Send Sequence Counter
	 * @return encrypted data
	 * @throws <code>IllegalArgumentException</code> if one of the parameters is null or 
	 * 	byte array <code>ssc</code> does not have the expected size
	 * @throws <code>IllegalStateException</code> in case no key is set
	 * @throws InvalidKeyException in case key set is not matching the algorithm
	 * @throws IllegalBlockSizeException in case padding is not set to "NoPadding"
	 * @throws BadPaddingException in case padding is not set to "NoPadding"
	 * @throws InvalidAlgorithmParameterException in case the IV has different size than the cipher block size 
	 */
	public byte[] encrypt(byte[] data, byte[] ssc) throws IllegalArgumentException, IllegalStateException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException;
	
	/**
	 * Generates MAC from input data. The method takes data to generate MAC for as 
	 * parameter and does so using the set key.
	 * 
	 * @param data data to generate MAC for
	 * @return generated MAC as byte array
	 * @throws IllegalArgumentException if input parameter is null
	 * @throws IllegalStateException if key is not set
	 */
	public byte[] mac(byte[] data) throws IllegalArgumentException, IllegalStateException;
		
	/**
	 * Set key for encryption 
	 * 
	 * @param key key to use for encryption
	 * @throws IllegalArgumentException if key is null or not intended for the implemented algorithm
	 */
	public void setEncryptionKey(SecretKey key) throws IllegalArgumentException;
	
	/**
	 * Set key for mac generation
	 * 
	 * @param key key to use for MAC generation
	 * @throws IllegalArgumentException if key is null or not intended for the implemented algorithm
	 */
	public void setMACKey(SecretKey key) throws IllegalArgumentException, InvalidKeyException;
	
	/**
	 * Generates a key for implemented algorithm.
	 * 
	 * @return newly generated key
	 * @throws NoSuchAlgorithmException in case algorithm is not available
	 */
	public SecretKey generateSecretKey() throws NoSuchAlgorithmException;
}
