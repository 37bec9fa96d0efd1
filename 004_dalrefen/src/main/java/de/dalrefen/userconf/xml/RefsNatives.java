/*
 * Wraps a list of RefsNative entries. The field is named _native because native is a Java keyword,
 * and @XmlElement restores the element name.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * References to native libraries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefsNatives", propOrder = {
    "_native"
})
public class RefsNatives {

    @XmlElement(name = "native")
    protected List<RefsNative> _native;

    // Created on the first call and returned live, so references are added by adding entries to
    // this list.
    public List<RefsNative> getNative() {
        if (_native == null) {
            _native = new ArrayList<RefsNative>();
        }
        return this._native;
    }

}
