/*
 * Wraps a card answer with an unexpected status word as a SignatureException, keeping the status
 * word and the card exception as the cause.
 */
package de.dalrefen.gov2.jca_provider;

import java.security.SignatureException;

import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;

/**
 * Card answer with an unexpected status word during a signature.
 */
public class SignatureResponseCodeException extends SignatureException
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public SignatureResponseCodeException(ResponseCodeException e)
	{
		// Same message form as SignaturePinRelatedException: the hex status word, " - ", then the
		// card message.
		super(Integer.toHexString(e.getErrorCode()) + " - " + e.getMessage());
		errorCode = e.getErrorCode();
		initCause(e);
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
