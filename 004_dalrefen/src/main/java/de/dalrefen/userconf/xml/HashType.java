/*
 * JAXB binding for one hash entry: the algorithm name, then the value. Both are kept as plain
 * strings, with no check that the value is hex or that it fits the algorithm.
 */
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One hash value (hex) and its algorithm.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HashType", propOrder = {
    "algorithm",
    "value"
})
public class HashType {

    protected String algorithm;
    protected String value;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String value) {
        this.algorithm = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
