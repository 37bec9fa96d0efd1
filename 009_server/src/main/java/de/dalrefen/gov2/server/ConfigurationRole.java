/*
 * Immutable pair of an administrator's user name and role; toString gives "name (role)", and only
 * the name has a getter.
 */
package de.dalrefen.gov2.server;

/**
 * The administrator who changed a configuration.
 */
public class ConfigurationRole {

	private final String userName;
	private final String role;

	public ConfigurationRole(final String userName, final String role) {
		this.userName = userName;
		this.role = role;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		return userName + " (" + role + ")";
	}
}
