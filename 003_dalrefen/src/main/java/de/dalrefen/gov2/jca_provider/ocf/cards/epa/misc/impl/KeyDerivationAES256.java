package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.KeyDerivationHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementing class for AES-256 algorithm. The <code>MessageDigest</code>
 * algorithm to be used is "SHA256".
 */
public class KeyDerivationAES256 extends AbstractKeyDerivation implements KeyDerivationHandler {

	/**
	 * Constructor giving <code>MessageDigest</code> instance to <code>
	 * KeyDerivation</code> abstract class, offering the implementation of needed 
	 * methods. "BC" is to be used as algorithm provider
	 * 
	 * @throws NoSuchAlgorithmException if algorithm "SHA256" is not available
	 * @throws NoSuchProviderException if provider "BC" is not available
	 */
	public KeyDerivationAES256() throws NoSuchAlgorithmException, NoSuchProviderException{
		super(MessageDigest.getInstance("SHA256", "BC"));
	}

	@Override
	SecretKey kdf(byte[] data, byte[] nonce, byte[] c) throws IllegalArgumentException {
		if(data == null || data.length == 0 || c == null || c.length != 4)
			throw new IllegalArgumentException("null or empty array not permitted for k, c must be 4 bytes");
		// Both branches hash data || [nonce] || c, with the counter appended last.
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
		// SHA256 gives 32 bytes, all of them form the 256-bit key.
		return new SecretKeySpec(digestedK, 0, 32, "AES");
	}
}
