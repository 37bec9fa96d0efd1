/*
 * Binds a library's file name together with its HashTypes wrapper, written in that order.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A library file and its hash values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LibraryType", propOrder = {
    "file",
    "hashes"
})
public class LibraryType {

    protected String file;
    protected HashTypes hashes;

    public String getFile() {
        return file;
    }

    public void setFile(String value) {
        this.file = value;
    }

    // Unlike the list getters, this returns null when no hashes element was read or set; nothing
    // is created here.
    public HashTypes getHashes() {
        return hashes;
    }

    public void setHashes(HashTypes value) {
        this.hashes = value;
    }

}
