package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * Container for the objects that are either part of the certificate extensions
 * but are not part of the certificate descriptors (AdditionalData)
 * or are outside the certificate container (AdditionalDataOutside)
 * 
 * 
 * <p>Java-Klasse für AdditionalDataType complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="AdditionalDataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;element name="chr" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="car" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="chat" type="{http://www.w3.org/2001/XMLSchema}hexBinary"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalDataType", propOrder = {
    "chr",
    "car",
    "chat"
})
public class AdditionalDataType {

    // With FIELD access, JAXB binds these fields directly, not the getters. The field names are
    // the XML element names, and renaming one changes the document.
    protected String chr;
    protected String car;
    // The adapter turns the bytes into a hex string and back, so the element is declared as
    // String. A value such as {0x0A, 0xFF} is written as "0AFF".
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] chat;

    /**
     * Ruft den Wert der chr-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChr() {
    		// The schema allows only one of chr, car and chat (a choice), but this class does not
    		// enforce that. Several may be set at once.
    		return chr;
    }

    /**
     * Legt den Wert der chr-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChr(String value) {
        this.chr = value;
    }

    /**
     * Ruft den Wert der car-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCar() {
        return car;
    }

    /**
     * Legt den Wert der car-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCar(String value) {
        this.car = value;
    }

    /**
     * Ruft den Wert der chat-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public byte[] getChat() {
        // Returns the stored array itself, so changes by the caller affect this object.
        return chat;
    }

    /**
     * Legt den Wert der chat-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChat(byte[] value) {
	// Stores the caller's array reference without copying.
	this.chat = value;
    }

}
