/**
 * Binds every JAXB-mapped class in this package to one XML namespace, written with the prefix mr.
 */
@XmlSchema(namespace = "http://www.bos-bremen.de/xsd/registry", xmlns = @XmlNs(namespaceURI = "http://www.bos-bremen.de/xsd/registry", prefix = "mr"))
package de.dalrefen.gov2.jca_provider.ocf.registry.xml;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlSchema;
