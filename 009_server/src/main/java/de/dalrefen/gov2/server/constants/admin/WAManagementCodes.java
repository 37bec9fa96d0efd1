package de.dalrefen.gov2.server.constants.admin;

/**
 * Message codes of the web administration.
 */
public enum WAManagementCodes {
	ERROR_RESERVED_ROLE_NAME;

	public ManagementMessage createMessage(final String... params) {
		return new ManagementMessage(name(), params);
	}
}
