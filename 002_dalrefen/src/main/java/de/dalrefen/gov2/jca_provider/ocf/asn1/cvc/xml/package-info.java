/**
 * Makes the package's elements namespace-qualified in the CertificateRequest namespace and binds
 * that namespace to the prefix mcr when marshalling.
 */
@XmlSchema(namespace = "http://www.dalrefen.de/CertificateRequest", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dalrefen.de/CertificateRequest", prefix = "mcr"))
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
