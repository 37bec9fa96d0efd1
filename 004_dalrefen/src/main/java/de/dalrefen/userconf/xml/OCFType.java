package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * OpenCard access of a terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCFType", propOrder = {

})
public class OCFType extends BaseType {


}
