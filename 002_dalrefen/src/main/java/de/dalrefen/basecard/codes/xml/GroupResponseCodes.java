package de.dalrefen.basecard.codes.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Field access: JAXB reads and writes the fields directly, so logic added to the getters or
 * setters below is skipped during marshalling and unmarshalling. propOrder fixes the element order
 * on output, so reordering it changes the XML written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupResponseCodes", propOrder = {
    "name",
    "description",
    "type",
    "types",
    "responseCodes",
    "commands"
})
public class GroupResponseCodes {

    // Optional element. Null means it was absent, and it is then left out when marshalling.
    protected String name;
    protected String description;
    // The single type and the types wrapper are separate optional elements. Either, both or
    // neither may be set.
    protected ResponseCodeRaw type;
    protected ResponseCodeTypes types;
    // The schema marks this element required, but nothing in this class stops the field from being
    // null. Set it before writing.
    @XmlElement(required = true)
    protected ChoiceResponseCodes responseCodes;
    protected ChoiceCommands commands;
    // Key that XmlIDREF lists in the Ref and Refs types resolve against, so it must be unique
    // within one document. CollapsedStringAdapter trims and collapses whitespace on read, e.g. " g
    // 1 " becomes "g 1".
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String id;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseCodeRaw }
     *     
     */
    public ResponseCodeRaw getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseCodeRaw }
     *     
     */
    public void setType(ResponseCodeRaw value) {
        this.type = value;
    }

    /**
     * Gets the value of the types property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseCodeTypes }
     *     
     */
    public ResponseCodeTypes getTypes() {
        return types;
    }

    /**
     * Sets the value of the types property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseCodeTypes }
     *     
     */
    public void setTypes(ResponseCodeTypes value) {
        this.types = value;
    }

    /**
     * Gets the value of the responseCodes property.
     * 
     * @return
     *     possible object is
     *     {@link ChoiceResponseCodes }
     *     
     */
    public ChoiceResponseCodes getResponseCodes() {
        return responseCodes;
    }

    /**
     * Sets the value of the responseCodes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChoiceResponseCodes }
     *     
     */
    public void setResponseCodes(ChoiceResponseCodes value) {
        this.responseCodes = value;
    }

    /**
     * Gets the value of the commands property.
     * 
     * @return
     *     possible object is
     *     {@link ChoiceCommands }
     *     
     */
    public ChoiceCommands getCommands() {
        return commands;
    }

    /**
     * Sets the value of the commands property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChoiceCommands }
     *     
     */
    public void setCommands(ChoiceCommands value) {
        this.commands = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
