package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <!--  The raw transmission data (header, data, Le). --><p>Java class for CommandRaw complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CommandRaw">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="header" type="CommandHeader"/>
 *         &lt;element name="data" type="CommandData" minOccurs="0"/>
 *         &lt;element name="le" type="CommandLe" minOccurs="0"/>
 *         &lt;element name="quality" type="CommandQuality" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommandRaw", propOrder = {
    "header",
    "data",
    "le",
    "quality"
})
@XmlSeeAlso({
    // Makes a JAXB context built from this class also know Command.
    Command.class
})
public class CommandRaw {

    // The header is the only mandatory element. data and le stay null when they are missing from
    // the XML.
    @XmlElement(required = true)
    protected CommandHeader header;
    protected CommandData data;
    protected CommandLe le;
    // Each quality entry is written as a string. The element may repeat, and the list keeps
    // document order.
    @XmlSchemaType(name = "string")
    protected List<CommandQuality> quality;

    /**
     * Gets the value of the header property.
     * 
     * @return
     *     possible object is
     *     {@link CommandHeader }
     *     
     */
    public CommandHeader getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandHeader }
     *     
     */
    public void setHeader(CommandHeader value) {
        this.header = value;
    }

    /**
     * Gets the value of the data property.
     * 
     * @return
     *     possible object is
     *     {@link CommandData }
     *     
     */
    public CommandData getData() {
        // Null when the data element is absent.
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandData }
     *     
     */
    public void setData(CommandData value) {
        this.data = value;
    }

    /**
     * Gets the value of the le property.
     * 
     * @return
     *     possible object is
     *     {@link CommandLe }
     *     
     */
    public CommandLe getLe() {
        // Null when the le element is absent.
        return le;
    }

    /**
     * Sets the value of the le property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandLe }
     *     
     */
    public void setLe(CommandLe value) {
        this.le = value;
    }

    /**
     * Gets the value of the quality property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the quality property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQuality().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CommandQuality }
     * 
     * 
     */
    public List<CommandQuality> getQuality() {
        // Created on first access so callers never see null. A missing element and an empty list
        // look the same here.
        if (quality == null) {
            quality = new ArrayList<CommandQuality>();
        }
        // Returns the live list, not a copy. Adding to it changes what gets marshalled.
        return this.quality;
    }

}
