package de.dalrefen.ci.asn1;

/**
 * Encoded data that does not have the expected ASN.1 structure.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(final String message) {
		super(message);
	}

	public ParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
