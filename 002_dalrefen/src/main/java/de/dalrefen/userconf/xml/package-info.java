/**
 * Puts every JAXB class in this package into one XML namespace, marshalled with the prefix "uc".
 */
@XmlSchema(namespace = "http://www.drariren.com/userconf/xml/userConf.xsd", xmlns = @XmlNs(namespaceURI = "http://www.drariren.com/userconf/xml/userConf.xsd", prefix = "uc"))
package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
