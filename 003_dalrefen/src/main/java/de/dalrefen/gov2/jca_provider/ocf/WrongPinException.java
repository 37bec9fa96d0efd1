/*
 * Marks a password the card rejected; all state and getRetries come from OCFPinRelatedException,
 * so callers can read the password name and the retries left.
 */
package de.dalrefen.gov2.jca_provider.ocf;

/**
 * The card refused the password given.
 */
public class WrongPinException extends OCFPinRelatedException
{
	private static final long serialVersionUID = 1L;

	public WrongPinException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public WrongPinException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}
}
