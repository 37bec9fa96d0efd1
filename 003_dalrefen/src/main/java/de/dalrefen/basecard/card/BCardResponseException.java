/*
 * Signals a card command whose response code was not accepted. Each constructor only forwards its
 * message, cause and Response to the matching ResponseException constructor, so this class adds no
 * state of its own and differs from its parent only in type, which lets callers catch card
 * failures separately.
 */
package de.dalrefen.basecard.card;

import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.ResponseException;

/**
 * Class for exceptions thrown on executing a command on the card resulting an
 * unsuccessful response code
 * 
 * 
 */
public class BCardResponseException extends ResponseException {

	private static final long serialVersionUID = 1L;

	public BCardResponseException() {
		super();
	}

	public BCardResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public BCardResponseException(String message) {
		super(message);
	}

	public BCardResponseException(Throwable cause) {
		super(cause);
	}

	public BCardResponseException(Response response) {
		super(response);
	}

	public BCardResponseException(String message, Throwable cause,
			Response response) {
		super(message, cause, response);
	}

	public BCardResponseException(String message, Response response) {
		super(message, response);
	}

	public BCardResponseException(Throwable cause, Response response) {
		super(cause, response);
	}

}
