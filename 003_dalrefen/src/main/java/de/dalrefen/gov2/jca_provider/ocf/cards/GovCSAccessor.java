/*
 * Wraps one GovCS instance and forwards PIN-related queries and PIN changes to it, passing results
 * and exceptions straight through. Through it callers can ask whether a null PIN or an init PIN
 * applies, whether a PIN or key is initialised, and how many retries remain. They can also change
 * a PIN.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

/**
 * Accessor making several methods of a {@link GovCS} public.
 */
public class GovCSAccessor {

	private GovCS govCS = null;

	/**
	 * The service is stored without a null check, so a null argument only fails on the first
	 * forwarded call.
	 */
	public GovCSAccessor(GovCS _govCS) {
		this.govCS = _govCS;
	}

	public boolean usesNullPIN() {
		return this.govCS.usesNullPIN();
	}

	public char[] getInitPIN() {
		return this.govCS.getInitPIN();
	}

	/**
	 * The PIN is named by the certificate info here and by a CardPin in the next overload; the int
	 * result is the service's own, returned unmodified.
	 */
	public int changePassword(CardChannel _channel, OCFCertificateInfo _info,
			char[] _pin, char[] _newPin) throws CardTerminalException,
			WrongPinException, RetryCounterExpiredException,
			ResponseCodeException, WrongConfirmedNewPinException,
			NotYetInitializedException, OperationCancelledException,
			PinDeactivatedException {
		return this.govCS.changePassword(_channel, _info, _pin, _newPin);
	}

	public int changePassword(CardChannel _channel, CardPin _cardPin,
			char[] _pin, char[] _newPin) throws CardTerminalException,
			WrongPinException, RetryCounterExpiredException,
			ResponseCodeException, WrongConfirmedNewPinException,
			NotYetInitializedException, OperationCancelledException,
			PinDeactivatedException {
		return this.govCS.changePassword(_channel, _cardPin, _pin, _newPin);
	}

	public boolean isInitialized(CardChannel _channel, CardPin _pin)
			throws InvalidCardChannelException, CardTerminalException,
			RetryCounterExpiredException, ResponseCodeException {
		return this.govCS.isInitialized(_channel, _pin);
	}

	/**
	 * Asks about the key belonging to the certificate info, whereas isInitialized asks about a
	 * CardPin.
	 */
	public boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) 
			throws InvalidCardChannelException, CardTerminalException,
			RetryCounterExpiredException, ResponseCodeException {
		return this.govCS.isKeyInitialized(_channel, _info);
	}

	/**
	 * Both overloads can throw PinDeactivatedException or NotYetInitializedException instead of
	 * returning a count.
	 */
	public int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) 
			throws InvalidCardChannelException, CardTerminalException,
			RetryCounterExpiredException, NotYetInitializedException,
			ResponseCodeException, PinDeactivatedException {
		return this.govCS.getRetryCount(_channel, _info);
	}

	public int getRetryCount(CardChannel _channel, CardPin _pin) 
			throws InvalidCardChannelException, CardTerminalException,
			RetryCounterExpiredException, NotYetInitializedException,
			ResponseCodeException, PinDeactivatedException {
		return this.govCS.getRetryCount(_channel, _pin);
	}

}
