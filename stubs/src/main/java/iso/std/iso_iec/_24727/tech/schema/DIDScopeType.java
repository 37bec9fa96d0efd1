/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DIDScopeType")
@XmlEnum
public enum DIDScopeType {

	@XmlEnumValue("local")
	LOCAL,
	@XmlEnumValue("global")
	GLOBAL;
}
