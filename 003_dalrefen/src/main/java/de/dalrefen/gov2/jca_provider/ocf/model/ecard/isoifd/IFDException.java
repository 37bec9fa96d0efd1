/*
 * Checked exception with the four standard Exception constructors. IFDTerminal methods declare
 * plain Exception, so this type can pass through them.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public class IFDException extends Exception {

	public IFDException() {
		super();
	}

	public IFDException(String message) {
		super(message);
	}

	public IFDException(Throwable cause) {
		super(cause);
	}

	public IFDException(String message, Throwable cause) {
		super(message, cause);
	}	
	
}
