package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * How far an integrated call runs the process's steps without the user.
 */
@XmlType(name = "processPolicy", namespace = "drariren")
@XmlEnum
public enum ProcessPolicy
{
	firstStep, skipCompletedStep, lastStep, runProcess
}
