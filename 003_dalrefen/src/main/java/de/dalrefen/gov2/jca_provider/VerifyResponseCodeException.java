package de.dalrefen.gov2.jca_provider;

import java.security.UnrecoverableKeyException;

import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;

/**
 * Card answer with an unexpected status word during a PIN verification (KeyStore.getKey).
 */
public class VerifyResponseCodeException extends UnrecoverableKeyException
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public VerifyResponseCodeException(ResponseCodeException e)
	{
		super(Integer.toHexString(e.getErrorCode()) + " - " + e.getMessage());
		errorCode = e.getErrorCode();
		initCause(e);
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
