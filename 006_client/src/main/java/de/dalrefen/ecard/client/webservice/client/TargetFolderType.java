package de.dalrefen.ecard.client.webservice.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Client view of the signer's target folder type; the names are the command-line words.
 */
@XmlType(name = "targetFolderType", namespace = "drariren")
@XmlEnum
public enum TargetFolderType
{
	sameAsSourceFolder, oneSpecial
}
