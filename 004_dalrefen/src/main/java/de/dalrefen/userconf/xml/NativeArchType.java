/*
 * Binds one architecture by name to its single LibraryType; it is the innermost level under
 * NativeOSType, which holds a list of these.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The library of one architecture.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NativeArchType", propOrder = {
    "name",
    "library"
})
public class NativeArchType {

    protected String name;
    protected LibraryType library;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Returns null when no library element was present.
    public LibraryType getLibrary() {
        return library;
    }

    public void setLibrary(LibraryType value) {
        this.library = value;
    }

}
