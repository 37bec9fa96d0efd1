/**
 * Binds this package's JAXB types to the certificate-request namespace, qualifies local elements,
 * and suggests the prefix mcr.
 */
@XmlSchema(namespace = "http://www.dalrefen.de/CertificateRequest", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dalrefen.de/CertificateRequest", prefix = "mcr"))
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
