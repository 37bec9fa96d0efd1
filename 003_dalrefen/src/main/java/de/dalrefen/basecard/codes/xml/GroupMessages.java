/*
 * Binds a named group of messages through JAXB field access. Name, description and messages are
 * written in that order, and a required id attribute lets other elements refer to the group.
 */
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
 * Java class for GroupMessages complex type: a named group of messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupMessages", propOrder = {
    "name",
    "description",
    "messages"
})
public class GroupMessages {

    protected String name;
    protected String description;
    // required = true marks the messages element as mandatory in the schema.
    @XmlElement(required = true)
    protected Messages messages;
    // The id is trimmed and collapsed by CollapsedStringAdapter and registered as an XML ID, so it
    // must be unique within the document.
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

    // Returns the held object itself, so changes to it change this group.
    public Messages getMessages() {
        return messages;
    }

    public void setMessages(Messages value) {
        this.messages = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
