package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * PC/SC access of a terminal (name is the PC/SC reader name or its prefix).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PCSCType", propOrder = {

})
public class PCSCType extends BaseType {


}
