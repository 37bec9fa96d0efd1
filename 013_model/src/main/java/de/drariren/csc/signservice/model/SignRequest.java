package de.drariren.csc.signservice.model;

import de.drariren.csc.config.xml.sign.SignOptionsType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the fields directly, so the lazy list creation in the
 * getter is skipped while marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "dataToBeSigned", "signOptions" })
@XmlRootElement(name = "SignRequest")
public class SignRequest
{

    // The required flags are not enforced by this class. An empty list or null options can still
    // reach callers.
    @XmlElement(required = true)
    protected List<byte[]> dataToBeSigned;

    @XmlElement(required = true)
    protected SignOptionsType signOptions;

    /**
     * Gets the value of the dataToBeSigned property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dataToBeSigned property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDataToBeSigned().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link byte[]}
     * 
     * 
     */
    public List<byte[]> getDataToBeSigned()
    {
        if (dataToBeSigned == null)
        {
            // Created on demand, so the getter never returns null, even when the input had no
            // entries.
            dataToBeSigned = new ArrayList<>();
        }
        return this.dataToBeSigned;
    }

    /**
     * Gets the value of the signOptions property.
     * 
     * @return
     *     possible object is
     *     {@link SignOptionsType }
     *     
     */
    public SignOptionsType getSignOptions()
    {
        // This is null if the value was never set or was absent from the input. No default is
        // supplied.
        return signOptions;
    }

    /**
     * Sets the value of the signOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignOptionsType }
     *     
     */
    public void setSignOptions(SignOptionsType value)
    {
        this.signOptions = value;
    }

}
