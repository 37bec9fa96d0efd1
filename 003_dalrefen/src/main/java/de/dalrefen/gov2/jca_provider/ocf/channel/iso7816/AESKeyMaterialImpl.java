package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keys of AES secure messaging: the encryption key, the MAC key and the send sequence counter
 * (as IV).
 */
public class AESKeyMaterialImpl extends SMKeyMaterialImpl
{
	private final SecretKey encKey;

	private final SecretKey macKey;

	private final IvParameterSpec ivParameterSpec;

	public AESKeyMaterialImpl(SecretKey encKey, SecretKey macKey, IvParameterSpec ivParameterSpec)
	{
		this.encKey = encKey;
		this.macKey = macKey;
		this.ivParameterSpec = ivParameterSpec;
	}

	public SecretKey getAESEncKey()
	{
		return encKey;
	}

	public SecretKey getAESMacKey()
	{
		return macKey;
	}

	public IvParameterSpec getIvParameterSpec()
	{
		return ivParameterSpec;
	}
}
