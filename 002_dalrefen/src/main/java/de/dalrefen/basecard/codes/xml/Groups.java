package de.dalrefen.basecard.codes.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Optional container for the three kinds of group list, written in propOrder order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Groups", propOrder = {
    "groupsMessages",
    "groupsCommands",
    "groupsResponseCodes"
})
public class Groups {

    // Each of these is null when its element is absent. Unlike the list getters in the wrapped
    // types, these getters never create an empty instance, so callers must check for null.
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
