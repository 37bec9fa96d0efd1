package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Yes, no, or the configured default.
 */
@XmlType(name = "booleanTriState", namespace = "drariren")
@XmlEnum
public enum BooleanTriState
{
	TRUE, FALSE, DEFAULT
}
