/*
 * Checked exception that only wraps the cause it is given.
 */
package de.dalrefen.gov2.server;

public class Gov2InternalException extends Exception {

	private static final long serialVersionUID = 1L;

	public Gov2InternalException(final Throwable cause) {
		super(cause);
	}
}
