/*
 * Bound to the XML type pDFSignatureType in namespace drariren, so the constant names are the SOAP
 * values.
 */
package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of PDF signature.
 */
@XmlType(name = "pDFSignatureType", namespace = "drariren")
@XmlEnum
public enum PDFSignatureType
{
	DEFAULT, SIMPLE, ADVANCED
}
