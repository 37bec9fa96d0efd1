package de.dalrefen.gov2.server.permissions.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

 /**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="PermissionObjectType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "permissionObjectType" })
@XmlRootElement(name="RoleType")
public class RoleType {

	// The name PermissionObjectType matches the schema ref and that class's root element name.
	// Each child element becomes one list entry, in document order, and FIELD access fills this
	// field directly.
	@XmlElement(name = "PermissionObjectType", required = true)
	protected List<PermissionObjectType> permissionObjectType;
	// The role name attribute is null when it is not present in the XML.
	@XmlAttribute(name = "name")
	protected String name;

	/**
	 * Gets the value of the permissionObjectType property.
	 * 
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the permissionObjectType property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getPermissionObjectType().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link PermissionObjectType }
	 * 
	 * 
	 */
	public List<PermissionObjectType> getPermissionObjectType() {
		// Returns the live list, created on the first call if unmarshalling left it null. An empty
		// role therefore yields an empty list, not null.
		if (permissionObjectType == null) {
			permissionObjectType = new ArrayList<PermissionObjectType>();
		}
		return this.permissionObjectType;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setName(String value) {
		this.name = value;
	}

}
