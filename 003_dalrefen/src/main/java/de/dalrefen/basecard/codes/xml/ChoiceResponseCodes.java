package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChoiceResponseCodes complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChoiceResponseCodes"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="base" type="RefGroupResponseCodes"/&gt;
 *         &lt;element name="responseCode" type="RefResponseCode"/&gt;
 *         &lt;element name="refs" type="RefsResponseCodes"/&gt;
 *         &lt;element name="groupRef" type="RefGroupResponseCodes"/&gt;
 *         &lt;element name="groupRefs" type="RefsGroupsResponseCodes"/&gt;
 *         &lt;element name="changedMessages" type="ChangedCommandMessages" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceResponseCodes", propOrder = {
    "base",
    "responseCode",
    "refs",
    "groupRef",
    "groupRefs",
    "changedMessages"
})
public class ChoiceResponseCodes {

    // Same layout as ChoiceCommands, using response code types. The unannotated fields become
    // elements named after them, written in propOrder order, and each is null when its element is
    // absent. Nothing here limits how many are set, and renaming a field renames its element.
    protected RefGroupResponseCodes base;
    protected RefResponseCode responseCode;
    protected RefsResponseCodes refs;
    // base and groupRef share the type RefGroupResponseCodes. The XML keeps them apart only by
    // element name.
    protected RefGroupResponseCodes groupRef;
    protected RefsGroupsResponseCodes groupRefs;
    // Its entries hold a response code and a message. The element is optional, and it is left out
    // when this field is null.
    protected ChangedCommandMessages changedMessages;

    /**
     * Ruft den Wert der base-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefGroupResponseCodes }
     *     
     */
    public RefGroupResponseCodes getBase() {
        // Null when no base element was read or set. Every getter here behaves the same way, so
        // callers must check before use.
        return base;
    }

    /**
     * Legt den Wert der base-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefGroupResponseCodes }
     *     
     */
    public void setBase(RefGroupResponseCodes value) {
        this.base = value;
    }

    /**
     * Ruft den Wert der responseCode-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefResponseCode }
     *     
     */
    public RefResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Legt den Wert der responseCode-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefResponseCode }
     *     
     */
    public void setResponseCode(RefResponseCode value) {
        this.responseCode = value;
    }

    /**
     * Ruft den Wert der refs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefsResponseCodes }
     *     
     */
    public RefsResponseCodes getRefs() {
        return refs;
    }

    /**
     * Legt den Wert der refs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsResponseCodes }
     *     
     */
    public void setRefs(RefsResponseCodes value) {
        this.refs = value;
    }

    /**
     * Ruft den Wert der groupRef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefGroupResponseCodes }
     *     
     */
    public RefGroupResponseCodes getGroupRef() {
        return groupRef;
    }

    /**
     * Legt den Wert der groupRef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefGroupResponseCodes }
     *     
     */
    public void setGroupRef(RefGroupResponseCodes value) {
        this.groupRef = value;
    }

    /**
     * Ruft den Wert der groupRefs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefsGroupsResponseCodes }
     *     
     */
    public RefsGroupsResponseCodes getGroupRefs() {
        return groupRefs;
    }

    /**
     * Legt den Wert der groupRefs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsGroupsResponseCodes }
     *     
     */
    public void setGroupRefs(RefsGroupsResponseCodes value) {
        this.groupRefs = value;
    }

    /**
     * Ruft den Wert der changedMessages-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ChangedCommandMessages }
     *     
     */
    public ChangedCommandMessages getChangedMessages() {
        // Null unless changed messages were read or set.
        return changedMessages;
    }

    /**
     * Legt den Wert der changedMessages-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ChangedCommandMessages }
     *     
     */
    public void setChangedMessages(ChangedCommandMessages value) {
        this.changedMessages = value;
    }

}
