package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Collection of commands or refrencing them
 * 
 * <p>Java class for RefsCommands complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RefsCommands"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="messages" type="RefsMessages" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="refs" use="required"&gt;
 *         &lt;simpleType&gt;
 *           &lt;list itemType="{http://www.w3.org/2001/XMLSchema}IDREF" /&gt;
 *         &lt;/simpleType&gt;
 *       &lt;/attribute&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefsCommands", propOrder = {
    "messages"
})
public class RefsCommands {

    // Optional nested RefsMessages; it is null when absent. This attribute is named "refs", unlike
    // "ref" in RefCommand, and the name given here must match the schema exactly or the attribute
    // is ignored on reading.
    protected RefsMessages messages;
    // IDREF list: refs="c1 c2" unmarshals to the two objects whose @XmlID values are c1 and c2.
    // Marshalling writes each entry's ID, so entries must be instances of a class with an @XmlID
    // property, not strings.
    @XmlAttribute(name = "refs", required = true)
    @XmlIDREF
    protected List<Object> refs;

    /**
     * Gets the value of the messages property.
     * 
     * @return
     *     possible object is
     *     {@link RefsMessages }
     *     
     */
    public RefsMessages getMessages() {
        return messages;
    }

    /**
     * Sets the value of the messages property.
     * 
     * @param value
     *     allowed object is
     *     {@link RefsMessages }
     *     
     */
    public void setMessages(RefsMessages value) {
        this.messages = value;
    }

    /**
     * Gets the value of the refs property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the refs property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRefs().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getRefs() {
        // Created on first access because JAXB leaves the field null otherwise. The returned list
        // is the live field.
        if (refs == null) {
            refs = new ArrayList<Object>();
        }
        return this.refs;
    }

}
