package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * List of groups of smart card response codes
 * 
 * <p>Java class for GroupsResponseCodes complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GroupsResponseCodes"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="group" type="GroupResponseCodes" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupsResponseCodes", propOrder = {
    "group"
})
public class GroupsResponseCodes {

    // The schema asks for one or more groups. Without a validating Schema, an empty list marshals
    // to no group elements and no error is raised.
    @XmlElement(required = true)
    protected List<GroupResponseCodes> group;

    /**
     * Gets the value of the group property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the group property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link GroupResponseCodes }
     * 
     * 
     */
    public List<GroupResponseCodes> getGroup() {
        // The field is null until JAXB reads a group or this getter first runs. The list returned
        // is the field itself, so edits to it are what gets marshalled.
        if (group == null) {
            group = new ArrayList<GroupResponseCodes>();
        }
        return this.group;
    }

}
