/*
 * Holds the list of terminal references in document order.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * References to terminals.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefsTerminals", propOrder = {
    "terminal"
})
public class RefsTerminals {

    protected List<RefsTerminal> terminal;

    // Creates and returns the live list lazily; there is no setter, so entries are changed through
    // this list.
    public List<RefsTerminal> getTerminal() {
        if (terminal == null) {
            terminal = new ArrayList<RefsTerminal>();
        }
        return this.terminal;
    }

}
