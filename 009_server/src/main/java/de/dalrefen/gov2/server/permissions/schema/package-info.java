/**
 * Binds every JAXB class in this package to one XML namespace, with qualified element names.
 */
@XmlSchema(namespace = "http:/www.dalrefen.de/GovCommon_Permission/2011/05", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dalrefen.gov2.server.permissions.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
