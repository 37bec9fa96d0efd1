package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für Types complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Types", propOrder = {
    "pcsc",
    "ctapi",
    "sicct",
    "ocf"
})
public class Types {

    // All four are optional and independent: none, one or several may be set, and null ones are
    // omitted when marshalling. They are always written in the order pcsc, ctapi, sicct, ocf, and
    // the schema expects that order on input.
    protected PCSCType pcsc;
    protected CTAPIType ctapi;
    protected SICCTType sicct;
    protected OCFType ocf;

    /**
     * Ruft den Wert der pcsc-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link PCSCType }
     *     
     */
    public PCSCType getPcsc() {
        return pcsc;
    }

    /**
     * Legt den Wert der pcsc-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link PCSCType }
     *     
     */
    public void setPcsc(PCSCType value) {
        this.pcsc = value;
    }

    /**
     * Ruft den Wert der ctapi-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link CTAPIType }
     *     
     */
    public CTAPIType getCtapi() {
        return ctapi;
    }

    /**
     * Legt den Wert der ctapi-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link CTAPIType }
     *     
     */
    public void setCtapi(CTAPIType value) {
        this.ctapi = value;
    }

    /**
     * Ruft den Wert der sicct-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link SICCTType }
     *     
     */
    public SICCTType getSicct() {
        return sicct;
    }

    /**
     * Legt den Wert der sicct-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link SICCTType }
     *     
     */
    public void setSicct(SICCTType value) {
        this.sicct = value;
    }

    /**
     * Ruft den Wert der ocf-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link OCFType }
     *     
     */
    public OCFType getOcf() {
        return ocf;
    }

    /**
     * Legt den Wert der ocf-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link OCFType }
     *     
     */
    public void setOcf(OCFType value) {
        this.ocf = value;
    }

}
