package de.dalrefen.basecard.terminal;

import de.dalrefen.basecard.Response;

/**
 * Failure of a terminal, with the terminal's response if there is one.
 */
public class BTerminalException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Response response;

	public BTerminalException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
		this.response = null;
	}

	public BTerminalException(String message, Throwable cause) {
		super(message, cause);
		this.response = null;
	}

	public BTerminalException(String message, Response response) {
		super(message);
		this.response = response;
	}

	/**
	 * @return the response of the terminal, or null
	 */
	public Response getResponse() {
		return response;
	}
}
