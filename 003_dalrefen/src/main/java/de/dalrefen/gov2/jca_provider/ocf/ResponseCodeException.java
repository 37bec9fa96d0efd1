package de.dalrefen.gov2.jca_provider.ocf;

/**
 * A card answer with a status word the card service could not handle.
 */
public class ResponseCodeException extends OCFException
{
	private static final long serialVersionUID = 1L;

	public ResponseCodeException(String message)
	{
		this(0, message);
	}

	public ResponseCodeException(int errorCode, String message)
	{
		super(errorCode, message);
	}

	public ResponseCodeException(int errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}
}
