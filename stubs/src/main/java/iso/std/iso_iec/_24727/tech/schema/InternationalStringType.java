/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A text with its language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InternationalStringType")
public class InternationalStringType {

	@XmlValue
	protected String value;
	@XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
	protected String lang;

	public String getValue() {
		return value;
	}
}
