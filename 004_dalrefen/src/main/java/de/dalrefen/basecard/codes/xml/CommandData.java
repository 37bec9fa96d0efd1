package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <!--  length or actual data. Note: when absent is "true", then the length or min/max elements are not allowed. --><p>Java class for CommandData complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CommandData">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="absent" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="length" type="{http://www.w3.org/2001/XMLSchema}hexBinary" minOccurs="0"/>
 *         &lt;element name="min" type="{http://www.w3.org/2001/XMLSchema}hexBinary" minOccurs="0"/>
 *         &lt;element name="max" type="{http://www.w3.org/2001/XMLSchema}hexBinary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommandData", propOrder = {
    "absent",
    "length",
    "min",
    "max"
})
public class CommandData {

    // Null when the element is missing from the XML, which is not the same as false. The schema
    // note says that when this is true, length, min and max must not be present. This class does
    // not check that rule, so whoever fills the object must keep it.
    protected Boolean absent;
    // Marshalled as hexBinary text through HexBinaryAdapter. The element type is String because
    // the adapter maps byte[] to String. Null omits the element.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] length;
    // min and max are the schema's alternative to a fixed length. Each is optional, and each is
    // null when absent.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] min;
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] max;

    /**
     * Gets the value of the absent property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAbsent() {
        // May return null, so check before unboxing into a boolean.
        return absent;
    }

    /**
     * Sets the value of the absent property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAbsent(Boolean value) {
        this.absent = value;
    }

    /**
     * Gets the value of the length property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getLength() {
        // Returns the stored array itself, not a copy. Changing its bytes changes this object.
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setLength(byte[] value) {
        this.length = value;
    }

    /**
     * Gets the value of the min property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getMin() {
        return min;
    }

    /**
     * Sets the value of the min property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setMin(byte[] value) {
        this.min = value;
    }

    /**
     * Gets the value of the max property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getMax() {
        return max;
    }

    /**
     * Sets the value of the max property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setMax(byte[] value) {
        this.max = value;
    }

}
