package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResponseCodeQuality")
@XmlEnum
public enum ResponseCodeQuality {


    /**
     * SUCCESS indicates a successful execution
     * 
     */
    SUCCESS,

    /**
     * WARNING indicates potential problems
     * 
     */
    WARNING,

    /**
     * ERROR_EXECUTION indicates an error during execution
     * 
     */
    ERROR_EXECUTION,

    /**
     * ERROR_CHECKING indicates an error while checking
     * 
     */
    ERROR_CHECKING;

    /**
     * The XML text is exactly the constant name, e.g. "WARNING", so renaming a constant changes
     * the XML.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for unknown or differently cased text and
     * NullPointerException for null.
     */
    public static ResponseCodeQuality fromValue(String v) {
        return valueOf(v);
    }

}
