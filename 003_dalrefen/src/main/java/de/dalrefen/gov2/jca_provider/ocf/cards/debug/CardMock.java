/*
 * Declares the operations a card mock provides: PIN change, init, verify and retry counts; key
 * operations (authentify, decrypt, signHash); file selection and reading over a CardChannel;
 * secure-context handling; and identification through historical bytes and the ATR. Many
 * operations are overloaded to address their target in different ways. One form takes a CardPin or
 * CardKey, one takes an OCFCertificateInfo, and some also take an explicit CardChannel; the
 * channel forms declare channel and terminal exceptions. Key operations and setSecurityEnvironment
 * return GovCS.ResultObject. The PIN format getters take an OCFCertificateInfo, so the values can
 * differ per certificate.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;

import java.security.AlgorithmParameters;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

public interface CardMock {

	boolean isPinpadUsableInitCaseForT50PinOfVariableLength();

	boolean isPinpadUsableChangeCaseForT50PinOfVariableLength();

	/**
	 * The method is named by a plain String, so the compiler will not flag a call site whose name
	 * no longer matches a method here.
	 */
	boolean supportsMethod(String methodName);

	public abstract OCFCertificateInfo[] getAllCertificates();

	public abstract String getDisplayName();

	public abstract boolean isKeybordAllowed();

	public abstract boolean useKeyboard();

	boolean usesNullPIN();

	/**
	 * PINs are passed as char arrays. The declared exceptions separate a wrong PIN, an expired
	 * retry counter, a mismatched confirmation, an uninitialized PIN, and PIN input that was
	 * cancelled, too short, too long or timed out.
	 */
	public abstract int changePassword(CardPin cardPin, char[] oldPin,
			char[] pin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException;

	/**
	 * Same contract as the CardPin form, with the target chosen by certificate info.
	 */
	public abstract int changePassword(OCFCertificateInfo ocfCertificateInfo,
			char[] oldPin, char[] newPin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException;

	/**
	 * Also takes an old PIN and declares the same exception set as changePassword.
	 */
	public abstract int initPassword(CardPin cardPin, char[] oldPin, char[] pin)
			throws WrongPinException, RetryCounterExpiredException,
			ResponseCodeException, WrongConfirmedNewPinException,
			NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException, OperationCancelledException;

	public abstract int initPassword(OCFCertificateInfo ocfCertificateInfo, char[] oldPin,
			char[] pin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException;

	/**
	 * Unlike changePassword and initPassword, the verify forms also declare CardTerminalException.
	 */
	public abstract int verifyPassword(CardPin cardPin,
			char[] pin) throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			CardTerminalException, OperationCancelledException;

	public abstract int verifyPassword(
			OCFCertificateInfo ocfCertificateInfo, char[] pin)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			CardTerminalException, OperationCancelledException;

	/**
	 * This is the only verifyPassword form that declares PinDeactivatedException.
	 */
	public abstract int verifyPassword(CardChannel cardChannel,
			OCFCertificateInfo ocfCertificateInfo, char[] pin)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException, OperationCancelledException,
			PinDeactivatedException;

	/**
	 * Turns a char[] PIN into bytes for the given certificate. The getters below return that
	 * certificate's PIN lengths, encoder, block length and filler byte.
	 */
	byte[] padPin(OCFCertificateInfo ocfCertificateInfo, char[] pin);

	int getMaxPINLength(OCFCertificateInfo certificateInfo);

	int getMinPINLength(OCFCertificateInfo certificateInfo);

	/**
	 * Returns Integer rather than int, so callers must allow for null here and in
	 * getMinPINLengthInit.
	 */
	Integer getMaxPINLengthInit(OCFCertificateInfo certificateInfo);

	Integer getMinPINLengthInit(OCFCertificateInfo certificateInfo);

	PinEncoder getPINEncoding(OCFCertificateInfo certificateInfo);

	int getPasswordBlockLength(OCFCertificateInfo certificateInfo);

	byte getPasswordBlockFiller(OCFCertificateInfo certificateInfo);

	/**
	 * A channel-taking form of this check is declared further down.
	 */
	public abstract boolean isKeyInitialized(
			OCFCertificateInfo certificateInfo) throws ResponseCodeException,
			CardTerminalException;

	public abstract int getRetryCount(CardPin cardPin)
			throws NotYetInitializedException, RetryCounterExpiredException;

	public abstract int getRetryCount(OCFCertificateInfo ocfCertificateInfo)
			throws NotYetInitializedException, RetryCounterExpiredException;

	/**
	 * Unlike decrypt, the authentify forms take a JCA algorithm name along with the data, PIN and
	 * AlgorithmParameters.
	 */
	public abstract GovCS.ResultObject authentify(
			OCFCertificateInfo ocfCertificateInfo, byte[] data, char[] pin,
			String jcaAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, CardTerminalException;
	
	public abstract GovCS.ResultObject authentify(CardKey keyRef,
			byte[] data, char[] pin, String jcaAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			CardTerminalException, OperationCancelledException;

	/**
	 * Takes no JCA algorithm name, only AlgorithmParameters, and declares no
	 * CardTerminalException.
	 */
	public abstract GovCS.ResultObject decrypt(
			OCFCertificateInfo ocfCertificateInfo, byte[] data, char[] pin,
			AlgorithmParameters algorithmParameters) throws ResponseCodeException,
			WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException, OperationCancelledException;

	public abstract GovCS.ResultObject decrypt(
			CardKey keyRef, byte[] data, char[] pin, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException;

	/**
	 * Declares none of the PIN input exceptions (cancelled, too short, too long, timeout) that
	 * authentify and decrypt declare.
	 */
	public abstract GovCS.ResultObject signHash(
			OCFCertificateInfo ocfCertificateInfo, byte[] data, char[] pin,
			String jcaAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, OperationCancelledException;

	public abstract GovCS.ResultObject signHash(CardKey keyRef,
			byte[] data, char[] pin, String jcaAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, OperationCancelledException;

	/**
	 * Takes only a channel, an offset and a length, with no file reference.
	 */
	public abstract GovCS.ResultObject readSelectedFile(
			CardChannel cardChannel, int offset, int length)
			throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException;

	/**
	 * The isReadAccess flag is passed with the certificate info when selecting.
	 */
	public abstract void selectFile(CardChannel cardChannel,
			OCFCertificateInfo ocfCertificateInfo, boolean isReadAccess)
			throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException;

	public abstract List<String> getAvailableHashAlgorithmNames(
			OCFCertificateInfo certificateInfo);

	public abstract void reset();

	public abstract boolean isSecure();

	public abstract SecureCard.SecurityProtocol getSecurityProtocol();

	/**
	 * Lists every protocol available, while getSecurityProtocol returns a single one.
	 */
	public abstract List<SecureCard.SecurityProtocol> getSupportedSecurityProtocols();

	/**
	 * Declares IllegalArgumentException explicitly alongside the card exceptions.
	 * releaseSecureContext is the matching call and reports its outcome as a boolean.
	 */
	public abstract SecureCard.SecurityProtocolResult<?> allocateSecureContext(
			SecureCard.SecurityProtocol protocol,
			SecureCard.SecurityProtocolParameter protocolParameter)
			throws IllegalArgumentException, CardServiceException,
			CardTerminalException;

	public abstract boolean releaseSecureContext()
			throws CardServiceException, CardTerminalException;

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.OCFCard#historicalsEquals(byte[])
	 * @param historicals
	 *            see
	 *            {@linkplain de.dalrefen.gov2.jca_provider.ocf.OCFCard#historicalsEquals(byte[])}
	 * @return see {@linkplain de.dalrefen.gov2.jca_provider.ocf.OCFCard#historicalsEquals(byte[])}
	 */
	public abstract boolean historicalsEquals(byte[] historicals);

	public abstract String getIndentifier();

	public abstract String readIssuerFromATR(CardChannel ch);

	/**
	 * Same as the one-argument form, but takes the base index within the historical bytes
	 * explicitly.
	 */
	public abstract String readIssuerFromATR(CardChannel ch,
			int baseIndexInHistoricals);

	public abstract Card.CardTypeEnum getCardTypeEnum();

	public abstract byte[] getHistoricals();

	public abstract char[] getInitPIN();

	public abstract Card createCardInt(Terminal terminal, int slot);

	public abstract OCFCertificateInfo[] createCertificateInfos();

	/**
	 * Together with selectSubDirectory and the FileReference selectFile form, this selects files
	 * by reference instead of by certificate info.
	 */
	public abstract void selectMasterFile(CardChannel ci)
			throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException;

	public abstract void selectSubDirectory(CardChannel ci,
			FileReference fileReference) throws ResponseCodeException,
			InvalidCardChannelException, CardTerminalException;

	public abstract void selectFile(CardChannel ci, FileReference fileReference)
			throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException;

	/**
	 * p1 is passed as an int, together with the algorithm name and parameters for the
	 * certificate's key.
	 */
	public abstract GovCS.ResultObject setSecurityEnvironment(CardChannel cardChannel,
			OCFCertificateInfo ocfCertificateInfo, int p1, String jcaAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException, CardTerminalException;

	public abstract boolean isKeyInitialized(CardChannel cardChannel,
			OCFCertificateInfo ocfCertificateInfo) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException;

	/**
	 * The channel form adds channel, terminal and response-code failures and
	 * PinDeactivatedException to the ones the other getRetryCount forms declare.
	 */
	public abstract int getRetryCount(CardChannel cardChannel,
			OCFCertificateInfo ocfCertificateInfo)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException, PinDeactivatedException;


}
