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
@XmlType(name = "DataMaskType")
public class DataMaskType {

	@XmlElement(name = "Tag", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] tag;
	@XmlElement(name = "MatchingData")
	protected MatchingDataType matchingData;
	@XmlElement(name = "DataObject")
	protected DataMaskType dataObject;

	public byte[] getTag() {
		return tag;
	}

	public MatchingDataType getMatchingData() {
		return matchingData;
	}

	public DataMaskType getDataObject() {
		return dataObject;
	}
}
