package de.dalrefen.basecard.codes.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of exception mapping with a base exception, so all list entries can have 
 * shorter exception class names (without package-name).
 * 
 * <p>Java-Klasse für mappingsExceptions complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="mappingsExceptions"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mappingException" type="mappingException" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="context" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="baseExceptionClassname" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mappingException"
})
@XmlRootElement(name = "mappingsExceptions")
public class MappingsExceptions {

    // This field has no annotation, so it maps to child elements named after the field, and
    // renaming it changes the XML. The attribute names below are fixed by their annotations
    // instead. The empty type name makes the type anonymous, and this class alone is marked as a
    // root element here.
    protected List<MappingException> mappingException;
    @XmlAttribute(name = "context", required = true)
    protected String context;
    @XmlAttribute(name = "baseExceptionClassname", required = true)
    protected String baseExceptionClassname;

    /**
     * Gets the value of the mappingException property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mappingException property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMappingException().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MappingException }
     * 
     * 
     */
    public List<MappingException> getMappingException() {
        // Created on first access so callers never get null. Unmarshalling fills this same list.
        if (mappingException == null) {
            mappingException = new ArrayList<MappingException>();
        }
        // The live list is returned. An empty list marshals no mappingException element at all,
        // even though the schema asks for at least one.
        return this.mappingException;
    }

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContext(String value) {
        this.context = value;
    }

    /**
     * Gets the value of the baseExceptionClassname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBaseExceptionClassname() {
        return baseExceptionClassname;
    }

    /**
     * Sets the value of the baseExceptionClassname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBaseExceptionClassname(String value) {
        this.baseExceptionClassname = value;
    }

}
