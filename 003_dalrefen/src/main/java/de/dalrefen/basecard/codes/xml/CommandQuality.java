package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für CommandQuality.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;simpleType name="CommandQuality"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="TERMINAL"/&gt;
 *     &lt;enumeration value="TERMINAL_CLASS_MANDATORY"/&gt;
 *     &lt;enumeration value="TERMINAL_CLASS_OPTIONAL"/&gt;
 *     &lt;enumeration value="TERMINAL_CLASS_PROPERITARY"/&gt;
 *     &lt;enumeration value="TERMINAL_DISPLAY"/&gt;
 *     &lt;enumeration value="TERMINAL_KEYBOARD"/&gt;
 *     &lt;enumeration value="TERMINAL_PRINTER"/&gt;
 *     &lt;enumeration value="TERMINAL_BIOMETRICAL_UNIT"/&gt;
 *     &lt;enumeration value="TERMINAL_USER_INTERACTION"/&gt;
 *     &lt;enumeration value="TERMINAL_USER_INFORMATION"/&gt;
 *     &lt;enumeration value="TERMINAL_USER_REQUEST"/&gt;
 *     &lt;enumeration value="TERMINAL_VERIFY_USER_AUTHENTICATION"/&gt;
 *     &lt;enumeration value="TERMINAL_MODIFY_USER_AUTHENTICATION"/&gt;
 *     &lt;enumeration value="TERMINAL_MANAGEMENT"/&gt;
 *     &lt;enumeration value="TERMINAL_CTBCS_B1"/&gt;
 *     &lt;enumeration value="TERMINAL_CTBCS_MANDATORY"/&gt;
 *     &lt;enumeration value="TERMINAL_CTBCS_OPTIONAL"/&gt;
 *     &lt;enumeration value="TERMINAL_CTBCS_PROPERITARY"/&gt;
 *     &lt;enumeration value="CARD"/&gt;
 *     &lt;enumeration value="CARD_CLASS_MANDATORY"/&gt;
 *     &lt;enumeration value="CARD_CLASS_OPTIONAL"/&gt;
 *     &lt;enumeration value="CARD_CLASS_PROPERITARY"/&gt;
 *     &lt;enumeration value="CARD_NO_DATA_NO_RESPONSE"/&gt;
 *     &lt;enumeration value="CARD_WITH_DATA_NO_RESPONSE"/&gt;
 *     &lt;enumeration value="CARD_NO_DATA_WITH_RESPONSE"/&gt;
 *     &lt;enumeration value="CARD_WITH_DATA_WITH_RESPONSE"/&gt;
 *     &lt;enumeration value="CARD_CLASS_ISO7816_4_CASE1"/&gt;
 *     &lt;enumeration value="CARD_CLASS_ISO7816_4_CASE2"/&gt;
 *     &lt;enumeration value="CARD_CLASS_ISO7816_4_CASE3"/&gt;
 *     &lt;enumeration value="CARD_CLASS_ISO7816_4_CASE4"/&gt;
 *     &lt;enumeration value="CARD_CLASS_EXTENDED"/&gt;
 *     &lt;enumeration value="CARD_CLASS_SHORT"/&gt;
 *     &lt;enumeration value="CARD_CLASS_NO_COMMAND_CHAINING"/&gt;
 *     &lt;enumeration value="CARD_CLASS_COMMAND_CHAINING"/&gt;
 *     &lt;enumeration value="CARD_CLASS_DEFAULT_CHANNEL"/&gt;
 *     &lt;enumeration value="CARD_CLASS_ANY_CHANNEL"/&gt;
 *     &lt;enumeration value="CARD_CHANNEL"/&gt;
 *     &lt;enumeration value="CARD_STRUCTURE"/&gt;
 *     &lt;enumeration value="CARD_FILE"/&gt;
 *     &lt;enumeration value="CARD_APPLICATION"/&gt;
 *     &lt;enumeration value="CARD_DF"/&gt;
 *     &lt;enumeration value="CARD_EF"/&gt;
 *     &lt;enumeration value="CARD_PIN"/&gt;
 *     &lt;enumeration value="CARD_ARR"/&gt;
 *     &lt;enumeration value="CARD_SE"/&gt;
 *     &lt;enumeration value="CARD_KEY"/&gt;
 *     &lt;enumeration value="CARD_OBJECT"/&gt;
 *     &lt;enumeration value="CARD_NAVIGATION"/&gt;
 *     &lt;enumeration value="CARD_FILE_FLAT"/&gt;
 *     &lt;enumeration value="CARD_FILE_RECORD"/&gt;
 *     &lt;enumeration value="CARD_MANAGEMENT"/&gt;
 *     &lt;enumeration value="CARD_SET"/&gt;
 *     &lt;enumeration value="CARD_GET"/&gt;
 *     &lt;enumeration value="CARD_REQUEST"/&gt;
 *     &lt;enumeration value="CARD_MODIFY"/&gt;
 *     &lt;enumeration value="CARD_CREATE"/&gt;
 *     &lt;enumeration value="CARD_DELETE"/&gt;
 *     &lt;enumeration value="CARD_ACTIVATION"/&gt;
 *     &lt;enumeration value="CARD_CRYPTOGRAPHIC"/&gt;
 *     &lt;enumeration value="CARD_SIGNATURE_VERIFICATION"/&gt;
 *     &lt;enumeration value="CARD_SIGNATURE"/&gt;
 *     &lt;enumeration value="CARD_AUTHENTICATION"/&gt;
 *     &lt;enumeration value="CARD_ENCRYPTION"/&gt;
 *     &lt;enumeration value="CARD_DECRYPTION"/&gt;
 *     &lt;enumeration value="USER"/&gt;
 *     &lt;enumeration value="CLASS1"/&gt;
 *     &lt;enumeration value="CLASS2"/&gt;
 *     &lt;enumeration value="CLASS3"/&gt;
 *     &lt;enumeration value="CLASS4"/&gt;
 *     &lt;enumeration value="CLASS5"/&gt;
 *     &lt;enumeration value="CLASS6"/&gt;
 *     &lt;enumeration value="CLASS7"/&gt;
 *     &lt;enumeration value="CLASS8"/&gt;
 *     &lt;enumeration value="CLASS9"/&gt;
 *     &lt;enumeration value="CLASS10"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "CommandQuality")
