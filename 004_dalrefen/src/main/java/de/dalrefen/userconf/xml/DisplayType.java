/*
 * JAXB binding for a terminal display's size, with field access. The columns and lines elements
 * are written in that order, and each is a plain int that reads 0 when never set.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Display of a terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayType", propOrder = {
    "columns",
    "lines"
})
public class DisplayType {

    protected int columns;
    protected int lines;

    public int getColumns() {
        return columns;
    }

    public void setColumns(int value) {
        this.columns = value;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int value) {
        this.lines = value;
    }

}
