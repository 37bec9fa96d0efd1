package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.KeyDerivationHandler;

import java.security.MessageDigest;

import javax.crypto.SecretKey;

/**
 * Abstract class offering the implementation of the public methods needed for
 * key derivation. <br><br>
 * 
 * Only the kdf() method needs to be implemented in extending classes.
 */
abstract class AbstractKeyDerivation implements KeyDerivationHandler{
	
	/** instance offering the used digest algorithm */
	MessageDigest digest = null;
	
	/**
	 * Constructor using different <code>MessageDigest</code> object for different 
	 * algorithm.
	 * 
	 * @param md object offering the digest algorithm needed
	 */
	AbstractKeyDerivation(MessageDigest md){
		// Every derivation of this instance shares this one MessageDigest, so an instance must not
		// be used from several threads at once.
		digest = md;
	}

	/**
	 * Abstract method that needs to be implemented in all extending classes.
	 *  
	 * @param k input data for key derivation
	 * @param nonce optional nonce appended to <code>k</code>, may be null
	 * @param c 4 byte counter
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>k</code> is null, empty or 
	 * 			length of <code>c</code> not being 4
	 */
	abstract SecretKey kdf(byte[] k, byte[] nonce, byte[] c) throws IllegalArgumentException;

	/**
	 * Derivation of key used for encryption. Key length depends on algorithm, see 
	 * documentation for further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @param nonce nonce used for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	public final SecretKey deriveEncKey(byte[] data, byte[] nonce) throws IllegalArgumentException{
		// The KDF_ENC counter makes this key differ from the MAC key derived from the same data
		// and nonce.
		return kdf(data, nonce, KDF_ENC);
	}
	
	/**
	 * Derivation of key used for MAC generation. Key length depends on algorithm, see 
	 * documentation for further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @param nonce nonce used for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	public final SecretKey deriveMACKey(byte[] data, byte[] nonce) throws IllegalArgumentException{
		// The KDF_MAC counter keeps this key separate from the encryption key built from identical
		// data and nonce.
		return kdf(data, nonce, KDF_MAC);
	}

	/**
	 * Derivation of key used to derive a new nonce for secure messaging (either used
	 * with MRZ or PACE). Key length depends on algorithm, see documentation for
	 * further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	public final SecretKey deriveMRZKey(String data) throws IllegalArgumentException{
		// This check is the only place an empty string is rejected. After hashing, kdf always
		// receives a non-empty digest and would accept it.
		if(data == null || data.equals(""))
			throw new IllegalArgumentException("null or empty data not permitted");
		// Unlike CAN, PIN and PUK, the MRZ text is hashed first. kdf then gets a fixed-length
		// input: 20 bytes with SHA1, 32 with SHA256.
		byte[] k = digest.digest(data.getBytes());
		return kdf(k, null, KDF_PI);
	}
	
	/**
	 * Derivation of key that offers key bytes for nonce encryption. Nonce is to be used 
	 * for 2 secret keys to be generated for encryption and MAC generation. Key length 
	 * depends on algorithm, see documentation for further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	public final SecretKey deriveCANKey(String data) throws IllegalArgumentException{
		// CAN, PIN and PUK share one derivation with the same counter. The secret's type never
		// enters the key, so equal strings give equal keys.
		return deriveCANPINPUKKey(data);
	}

	/**
	 * Derivation of key that offers key bytes for nonce encryption. Nonce is to be used 
	 * for 2 secret keys to be generated for encryption and MAC generation. Key length 
	 * depends on algorithm, see documentation for further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	public final SecretKey derivePINKey(String data) throws IllegalArgumentException{
		return deriveCANPINPUKKey(data);
	}

	/**
	 * Derivation of key that offers key bytes for nonce encryption. Nonce is to be used 
	 * for 2 secret keys to be generated for encryption and MAC generation. Key length 
	 * depends on algorithm, see documentation for further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	public final SecretKey derivePUKKey(String data) throws IllegalArgumentException{
		 return deriveCANPINPUKKey(data);
	}
	
	/**
	 * Derivation of key used to derive a new nonce for secure messaging (used with PACE). 
	 * Key length depends on algorithm, see documentation for further detail.
	 * 
	 * @param data data used as input for key derivation
	 * @return newly derived <code>SecretKey</code> object
	 * @throws IllegalArgumentException if <code>data</code> is null or empty
	 */
	private final SecretKey deriveCANPINPUKKey(String data) throws IllegalArgumentException{
		if(data == null || data.equals(""))
			throw new IllegalArgumentException("null or empty data not permitted");
		// The raw string bytes go to kdf without prior hashing, and no nonce is appended.
		byte[] k = data.getBytes();
		return kdf(k, null, KDF_PI);
	}

}
