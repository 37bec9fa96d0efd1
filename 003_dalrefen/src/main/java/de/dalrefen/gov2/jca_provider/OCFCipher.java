/*
 * Decrypts data with a smart-card private key, as a JCA CipherSpi. engineInit accepts only an
 * OCFPrivateKey whose certificate allows key encipherment, data encipherment or key agreement. It
 * then completes the transformation name and fetches matching AlgorithmParameters for the key.
 * engineUpdate only buffers input; engineDoFinal sends the whole buffer, with the key's PIN and
 * those parameters, to the card service and maps card-layer failures to cipher exceptions. Mode
 * and padding calls only extend the transformation string, so their effect depends on whether they
 * come before or after engineInit.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.CryptoCardService;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import opencard.core.service.InvalidCardChannelException;

/**
 * This class decrypts data with the private key on the card
 *
 */
public class OCFCipher extends CipherSpi
{
	/**
	 * Appended at init when the transformation is still the bare default, giving
	 * RSA/ECB/PKCS1Padding.
	 */
	private static final String DEFAULT_RSA_ALGORITHM_COMPLETION = "/ECB/PKCS1Padding";

	/**
	 * Set by engineInit; engineDoFinal takes the card service, certificate info and PIN from it.
	 */
	private OCFPrivateKey privateKey = null;
	/**
	 * Collects input between engineUpdate and engineDoFinal. engineInit creates it, so both calls
	 * depend on a prior init.
	 */
	private ByteArrayOutputStream baos = null;
	/**
	 * Transformation name passed to OCFAlgorithmParameters and to the key's algorithm lookup;
	 * engineSetMode and engineSetPadding append to it.
	 */
	private String algorithm = "RSA";
	/**
	 * Obtained at init and passed to every card decryption; engineGetParameters also returns it.
	 */
	private AlgorithmParameters algorithmParameters;

	/**
	 * Creates an instance of the OCF cipher
	 * 
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	public OCFCipher() throws NoSuchAlgorithmException, NoSuchProviderException
	{
	}

	/**
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(int _mode, Key _key, AlgorithmParameterSpec _params, SecureRandom _random) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		// TODO AlgorithmParameterSpec prüfen
		this.engineInit(_mode, _key, _random);
	}

	/**
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException
	{
		throw new UnsupportedOperationException("Method engineDoFinal() not yet implemented.");
	}

	/**
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(int _mode, Key _key, SecureRandom _random) throws InvalidKeyException
	{
		// Only card keys are accepted, because decryption runs on the card through the key's card
		// service.
		if (!(_key instanceof de.dalrefen.gov2.jca_provider.OCFPrivateKey))
			throw new InvalidKeyException("must be an OCF private key");
		this.privateKey = (OCFPrivateKey) _key;
		OCFCertificateInfo ocfCertificatInfo = this.privateKey.getOCFCertificatInfo();
		X509Certificate c = ocfCertificatInfo.getX509Certificate();
		if (c == null)
			throw new InvalidKeyException("no certificate available");
		// A certificate without a key usage extension is refused rather than treated as
		// unrestricted. At least one of key encipherment, data encipherment or key agreement must
		// be set.
		if (c.getKeyUsage() == null)
			throw new InvalidKeyException("no key usage available");
		// ds,nr,ke,de,ka,cs,encOnly,decOnly
		if (!c.getKeyUsage()[OCFCertificateBag.KEY_USAGE_KEY_ENCIPHERMENT]
				&& !c.getKeyUsage()[OCFCertificateBag.KEY_USAGE_DATA_ENCIPHERMENT]
				&& !c.getKeyUsage()[OCFCertificateBag.KEY_USAGE_KEY_AGREEMENT])
			throw new InvalidKeyException("wrong key usage");

		// Only the bare default is completed. With no earlier mode or padding call, RSA becomes
		// RSA/ECB/PKCS1Padding. After an earlier setMode("ECB"), the name is RSA/ECB and stays
		// that way. A second init on the same instance finds the completed name and leaves it
		// alone.
		if ("RSA".equals(algorithm))
		{
			this.algorithm += DEFAULT_RSA_ALGORITHM_COMPLETION;
		}
		try
		{
			// The key selects its algorithm for cipher usage under this transformation name, and
			// that algorithm's parameter spec initializes the AlgorithmParameters.
			this.algorithmParameters = OCFAlgorithmParameters.getInstance(algorithm, privateKey.getAlgorithm(UsageRelated.Usage.CIPHER, algorithm).getAlgorithmParameterSpec());
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every failure of the parameter lookup surfaces as InvalidKeyException, the only
			// checked exception this init declares.
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(), e);
		}
		catch (NoSuchProviderException e)
		{
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(), e);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(), e);
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(), e);
		}

		// Each init gets a new buffer, which drops any input collected under an earlier init.
		this.baos = new ByteArrayOutputStream();
	}

	/**
	 * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
	 */
	@Override
	protected void engineSetMode(String _mode) throws NoSuchAlgorithmException
	{
		// TODO ECB prüfen
		this.algorithm += "/" + _mode;
	}

