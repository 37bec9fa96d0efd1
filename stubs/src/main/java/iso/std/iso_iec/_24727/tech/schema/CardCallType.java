/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardCallType")
public class CardCallType {

	@XmlElement(name = "CommandAPDU", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] commandAPDU;
	@XmlElement(name = "ResponseAPDU")
	protected List<ResponseAPDUType> responseAPDU;

	public byte[] getCommandAPDU() {
		return commandAPDU;
	}

	public List<ResponseAPDUType> getResponseAPDU() {
		if (responseAPDU == null) {
			responseAPDU = new ArrayList<ResponseAPDUType>();
		}
		return responseAPDU;
	}
}
