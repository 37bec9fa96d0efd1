/**
 * Assigns the JAXB types of this package to one XML namespace and asks marshallers to write it
 * with the prefix crc.
 */
@XmlSchema(namespace = "http://www.drariren.com/basecard/codes/xml/commandResponseCodes.xsd", xmlns = @XmlNs(namespaceURI = "http://www.drariren.com/basecard/codes/xml/commandResponseCodes.xsd", prefix = "crc"))
package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
