package de.dalrefen.basecard.codes.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupsMessages", propOrder = {
    "group"
})
public class GroupsMessages {

    // Required in the schema, but the list starts as null and is only created on first access.
    @XmlElement(required = true)
    protected List<GroupMessages> group;

    /**
     * Gets the value of the group property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the group property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GroupMessages }
     * 
     * 
     */
    public List<GroupMessages> getGroup() {
        // Created on demand so callers never see null. No group elements on read gives an empty
        // list, and an empty list writes no elements.
        if (group == null) {
            group = new ArrayList<GroupMessages>();
        }
        return this.group;
    }

}
