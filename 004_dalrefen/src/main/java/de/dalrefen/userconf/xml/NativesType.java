/*
 * Holds the list of native libraries. The Java field is named _native because native is a reserved
 * word, and @XmlElement maps it back to the element name native.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * Native libraries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NativesType", propOrder = {
    "_native"
})
public class NativesType {

    @XmlElement(name = "native")
    protected List<NativeType> _native;

    // Creates the list on the first call and returns it live.
    public List<NativeType> getNative() {
        if (_native == null) {
            _native = new ArrayList<NativeType>();
        }
        return this._native;
    }

}
