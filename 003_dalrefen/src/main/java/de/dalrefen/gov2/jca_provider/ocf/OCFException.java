package de.dalrefen.gov2.jca_provider.ocf;

import opencard.core.terminal.CardTerminalException;

/**
 * Base of the card-layer exceptions: a terminal exception that carries the card's status word
 * (or another error code).
 */
public class OCFException extends CardTerminalException
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public OCFException(int errorCode, String message)
	{
		this(errorCode, message, null);
	}

	public OCFException(int errorCode, String message, Throwable cause)
	{
		super(message);
		this.errorCode = errorCode;
		if (cause != null)
		{
			initCause(cause);
		}
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
