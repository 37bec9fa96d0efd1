package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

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
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

/**
 * Interface to provide the PinManagement API for ePA.
 *
 */
public interface EPAPinManagementInterface
{
	/**
	 * Checks the state of initialization of the PIN.
	 *
	 * @param certificateInfo the certificate for which PIN has to be entered
	 * @return true if CAN is required or false if PIN has been entered
	 * successfully before
	 * @throws InvalidCardChannelException card access failed
	 * @throws OperationCancelledException operation was cancelled by operator
	 * @throws WrongPinException the PIN entered was incorrect
	 * @throws NotYetInitializedException PIN was not initialized properly before
	 * @throws RetryCounterExpiredException the maximum attempts to enter the PIN
	 * run out
	 * @throws PinInputCancelledException neither MRZ nor CAN was set or CAN was invalid
	 * @throws PinInputTimeoutException neither the PIN pad nor the PC keyboard were used
	 * for some time
	 * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException more than 6 digits were 
	 * supplied for PIN
	 * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException less than 6 digits were 
	 * supplied for PIN
	 * @throws CardTerminalException reading from PIN pad failed
	 */
	public abstract boolean isResumePinRequired(OCFCertificateInfo certificateInfo)
			throws InvalidCardChannelException, OperationCancelledException, WrongPinException,
					RetryCounterExpiredException, ResponseCodeException,
					WrongConfirmedNewPinException, PinInputCancelledException,
					PinInputTooLongException, PinInputTooShortException, NotYetInitializedException,
					PinInputTimeoutException, CardTerminalException,
					PinDeactivatedException;

	/**
	 * Checks the state of initialization of the PIN. In particular whether only
	 * PUK can unblock the PIN.
	 *
	 * @param certificateInfo the certificate for which PUK has to be entered
	 * @return true if PUK is required or false if PUK can reset the counter
	 * @throws InvalidCardChannelException card access failed
	 * @throws OperationCancelledException operation was cancelled by operator
	 * @throws WrongPinException the PIN entered was incorrect
	 * @throws NotYetInitializedException PIN was not initialized properly before
	 * @throws RetryCounterExpiredException the maximum attempts to enter the PIN
	 * run out
	 * @throws PinInputCancelledException neither MRZ nor CAN was set or CAN was
	 * invalid
	 * @throws PinInputTimeoutException neither the PIN pad nor the PC keyboard
	 * were used for some time
	 * @throws PinInputTooLongException more than 6 digits were supplied for PIN
	 * @throws PinInputTooShortException less than 6 digits were supplied for PIN
	 * @throws CardTerminalException reading from PIN pad failed
	 */
	public abstract boolean isUnblockPinRequired(OCFCertificateInfo certificateInfo)
			throws InvalidCardChannelException, OperationCancelledException, WrongPinException,
					RetryCounterExpiredException, ResponseCodeException,
					WrongConfirmedNewPinException, PinInputCancelledException,
					PinInputTooLongException, PinInputTooShortException, NotYetInitializedException,
					PinInputTimeoutException, CardTerminalException,
					PinDeactivatedException;

	/**
	 * Changes the PIN. First it is verified using the old PIN. Then second, if
	 * successful, the change operation is performed using the new PIN.
	 *
	 * @param certificateInfo the certificate for which PIN has to be entered
	 * @param oldPin old PIN value
	 * @param newPin new PIN value
	 * @return number of retries left
	 * @throws InvalidCardChannelException card access failed
	 * @throws OperationCancelledException operation was cancelled by operator
	 * @throws WrongPinException the PIN entered was incorrect during verification
	 * @throws RetryCounterExpiredException the maximum attempts to enter the PIN
	 * run out
	 * @throws ResponseCodeException unable to interpret the response code
	 * @throws WrongConfirmedNewPinException a different PIN value has been entered
	 * for confirmation
	 * @throws PinInputCancelledException neither MRZ nor CAN was set or CAN was
	 * invalid
	 * @throws PinInputTooLongException more than 6 digits were supplied for PIN
	 * @throws PinInputTooShortException less than 6 digits were supplied for PIN
	 * @throws NotYetInitializedException PIN was not initialized properly before
	 * @throws PinInputTimeoutException neither the PIN pad nor the PC keyboard were used
	 * for some time
	 * @throws CardTerminalException reading from PIN pad failed
	 */
	public abstract int changePassword(OCFCertificateInfo certificateInfo, char[] oldPin,
			char[] newPin)
			throws InvalidCardChannelException, OperationCancelledException, WrongPinException,
					RetryCounterExpiredException, ResponseCodeException,
					WrongConfirmedNewPinException, PinInputCancelledException,
					PinInputTooLongException, PinInputTooShortException, NotYetInitializedException,
					PinInputTimeoutException, CardTerminalException,
					PinDeactivatedException;

