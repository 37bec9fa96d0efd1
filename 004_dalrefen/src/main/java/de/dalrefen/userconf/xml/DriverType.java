/*
 * JAXB binding for one driver: its name, one of the SCDriverTypes constants, followed by its
 * enabled flag. Field access means JAXB reads and writes the two fields directly, not through the
 * accessors.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One driver and whether it is used.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriverType", propOrder = {
    "name",
    "enabled"
})
public class DriverType {

    protected SCDriverTypes name;
    // A flag that is never set stays false.
    protected boolean enabled;

    public SCDriverTypes getName() {
        return name;
    }

    public void setName(SCDriverTypes value) {
        this.name = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

}