@XmlEnum
public enum CommandQuality {

    /**
     * Each constant's XmlEnumValue, not its Java name, is the text read and written in XML. The
     * string passed to the constructor repeats it for value() and fromValue(). The two must stay
     * equal, or XML binding and fromValue will disagree.
     */
    @XmlEnumValue("TERMINAL")
    TERMINAL("TERMINAL"),
    @XmlEnumValue("TERMINAL_CLASS_MANDATORY")
    TERMINAL_CLASS_MANDATORY("TERMINAL_CLASS_MANDATORY"),
    @XmlEnumValue("TERMINAL_CLASS_OPTIONAL")
    TERMINAL_CLASS_OPTIONAL("TERMINAL_CLASS_OPTIONAL"),
    @XmlEnumValue("TERMINAL_CLASS_PROPERITARY")
    TERMINAL_CLASS_PROPERITARY("TERMINAL_CLASS_PROPERITARY"),
    @XmlEnumValue("TERMINAL_DISPLAY")
    TERMINAL_DISPLAY("TERMINAL_DISPLAY"),
    @XmlEnumValue("TERMINAL_KEYBOARD")
    TERMINAL_KEYBOARD("TERMINAL_KEYBOARD"),
    @XmlEnumValue("TERMINAL_PRINTER")
    TERMINAL_PRINTER("TERMINAL_PRINTER"),
    @XmlEnumValue("TERMINAL_BIOMETRICAL_UNIT")
    TERMINAL_BIOMETRICAL_UNIT("TERMINAL_BIOMETRICAL_UNIT"),
    @XmlEnumValue("TERMINAL_USER_INTERACTION")
    TERMINAL_USER_INTERACTION("TERMINAL_USER_INTERACTION"),
    @XmlEnumValue("TERMINAL_USER_INFORMATION")
    TERMINAL_USER_INFORMATION("TERMINAL_USER_INFORMATION"),
    @XmlEnumValue("TERMINAL_USER_REQUEST")
    TERMINAL_USER_REQUEST("TERMINAL_USER_REQUEST"),
    @XmlEnumValue("TERMINAL_VERIFY_USER_AUTHENTICATION")
    TERMINAL_VERIFY_USER_AUTHENTICATION("TERMINAL_VERIFY_USER_AUTHENTICATION"),
    @XmlEnumValue("TERMINAL_MODIFY_USER_AUTHENTICATION")
    TERMINAL_MODIFY_USER_AUTHENTICATION("TERMINAL_MODIFY_USER_AUTHENTICATION"),
    @XmlEnumValue("TERMINAL_MANAGEMENT")
    TERMINAL_MANAGEMENT("TERMINAL_MANAGEMENT"),
    /**
     * Here the Java name differs from the XML text: TERMINAL_CTBCS_B_1 is written
     * "TERMINAL_CTBCS_B1". valueOf("TERMINAL_CTBCS_B1") throws, so fromValue is the lookup to use
     * for XML text.
     */
    @XmlEnumValue("TERMINAL_CTBCS_B1")
    TERMINAL_CTBCS_B_1("TERMINAL_CTBCS_B1"),
    @XmlEnumValue("TERMINAL_CTBCS_MANDATORY")
    TERMINAL_CTBCS_MANDATORY("TERMINAL_CTBCS_MANDATORY"),
    @XmlEnumValue("TERMINAL_CTBCS_OPTIONAL")
    TERMINAL_CTBCS_OPTIONAL("TERMINAL_CTBCS_OPTIONAL"),
    @XmlEnumValue("TERMINAL_CTBCS_PROPERITARY")
    TERMINAL_CTBCS_PROPERITARY("TERMINAL_CTBCS_PROPERITARY"),
    @XmlEnumValue("CARD")
    CARD("CARD"),
    @XmlEnumValue("CARD_CLASS_MANDATORY")
    CARD_CLASS_MANDATORY("CARD_CLASS_MANDATORY"),
    @XmlEnumValue("CARD_CLASS_OPTIONAL")
    CARD_CLASS_OPTIONAL("CARD_CLASS_OPTIONAL"),
    @XmlEnumValue("CARD_CLASS_PROPERITARY")
    CARD_CLASS_PROPERITARY("CARD_CLASS_PROPERITARY"),
    @XmlEnumValue("CARD_NO_DATA_NO_RESPONSE")
    CARD_NO_DATA_NO_RESPONSE("CARD_NO_DATA_NO_RESPONSE"),
    @XmlEnumValue("CARD_WITH_DATA_NO_RESPONSE")
    CARD_WITH_DATA_NO_RESPONSE("CARD_WITH_DATA_NO_RESPONSE"),
    @XmlEnumValue("CARD_NO_DATA_WITH_RESPONSE")
    CARD_NO_DATA_WITH_RESPONSE("CARD_NO_DATA_WITH_RESPONSE"),
    /**
     * The four ISO7816 constants that follow also have Java names with extra underscores. For
     * example, CARD_CLASS_ISO_7816_4_CASE_1 stands for "CARD_CLASS_ISO7816_4_CASE1".
     */
    @XmlEnumValue("CARD_WITH_DATA_WITH_RESPONSE")
    CARD_WITH_DATA_WITH_RESPONSE("CARD_WITH_DATA_WITH_RESPONSE"),

