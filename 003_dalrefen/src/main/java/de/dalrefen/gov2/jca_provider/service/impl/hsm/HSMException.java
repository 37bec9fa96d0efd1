/*
 * Checked exception that the HSM service throws in place of client-library and key-conversion
 * errors, usually keeping the original as its cause.
 */
package de.dalrefen.gov2.jca_provider.service.impl.hsm;

public class HSMException extends Exception {

	private static final long serialVersionUID = 1L;

	public HSMException(String message, Throwable cause) {
		super(message, cause);
	}

	public HSMException(String message) {
		super(message);
	}

	public HSMException(Throwable cause) {
		super(cause);
	}

	public HSMException() {
		super();
	}

}
