package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * SICCT access of a terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SICCTType", propOrder = {

})
public class SICCTType extends BaseType {


}
