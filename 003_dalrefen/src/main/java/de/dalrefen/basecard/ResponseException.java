package de.dalrefen.basecard;

/**
 * A response of a card that is not accepted, or another failure of a command.
 */
public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Response response;

	public ResponseException() {
		this(null, null, null);
	}

	public ResponseException(String message) {
		this(message, null, null);
	}

	public ResponseException(Throwable cause) {
		this(cause == null ? null : cause.toString(), cause, null);
	}

	public ResponseException(String message, Throwable cause) {
		this(message, cause, null);
	}

	public ResponseException(Response response) {
		this(null, null, response);
	}

	public ResponseException(String message, Response response) {
		this(message, null, response);
	}

	public ResponseException(Throwable cause, Response response) {
		this(cause == null ? null : cause.toString(), cause, response);
	}

	public ResponseException(String message, Throwable cause, Response response) {
		super(message, cause);
		this.response = response;
	}

	/**
	 * @return the response the exception is about, or null
	 */
	public Response getResponse() {
		return response;
	}
}
