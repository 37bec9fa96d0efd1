package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <!--  The raw transmission data (just the response code as hex). --><p>Java class for ResponseCodeRaw complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ResponseCodeRaw">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="code" type="ResponseCodeCode"/>
 *         &lt;element name="quality" type="ResponseCodeQuality" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseCodeRaw", propOrder = {
    "code",
    "quality"
})
@XmlSeeAlso({
    // Makes a JAXB context built from this class also know ResponseCode.
    ResponseCode.class
})
public class ResponseCodeRaw {

    // code is mandatory. quality holds at most one value here, not a list as in CommandRaw, and is
    // null when absent.
    @XmlElement(required = true)
    protected ResponseCodeCode code;
    @XmlSchemaType(name = "string")
    protected ResponseCodeQuality quality;

    /**
     * Gets the value of the code property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseCodeCode }
     *     
     */
    public ResponseCodeCode getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseCodeCode }
     *     
     */
    public void setCode(ResponseCodeCode value) {
        this.code = value;
    }

    /**
     * Gets the value of the quality property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseCodeQuality }
     *     
     */
    public ResponseCodeQuality getQuality() {
        return quality;
    }

    /**
     * Sets the value of the quality property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseCodeQuality }
     *     
     */
    public void setQuality(ResponseCodeQuality value) {
        this.quality = value;
    }

}
