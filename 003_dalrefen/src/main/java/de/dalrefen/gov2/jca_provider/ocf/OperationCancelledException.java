/*
 * Base of the cancelled-input exceptions (cancel, timeout, too long, too short); it passes the
 * password name and error code up unchanged and asks CardErrorUtil for the remaining retries.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * The operation was cancelled (by the user or the terminal).
 */
public class OperationCancelledException extends OCFPinRelatedException
{
	private static final long serialVersionUID = 1L;

	public OperationCancelledException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public OperationCancelledException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}

	@Override
	public int getRetries()
	{
		return CardErrorUtil.getRetries(this);
	}
}
