/*
 * Maps each signature format to its XML string, which JAXB uses through @XmlEnumValue and
 * fromValue uses to look constants up.
 */
package de.drariren.csc.signservice.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SignatureFormat.
 *
 */
@XmlType(name = "SignatureFormat")
@XmlEnum
public enum SignatureFormat
{
    @XmlEnumValue("ASiC/CMS")
    ASIC_C_AD_ES("ASiC/CMS"),
    @XmlEnumValue("ASiC/XML")
    ASIC_X_AD_ES("ASiC/XML"),
    @XmlEnumValue("CMS")
    C_AD_ES("CMS"),
    @XmlEnumValue("PDF")
    P_AD_ES("PDF"),
    @XmlEnumValue("RAW")
    RAW("RAW"),
    @XmlEnumValue("RAW/BATCH")
    RAW_BATCH("RAW/BATCH"),
    @XmlEnumValue("XML")
    X_AD_ES("XML");

    private final String value;

    SignatureFormat(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match: "RAW/BATCH" gives RAW_BATCH, while
     * "raw" or null throws IllegalArgumentException carrying the input as its message.
     */
    public static SignatureFormat fromValue(String v)
    {
        for (SignatureFormat c : SignatureFormat.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
