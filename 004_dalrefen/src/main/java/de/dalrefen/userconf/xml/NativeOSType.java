/*
 * Binds one operating system by name and the architectures under it, each a NativeArchType, so a
 * native library is found by OS name and then by architecture name.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * The library of one operating system, per architecture.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NativeOSType", propOrder = {
    "name",
    "arch"
})
public class NativeOSType {

    protected String name;
    protected List<NativeArchType> arch;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Creates the arch list on the first call and returns it live; changes made to it are what
    // JAXB writes out.
    public List<NativeArchType> getArch() {
        if (arch == null) {
            arch = new ArrayList<NativeArchType>();
        }
        return this.arch;
    }

}
