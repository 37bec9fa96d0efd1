package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java-Klasse für TerminalsType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TerminalsType", propOrder = {
    "terminal"
})
public class TerminalsType {

    // Stays null until getTerminal is first called. Entries keep document order, and an empty list
    // writes no terminal elements.
    protected List<TerminalType> terminal;

    /**
     * Gets the value of the terminal property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the terminal property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTerminal().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TerminalType }
     * 
     * 
     */
    public List<TerminalType> getTerminal() {
        // Created lazily so callers always get a list they can add to, even when the XML had no
        // terminal elements.
        if (terminal == null) {
            terminal = new ArrayList<TerminalType>();
        }
        return this.terminal;
    }

}
