/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the beans of this package; the root element of a card info file is CardInfo.
 */
@XmlRegistry
public class ObjectFactory {

	public static final String NAMESPACE = "urn:iso:std:iso-iec:24727:tech:schema";

	private static final QName CARD_INFO = new QName(NAMESPACE, "CardInfo");

	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = NAMESPACE, name = "CardInfo")
	public JAXBElement<CardInfoType> createCardInfo(CardInfoType value) {
		return new JAXBElement<CardInfoType>(CARD_INFO, CardInfoType.class, null, value);
	}

	public CardInfoType createCardInfoType() {
		return new CardInfoType();
	}

	public CardTypeType createCardTypeType() {
		return new CardTypeType();
	}

	public CardIdentificationType createCardIdentificationType() {
		return new CardIdentificationType();
	}

	public ApplicationCapabilitiesType createApplicationCapabilitiesType() {
		return new ApplicationCapabilitiesType();
	}

	public CardApplicationType createCardApplicationType() {
		return new CardApplicationType();
	}

	public DataSetInfoType createDataSetInfoType() {
		return new DataSetInfoType();
	}

	public PathType createPathType() {
		return new PathType();
	}

	public DIDInfoType createDIDInfoType() {
		return new DIDInfoType();
	}

	public AccessControlListType createAccessControlListType() {
		return new AccessControlListType();
	}

	public AccessRuleType createAccessRuleType() {
		return new AccessRuleType();
	}

	public SecurityConditionType createSecurityConditionType() {
		return new SecurityConditionType();
	}

	public DIDAuthenticationStateType createDIDAuthenticationStateType() {
		return new DIDAuthenticationStateType();
	}

	public DifferentialIdentityType createDifferentialIdentityType() {
		return new DifferentialIdentityType();
	}

	public DIDMarkerType createDIDMarkerType() {
		return new DIDMarkerType();
	}

	public CryptoMarkerType createCryptoMarkerType() {
		return new CryptoMarkerType();
	}

	public PinCompareMarkerType createPinCompareMarkerType() {
		return new PinCompareMarkerType();
	}

	public CryptoKeyInfoType createCryptoKeyInfoType() {
		return new CryptoKeyInfoType();
	}

	public KeyRefType createKeyRefType() {
		return new KeyRefType();
	}

	public AlgorithmInfoType createAlgorithmInfoType() {
		return new AlgorithmInfoType();
	}

	public CertificateRefType createCertificateRefType() {
		return new CertificateRefType();
	}

	public PasswordAttributesType createPasswordAttributesType() {
		return new PasswordAttributesType();
	}

	public ATRType createATRType() {
		return new ATRType();
	}

	public ATRInterfaceBytesType createATRInterfaceBytesType() {
		return new ATRInterfaceBytesType();
	}

	public ATSType createATSType() {
		return new ATSType();
	}

	public ByteMaskType createByteMaskType() {
		return new ByteMaskType();
	}

	public CardCallSequenceType createCardCallSequenceType() {
		return new CardCallSequenceType();
	}

	public CardCallType createCardCallType() {
		return new CardCallType();
	}

	public ResponseAPDUType createResponseAPDUType() {
		return new ResponseAPDUType();
	}

	public ConclusionType createConclusionType() {
		return new ConclusionType();
	}

	public DataMaskType createDataMaskType() {
		return new DataMaskType();
	}

	public MatchingDataType createMatchingDataType() {
		return new MatchingDataType();
	}

	public StateInfoType createStateInfoType() {
		return new StateInfoType();
	}

	public StateType createStateType() {
		return new StateType();
	}
}
