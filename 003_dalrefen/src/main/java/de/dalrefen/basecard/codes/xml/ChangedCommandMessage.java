package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChangedCommandMessage complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChangedCommandMessage"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="responseCode" type="RefResponseCode"/&gt;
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
@XmlType(name = "ChangedCommandMessage", propOrder = {
    "responseCode",
    "message"
})
public class ChangedCommandMessage {

    // propOrder fixes the output order: responseCode, then message. JAXB rejects the class when
    // the context is built if propOrder and the mapped fields stop matching, so any new field
    // needs an entry there too.
    @XmlElement(required = true)
    protected RefResponseCode responseCode;
    @XmlElement(required = true)
    protected RefMessage message;

    /**
     * Ruft den Wert der responseCode-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link RefResponseCode }
     *     
     */
    public RefResponseCode getResponseCode() {
        // Null when the element was missing. required = true is not enforced when unmarshalling
        // without a schema.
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
