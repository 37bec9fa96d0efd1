package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChangedResponseCodeMessage complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChangedResponseCodeMessage"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="command" type="RefCommand"/&gt;
 *         &lt;element name="message" type="RefMessage"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangedResponseCodeMessage", propOrder = {
    "command",
    "message"
})
public class ChangedResponseCodeMessage {

    // Output order is command, then message, as set by propOrder. A field missing from that list
    // makes the JAXB context fail to build. Both elements are required in the schema, yet a
    // document lacking one still unmarshals without schema validation, leaving the field null.
    @XmlElement(required = true)
    protected RefCommand command;
    @XmlElement(required = true)
    protected RefMessage message;

    /**
     * Ruft den Wert der command-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefCommand }
     *     
     */
    public RefCommand getCommand() {
        // Callers must allow for null here and in getMessage.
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
     * Ruft den Wert der message-Eigenschaft ab.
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

}
