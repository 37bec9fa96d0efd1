/**
 * Binds every class in this package to one XML namespace; QUALIFIED means nested elements such as
 * Job or Property must carry that namespace too.
 */
@XmlSchema(namespace = "de.dalrefen.gov2.server.admin.global.configuration", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dalrefen.gov2.server.global.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
