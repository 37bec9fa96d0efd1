package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.constants.admin.ManagementMessage;

/**
 * Error reported to a JMX client; the message text is that of the management message.
 */
public class GovManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public GovManagementException(final ManagementMessage message) {
		super(message.toString());
	}
}
