package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Where results are written: beside each source or in one folder.
 */
@XmlType(name = "targetFolderType", namespace = "drariren")
@XmlEnum
public enum TargetFolderType
{
	sameAsSourceFolder, oneSpecial
}
