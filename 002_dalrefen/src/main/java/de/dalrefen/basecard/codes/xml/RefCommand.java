package de.dalrefen.basecard.codes.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference by ID to one or more targets, with an optional nested message reference written as a
 * child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefCommand", propOrder = {
    "message"
})
public class RefCommand {

    protected RefMessage message;
    // XmlIDREF on a List makes this attribute a whitespace-separated list of IDs. On read, each ID
    // is replaced by the object that carries it, which is why the element type is Object.
    @XmlAttribute(name = "ref", required = true)
    @XmlIDREF
    protected List<Object> ref;

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link RefMessage }
     *     
     */
    public RefMessage getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link RefMessage }
     *     
     */
    public void setMessage(RefMessage value) {
        this.message = value;
    }

    /**
     * Gets the value of the ref property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ref property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getRef() {
        // Created on demand so callers never see null. Entries added here are written back out as
        // their ID values.
        if (ref == null) {
            ref = new ArrayList<Object>();
        }
        return this.ref;
    }

}
