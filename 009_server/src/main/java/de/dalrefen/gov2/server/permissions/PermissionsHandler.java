package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.admin.configuration.ComponentKey;

/**
 * Each handler delegates to the holder shared per configuration key, so creating many handlers is
 * cheap.
 */
public class PermissionsHandler {
	
	private PermissionsConfigHolder configHolder;

	public PermissionsHandler(ComponentKey configKey) {
		this.configHolder = PermissionsConfigHolder.getInstance(configKey);
	}
	
	/**
	 * Replaces the holder for this handler only, leaving the shared cache untouched.
	 */
	void setConfigHolder(PermissionsConfigHolder holder) {
		this.configHolder = holder;
	}
	
	/**
	 * Always returns a new handler; caching lives in the holder.
	 */
	public static PermissionsHandler getInstance(ComponentKey configKey) {
		return new PermissionsHandler(configKey);
	}
	
	/**
	 * Returns permissions for the given roles. Note that this
	 * method only uses the configuration managed using the 
	 * {@link de.dalrefen.gov2.server.admin.configuration.ConfigurationStore}.
	 * @param roles the roles to get the permissions for
	 * @return the permission objects and their types
	 */
	public Permissions getPermissions(String ... roles) {
		PermissionsConfigDto config = configHolder.getCurrentConfig();
		if (config == null) {
			throw new IllegalStateException("No permissions configuration is available for this key");
		}
		return config.getPermissions(roles);
	}

}
