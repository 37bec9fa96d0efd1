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
@XmlType(name = "CardIdentificationType")
public class CardIdentificationType {

	@XmlElement(name = "ATR")
	protected List<ATRType> atr;
	@XmlElement(name = "ATS")
	protected ATSType ats;
	@XmlElement(name = "CharacteristicFeature")
	protected List<CardCallSequenceType> characteristicFeature;

	public List<ATRType> getATR() {
		if (atr == null) {
			atr = new ArrayList<ATRType>();
		}
		return atr;
	}

	public ATSType getATS() {
		return ats;
	}

	public List<CardCallSequenceType> getCharacteristicFeature() {
		if (characteristicFeature == null) {
			characteristicFeature = new ArrayList<CardCallSequenceType>();
		}
		return characteristicFeature;
	}
}
