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
 *         &lt;element ref="RoleType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="configKey" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "roleType" })
@XmlRootElement(name="PermissionsConfigType")
public class PermissionsConfigType {

	// The element name must stay RoleType to match the schema ref and RoleType's @XmlRootElement.
	// Children are kept in document order and written straight into this field.
	@XmlElement(name = "RoleType", required = true)
	protected List<RoleType> roleType;
	// configKey is an optional attribute and is null when absent.
	@XmlAttribute(name = "configKey")
	protected String configKey;

	/**
	 * Gets the value of the roleType property.
	 * 
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the roleType property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getRoleType().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link RoleType }
	 * 
	 * 
	 */
	public List<RoleType> getRoleType() {
		// The list is created lazily, so callers get an empty list rather than null when the
		// document held no RoleType element. Adding to it changes what gets marshalled.
		if (roleType == null) {
			roleType = new ArrayList<RoleType>();
		}
		return this.roleType;
	}

	/**
	 * Gets the value of the configKey property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getConfigKey() {
		return configKey;
	}

	/**
	 * Sets the value of the configKey property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setConfigKey(String value) {
		this.configKey = value;
	}

}
