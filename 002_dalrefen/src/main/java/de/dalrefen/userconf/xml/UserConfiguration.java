package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "smartcard"
})
@XmlRootElement(name = "userConfiguration")
public class UserConfiguration {

    // This anonymous type is the document root, userConfiguration. If the XML has no smartcard
    // element, this stays null and nothing is written back for it.
    protected SCConfiguration smartcard;

    /**
     * Ruft den Wert der smartcard-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link SCConfiguration }
     *     
     */
    public SCConfiguration getSmartcard() {
        return smartcard;
    }

    /**
     * Legt den Wert der smartcard-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link SCConfiguration }
     *     
     */
    public void setSmartcard(SCConfiguration value) {
        this.smartcard = value;
    }

}
