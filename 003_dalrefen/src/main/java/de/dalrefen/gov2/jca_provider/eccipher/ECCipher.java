/*
 * Lets Cipher in decrypt mode drive an ECDH computation with a card key. Init checks the key and
 * takes the curve from its certificate, update calls only buffer the encoded peer point, and
 * doFinal decodes that point, rebuilds it as an EC public key and runs the provider's ECDH
 * KeyAgreement with the card key to return the secret. The key fields and the input buffer are the
 * only state; init resets the buffer and each doFinal empties it.
 */
package de.dalrefen.gov2.jca_provider.eccipher;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.ECPointUtil;

import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;

/**
 * EC decryption with an EC key of a card: the input is the encoded public point of the peer
 * (uncompressed or compressed, on the curve of the card key); the output is the shared secret the
 * card computes with its private key (the x coordinate of the common point), the same value the
 * peer gets by ECDH with its private key and the card certificate's public key.
 * <p>
 * The card operation runs through the provider's key agreement ECDH, so PIN and card errors come
 * as its KeyAgreement exceptions. Only {@link Cipher#DECRYPT_MODE} is supported.
 */
public class ECCipher extends CipherSpi
{
	/**
	 * Set by init; doFinal treats null as not yet initialized.
	 */
	private OCFPrivateKey privateKey = null;

	/**
	 * Public key from the card key's certificate; it supplies the curve for point decoding and for
	 * the output size.
	 */
	private ECPublicKey cardPublicKey = null;

	/**
	 * Collects the encoded point across update calls until doFinal.
	 */
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// "NONE" and "ECB" are accepted regardless of case; anything else throws.
		if (!"NONE".equalsIgnoreCase(mode) && !"ECB".equalsIgnoreCase(mode))
		{
			throw new NoSuchAlgorithmException("mode not supported: " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (!"NoPadding".equalsIgnoreCase(padding))
		{
			throw new NoSuchPaddingException("padding not supported: " + padding);
		}
	}

	@Override
	protected int engineGetBlockSize()
	{
		// Zero marks a cipher that does not work in blocks.
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		// The field size in bits rounded up to bytes, whatever the input length, e.g. 256 bits
		// give 32 and 521 bits give 66; it reads the curve set at init.
		return (cardPublicKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
	}

	@Override
	protected byte[] engineGetIV()
	{
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// Any mode other than decrypt throws UnsupportedOperationException, not
		// InvalidKeyException.
		if (opmode != Cipher.DECRYPT_MODE)
		{
			throw new UnsupportedOperationException("only decryption is supported");
		}
		if (!(key instanceof OCFPrivateKey))
		{
			throw new InvalidKeyException("must be an OCF private key");
		}
		final OCFPrivateKey ocfKey = (OCFPrivateKey) key;
		// Without a certificate, or with a non-EC key in it, init fails before any field changes.
		if (ocfKey.getOCFCertificatInfo().getX509Certificate() == null)
		{
			throw new InvalidKeyException("no certificate available");
		}
		if (!(ocfKey.getOCFCertificatInfo().getX509Certificate().getPublicKey() instanceof ECPublicKey))
		{
			throw new InvalidKeyException("must be an EC key");
		}
		privateKey = ocfKey;
		cardPublicKey = (ECPublicKey) ocfKey.getOCFCertificatInfo().getX509Certificate().getPublicKey();
		// Drops bytes buffered under a previous key.
		input.reset();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Parameters and randomness are ignored, so every init form behaves the same.
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		engineInit(opmode, key, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] in, int inputOffset, int inputLen)
	{
		input.write(in, inputOffset, inputLen);
		// Nothing is output until doFinal.
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset)
	{
		input.write(in, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] in, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		if (privateKey == null)
		{
			throw new IllegalStateException("not yet initialized");
		}
		if (in != null)
		{
			input.write(in, inputOffset, inputLen);
		}
		final byte[] encodedPoint = input.toByteArray();
		// Emptied before the card operation, so a failing call leaves no bytes for the next one.
		input.reset();
		try
		{
			// Accepts uncompressed or compressed encodings on the card key's curve; a malformed
			// encoding raises IllegalArgumentException, which is mapped below.
			final ECPoint point = ECPointUtil.decodePoint(cardPublicKey.getParams().getCurve(), encodedPoint);
			// The EC key factory comes from the default providers, while ECDH is requested from
			// this provider, which computes with the card's private key.
			final ECPublicKey peerKey = (ECPublicKey) KeyFactory.getInstance("EC")
					.generatePublic(new ECPublicKeySpec(point, cardPublicKey.getParams()));
			final KeyAgreement agreement = KeyAgreement.getInstance("ECDH", OCFProvider.PROVIDER_NAME);
			agreement.init(privateKey);
			agreement.doPhase(peerKey, true);
			return agreement.generateSecret();
		}
		catch (IllegalArgumentException ex)
		{
			// The message of the exception is kept here, but not the exception itself.
			throw new IllegalBlockSizeException("input is no point of the key's curve: " + ex.getMessage());
		}
		catch (GeneralSecurityException ex)
		{
			// Key factory, provider lookup, PIN and card errors from the agreement arrive here,
			// and each keeps its exception as cause.
			final BadPaddingException e = new BadPaddingException("can't execute decrypt operation: " + ex.getMessage());
			e.initCause(ex);
			throw e;
		}
	}

	@Override
	protected int engineDoFinal(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		final byte[] result = engineDoFinal(in, inputOffset, inputLen);
		// The buffer is checked only after the card operation, so when it is too short the input
		// is already used up and must be passed again.
		if (output.length - outputOffset < result.length)
		{
			throw new ShortBufferException("output buffer too short, " + result.length + " bytes needed");
		}
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		if (!(key instanceof OCFPrivateKey))
		{
			throw new InvalidKeyException("must be an OCF private key");
		}
		// Key size in bits is the field size of the certificate key's curve, e.g. 256 for a
		// 256-bit field.
		return ((ECPublicKey) ((OCFPrivateKey) key).getOCFCertificatInfo().getX509Certificate().getPublicKey()).getParams()
				.getCurve().getField().getFieldSize();
	}
}
