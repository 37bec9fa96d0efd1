/*
 * Unchecked exception signalling that the signature count limit was reached and the PIN must be
 * entered again. Its message is always the fixed English text below.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

/**
 * The MaxSignatureCountReachedException will be thrown if a maximum signature 
 * count is reached.
 * 
 */
public class MaxSignatureCountReachedException extends RuntimeException {
	
	 /**
	  * HTML versions of the message in German and English, split into two lines by <br/>. The
	  * constructor uses the plain text below instead.
	  */
	 public static final String SIGNATURE_MAXIMUM_REACHED_MESSAGE_HTML_BODY_DE = "Die maximale Anzahl von Signaturen wurde erreicht.<br/>Bitte PIN für weitere Signaturen erneut eingeben!";
	    public static final String SIGNATURE_MAXIMUM_REACHED_MESSAGE_HTML_BODY_EN = "The maximum count of signatures was reached.<br/>Please enter PIN for further signatures again!";
	
	
	private static final long serialVersionUID = 1L;

	public static final String SIGNATURE_MAXIMUM_REACHED_MESSAGE = "maximum count of signatures reached: for further signatures PIN must be entered again!";
	
	public MaxSignatureCountReachedException() {
		super(SIGNATURE_MAXIMUM_REACHED_MESSAGE);
	}
}
