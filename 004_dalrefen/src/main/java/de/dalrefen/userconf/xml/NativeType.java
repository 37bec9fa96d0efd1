/*
 * Binds one native library: a name and its per-OS entries, plus a required id attribute. The id is
 * declared @XmlID, so RefsNative elements elsewhere in the document can point at this object
 * through their ref attribute, which JAXB resolves to this instance on unmarshalling.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * A native library per operating system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NativeType", propOrder = {
    "name",
    "os"
})
public class NativeType {

    protected String name;
    protected List<NativeOSType> os;
    // The adapter collapses whitespace in the id before it serves as the key, and ids must be
    // unique in the document for references to resolve.
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String id;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Created lazily and returned live.
    public List<NativeOSType> getOs() {
        if (os == null) {
            os = new ArrayList<NativeOSType>();
        }
        return this.os;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
