package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of references by ID held in a single attribute. The type has no child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefsResponseCodes")
public class RefsResponseCodes {

    /**
     * XmlIDREF on a List: the attribute holds whitespace-separated IDs, and on read each one
     * becomes the object carrying that ID.
     */
    @XmlAttribute(name = "refs", required = true)
    @XmlIDREF
    protected List<Object> refs;

    /**
     * Gets the value of the refs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the refs property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRefs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getRefs() {
        // Created on demand so callers never see null. Entries must have a non-null XmlID to be
        // written.
        if (refs == null) {
            refs = new ArrayList<Object>();
        }
        return this.refs;
    }

}
