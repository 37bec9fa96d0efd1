package de.dalrefen.gov2.server.permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @gov2.validate
 * @gov2.visibility protected
 * 
 * this class represents a role. Within this role permission objects and
 * permission types are defined, in which a role is allowed to perform.
 * Supports {@link Permissions#WILDCARD} as permission object or permission type.
 */
public class Permissions {

	/** this character represents allowed all */
	public static final String WILDCARD = "*";

	/** map where the permitted permission objects as key and permission types are the values */
	private final Map<String, Set<String>> permissionMap;
	

	/**
	 * creates a Permissions instance with the given map.
	 * @param permissionMap the permission mapping
	 */
	public Permissions(Map<String, Set<String>> permissionMap) {
		// The map is kept as passed, not copied, so later changes by the caller affect the
		// results.
		this.permissionMap = permissionMap;
	}

	/**
	 * checks if a permission object, permission type tuple is permitted by this permission set
	 * @param permissionObject
	 * @param permissionType
	 * @return true if allowed, false if not
	 */
	public boolean isAllowed(String permissionObject, String permissionType) {
		// The exact object is checked first, then the wildcard object. In either, the requested
		// type or the wildcard type grants access. For example, {"*": {"read"}} allows ("doc",
		// "read") but not ("doc", "write").
		Set<String> permission = permissionMap.get(permissionObject);
		if (permission != null && (permission.contains(permissionType) || permission.contains(WILDCARD))) {
			return true;
		}
		permission = permissionMap.get(WILDCARD);
		if (permission != null && (permission.contains(permissionType) || permission.contains(WILDCARD))) {
			return true;
		}
		return false;
	}

	/**
	 * returns a list of allowed permission ojbects for the given permissionType
	 * @param permissionType
	 * @return list of permission objects
	 */
	public List<String> getAllowedObjects(String permissionType) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, Set<String>> entry : permissionMap.entrySet()) {
			if (entry.getValue().contains(permissionType)	|| entry.getValue().contains(WILDCARD)) {
				result.add(entry.getKey());
			}
		}
		// If the wildcard object qualifies, the list collapses to just "*", meaning all objects.
		if (result.contains(WILDCARD)) {
			result.clear();
			result.add(WILDCARD);
		}
		return result;
	}

	/**
	 * returns a list of allowed permission types for the given permissionObject
	 * @param permissionObject
	 * @return list of permission types
	 */
	public List<String> getAllowedPermissionTypes(String permissionObject) {
		// Only the exact object key is looked up. Unlike isAllowed, wildcard entries are not
		// merged in, and an unknown object gives an empty read-only list.
		Set<String> types = permissionMap.get(permissionObject);
		if (types == null) {
			return Collections.unmodifiableList(new ArrayList<String>());
		}
		return Collections.unmodifiableList(new ArrayList<String>(types));
	}
}
