/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MatchingDataType")
public class MatchingDataType {

	@XmlElement(name = "Offset", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] offset;
	@XmlElement(name = "Length", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] length;
	@XmlElement(name = "MaxLength", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] maxLength;
	@XmlElement(name = "MatchingRule")
	protected MatchingRuleType matchingRule;
	@XmlElement(name = "MatchingValue", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] matchingValue;
	@XmlElement(name = "Mask", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] mask;

	public byte[] getOffset() {
		return offset;
	}

	public byte[] getLength() {
		return length;
	}

	public byte[] getMaxLength() {
		return maxLength;
	}

	public MatchingRuleType getMatchingRule() {
		return matchingRule;
	}

	public byte[] getMatchingValue() {
		return matchingValue;
	}

	public byte[] getMask() {
		return mask;
	}
}
