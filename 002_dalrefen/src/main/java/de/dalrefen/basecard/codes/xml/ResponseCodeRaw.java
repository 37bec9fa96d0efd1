package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseCodeRaw", propOrder = {
    "code",
    "quality"
})
@XmlSeeAlso({
    ResponseCode.class
})
public class ResponseCodeRaw {

    // Required in the schema, but nothing here stops it from being null. Set it before writing.
    @XmlElement(required = true)
    protected ResponseCodeCode code;
    // Optional. It is written as the plain constant name, and null leaves the element out.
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
