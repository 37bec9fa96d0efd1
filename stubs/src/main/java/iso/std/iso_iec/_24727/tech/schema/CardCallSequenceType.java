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
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardCallSequenceType")
public class CardCallSequenceType {

	@XmlElement(name = "CardCall")
	protected List<CardCallType> cardCall;

	public List<CardCallType> getCardCall() {
		if (cardCall == null) {
			cardCall = new ArrayList<CardCallType>();
		}
		return cardCall;
	}
}
