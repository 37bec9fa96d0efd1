/*
 * Marks a deactivated password; it adds nothing to OCFPinRelatedException, so the name, error
 * code, cause and getRetries all come from there.
 */
package de.dalrefen.gov2.jca_provider.ocf;

/**
 * The password is deactivated on the card.
 */
public class PinDeactivatedException extends OCFPinRelatedException
{
	private static final long serialVersionUID = 1L;

	public PinDeactivatedException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public PinDeactivatedException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}
}