    /**
     * Kommando ohne Daten an die Karte und Antwort ohne Daten von der Karte.
     * 
     */
    @XmlEnumValue("CARD_CLASS_ISO7816_4_CASE1")
    CARD_CLASS_ISO_7816_4_CASE_1("CARD_CLASS_ISO7816_4_CASE1"),

    /**
     * Kommando ohne Daten an die Karte und Antwort mit Daten von der Karte.
     * 
     */
    @XmlEnumValue("CARD_CLASS_ISO7816_4_CASE2")
    CARD_CLASS_ISO_7816_4_CASE_2("CARD_CLASS_ISO7816_4_CASE2"),

    /**
     * Kommando mit Daten an die Karte und Antwort ohne Daten von der Karte.
     * 
     */
    @XmlEnumValue("CARD_CLASS_ISO7816_4_CASE3")
    CARD_CLASS_ISO_7816_4_CASE_3("CARD_CLASS_ISO7816_4_CASE3"),

    /**
     * Kommando mit Daten an die Karte und Antwort mit Daten von der Karte.
     * 
     */
    @XmlEnumValue("CARD_CLASS_ISO7816_4_CASE4")
    CARD_CLASS_ISO_7816_4_CASE_4("CARD_CLASS_ISO7816_4_CASE4"),
    @XmlEnumValue("CARD_CLASS_EXTENDED")
    CARD_CLASS_EXTENDED("CARD_CLASS_EXTENDED"),
    @XmlEnumValue("CARD_CLASS_SHORT")
    CARD_CLASS_SHORT("CARD_CLASS_SHORT"),
    @XmlEnumValue("CARD_CLASS_NO_COMMAND_CHAINING")
    CARD_CLASS_NO_COMMAND_CHAINING("CARD_CLASS_NO_COMMAND_CHAINING"),
    @XmlEnumValue("CARD_CLASS_COMMAND_CHAINING")
    CARD_CLASS_COMMAND_CHAINING("CARD_CLASS_COMMAND_CHAINING"),
    @XmlEnumValue("CARD_CLASS_DEFAULT_CHANNEL")
    CARD_CLASS_DEFAULT_CHANNEL("CARD_CLASS_DEFAULT_CHANNEL"),
    @XmlEnumValue("CARD_CLASS_ANY_CHANNEL")
    CARD_CLASS_ANY_CHANNEL("CARD_CLASS_ANY_CHANNEL"),
    @XmlEnumValue("CARD_CHANNEL")
    CARD_CHANNEL("CARD_CHANNEL"),
    @XmlEnumValue("CARD_STRUCTURE")
    CARD_STRUCTURE("CARD_STRUCTURE"),
    @XmlEnumValue("CARD_FILE")
    CARD_FILE("CARD_FILE"),
    @XmlEnumValue("CARD_APPLICATION")
    CARD_APPLICATION("CARD_APPLICATION"),
    @XmlEnumValue("CARD_DF")
    CARD_DF("CARD_DF"),
    @XmlEnumValue("CARD_EF")
    CARD_EF("CARD_EF"),
    @XmlEnumValue("CARD_PIN")
    CARD_PIN("CARD_PIN"),
    @XmlEnumValue("CARD_ARR")
    CARD_ARR("CARD_ARR"),
    @XmlEnumValue("CARD_SE")
    CARD_SE("CARD_SE"),
    @XmlEnumValue("CARD_KEY")
    CARD_KEY("CARD_KEY"),
    @XmlEnumValue("CARD_OBJECT")
    CARD_OBJECT("CARD_OBJECT"),
    @XmlEnumValue("CARD_NAVIGATION")
    CARD_NAVIGATION("CARD_NAVIGATION"),
    @XmlEnumValue("CARD_FILE_FLAT")
    CARD_FILE_FLAT("CARD_FILE_FLAT"),
    @XmlEnumValue("CARD_FILE_RECORD")
    CARD_FILE_RECORD("CARD_FILE_RECORD"),
    @XmlEnumValue("CARD_MANAGEMENT")
    CARD_MANAGEMENT("CARD_MANAGEMENT"),
    @XmlEnumValue("CARD_SET")
    CARD_SET("CARD_SET"),
    @XmlEnumValue("CARD_GET")
    CARD_GET("CARD_GET"),
    @XmlEnumValue("CARD_REQUEST")
    CARD_REQUEST("CARD_REQUEST"),
    @XmlEnumValue("CARD_MODIFY")
    CARD_MODIFY("CARD_MODIFY"),
    @XmlEnumValue("CARD_CREATE")
    CARD_CREATE("CARD_CREATE"),
    @XmlEnumValue("CARD_DELETE")
    CARD_DELETE("CARD_DELETE"),
    @XmlEnumValue("CARD_ACTIVATION")
    CARD_ACTIVATION("CARD_ACTIVATION"),
    @XmlEnumValue("CARD_CRYPTOGRAPHIC")
    CARD_CRYPTOGRAPHIC("CARD_CRYPTOGRAPHIC"),
    @XmlEnumValue("CARD_SIGNATURE_VERIFICATION")
    CARD_SIGNATURE_VERIFICATION("CARD_SIGNATURE_VERIFICATION"),
    @XmlEnumValue("CARD_SIGNATURE")
    CARD_SIGNATURE("CARD_SIGNATURE"),
    @XmlEnumValue("CARD_AUTHENTICATION")
    CARD_AUTHENTICATION("CARD_AUTHENTICATION"),
    @XmlEnumValue("CARD_ENCRYPTION")
    CARD_ENCRYPTION("CARD_ENCRYPTION"),
    @XmlEnumValue("CARD_DECRYPTION")
    CARD_DECRYPTION("CARD_DECRYPTION"),
    @XmlEnumValue("USER")
    USER("USER"),
    /**
     * CLASS_1 to CLASS_10 are written "CLASS1" to "CLASS10". name() gives the Java form and
     * value() gives the XML form.
     */
    @XmlEnumValue("CLASS1")
    CLASS_1("CLASS1"),
    @XmlEnumValue("CLASS2")
    CLASS_2("CLASS2"),
    @XmlEnumValue("CLASS3")
    CLASS_3("CLASS3"),
    @XmlEnumValue("CLASS4")
    CLASS_4("CLASS4"),
    @XmlEnumValue("CLASS5")
    CLASS_5("CLASS5"),
    @XmlEnumValue("CLASS6")
    CLASS_6("CLASS6"),
    @XmlEnumValue("CLASS7")
    CLASS_7("CLASS7"),
    @XmlEnumValue("CLASS8")
    CLASS_8("CLASS8"),
    @XmlEnumValue("CLASS9")
    CLASS_9("CLASS9"),
    @XmlEnumValue("CLASS10")
    CLASS_10("CLASS10");

    /**
     * The XML text for this constant, set once by the constructor.
     */
    private final String value;

    /**
     * Runs once per constant when the enum is loaded, storing the text given in the declaration.
     */
    CommandQuality(String v) {
        value = v;
    }

    /**
     * Returns the XML form, which for some constants differs from name(). For example, CLASS_1
     * gives "CLASS1".
     */
    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive search through all constants for matching XML text. For example,
     * fromValue("CLASS1") returns CLASS_1. A value not in the list, including one in lower case or
     * with surrounding spaces, throws IllegalArgumentException with the given text as its message.
     */
    public static CommandQuality fromValue(String v) {
        // values() yields the constants in declaration order. Since every value is distinct, that
        // order does not change the result.
        for (CommandQuality c: CommandQuality.values()) {
            // The constant's own value is the receiver, so a null v does not throw here. It simply
            // matches nothing.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached only when no constant matched, including when v is null.
        throw new IllegalArgumentException(v);
    }

}
