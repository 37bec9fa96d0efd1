package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.KeyDerivationHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementing class for AES-128 algorithm. The <code>MessageDigest</code>
 * algorithm to be used is "SHA1".
 */
public class KeyDerivationAES128 extends AbstractKeyDerivation implements KeyDerivationHandler {

	/**
	 * Constructor giving <code>MessageDigest</code> instance to <code>
	 * KeyDerivation</code> abstract class, offering the implementation of needed 
	 * methods. "BC" is to be used as algorithm provider
	 * 
	 * @throws NoSuchAlgorithmException if algorithm "SHA1" is not available
	 * @throws NoSuchProviderException if provider "BC" is not available
	 */
	public KeyDerivationAES128() throws NoSuchAlgorithmException, NoSuchProviderException{
		super(MessageDigest.getInstance("SHA1", "BC"));
	}

	@Override
	SecretKey kdf(byte[] data, byte[] nonce, byte[] c) throws IllegalArgumentException {
		if(data == null || data.length == 0 || c == null || c.length != 4)
			throw new IllegalArgumentException("null or empty array not permitted for k, c must be 4 bytes");
		// Both branches hash data || [nonce] || c, with the counter last.
		if(nonce == null){
			byte[] tmp = data;
			data = ByteUtil.combine(tmp, c);
		}else{
			byte[] tmp = data;
			data = ByteUtil.combine(tmp, nonce);
			tmp = data;
			data = ByteUtil.combine(tmp, c);
		}
		byte[] digestedK = digest.digest(data);
		// SHA1 gives 20 bytes. The first 16 form the 128-bit key and the last 4 are dropped.
		return new SecretKeySpec(digestedK, 0, 16, "AES");
	}
}
