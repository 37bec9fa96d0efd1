package de.dalrefen.gov2.server.admin.configuration;

/**
 * An exception that indicates problems with the ConfigurationStore.
 * 
 */
public class ConfigurationStoreException extends Exception {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -4652730274028159557L;

	/**
	 * @param inpMessage The message that describes the Exception
	 */
	public ConfigurationStoreException(String inpMessage) {
		super(inpMessage);
	}
	/**
	 * @param inpCause The caused Exception that should be wrapped by this
	 * Exception.
	 */
	public ConfigurationStoreException(Throwable inpCause) {
		// With only a cause, the message becomes the cause's toString(), so the wrapped error text
		// still shows.
		super(inpCause);
	}
	
	/**
	 * Constructor
	 * 
	 * @param inpMessage The message that describes the Exception
	 * @param inpCause The caused Exception that should be wrapped by this
	 * Exception.
	 */
	public ConfigurationStoreException(String inpMessage, Throwable inpCause) {
		// Keeps both this message and the cause's stack trace.
		super(inpMessage, inpCause);
	}
}
