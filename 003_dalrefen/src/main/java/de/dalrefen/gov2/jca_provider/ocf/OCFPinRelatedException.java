/*
 * Adds the name of the affected password to the status word held by OCFException and answers the
 * RetriesLeft queries, with the retry count coming from CardErrorUtil.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * A card error that concerns a password (PIN, PUK, CAN ...), named by its password name.
 */
public class OCFPinRelatedException extends OCFException implements RetriesLeft
{
	private static final long serialVersionUID = 1L;

	private final String passwordName;

	public OCFPinRelatedException(String passwordName, int errorCode, String message)
	{
		// A null cause makes OCFException skip initCause, so a cause can still be attached later.
		this(passwordName, errorCode, message, null);
	}

	public OCFPinRelatedException(String passwordName, int errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
		this.passwordName = passwordName;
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
