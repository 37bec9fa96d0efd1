/*
 * Reports an input timeout as an OperationCancelledException subtype, so generic cancel handling
 * still catches it; all state lives in the parent and getRetries passes this instance to
 * CardErrorUtil.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * The password input was not made in time.
 */
public class PinInputTimeoutException extends OperationCancelledException
{
	private static final long serialVersionUID = 1L;

	public PinInputTimeoutException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public PinInputTimeoutException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}

	@Override
	public int getRetries()
	{
		return CardErrorUtil.getRetries(this);
	}
}
