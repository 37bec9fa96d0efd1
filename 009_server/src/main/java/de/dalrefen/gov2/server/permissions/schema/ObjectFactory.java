package de.dalrefen.gov2.server.permissions.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the de.dalrefen.gov2.server.permissions.schema package.
 * 
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java
 * representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema
 * type definitions, element declarations and model groups.  Factory methods for each
 * of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dalrefen.gov2.server.permissions.schema
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link PermissionsConfigType }
	 * 
	 */
	public PermissionsConfigType createPermissionsConfigType() {
		// JAXB finds this @XmlRegistry class when a context is created from the package name. It
		// calls these methods to get fresh, empty instances of the bound types.
		return new PermissionsConfigType();
	}

	/**
	 * Create an instance of {@link RoleType }
	 * 
	 */
	public RoleType createRoleType() {
		// Returns a RoleType with a null name and no PermissionObjectType children.
		return new RoleType();
	}

	/**
	 * Create an instance of {@link PermissionObjectType }
	 * 
	 */
	public PermissionObjectType createPermissionObjectType() {
		return new PermissionObjectType();
	}

}