	/**
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Null input is allowed, so doFinal can finish using only bytes from engineUpdate.
		if (input != null)
		{
			this.baos.write(input, inputOffset, inputLen);
		}

		CryptoCardService cs = this.privateKey.getCardService();
		// The buffer is emptied before the card call, so input from a failed decryption is not
		// prepended to the next one.
		byte[] data = this.baos.toByteArray();
		this.baos.reset();
		GovCS.ResultObject ro = null;
		try
		{
			// The card decrypts all buffered input in one call; the PIN comes from the key and the
			// parameters from init.
			ro = cs.decrypt(privateKey.getOCFCertificatInfo(), data, privateKey.getPIN(), this.algorithmParameters);
		}
		catch (InvalidCardChannelException ex)
		{
			// Card communication failures are reported as BadPaddingException, a checked exception
			// this method declares.
			throw new BadPaddingException("can't execute decrypt operation: card communication failed");
		}
		catch (PinInputTooShortException ex)
		{
			// Too-short, too-long and timed-out PIN entry, like a cancelled operation, are all
			// reported as a cancelled PIN input. The exception carries the password name, error
			// code and message.
			CipherPINInputCancelledException e = new CipherPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			// Copying the stack trace makes the thrown exception point to where the card layer
			// failed, not to this method.
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (PinInputTooLongException ex)
		{
			CipherPINInputCancelledException e = new CipherPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (PinInputTimeoutException ex)
		{
			CipherPINInputCancelledException e = new CipherPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (RetryCounterExpiredException ex)
		{
			CipherRetryCounterExpiredException e = new CipherRetryCounterExpiredException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (WrongPinException ex)
		{
			CipherWrongPINException e = new CipherWrongPINException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (NotYetInitializedException ex)
		{
			CipherNotYetInitializedException e = new CipherNotYetInitializedException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (PinInputCancelledException ex)
		{
			CipherPINInputCancelledException e = new CipherPINInputCancelledException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (OperationCancelledException ex)
		{
			CipherPINInputCancelledException e = new CipherPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		catch (ResponseCodeException ex)
		{
			CipherResponseCodeException e = new CipherResponseCodeException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}

		// A null result object is reported as BadPaddingException.
		if (ro == null)
		{
			throw new BadPaddingException("can't execute decrypt operation");
		}
		// The card service's result data is cast to the decrypted bytes.
		return (byte[]) ro.getResultData();
	}

	/**
	 * @see javax.crypto.CipherSpi#engineGetIV()
	 */
	@Override
	protected byte[] engineGetIV()
	{
		throw new UnsupportedOperationException("Method engineGetIV() not yet implemented.");
	}

	/**
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.AlgorithmParameters, java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(int _mode, Key _key, AlgorithmParameters _params, SecureRandom _random) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		// As with the spec variant, parameters come from the key during the three-argument init.
		this.engineInit(_mode, _key, _random);
	}

	/**
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	protected byte[] engineUpdate(byte[] bytes, int inputOffset, int inputLen)
	{
		// Input is only buffered, and nothing is output before engineDoFinal; the buffer exists
		// only after engineInit.
		this.baos.write(bytes, inputOffset, inputLen);
		return null;
	}

	/**
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
	{
		throw new UnsupportedOperationException("Method engineUpdate() not yet implemented.");
	}

	/**
	 * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
	 */
	@Override
	protected void engineSetPadding(String _padding) throws NoSuchPaddingException
	{
		// TODO What should happen when padding is set???
		this.algorithm += "/" + _padding;
	}

	/**
	 * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
	 */
	@Override
	protected int engineGetOutputSize(int _inputLen)
	{
		throw new UnsupportedOperationException("Method engineGetOutputSize() not yet implemented.");
	}

	/**
	 * @see javax.crypto.CipherSpi#engineGetBlockSize()
	 */
	@Override
	protected int engineGetBlockSize()
	{
		throw new UnsupportedOperationException("Method engineGetBlockSize() not yet implemented.");
	}

	/**
	 * @see AlgorithmParameters
	 */
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		// Null until engineInit succeeds.
		return this.algorithmParameters;
	}

	/**
	 * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
	 */
	@Override
	protected int engineGetKeySize(Key _key)
	{
		// Reports the bit length of the key's modulus value. A key that is not an OCFPrivateKey
		// fails the cast with ClassCastException.
		return ((OCFPrivateKey) _key).getModulus().bitLength();
	}
}
