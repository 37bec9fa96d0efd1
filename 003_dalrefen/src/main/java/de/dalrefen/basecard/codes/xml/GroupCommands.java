package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * A group of commands (smart card command template)
 * 
 * <p>Java class for GroupCommands complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GroupCommands"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="type" type="CommandRaw" minOccurs="0"/&gt;
 *         &lt;element name="types" type="CommandTypes" minOccurs="0"/&gt;
 *         &lt;element name="commands" type="ChoiceCommands"/&gt;
 *         &lt;element name="responseCodes" type="ChoiceResponseCodes" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupCommands", propOrder = {
    "name",
    "description",
    "type",
    "types",
    "commands",
    "responseCodes"
})
public class GroupCommands {

    // propOrder above fixes element order on output. Adding, removing or renaming a field here
    // means updating propOrder too, or JAXBContext creation fails.
    protected String name;
    protected String description;
    // type holds a single CommandRaw and types holds a list of them. The schema allows either,
    // both or neither, and nothing in this class chooses between them. Both stay null when absent.
    protected CommandRaw type;
    protected CommandTypes types;
    // commands is the only required child. A null value is not rejected at runtime unless a Schema
    // validates the document; it is simply omitted when marshalling.
    @XmlElement(required = true)
    protected ChoiceCommands commands;
    // Optional, unlike commands. It comes after commands here, the reverse of the order in
    // GroupResponseCodes.
    protected ChoiceResponseCodes responseCodes;
    // @XmlID makes this group a target for the IDREF lists in the Ref classes. The value must be
    // unique among all IDs in one document. CollapsedStringAdapter trims and collapses whitespace
    // when reading, so " grp1 " becomes "grp1" and matches a reference written as "grp1".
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
     *     {@link CommandRaw }
     *     
     */
    public CommandRaw getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandRaw }
     *     
     */
    public void setType(CommandRaw value) {
        this.type = value;
    }

    /**
     * Gets the value of the types property.
     * 
     * @return
     *     possible object is
     *     {@link CommandTypes }
     *     
     */
    public CommandTypes getTypes() {
        return types;
    }

    /**
     * Sets the value of the types property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandTypes }
     *     
     */
    public void setTypes(CommandTypes value) {
        this.types = value;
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
        // The adapter collapses whitespace only when unmarshalling. A value set here is stored and
        // written as given, so it should already be a single token with no spaces.
        this.id = value;
    }

}
