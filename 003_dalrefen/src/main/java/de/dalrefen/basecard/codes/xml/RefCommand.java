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
 * Refrenced list of command messages (multi valued)
 * 
 * <p>Java class for RefCommand complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RefCommand"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="message" type="RefMessage" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="ref" use="required"&gt;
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
@XmlType(name = "RefCommand", propOrder = {
    "message"
})
public class RefCommand {

    // Optional nested RefMessage; it is null when the message element is absent.
    protected RefMessage message;
    // @XmlIDREF on a list maps a whitespace-separated attribute: ref="a b" unmarshals to two
    // entries, each the object whose @XmlID equals that token. Entries are objects, not strings.
    // Marshalling writes each entry's ID, so every entry must be an instance of a class with an
    // @XmlID property, such as GroupCommands.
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
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ref property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getRef() {
        // The list is created on first access because JAXB leaves the field null when it has
        // nothing to put there. It is the live field, so adding objects changes the written ref
        // attribute.
        if (ref == null) {
            ref = new ArrayList<Object>();
        }
        return this.ref;
    }

}
