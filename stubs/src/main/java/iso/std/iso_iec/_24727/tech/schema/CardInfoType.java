/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardInfoType")
public class CardInfoType {

	@XmlElement(name = "CardType")
	protected CardTypeType cardType;
	@XmlElement(name = "CardIdentification")
	protected CardIdentificationType cardIdentification;
	@XmlElement(name = "ApplicationCapabilities")
	protected ApplicationCapabilitiesType applicationCapabilities;

	public CardTypeType getCardType() {
		return cardType;
	}

	public CardIdentificationType getCardIdentification() {
		return cardIdentification;
	}

	public ApplicationCapabilitiesType getApplicationCapabilities() {
		return applicationCapabilities;
	}
}
