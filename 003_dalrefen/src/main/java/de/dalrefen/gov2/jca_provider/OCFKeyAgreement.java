/*
 * Computes an elliptic-curve key agreement on a smart card, exposed through the JCA KeyAgreement
 * interface. The caller first runs engineInit with an OCFPrivateKey whose certificate allows key
 * encipherment, data encipherment or key agreement. It then makes exactly one engineDoPhase call,
 * with lastPhase true, which stores the peer's EC point in uncompressed form. engineGenerateSecret
 * sends that point, the card key's certificate info, its PIN and the stored algorithm parameters
 * to the card service's decrypt, returns the raw result bytes, and turns card-layer exceptions
 * into KeyAgreement exception types. Only the byte-array form of generateSecret works.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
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

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import opencard.core.service.InvalidCardChannelException;

import org.bouncycastle.jce.provider.JCEECPublicKey;

/**
 * <p>OCFKeyAgreement class.</p>
 */
public class OCFKeyAgreement extends KeyAgreementSpi {

	/**
	 * Set only by engineInit after the certificate checks pass; while it is null,
	 * engineGenerateSecret refuses to run.
	 */
	private OCFPrivateKey privateKey = null;
	/**
	 * Uncompressed encoding of the peer point; non-null means a doPhase has been accepted and a
	 * secret is still pending.
	 */
	private byte[] foreignPublicKey = null;
	/**
	 * Holds the uninitialized instance made by the constructor unless the three-argument
	 * engineInit replaces it; it is passed unchanged to the card's decrypt.
	 */
	private AlgorithmParameters algorithmParameters;

	/**
	 * <p>Constructor for OCFKeyAgreement.</p>
	 *
	 * @throws java.security.NoSuchProviderException if any.
	 * @throws java.security.NoSuchAlgorithmException if any.
	 */
	public OCFKeyAgreement() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Throws at construction unless a provider named "OCF" offers "OCFDECRYPTEC" parameters.
		algorithmParameters = AlgorithmParameters.getInstance("OCFDECRYPTEC", "OCF");
	}

	/** {@inheritDoc} */
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException, IllegalArgumentException {
		AssertUtil.notNull(key, "public key");
		// Only one doPhase is allowed per init. A second call fails until engineInit or
		// engineGenerateSecret clears the stored key.
		if (foreignPublicKey != null) {
			// The checks run in order: pending key, then phase flag, then key type. A rejected
			// call leaves the stored state untouched.
			throw new IllegalStateException("foreign key already given");
		}
		// Two-party agreement only, so an intermediate phase is never valid.
		if (!lastPhase) {
			throw new IllegalArgumentException("only one foreign key accepted");
		}
		else if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException("only ECPublicKey accepted");
		} else {
			// Wraps any ECPublicKey in the Bouncy Castle class to read its point Q. The
			// uncompressed encoding for a 256-bit curve is 65 bytes: one prefix byte and two
			// 32-byte coordinates.
			foreignPublicKey = new JCEECPublicKey((ECPublicKey)key).getQ().getEncoded(false);
		}
		// No intermediate key exists in a single-phase agreement, so null is returned.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (privateKey == null) {
			throw new IllegalStateException("not yet initialized");
		}
		if (foreignPublicKey == null) {
			throw new IllegalStateException("not yet initialized");
		}
		final CryptoCardService cardService = privateKey.getCardService();
		GovCS.ResultObject result = null;
		try {
			// The private-key operation runs on the card, using the PIN held by the key object.
			result = cardService.decrypt(privateKey.getOCFCertificatInfo(), foreignPublicKey, privateKey.getPIN(), algorithmParameters);
		} catch (InvalidCardChannelException ex) {
			throw new KeyAgreementException("can't execute decrypt operation: card communication failed");
		} catch (PinInputTooShortException ex) {
			// Too short, too long, timeout and operation cancelled all map to the same
			// PIN-cancelled type. They keep the password name, error code and message, and copy
			// the stack trace so it points to the card-layer throw site.
			KeyAgreementPINInputCancelledException e = new KeyAgreementPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (PinInputTooLongException ex) {
			KeyAgreementPINInputCancelledException e = new KeyAgreementPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (PinInputTimeoutException ex) {
			KeyAgreementPINInputCancelledException e = new KeyAgreementPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (RetryCounterExpiredException ex) {
			KeyAgreementRetryCounterExpiredException e = new KeyAgreementRetryCounterExpiredException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (WrongPinException ex) {
			KeyAgreementWrongPINException e = new KeyAgreementWrongPINException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (NotYetInitializedException ex) {
			KeyAgreementNotYetInitializedException e = new KeyAgreementNotYetInitializedException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (PinInputCancelledException ex) {
			KeyAgreementPINInputCancelledException e = new KeyAgreementPINInputCancelledException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (OperationCancelledException ex) {
			KeyAgreementPINInputCancelledException e = new KeyAgreementPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		} catch (ResponseCodeException ex) {
			KeyAgreementResponseCodeException e = new KeyAgreementResponseCodeException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		// A missing result is reported like a failed card call rather than returned as empty
		// bytes.
		if (result == null) {
			throw new KeyAgreementException("can't execute decrypt operation");
		}

		// Cleared only on success. When any exception is thrown, the point stays stored, so
		// generateSecret can be retried without another doPhase.
		foreignPublicKey = null;
		// Assumes the card service puts a byte array in the result data.
		return (byte[]) result.getResultData();
	}

	/** {@inheritDoc} */
	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		/* not supported */
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		/* not supported */
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// A null key also fails this instanceof test and gets InvalidKeyException.
		if (!(key instanceof OCFPrivateKey)) {
			throw new InvalidKeyException("must be an OCF private key");
		} else {
			OCFPrivateKey ocfKey = (OCFPrivateKey) key;
			X509Certificate certificate = ocfKey.getOCFCertificatInfo().getX509Certificate();
			if (certificate == null) {
				throw new InvalidKeyException("no certificate available");
			}
			if (certificate.getKeyUsage() == null) {
				throw new InvalidKeyException("no key usage available");
			}
			// In the X.509 key usage array, indices 2, 3 and 4 are keyEncipherment,
			// dataEncipherment and keyAgreement; at least one must be set.
			if (!certificate.getKeyUsage()[2] && !certificate.getKeyUsage()[3] && !certificate.getKeyUsage()[4]) {
				throw new InvalidKeyException("wrong key usage");
			}
			// Replaced only after every check passes; a rejected key leaves the previous key and
			// any pending peer point in place.
			privateKey = ocfKey;
		}
		// A successful init drops any pending peer point, so the next agreement needs a fresh
		// doPhase.
		foreignPublicKey = null;
	}

	/** {@inheritDoc} */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The key is validated and stored first. If the parameters then fail, the new key stays
		// set while the previous parameters remain in use.
		engineInit(key, random);
		try {
			// A fresh instance is built and assigned only after init succeeds, so the field never
			// holds half-initialized parameters.
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("OCFDECRYPTEC", "OCF");
			parameters.init(params);
			algorithmParameters = parameters;
		} catch (InvalidParameterSpecException e) {
			// All three lookup and spec failures are reported uniformly as
			// InvalidAlgorithmParameterException.
			throw new InvalidAlgorithmParameterException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);
		} catch (NoSuchProviderException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

}
