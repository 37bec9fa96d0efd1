package de.dalrefen.gov2.server.constants.admin;

/**
 * Message codes of the configuration administration.
 */
public enum O2ManagementCodes {
	ERROR_IMPORT_CONFIGURATION;

	public ManagementMessage createMessage(final String... params) {
		return new ManagementMessage(name(), params);
	}
}
