/*
 * Raised for password input that is too short; it extends OperationCancelledException, so a catch
 * for cancellation covers it too, keeps no state of its own and gets the retry count from
 * CardErrorUtil.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * The password entered was too short.
 */
public class PinInputTooShortException extends OperationCancelledException
{
	private static final long serialVersionUID = 1L;

	public PinInputTooShortException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public PinInputTooShortException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}

	@Override
	public int getRetries()
	{
		return CardErrorUtil.getRetries(this);
	}
}
