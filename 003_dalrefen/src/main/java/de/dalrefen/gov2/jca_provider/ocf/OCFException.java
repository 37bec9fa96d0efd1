package de.dalrefen.gov2.jca_provider.ocf;

/**
 * Base of the card-layer exceptions: carries the card's status word (or another error code).
 */
public class OCFException extends Exception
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
