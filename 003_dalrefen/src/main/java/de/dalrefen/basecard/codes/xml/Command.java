/*
 * Binds the Command element of the response code catalogue through JAXB field access. Name,
 * description and response codes are written in that order, on top of CommandRaw, and a required
 * id attribute lets other elements refer to the command.
 */
package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for Command complex type: a command of the catalogue with name, description and the
 * response codes it accepts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Command", propOrder = {
    "name",
    "description",
    "responseCodes"
})
public class Command extends CommandRaw {

    protected String name;
    protected String description;
    protected ChoiceResponseCodes responseCodes;
    // CollapsedStringAdapter trims the id and collapses inner whitespace before it is stored;
    // @XmlID makes the id the key for IDREF references, so it must be unique in the document.
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String id;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public ChoiceResponseCodes getResponseCodes() {
        return responseCodes;
    }

    // Setters store values as given; with FIELD access JAXB reads and writes the fields directly,
    // not through these methods.
    public void setResponseCodes(ChoiceResponseCodes value) {
        this.responseCodes = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
