/*
 * Declares the card-side crypto operations a card service offers: computing a signature over
 * content, decrypting a wrapped key, and signing a precomputed hash. Each operation has two
 * overloads, one naming the key by CardKey and one by OCFCertificateInfo. Each takes the PIN as a
 * char array plus AlgorithmParameters and returns a GovCS.ResultObject. Failures come as distinct
 * checked exceptions, so callers can tell apart a wrong PIN, an exhausted retry counter, an
 * uninitialised PIN, a cancelled or timed-out PIN entry, and card status errors.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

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
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;

import java.security.AlgorithmParameters;

import opencard.core.terminal.CardTerminalException;

public interface CryptoCardService {

	/**
	 * Takes the raw content rather than a hash, so unlike signHash it can also fail with the
	 * PIN-entry exceptions for cancel, wrong length and timeout.
	 */
	GovCS.ResultObject authentify(CardKey key, byte[] contentData, // data to sign
			char[] pin, String digestAlgo, // in case we have to compute the
											// digest
			AlgorithmParameters params)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			CardTerminalException, OperationCancelledException;

	GovCS.ResultObject authentify(OCFCertificateInfo certificateinfo,
			byte[] contentData, // data to sign
			char[] pin, String digestAlgo, // in case we have to compute the
											// digest
			AlgorithmParameters params)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, CardTerminalException;

	/**
	 * Neither decrypt overload declares CardTerminalException, so terminal failures cannot surface
	 * as that checked type from these calls.
	 */
	GovCS.ResultObject decrypt(CardKey key, byte[] encryptedSymmetricKey, char[] pin,
			AlgorithmParameters params)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException;

	GovCS.ResultObject decrypt(OCFCertificateInfo certificateinfo,
			byte[] encryptedKey,
			char[] pin,
			AlgorithmParameters params
			) throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException;

	/**
	 * Takes an already computed hash; its throws clause leaves out the PIN-entry cancel, length
	 * and timeout exceptions that authentify and decrypt declare.
	 */
	GovCS.ResultObject signHash(CardKey key, byte[] hash, // to sign
			char[] pin,
			String signatureAlgoId, // in case we have to sign the data
			AlgorithmParameters params)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, OperationCancelledException;

	GovCS.ResultObject signHash(OCFCertificateInfo certificateinfo, byte[] hash, // data
																			// to
																			// sign
			char[] pin, String signatureAlgoId, // in case we have to sign the
												// data
			AlgorithmParameters params)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, OperationCancelledException;

}
