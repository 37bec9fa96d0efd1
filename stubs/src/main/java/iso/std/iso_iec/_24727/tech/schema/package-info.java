/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:iso:std:iso-iec:24727:tech:schema", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package iso.std.iso_iec._24727.tech.schema;
