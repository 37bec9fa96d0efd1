/*
 * An exception carrying an ErrorCode. Its message is built from the code name, the description and
 * an optional detail, e.g. "MISSING_PARAM: Fehlender Parameter (x)".
 */
package de.dalrefen.ecard.client.model.error;

/**
 * A failure of the signer carrying the error code the caller reports.
 */
public class SignerException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public SignerException(ErrorCode errorCode, String detail, Throwable cause)
	{
		super(errorCode.name() + ": " + errorCode.getDescription() + (detail == null ? "" : " (" + detail + ")"), cause);
		this.errorCode = errorCode;
	}

	public SignerException(ErrorCode errorCode, Throwable cause)
	{
		// The cause's message becomes the detail; with a null cause, or a cause whose message is
		// null, the message has no parentheses.
		this(errorCode, cause == null ? null : cause.getMessage(), cause);
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}
}
