package de.dalrefen.ecard.client.webservice.client.service.ports;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Applications the MultiClient hands ports out for.
 */
@XmlType(name = "application", namespace = "drariren.service")
@XmlEnum
public enum Application
{
	DRARIREN_INTEGRATED_SIGNER
}
