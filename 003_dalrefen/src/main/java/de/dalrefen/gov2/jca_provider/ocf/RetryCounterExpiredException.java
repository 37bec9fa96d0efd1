/*
 * Marks a blocked password; the name, error code and cause are held by OCFPinRelatedException, and
 * getRetries again hands this instance to CardErrorUtil, so the reported count comes from that
 * utility alone.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * The password is blocked: its retry counter is used up.
 */
public class RetryCounterExpiredException extends OCFPinRelatedException
{
	private static final long serialVersionUID = 1L;

	public RetryCounterExpiredException(String passwordName, int errorCode, String message)
	{
		super(passwordName, errorCode, message);
	}

	public RetryCounterExpiredException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(passwordName, errorCode, message, cause);
	}

	@Override
	public int getRetries()
	{
		return CardErrorUtil.getRetries(this);
	}
}
