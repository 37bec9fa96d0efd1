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
 * A group of response codes (response code templates)
 * 
 * <p>Java class for GroupResponseCodes complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GroupResponseCodes"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="type" type="ResponseCodeRaw" minOccurs="0"/&gt;
 *         &lt;element name="types" type="ResponseCodeTypes" minOccurs="0"/&gt;
 *         &lt;element name="responseCodes" type="ChoiceResponseCodes"/&gt;
 *         &lt;element name="commands" type="ChoiceCommands" minOccurs="0"/&gt;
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
@XmlType(name = "GroupResponseCodes", propOrder = {
    "name",
    "description",
    "type",
    "types",
    "responseCodes",
    "commands"
})
public class GroupResponseCodes {

    // propOrder above fixes output order. Here responseCodes precedes commands, the reverse of
    // GroupCommands. Changing a field name means changing propOrder, or JAXBContext creation
    // fails.
    protected String name;
    protected String description;
    // type holds a single ResponseCodeRaw and types holds a list of them. The schema allows
    // either, both or neither, and this class enforces no choice between them. Both stay null when
    // absent.
    protected ResponseCodeRaw type;
    protected ResponseCodeTypes types;
    // responseCodes is the only required child. JAXB does not reject null here unless a Schema
    // validates the document; a null value is simply left out on output.
    @XmlElement(required = true)
    protected ChoiceResponseCodes responseCodes;
    // Optional here, while the same field is required in GroupCommands.
    protected ChoiceCommands commands;
    // @XmlID registers this group as a target for IDREF lists. The id must be unique across every
    // ID in one document. On reading, whitespace is trimmed and collapsed, so " rc1 " becomes
    // "rc1" and matches a reference to "rc1".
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
        // No collapsing happens on this path. The value is kept and marshalled exactly as given,
        // so it must already be a single token without spaces.
        this.id = value;
    }

}
