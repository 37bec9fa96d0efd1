package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Abstract specifies of a smart card command
 * 
 * <p>Java class for CommandRaw complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CommandRaw"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="header" type="CommandHeader"/&gt;
 *         &lt;element name="data" type="CommandData" minOccurs="0"/&gt;
 *         &lt;element name="le" type="CommandLe" minOccurs="0"/&gt;
 *         &lt;element name="quality" type="CommandQuality" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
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
    // Listing Command here means a JAXBContext built from CommandRaw alone also knows Command. A
    // CommandRaw-typed field can then hold a Command instance and still marshal.
    Command.class
})
public class CommandRaw {

    // required only shapes the schema JAXB derives. A null header is left out when marshalling,
    // and a missing header unmarshals as null unless a Schema is set for validation.
    @XmlElement(required = true)
    protected CommandHeader header;
    // data and le are optional; either stays null when its element is absent from the XML.
    protected CommandData data;
    protected CommandLe le;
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
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the quality property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getQuality().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link CommandQuality }
     * 
     * 
     */
    public List<CommandQuality> getQuality() {
        // With field access JAXB fills this field directly, so it stays null after reading input
        // with no quality elements. Creating the list here means callers never get null. A null
        // list and an empty list both marshal to no quality elements.
        if (quality == null) {
            quality = new ArrayList<CommandQuality>();
        }
        return this.quality;
    }

}
