package de.dalrefen.ecard.client.webservice.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Client view of the signer's process policy; the names are the command-line words.
 */
@XmlType(name = "processPolicy", namespace = "drariren")
@XmlEnum
public enum ProcessPolicy
{
	firstStep, skipCompletedStep, lastStep, runProcess
}