	/**
	 * Resumes the change of the PIN using CAN as the old PIN. First it is
	 * verified using the old PIN. Then second, if successful, the change
	 * operation is performed using the new PIN.
	 *
	 * @param certificateInfo the certificate for which PIN has to be entered
	 * @param can CAN value
	 * @param oldPin old PIN value
	 * @param newPin new PIN value
	 * @return number of retries left
	 * @throws InvalidCardChannelException card access failed
	 * @throws OperationCancelledException operation was cancelled by operator
	 * @throws WrongPinException the PIN entered was incorrect during verification
	 * @throws RetryCounterExpiredException the maximum attempts to enter the PIN
	 * run out
	 * @throws ResponseCodeException unable to interpret the response code
	 * @throws WrongConfirmedNewPinException a different PIN value has been entered
	 * for confirmation
	 * @throws PinInputCancelledException neither MRZ nor CAN was set or CAN was
	 * invalid
	 * @throws PinInputTooLongException more than 6 digits were supplied for PIN
	 * @throws PinInputTooShortException less than 6 digits were supplied for PIN
	 * @throws NotYetInitializedException PIN was not initialized properly before
	 * @throws PinInputTimeoutException neither the PIN pad nor the PC keyboard were used
	 * for some time
	 * @throws CardTerminalException reading from PIN pad failed
	 */
	public abstract int resumeChangePassword(OCFCertificateInfo certificateInfo, char[] can,
			char[] oldPin, char[] newPin)
			throws InvalidCardChannelException, OperationCancelledException, WrongPinException,
					RetryCounterExpiredException, ResponseCodeException,
					WrongConfirmedNewPinException, PinInputCancelledException,
					PinInputTooLongException, PinInputTooShortException, NotYetInitializedException,
					PinInputTimeoutException, CardTerminalException,
					PinDeactivatedException;

	/**
	 * Resumes PIN setting (from CAN). First it is verified using CAN. Then
	 * second, if successfull, the change operation is performed using the new
	 * PIN.
	 *
	 * @param certificateInfo the certificate for which PIN has to be entered
	 * @param can CAN value
	 * @param newPin new PIN value
	 * @return number of retries left
	 * @throws InvalidCardChannelException card access failed
	 * @throws OperationCancelledException operation was cancelled by operator
	 * @throws WrongPinException the PIN entered was incorrect during verification
	 * @throws RetryCounterExpiredException the maximum attempts to enter the PIN
	 * run out
	 * @throws ResponseCodeException unable to interpret the response code
	 * @throws WrongConfirmedNewPinException a different PIN value has been entered
	 * for confirmation
	 * @throws PinInputCancelledException neither MRZ nor CAN was set or CAN was
	 * invalid
	 * @throws PinInputTooLongException more than 6 digits were supplied for PIN
	 * @throws PinInputTooShortException less than 6 digits were supplied for PIN
	 * @throws NotYetInitializedException PIN was not initialized properly before
	 * @throws PinInputTimeoutException neither the PIN pad nor the PC keyboard were
	 * used for some time
	 * @throws CardTerminalException reading from PIN pad failed
	 * @throws IllegalStateException signature could not be verified during
	 * internal authentication
	 */
	public abstract int resumePassword(OCFCertificateInfo certificateInfo, char[] can, char[] newPin)
			throws InvalidCardChannelException, OperationCancelledException, WrongPinException,
					RetryCounterExpiredException, ResponseCodeException,
					WrongConfirmedNewPinException, PinInputCancelledException,
					PinInputTooLongException, PinInputTooShortException, NotYetInitializedException,
					PinInputTimeoutException, CardTerminalException, IllegalStateException,
					PinDeactivatedException;


	/**
	 * Resumes PIN setting from PUK.
	 *
	 * @param certificateInfo the certificate for which PIN has to be entered
	 * @param puk PUK value
	 * @param newPin new PIN value
	 * @throws InvalidCardChannelException
	 * @throws OperationCancelledException
	 * @throws WrongPinException
	 * @throws RetryCounterExpiredException
	 * @throws ResponseCodeException
	 * @throws WrongConfirmedNewPinException
	 * @throws PinInputCancelledException
	 * @throws PinInputTooLongException
	 * @throws PinInputTooShortException
	 * @throws NotYetInitializedException
	 * @throws PinInputTimeoutException
	 * @throws CardTerminalException
	 * @throws IllegalStateException
	 * @throws PinDeactivatedException
	 */
	int unblockPassword(OCFCertificateInfo certificateInfo, char[] puk, char[] newPin)
		throws InvalidCardChannelException, OperationCancelledException, WrongPinException,
						RetryCounterExpiredException, ResponseCodeException,
						WrongConfirmedNewPinException, PinInputCancelledException,
						PinInputTooLongException, PinInputTooShortException,
						NotYetInitializedException,
						PinInputTimeoutException, CardTerminalException, IllegalStateException,
						PinDeactivatedException;

	/**
	 * Activates the card, if necessary.
	 *
	 * @throws IllegalStateException
	 */
	int activatePassword() throws IllegalStateException;

	/**
	 * Deactivates the card, if necessary.
	 *
	 * @throws IllegalStateException
	 */
	int deactivatePassword() throws IllegalStateException;
}
