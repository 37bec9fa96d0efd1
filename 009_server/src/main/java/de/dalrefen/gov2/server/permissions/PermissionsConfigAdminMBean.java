/*
 * Declares the management operations for one permissions configuration: listing, adding and
 * removing roles, reading a role's permissions, and granting or revoking a permission type on a
 * permission object. It also inherits the description of the supported objects and types.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.GovManagementException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PermissionsConfigAdminMBean extends SupportedPermissionObjectsAndTypes {

	public static final String OBJ_NAME_TEMPLATE = "GovPermissions:application=";
	
	public static final String COMPONENT_NAME_PREFIX = "PERM_";
	
	public List<String> getRoles();
	
	public void addRole(String roleName) throws GovManagementException;
	
	public void removeRole(String roleName) throws GovManagementException;
	
	/**
	 * The result maps each permission object to the set of permission types granted to the role.
	 */
	public Map<String, Set<String>> getPermissions(String roleName) throws GovManagementException;
	
	public void grant(String roleName, String permissionObject, String permissionType) throws GovManagementException;
	
	public void revoke(String roleName, String permissionObject, String permissionType) throws GovManagementException;
	
	public Boolean getmodified();
	
}
