package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseCodes", propOrder = {
    "responseCode"
})
public class ResponseCodes {

    // Required in the schema, but the list starts as null and is only created on first access.
    @XmlElement(required = true)
    protected List<ResponseCode> responseCode;

    /**
     * Gets the value of the responseCode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the responseCode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResponseCode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ResponseCode }
     * 
     * 
     */
    public List<ResponseCode> getResponseCode() {
        // Created on demand so callers never see null. No responseCode elements on read gives an
        // empty list, and an empty list writes no elements.
        if (responseCode == null) {
            responseCode = new ArrayList<ResponseCode>();
        }
        return this.responseCode;
    }

}
