/*
 * Binds a reference to a native library through the required ref attribute. Because it is
 * @XmlIDREF, JAXB resolves it to the object whose @XmlID matches, such as a NativeType.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference to a native library.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefsNative", propOrder = {

})
public class RefsNative {

    // Typed Object, so the setter accepts any instance; on output JAXB writes the referenced
    // object's id.
    @XmlAttribute(name = "ref", required = true)
    @XmlIDREF
    protected Object ref;

    public Object getRef() {
        return ref;
    }

    public void setRef(Object value) {
        this.ref = value;
    }

}
