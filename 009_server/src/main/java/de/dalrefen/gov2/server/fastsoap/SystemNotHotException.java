/*
 * A checked exception that SimpleSoapServlet answers with HTTP 503, with the component name as its
 * message.
 */
package de.dalrefen.gov2.server.fastsoap;

public class SystemNotHotException extends Exception {
	private static final long serialVersionUID = 1L;

	public SystemNotHotException(String component) {
		super(component);
	}
}
