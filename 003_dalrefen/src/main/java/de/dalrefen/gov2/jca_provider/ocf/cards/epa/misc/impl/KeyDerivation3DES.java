package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.KeyDerivationHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementing class for <code>DESede</code> algorithm.
 * 
 * The derived keys are two-key triple DES keys: the first 8 bytes of the 
 * key are repeated as its last 8 bytes.
 */
public class KeyDerivation3DES extends AbstractKeyDerivation implements KeyDerivationHandler {

	/**
	 * Constructor giving <code>MessageDigest</code> instance to <code>
	 * KeyDerivation</code> abstract class, offering the implementation of needed 
	 * methods. "BC" is to be used as algorithm provider
	 * 
	 * @throws NoSuchAlgorithmException if algorithm "SHA1" is not available
	 * @throws NoSuchProviderException if provider "BC" is not available
	 */
	public KeyDerivation3DES() throws NoSuchAlgorithmException, NoSuchProviderException{
		super(MessageDigest.getInstance("SHA1", "BC"));
	}

	@Override
	SecretKey kdf(byte[] data, byte[] nonce, byte[] c) throws IllegalArgumentException {
		if(data == null || data.length == 0 || c == null || c.length != 4)
			throw new IllegalArgumentException("null or empty array not permitted for k, c must be 4 bytes");
		// The hashed input is data || nonce || c, with the nonce left out when null. The counter
		// always comes last.
		byte[] tmp = data;
		if(nonce != null)
			data = ByteUtil.combine(tmp, nonce);
		tmp = data;
		
		data = ByteUtil.combine(tmp, c);
		// SHA1 yields 20 bytes, and only bytes 0 to 15 are used below.
		byte[] digestedK = digest.digest(data);
		byte[] keyDataA = ByteUtil.subbytes(digestedK, 0, 8);
		byte[] keyDataB = ByteUtil.subbytes(digestedK, 8, 16);
		// The 24-byte key is digest bytes 0-7, then 8-15, then 0-7 again.
		byte[] keyBytesComplete = ByteUtil.combine(keyDataA, ByteUtil.combine(keyDataB, keyDataA));
		return new SecretKeySpec(keyBytesComplete, "DESede");
	}
}
