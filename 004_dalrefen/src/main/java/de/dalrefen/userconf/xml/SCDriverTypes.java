package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The kinds of smart-card driver.
 */
@XmlType(name = "SCDriverTypes")
@XmlEnum
public enum SCDriverTypes {
    PCSC, CTAPI, SICCT, OCF
}
