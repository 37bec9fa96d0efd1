/*
 * Binds the list of message elements of a messages block.
 */
package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for Messages complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Messages", propOrder = {
    "message"
})
public class Messages {

    @XmlElement(required = true)
    protected List<Message> message;

    public List<Message> getMessage() {
        // Created lazily on first access, so getMessage never returns null; with no setter,
        // callers add entries to the returned live list.
        if (message == null) {
            message = new ArrayList<Message>();
        }
        return this.message;
    }
}
