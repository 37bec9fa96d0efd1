/*
 * Describes the application a permissions setup belongs to, the permission objects and types it
 * supports, and its description, help key and configuration key.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.admin.configuration.ComponentKey;

import java.util.List;

public interface SupportedPermissionObjectsAndTypes {

	public String getApplicationName();
	
	public String getPermissionObjectDescription();
	
	public String getHelpKey();
	
	public List<String> getPermissionObjects();
	
	public List<String> getPermissionTypes();

	public ComponentKey getConfigKey();
}
