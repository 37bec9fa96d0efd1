package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChoiceCommands complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChoiceCommands"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="base" type="RefGroupCommands"/&gt;
 *         &lt;element name="command" type="RefCommand"/&gt;
 *         &lt;element name="refs" type="RefsCommands"/&gt;
 *         &lt;element name="groupRef" type="RefGroupCommands"/&gt;
 *         &lt;element name="groupRefs" type="RefsGroupsCommands"/&gt;
 *         &lt;element name="changedMessages" type="ChangedResponseCodeMessages" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceCommands", propOrder = {
    "base",
    "command",
    "refs",
    "groupRef",
    "groupRefs",
    "changedMessages"
})
public class ChoiceCommands {

    // These fields carry no annotations, so each element is named after its field, and renaming a
    // field changes the XML. None is marked required, so each is null when its element is absent.
    // Nothing in this class limits how many are set at once. Output follows propOrder: base,
    // command, refs, groupRef, groupRefs, changedMessages.
    protected RefGroupCommands base;
    protected RefCommand command;
    protected RefsCommands refs;
    // groupRef and base share the type RefGroupCommands. Only the element name tells them apart in
    // the XML.
    protected RefGroupCommands groupRef;
    protected RefsGroupsCommands groupRefs;
    // Optional in the schema as well. When this is null, no changedMessages element is written.
    protected ChangedResponseCodeMessages changedMessages;

    /**
     * Ruft den Wert der base-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefGroupCommands }
     *     
     */
    public RefGroupCommands getBase() {
        // Returns null when no base element was read or set. The other getters here behave the
        // same way.
        return base;
    }

    /**
     * Legt den Wert der base-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefGroupCommands }
     *     
     */
    public void setBase(RefGroupCommands value) {
        this.base = value;
    }

    /**
     * Ruft den Wert der command-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefCommand }
     *     
     */
    public RefCommand getCommand() {
        return command;
    }

    /**
     * Legt den Wert der command-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefCommand }
     *     
     */
    public void setCommand(RefCommand value) {
        this.command = value;
    }

    /**
     * Ruft den Wert der refs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefsCommands }
     *     
     */
    public RefsCommands getRefs() {
        return refs;
    }

    /**
     * Legt den Wert der refs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsCommands }
     *     
     */
    public void setRefs(RefsCommands value) {
        this.refs = value;
    }

    /**
     * Ruft den Wert der groupRef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefGroupCommands }
     *     
     */
    public RefGroupCommands getGroupRef() {
        return groupRef;
    }

    /**
     * Legt den Wert der groupRef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefGroupCommands }
     *     
     */
    public void setGroupRef(RefGroupCommands value) {
        this.groupRef = value;
    }

    /**
     * Ruft den Wert der groupRefs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefsGroupsCommands }
     *     
     */
    public RefsGroupsCommands getGroupRefs() {
        return groupRefs;
    }

    /**
     * Legt den Wert der groupRefs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsGroupsCommands }
     *     
     */
    public void setGroupRefs(RefsGroupsCommands value) {
        this.groupRefs = value;
    }

    /**
     * Ruft den Wert der changedMessages-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ChangedResponseCodeMessages }
     *     
     */
    public ChangedResponseCodeMessages getChangedMessages() {
        // Null unless changed messages were read or set, so check before reading the list inside.
        return changedMessages;
    }

    /**
     * Legt den Wert der changedMessages-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ChangedResponseCodeMessages }
     *     
     */
    public void setChangedMessages(ChangedResponseCodeMessages value) {
        this.changedMessages = value;
    }

}
