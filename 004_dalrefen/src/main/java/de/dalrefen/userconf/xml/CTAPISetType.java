/*
 * JAXB binding of one CT-API entry in the user configuration: the native driver library, the port
 * and the terminal number, bound field by field in that element order.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One CT-API setting: driver library, port and terminal number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CTAPISetType", propOrder = {
    "library",
    "port",
    "ctn"
})
public class CTAPISetType {

    protected RefsNative library;
    // Primitive ints, so an absent element leaves 0 and cannot be told apart from an explicit 0.
    protected int port;
    protected int ctn;

    public RefsNative getLibrary() {
        return library;
    }

    public void setLibrary(RefsNative value) {
        this.library = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public int getCtn() {
        return ctn;
    }

    public void setCtn(int value) {
        this.ctn = value;
    }

}
