/**
 * Binds the XML classes of this package to one schema namespace with prefix mr.
 */
@XmlSchema(namespace = "http://www.bos-bremen.de/xsd/registry", xmlns = @XmlNs(namespaceURI = "http://www.bos-bremen.de/xsd/registry", prefix = "mr"))
package de.dalrefen.gov2.jca_provider.ocf.registry.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
