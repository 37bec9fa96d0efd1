/*
 * Wraps a JAXB permissions configuration and keeps its roles in an editable map keyed by name.
 * setJaxbConfig builds the map from the role list, and getJaxbConfig writes the map back into that
 * list. Role edits therefore reach the JAXB tree, and the XML written by writeTo, only through
 * getJaxbConfig. readFrom and writeTo convert to and from XML with a JAXB context built from the
 * schema's ObjectFactory. getPermissions merges several roles into one permission set.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.permissions.schema.ObjectFactory;
import de.dalrefen.gov2.server.permissions.schema.PermissionsConfigType;
import de.dalrefen.gov2.server.permissions.schema.RoleType;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class PermissionsConfigDto implements Cloneable {

	private PermissionsConfigType jaxbConfig;
	
	/**
	 * Keyed by role name; when the JAXB list holds the same name twice, only the last of those
	 * roles is kept.
	 */
	private HashMap<String, PermissionsConfigRoleDto> roles;
	
	public PermissionsConfigDto(PermissionsConfigType jaxBConfig) {
		super();
		setJaxbConfig(jaxBConfig);
	}
	
	public PermissionsConfigDto() {
		setJaxbConfig(new ObjectFactory().createPermissionsConfigType());
	}

	protected void setJaxbConfig(PermissionsConfigType jaxBConfig) {
		this.jaxbConfig = jaxBConfig;
		roles = new HashMap<String, PermissionsConfigRoleDto>();
		for (RoleType role : jaxBConfig.getRoleType()) {
			roles.put(role.getName(), new PermissionsConfigRoleDto(role));
		}
	}

	public PermissionsConfigType getJaxbConfig() {
		// Rebuilds the role list on each call, in HashMap order rather than the order read from
		// the XML.
		jaxbConfig.getRoleType().clear();
		for (PermissionsConfigRoleDto role : roles.values()) {
			jaxbConfig.getRoleType().add(role.getJaxbConfig());
		}
		return jaxbConfig;
	}
	
	public static PermissionsConfigDto readFrom(final Reader reader) throws JAXBException {
		final JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
		final Object unmarshalled = context.createUnmarshaller().unmarshal(reader);
		PermissionsConfigType parsed = null;
		if (unmarshalled instanceof PermissionsConfigType) {
			parsed = (PermissionsConfigType) unmarshalled;
		} else {
			// An unmarshalled root may come wrapped in a JAXBElement, so its value is unwrapped
			// here.
			parsed = (PermissionsConfigType)((JAXBElement<?>) unmarshalled).getValue();		
		}
		return new PermissionsConfigDto(parsed);
	}
	
	public void writeTo(final Writer writer) throws JAXBException {
		final JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
		final Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(getJaxbConfig(), writer);
	}

	/**
	 * Returns how many roles had the object; for example, 2 when two of five roles listed it.
	 */
	public int removePermissionObjectFromRoles(String permissionObject) {
		int affectedRoles = 0;
		for (PermissionsConfigRoleDto permissionConfig : roles.values()) {
			if (permissionConfig.getPermissions().containsKey(permissionObject)) {
				permissionConfig.getPermissions().remove(permissionObject);
				affectedRoles++;
			}
		}
		return affectedRoles;
	}
	
	public PermissionsConfigRoleDto getRole(String roleName) {
		return roles.get(roleName);
	}
	
	public boolean removeRole(String roleName) {
		return roles.remove(roleName) != null;
	}
	
	public void addRole(PermissionsConfigRoleDto role) {
		roles.put(role.getName(), role);
	}

	/**
	 * An existing role with the same name is replaced by the new empty one, not merged into it.
	 */
	public PermissionsConfigRoleDto addRole(String roleName) {
		final RoleType roleType = new ObjectFactory().createRoleType();
		roleType.setName(roleName);
		final PermissionsConfigRoleDto role = new PermissionsConfigRoleDto(roleType);
		roles.put(role.getName(), role);
		return role;
	}
	
	public Set<String> getRoleNames() {
		return roles.keySet();
	}
	
	public ComponentKey getConfigKey() {
		return jaxbConfig.getConfigKey() == null ? null :  ComponentKey.valueOf(jaxbConfig.getConfigKey());
	}

	void setConfigKey(ComponentKey configKey) {
		jaxbConfig.setConfigKey(configKey.toString());
	}

	@Override
	public int hashCode() {
		return roles == null ? 0 : roles.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final PermissionsConfigDto other = (PermissionsConfigDto) obj;
		// Equal when the role maps and the config keys match; hashCode uses only the roles, which
		// stays consistent because equal objects have equal role maps.
		return DiffHelper.equalsAcceptNull(roles, other.roles) 
			&& ((jaxbConfig != null && other.jaxbConfig != null) || other.jaxbConfig == jaxbConfig)
			&& DiffHelper.equalsAcceptNull(jaxbConfig.getConfigKey(), other.jaxbConfig.getConfigKey());
	}

	@Override
	public Object clone() {		
		PermissionsConfigDto other;
		try {
			other = (PermissionsConfigDto)super.clone();
		} catch (CloneNotSupportedException e) {
			other = new PermissionsConfigDto();
		}
		// The clone gets a fresh JAXB tree that holds only the config key; its role list is
		// rebuilt from the cloned roles when getJaxbConfig is called.
		other.jaxbConfig = new ObjectFactory().createPermissionsConfigType();
		other.jaxbConfig.setConfigKey(this.jaxbConfig.getConfigKey());
		other.roles = new HashMap<String, PermissionsConfigRoleDto>(this.roles.size());
		for (Map.Entry<String, PermissionsConfigRoleDto> entry : this.roles.entrySet()) {
			other.roles.put(entry.getKey(), (PermissionsConfigRoleDto) entry.getValue().clone());
		}
		return other;
	}

	/**
	 * Merges the permissions of the given roles. Each permission object
	 * is mapped to the set of permission types granted for it.
	 * @param searchRoles the roles whose permissions are merged
	 * @return the merged permissions
	 */
	public Permissions getPermissions(String ... searchRoles) {
		final Map <String, Set<String>> permissionMap = new HashMap<String, Set<String>>();
		for (String roleName : searchRoles) {
			// Role names that have no matching role are skipped.
			final PermissionsConfigRoleDto role = roles.get(roleName);
			if (role == null) {
				continue;
			}
			for (Map.Entry<String, Set<String>> entry : role.getPermissions().entrySet()) {
				Set<String> permission = permissionMap.get(entry.getKey());
				if (permission == null) {
					// The first role holding an object contributes a copy of its type set, so the
					// later addAll calls never alter a role's own set.
					permission = new HashSet<String>(entry.getValue());
					permissionMap.put(entry.getKey(), permission);
				} else {
					permission.addAll(entry.getValue());
				}
			}			
		}
		// clean up, if necessary
		final Set<String> toBeRemoved = new HashSet<String>();
		// Types granted on the "*" object are dropped from every other object, and an object whose
		// types include "*" keeps only "*". Objects left with no types are removed. Example:
		// "*"={read} and doc={read,write} give doc={write}, while doc={read} alone would be
		// removed.
		final Set<String> wildcardTypes = permissionMap.get("*");
		for (Map.Entry<String, Set<String>> permission : permissionMap.entrySet()) {
			if (wildcardTypes != null && !"*".equals(permission.getKey())) {
				permission.getValue().removeAll(wildcardTypes);
			}
			if (permission.getValue().contains("*")) {
				permission.getValue().clear();
				permission.getValue().add("*");
			}
			if (permission.getValue().isEmpty()) {
				toBeRemoved.add(permission.getKey());
			}
		}
		// Keys are removed after the loop, because removing them during the entry iteration would
		// break the iterator.
		for (String key : toBeRemoved) {
			permissionMap.remove(key);
		}	
		return new Permissions(permissionMap);
	}
	
}
