package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Collection of message codes, commands and response codes
 * 
 * <p>Java class for Elements complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Elements"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="messages" type="Messages" minOccurs="0"/&gt;
 *         &lt;element name="commands" type="Commands" minOccurs="0"/&gt;
 *         &lt;element name="responseCodes" type="ResponseCodes" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Elements", propOrder = {
    "messages",
    "commands",
    "responseCodes"
})
public class Elements {

    // All three children are optional and stay null when their element is absent, so check each
    // before descending. propOrder above fixes output order as messages, commands, responseCodes.
    // Every field must be named there, or JAXBContext creation fails with an annotation error.
    protected Messages messages;
    protected Commands commands;
    protected ResponseCodes responseCodes;

    /**
     * Gets the value of the messages property.
     * 
     * @return
     *     possible object is
     *     {@link Messages }
     *     
     */
    public Messages getMessages() {
        return messages;
    }

    /**
     * Sets the value of the messages property.
     * 
     * @param value
     *     allowed object is
     *     {@link Messages }
     *     
     */
    public void setMessages(Messages value) {
        this.messages = value;
    }

    /**
     * Gets the value of the commands property.
     * 
     * @return
     *     possible object is
     *     {@link Commands }
     *     
     */
    public Commands getCommands() {
        return commands;
    }

    /**
     * Sets the value of the commands property.
     * 
     * @param value
     *     allowed object is
     *     {@link Commands }
     *     
     */
    public void setCommands(Commands value) {
        this.commands = value;
    }

    /**
     * Gets the value of the responseCodes property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseCodes }
     *     
     */
    public ResponseCodes getResponseCodes() {
        return responseCodes;
    }

    /**
     * Sets the value of the responseCodes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseCodes }
     *     
     */
    public void setResponseCodes(ResponseCodes value) {
        this.responseCodes = value;
    }

}
