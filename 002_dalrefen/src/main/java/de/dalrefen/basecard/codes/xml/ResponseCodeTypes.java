package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseCodeTypes", propOrder = {
    "type"
})
public class ResponseCodeTypes {

    // Required in the schema, but the list starts as null and is only created on first access.
    @XmlElement(required = true)
    protected List<ResponseCodeRaw> type;

    /**
     * Gets the value of the type property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the type property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ResponseCodeRaw }
     * 
     * 
     */
    public List<ResponseCodeRaw> getType() {
        // Created on demand so callers never see null. No type elements on read gives an empty
        // list, and an empty list writes no elements.
        if (type == null) {
            type = new ArrayList<ResponseCodeRaw>();
        }
        return this.type;
    }

}
