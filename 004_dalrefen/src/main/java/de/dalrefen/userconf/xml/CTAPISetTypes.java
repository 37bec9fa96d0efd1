/*
 * JAXB list wrapper holding the CT-API entries of a terminal.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * CT-API settings of a terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CTAPISetTypes", propOrder = {
    "set"
})
public class CTAPISetTypes {

    protected List<CTAPISetType> set;

    public List<CTAPISetType> getSet() {
        // Created on first access, so callers never get null and can add entries straight into
        // this object's list.
        if (set == null) {
            set = new ArrayList<CTAPISetType>();
        }
        return this.set;
    }

}
