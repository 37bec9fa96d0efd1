package de.dalrefen.basecard.codes.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ChangedCommandMessages complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ChangedCommandMessages"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="changedMessage" type="ChangedCommandMessage" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangedCommandMessages", propOrder = {
    "changedMessage"
})
public class ChangedCommandMessages {

    // Each list entry becomes one changedMessage element, in list order. required = true is only a
    // schema hint, and an empty list writes no element at all.
    @XmlElement(required = true)
    protected List<ChangedCommandMessage> changedMessage;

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
     * {@link ChangedCommandMessage }
     * 
     * 
     */
    public List<ChangedCommandMessage> getChangedMessage() {
        // Lazy creation means this getter never returns null, and additions go straight into this
        // object. There is no setter to swap the list.
        if (changedMessage == null) {
            changedMessage = new ArrayList<ChangedCommandMessage>();
        }
        return this.changedMessage;
    }

}
