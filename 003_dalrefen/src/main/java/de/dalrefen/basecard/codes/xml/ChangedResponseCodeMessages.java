package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChangedResponseCodeMessages complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChangedResponseCodeMessages"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="changedMessage" type="ChangedResponseCodeMessage" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangedResponseCodeMessages", propOrder = {
    "changedMessage"
})
public class ChangedResponseCodeMessages {

    // Every entry becomes one changedMessage element in list order. Its entries hold a command and
    // a message. ChangedCommandMessages uses the same element name for entries holding a response
    // code and a message.
    @XmlElement(required = true)
    protected List<ChangedResponseCodeMessage> changedMessage;

    /**
     * Gets the value of the changedMessage property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the changedMessage property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChangedMessage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ChangedResponseCodeMessage }
     * 
     * 
     */
    public List<ChangedResponseCodeMessage> getChangedMessage() {
        // The list is created on first use, so this never returns null. Changes to the returned
        // list change this object directly.
        if (changedMessage == null) {
            changedMessage = new ArrayList<ChangedResponseCodeMessage>();
        }
        return this.changedMessage;
    }

}
