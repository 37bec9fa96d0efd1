/*
 * Binds a status word pattern as four optional byte arrays: mask, code, min and max. They are
 * written in that order and held without checks on their length or consistency.
 */
package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for ResponseCodeCode complex type: the status word (code), optionally under a mask or
 * as range min..max.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseCodeCode", propOrder = {
    "mask",
    "code",
    "min",
    "max"
})
public class ResponseCodeCode {

    // HexBinaryAdapter turns the hexBinary text into bytes, two hex digits per byte; e.g. "6A82"
    // becomes the two bytes 0x6A and 0x82.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] mask;
    // The same hex conversion applies to code, min and max; an absent element leaves its field
    // null.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] code;
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] min;
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] max;

    // Getters return the stored array itself, so a caller that changes it changes this object.
    public byte[] getMask() {
        return mask;
    }

    // Setters keep the caller's array without copying it.
    public void setMask(byte[] value) {
        this.mask = value;
    }

    public byte[] getCode() {
        return code;
    }

    public void setCode(byte[] value) {
        this.code = value;
    }

    public byte[] getMin() {
        return min;
    }

    public void setMin(byte[] value) {
        this.min = value;
    }

    public byte[] getMax() {
        return max;
    }

    public void setMax(byte[] value) {
        this.max = value;
    }
}
