/*
 * Base for PIN-related failures of a KeyStore key lookup: an UnrecoverableKeyException that also
 * holds the card's password name and status code, with the retries left obtained through
 * CardErrorUtil.
 */
package de.dalrefen.gov2.jca_provider;

import java.security.UnrecoverableKeyException;

import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Password related card error during a PIN verification (KeyStore.getKey); carries the password name and the status word.
 */
public class VerifyPinRelatedException extends UnrecoverableKeyException implements RetriesLeft
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor replaces this initial value with the code it is given.
	 */
	private int errorCode = 36864;

	private String passwordName = null;

	public VerifyPinRelatedException(String passwordName, int _errorCode, String _errorMessage)
	{
		this(passwordName, _errorCode, _errorMessage, null);
	}

	public VerifyPinRelatedException(String passwordName, int _errorCode, String _errorMessage, Throwable _cause)
	{
		// The message is the code in lowercase hex, " - ", then the text, e.g. code 0x6A80 and
		// "failed" give "6a80 - failed".
		super(Integer.toHexString(_errorCode) + " - " + _errorMessage);
		errorCode = _errorCode;
		this.passwordName = passwordName;
		// Calling initCause with null would set the cause to null and make any later initCause
		// throw.
		if (_cause != null)
		{
			initCause(_cause);
		}
	}

	public VerifyPinRelatedException(OCFPinRelatedException e)
	{
		this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getPasswordName()
	{
		return passwordName;
	}

	@Override
	public int getRetries()
	{
		return CardErrorUtil.getRetries(this);
	}
}
