/*
 * Holds the repeated driver elements as a list of DriverType, kept in document order.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * The smart-card drivers (PC/SC, CT-API, SICCT, OCF).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriversType", propOrder = {
    "driver"
})
public class DriversType {

    protected List<DriverType> driver;

    // Creates the list on the first call and returns the live list, so callers add or remove
    // drivers through it; there is no setter.
    public List<DriverType> getDriver() {
        if (driver == null) {
            driver = new ArrayList<DriverType>();
        }
        return this.driver;
    }

}
