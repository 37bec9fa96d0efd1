/*
 * Wraps a JAXB role element and keeps its permissions as a map from permission object name to a
 * set of permission types. The map is built from the element when it is set, and getJaxbConfig
 * writes it back into the element's object list, so changes reach the element only through that
 * call. clone produces a role with its own element and copied type sets.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.permissions.schema.ObjectFactory;
import de.dalrefen.gov2.server.permissions.schema.PermissionObjectType;
import de.dalrefen.gov2.server.permissions.schema.RoleType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PermissionsConfigRoleDto implements Cloneable {

	private RoleType jaxbConfig;
	
	private HashMap<String, Set<String>> permissions;
	
	public PermissionsConfigRoleDto(final RoleType jaxbConfig) {
		super();
		setJaxbConfig(jaxbConfig);
	}

	protected void setJaxbConfig(RoleType jaxbConfig) {
		this.jaxbConfig = jaxbConfig;
		this.permissions = new HashMap<String, Set<String>>();
		for (PermissionObjectType permission : this.jaxbConfig.getPermissionObjectType()) {
			this.permissions.put(permission.getName(), new HashSet<String>(permission.getType()));
		}
	}

	public RoleType getJaxbConfig() {
		// Replaces the element's object list with new entries on each call, in HashMap order; the
		// name lives on the element itself and so is never stale.
		jaxbConfig.getPermissionObjectType().clear();
		for (Map.Entry<String ,Set<String>> entry : permissions.entrySet()) {
			final PermissionObjectType permission = new PermissionObjectType();
			permission.setName(entry.getKey());
			permission.getType().addAll(entry.getValue());
			jaxbConfig.getPermissionObjectType().add(permission);
		}
		return jaxbConfig;
	}

	public String getName() {
		return jaxbConfig.getName();
	}

	public void setName(String roleName) {
		jaxbConfig.setName(roleName);
	}

	/**
	 * Stores the given set itself, not a copy, so later changes by the caller show in this role;
	 * an existing entry for the object is replaced.
	 */
	public void addPermission(String permissionObject, Set<String> permissionType) {
		permissions.put(permissionObject, permissionType);
	}

	/**
	 * Duplicate types collapse into one, and with no types the object is stored with an empty set.
	 */
	public void addPermission(String permissionObject, String ... permissionType) {
		final HashSet<String> types = new HashSet<String>();
		for (String type : permissionType) {
			types.add(type);
		}		
		permissions.put(permissionObject, types);
	}

	/**
	 * Live map: changes made through it count as edits to the role, and
	 * removePermissionObjectFromRoles relies on this.
	 */
	public Map<String, Set<String>> getPermissions() {
		return permissions;
	}

	@Override
	public int hashCode() {
		return permissions == null ? 0 : permissions.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final PermissionsConfigRoleDto other = (PermissionsConfigRoleDto) obj;
		return DiffHelper.equalsAcceptNull(permissions, other.permissions)
			&& ((jaxbConfig != null && other.jaxbConfig != null) || other.jaxbConfig == jaxbConfig)
			&& DiffHelper.equalsAcceptNull(jaxbConfig.getName(), other.jaxbConfig.getName());
	}

	@Override
	public Object clone() {
		PermissionsConfigRoleDto other;
		try {
			other = (PermissionsConfigRoleDto)super.clone();
		} catch (CloneNotSupportedException e) {
			other = new PermissionsConfigRoleDto(new ObjectFactory().createRoleType());
		}
		other.jaxbConfig = new ObjectFactory().createRoleType();
		other.jaxbConfig.setName(this.jaxbConfig.getName());
		other.permissions = new HashMap<String, Set<String>>(this.permissions.size());
		for (Map.Entry<String, Set<String>> entry : this.permissions.entrySet()) {
			// Each set is copied so that clones share no type sets. Any Set implementation is
			// copied into a new HashSet.
			other.permissions.put(entry.getKey(), new HashSet<String>(entry.getValue()));
		}
		return other;
	}
	
}
