package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

/**
 * Interface that specifies the different derivations of symmetric keys
 * for secure messaging. PIN, PUK, CAN and MRZ are the input data for the 
 * derivation as well as the input key contents for the keys for encryption 
 * and MAC generation
 */
public interface KeyDerivationHandler {

	/**
	 * The 4-byte value appended last to the hashed input selects the key being derived. The three
	 * values must stay distinct, or the encryption, MAC and password keys from one input would
	 * coincide.
	 */
	public static final byte[] KDF_ENC = new byte[]{0x00, 0x00, 0x00, 0x01};
	public static final byte[] KDF_MAC = new byte[]{0x00, 0x00, 0x00, 0x02};
	public static final byte[] KDF_PI = new byte[]{0x00, 0x00, 0x00, 0x03};
	
	public SecretKey deriveCANKey(String data) throws IllegalArgumentException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;
	
	public SecretKey derivePINKey(String data) throws IllegalArgumentException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;
	
	public SecretKey derivePUKKey(String data) throws IllegalArgumentException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;
	
	public SecretKey deriveMRZKey(String data) throws IllegalArgumentException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;
	
	/**
	 * In AbstractKeyDerivation the nonce is optional and appended to data before the counter.
	 * Passing null derives from data alone.
	 */
	public SecretKey deriveEncKey(byte[] data, byte[] nonce) throws IllegalArgumentException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;
	
	public SecretKey deriveMACKey(byte[] data, byte[] nonce) throws IllegalArgumentException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;

}
