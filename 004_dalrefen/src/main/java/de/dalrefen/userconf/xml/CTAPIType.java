/*
 * JAXB binding of a terminal's CT-API access, adding a list of CT-API entries to what BaseType
 * holds.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * CT-API access of a terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CTAPIType", propOrder = {
    "sets"
})
public class CTAPIType extends BaseType {

    protected CTAPISetTypes sets;

    // Null when the element was absent, unlike the lazily created list inside CTAPISetTypes.
    public CTAPISetTypes getSets() {
        return sets;
    }

    public void setSets(CTAPISetTypes value) {
        this.sets = value;
    }

}
