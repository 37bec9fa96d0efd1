package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Collection of groups of message codes, command codes and response codes
 * 
 * <p>Java class for Groups complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Groups"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="groupsMessages" type="GroupsMessages" minOccurs="0"/&gt;
 *         &lt;element name="groupsCommands" type="GroupsCommands" minOccurs="0"/&gt;
 *         &lt;element name="groupsResponseCodes" type="GroupsResponseCodes" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Groups", propOrder = {
    "groupsMessages",
    "groupsCommands",
    "groupsResponseCodes"
})
public class Groups {

    // Each group list is optional and stays null when its element is absent. propOrder above fixes
    // output order as groupsMessages, groupsCommands, groupsResponseCodes. Any field missing from
    // propOrder makes JAXBContext creation fail.
    protected GroupsMessages groupsMessages;
    protected GroupsCommands groupsCommands;
    protected GroupsResponseCodes groupsResponseCodes;

    /**
     * Gets the value of the groupsMessages property.
     * 
     * @return
     *     possible object is
     *     {@link GroupsMessages }
     *     
     */
    public GroupsMessages getGroupsMessages() {
        return groupsMessages;
    }

    /**
     * Sets the value of the groupsMessages property.
     * 
     * @param value
     *     allowed object is
     *     {@link GroupsMessages }
     *     
     */
    public void setGroupsMessages(GroupsMessages value) {
        this.groupsMessages = value;
    }

    /**
     * Gets the value of the groupsCommands property.
     * 
     * @return
     *     possible object is
     *     {@link GroupsCommands }
     *     
     */
    public GroupsCommands getGroupsCommands() {
        return groupsCommands;
    }

    /**
     * Sets the value of the groupsCommands property.
     * 
     * @param value
     *     allowed object is
     *     {@link GroupsCommands }
     *     
     */
    public void setGroupsCommands(GroupsCommands value) {
        this.groupsCommands = value;
    }

    /**
     * Gets the value of the groupsResponseCodes property.
     * 
     * @return
     *     possible object is
     *     {@link GroupsResponseCodes }
     *     
     */
    public GroupsResponseCodes getGroupsResponseCodes() {
        return groupsResponseCodes;
    }

    /**
     * Sets the value of the groupsResponseCodes property.
     * 
     * @param value
     *     allowed object is
     *     {@link GroupsResponseCodes }
     *     
     */
    public void setGroupsResponseCodes(GroupsResponseCodes value) {
        this.groupsResponseCodes = value;
    }

}
