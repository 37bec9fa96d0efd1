package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChoiceMessages complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChoiceMessages"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="message" type="RefMessage"/&gt;
 *         &lt;element name="refs" type="RefsMessages"/&gt;
 *         &lt;element name="groupRef" type="RefGroupMessages"/&gt;
 *         &lt;element name="groupRefs" type="RefsGroupsMessages"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceMessages", propOrder = {
    "message",
    "refs",
    "groupRef",
    "groupRefs"
})
public class ChoiceMessages {

    // Unannotated fields map to elements of the same name, written in propOrder order: message,
    // refs, groupRef, groupRefs. All four are optional in Java and null when missing, and no check
    // here ensures that any one is present. Unlike the command and response code variants, there
    // is no base element and no changedMessages.
    protected RefMessage message;
    protected RefsMessages refs;
    protected RefGroupMessages groupRef;
    protected RefsGroupsMessages groupRefs;

    /**
     * Ruft den Wert der message-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefMessage }
     *     
     */
    public RefMessage getMessage() {
        // Returns null when no message element was read or set, as do the other getters here.
        return message;
    }

    /**
     * Legt den Wert der message-Eigenschaft fest.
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
     * Ruft den Wert der refs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefsMessages }
     *     
     */
    public RefsMessages getRefs() {
        return refs;
    }

    /**
     * Legt den Wert der refs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsMessages }
     *     
     */
    public void setRefs(RefsMessages value) {
        this.refs = value;
    }

    /**
     * Ruft den Wert der groupRef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefGroupMessages }
     *     
     */
    public RefGroupMessages getGroupRef() {
        return groupRef;
    }

    /**
     * Legt den Wert der groupRef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefGroupMessages }
     *     
     */
    public void setGroupRef(RefGroupMessages value) {
        this.groupRef = value;
    }

    /**
     * Ruft den Wert der groupRefs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefsGroupsMessages }
     *     
     */
    public RefsGroupsMessages getGroupRefs() {
        return groupRefs;
    }

    /**
     * Legt den Wert der groupRefs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsGroupsMessages }
     *     
     */
    public void setGroupRefs(RefsGroupsMessages value) {
        this.groupRefs = value;
    }

}
