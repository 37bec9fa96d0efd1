/**
 * Puts the XML types and root elements mapped in this package into one namespace, which JAXB
 * marshalling writes with the prefix "me".
 */
@XmlSchema(namespace = "http://www.drariren.com/basecard/codes/mapping/mappingsExceptionsCommandResponseCodes.xsd", xmlns = @XmlNs(namespaceURI = "http://www.drariren.com/basecard/codes/mapping/mappingsExceptionsCommandResponseCodes.xsd", prefix = "me"))
package de.dalrefen.basecard.codes.mapping;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
