/*
 * Binds a catalogue response code through JAXB field access. It extends ResponseCodeRaw with name,
 * description, message and commands, written in that order, and a required id attribute that is
 * registered as an XML ID.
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
 * Java class for ResponseCode complex type: a response code of the catalogue with name,
 * description, message and the commands it belongs to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseCode", propOrder = {
    "name",
    "description",
    "message",
    "commands"
})
public class ResponseCode extends ResponseCodeRaw {

    protected String name;
    protected String description;
    protected RefMessage message;
    protected ChoiceCommands commands;
    // The id is trimmed and collapsed by CollapsedStringAdapter before it is stored; as an XML ID
    // it must be unique in the document.
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String id;

    // Accessors return and store field values as given, without copying or checks; JAXB itself
    // uses the fields directly.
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

    public RefMessage getMessage() {
        return message;
    }

    public void setMessage(RefMessage value) {
        this.message = value;
    }

    public ChoiceCommands getCommands() {
        return commands;
    }

    public void setCommands(ChoiceCommands value) {
        this.commands = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
