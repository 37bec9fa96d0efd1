/*
 * Marks a mismatch between a new password and its confirmation; it adds nothing to
 * OCFPinRelatedException, whose name, error code, cause and retry lookup it inherits.
 */
package de.dalrefen.gov2.jca_provider.ocf;

/**
 * The new password and its confirmation differ.
 */
public class WrongConfirmedNewPinException extends OCFPinRelatedException
{
	private static final long serialVersionUID = 1L;

	public WrongConfirmedNewPinException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public WrongConfirmedNewPinException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}
}
