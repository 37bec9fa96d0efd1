package de.dalrefen.gov2.jca_provider.ocf.channel.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Send sequence counter of AES secure messaging, whose IV for encryption is the counter
 * encrypted with the encryption key (AES, one block).
 */
public class AESEncSSCIvParameterSpecImpl extends SSCIvParameterSpecImpl implements EncryptedSSCIvParameterSpec
{
	private final SecretKey encKey;

	public AESEncSSCIvParameterSpecImpl(byte[] ssc, boolean initialIncrease, SecretKey encKey) throws IllegalArgumentException
	{
		// The counter steps for each command and each response; the SM layer counts the commands
		// from a mark and the responses after resetting to it, so a step of 2 gives command n and
		// response n+1.
		super(ssc, initialIncrease, SSCIvParameterSpecImpl.DEFAULT_BATCH_INCREMENT);
		if (encKey == null)
		{
			throw new IllegalArgumentException("encryption key expected but null");
		}
		this.encKey = encKey;
	}

	@Override
	public IvParameterSpec getEncryptedIV()
	{
		try
		{
			final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, encKey);
			return new IvParameterSpec(cipher.doFinal(getIV()));
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("can't encrypt send sequence counter: " + ex.getMessage(), ex);
		}
	}
}
