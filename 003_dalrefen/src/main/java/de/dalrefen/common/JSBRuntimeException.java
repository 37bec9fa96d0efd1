package de.dalrefen.common;

/**
 * Unchecked exception of the native bridge layer.
 */
public class JSBRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSBRuntimeException(final String message) {
		super(message);
	}
}
