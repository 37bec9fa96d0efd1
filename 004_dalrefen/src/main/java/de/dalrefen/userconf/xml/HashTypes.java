/*
 * Wraps the repeated hash elements of one file as a list of HashType.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * Hash values of a file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HashTypes", propOrder = {
    "hash"
})
public class HashTypes {

    protected List<HashType> hash;

    // Creates the list lazily and returns the live instance; an absent element leaves the field
    // null until this is called.
    public List<HashType> getHash() {
        if (hash == null) {
            hash = new ArrayList<HashType>();
        }
        return this.hash;
    }

}
