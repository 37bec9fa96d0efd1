/*
 * Signer.sign stores the chosen constant's name as the SIGNATURE_TYPE property; null sets nothing.
 */
package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Format of the signatures made.
 */
@XmlType(name = "signatureType", namespace = "drariren")
@XmlEnum
public enum SignatureType
{
	DEFAULT, PKCS7, PDF, XADES
}
