/*
 * Top of the smart-card configuration, holding drivers, native libraries and terminals, bound in
 * that element order. Each part is a wrapper object whose getter returns null when its element was
 * missing, while the lists inside those wrappers are created on demand.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Smart-card part of the user configuration: drivers, native libraries and terminals.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SCConfiguration", propOrder = {
    "drivers",
    "natives",
    "terminals"
})
public class SCConfiguration {

    protected DriversType drivers;
    protected NativesType natives;
    protected TerminalsType terminals;

    // Nothing is created lazily here, so callers must check for null or call setDrivers first.
    public DriversType getDrivers() {
        return drivers;
    }

    public void setDrivers(DriversType value) {
        this.drivers = value;
    }

    public NativesType getNatives() {
        return natives;
    }

    public void setNatives(NativesType value) {
        this.natives = value;
    }

    public TerminalsType getTerminals() {
        return terminals;
    }

    public void setTerminals(TerminalsType value) {
        this.terminals = value;
    }

}
