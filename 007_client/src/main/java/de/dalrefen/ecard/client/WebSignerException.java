package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;

/**
 * Error of the web edition start, shown in a dialog before the program ends.
 */
public class WebSignerException extends SignerException
{
	private static final long serialVersionUID = 1L;

	public WebSignerException(ErrorCode errorCode, String detail)
	{
		super(errorCode, detail, null);
	}
}
