/*
 * Defines the card abstraction of the provider's OpenCard Framework model: a card is both a
 * terminal object and a card application, and it exposes its master application, its OpenCard
 * SmartCard, its GovCS card service, its chip serial number (ICCSN) as bytes and as hex, and a
 * replaceable ISO/IEC 24727 card information structure. Two nested enums turn the long lists of
 * name/value constants into Typed objects. CardTypeEnum ties each card type to an issuer string, a
 * CardOSTypeEnum and an asynchronous flag, and CardOSTypeEnum ties each operating system to a
 * manufacturer string. Both build their Type in the constructor under the same TYPE_KIND, map an
 * int back to a constant by a linear scan in valueOf(int), and publish all constants through a
 * static TYPES collection. Their Typed lifecycle methods do nothing, so each constant keeps the
 * name and Type fixed when the class is initialised.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import iso.std.iso_iec._24727.tech.schema.CardInfoType;

import java.util.Collection;
import java.util.List;

import opencard.core.service.SmartCard;

/**
 * The interface of card objects
 */
public interface Card extends TerminalObject, CardApplication {

	/** The type kind */
	public static final TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.NATURAL;
	/**
	 * Both enum constructors compare names against this text to choose the shared unknown type
	 * instead of building a TypeImpl; TYPE_NAME_COS_UNKNOWN holds the same text, which is why the
	 * operating-system enum's check also matches its UNKNOWN entry.
	 */
	public static final String TYPE_NAME_UNKNOWN = "UNKNOWN";
	/**
	 * Root of the card-type numbering: every later card value is its predecessor plus one, so this
	 * 0 anchors a chain in which PKS is 1, NETKEY10 is 2 and the last link,
	 * TYPE_VALUE_BNOTK_BEA_MA_V2, ends at 121.
	 */
	public static final int TYPE_VALUE_UNKNOWN = 0;

	public static final String TYPE_NAME_TELESEC_PKS = "TeleSec PKS";
	/**
	 * Each value is defined from the one before it rather than as a literal, so the numbers follow
	 * the order of these declarations; inserting a pair in the middle shifts every later value by
	 * one, which changes what valueOf(int) returns for numbers stored earlier.
	 */
	public static final int TYPE_VALUE_TELESEC_PKS = TYPE_VALUE_UNKNOWN + 1;
	public static final String TYPE_NAME_TELESEC_NETKEY10 = "TeleSec NetKey10";
	public static final int TYPE_VALUE_TELESEC_NETKEY10 = TYPE_VALUE_TELESEC_PKS + 1;
	public static final String TYPE_NAME_TELESEC_NETKEY2000 = "TeleSec NetKey2000";
	public static final int TYPE_VALUE_TELESEC_NETKEY2000 = TYPE_VALUE_TELESEC_NETKEY10 + 1;
	public static final String TYPE_NAME_TELESEC_NETKEYE4 = "TeleSec NetKeyE4";
	public static final int TYPE_VALUE_TELESEC_NETKEYE4 = TYPE_VALUE_TELESEC_NETKEY2000 + 1;
	public static final String TYPE_NAME_TELESEC_NETKEY30 = "TeleSec NetKey30";
	public static final int TYPE_VALUE_TELESEC_NETKEY30 = TYPE_VALUE_TELESEC_NETKEYE4 + 1;
	public static final String TYPE_NAME_TELESEC_NETKEY30M = "TeleSec NetKey30M";
	public static final int TYPE_VALUE_TELESEC_NETKEY30M = TYPE_VALUE_TELESEC_NETKEY30 + 1;
	public static final String TYPE_NAME_IHK_CHAMBERCARD10 = "IHK ChamberCard 1.0";
	public static final int TYPE_VALUE_IHK_CHAMBERCARD10 = TYPE_VALUE_TELESEC_NETKEY30M + 1;
	public static final String TYPE_NAME_IHK_CHAMBERCARD20 = "IHK ChamberCard 2.0";
	public static final int TYPE_VALUE_IHK_CHAMBERCARD20 = TYPE_VALUE_IHK_CHAMBERCARD10 + 1;
	public static final String TYPE_NAME_DTRUST_10 = "DTrust 1.0";
	/**
	 * Traced through the chain: the two chamber-card values are 7 and 8, so this one is 9 and the
	 * following D-Trust 1.x values are 10 to 12.
	 */
	public static final int TYPE_VALUE_DTRUST_10 = TYPE_VALUE_IHK_CHAMBERCARD20 + 1;
	public static final String TYPE_NAME_DTRUST_11 = "DTrust 1.1";
	public static final int TYPE_VALUE_DTRUST_11 = TYPE_VALUE_DTRUST_10 + 1;
	public static final String TYPE_NAME_DTRUST_10_BURGERCARD = "DTrust-BC 1.0";
	public static final int TYPE_VALUE_DTRUST_10_BURGERCARD = TYPE_VALUE_DTRUST_11 + 1;
	public static final String TYPE_NAME_DTRUST_11_BURGERCARD = "DTrust-BC 1.1";
	public static final int TYPE_VALUE_DTRUST_11_BURGERCARD = TYPE_VALUE_DTRUST_10_BURGERCARD + 1;
	public static final String TYPE_NAME_DTRUST_22_2CC = "DTrust 2.2 2cc";
	/**
	 * The 2.2 to 2.4 variants take 13 to 24 in steps of one, four per version, in the order plain
	 * 2cc, 3cc, 2cc multisign, 3cc multisign.
	 */
	public static final int TYPE_VALUE_DTRUST_22_2CC = TYPE_VALUE_DTRUST_11_BURGERCARD + 1;
	public static final String TYPE_NAME_DTRUST_22_3CC = "DTrust 2.2 3cc";
	public static final int TYPE_VALUE_DTRUST_22_3CC = TYPE_VALUE_DTRUST_22_2CC + 1;
	public static final String TYPE_NAME_DTRUST_22_2CC_MULTISIGN = "DTrust 2.2 2cc (multisign)";
	public static final int TYPE_VALUE_DTRUST_22_2CC_MULTISIGN = TYPE_VALUE_DTRUST_22_3CC + 1;
	public static final String TYPE_NAME_DTRUST_22_3CC_MULTISIGN = "DTrust 2.2 3cc (multisign)";
	public static final int TYPE_VALUE_DTRUST_22_3CC_MULTISIGN = TYPE_VALUE_DTRUST_22_2CC_MULTISIGN + 1;
	public static final String TYPE_NAME_DTRUST_23_2CC = "DTrust 2.3 2cc";
	public static final int TYPE_VALUE_DTRUST_23_2CC = TYPE_VALUE_DTRUST_22_3CC_MULTISIGN + 1;
	public static final String TYPE_NAME_DTRUST_23_3CC = "DTrust 2.3 3cc";
	public static final int TYPE_VALUE_DTRUST_23_3CC = TYPE_VALUE_DTRUST_23_2CC + 1;
	public static final String TYPE_NAME_DTRUST_23_2CC_MULTISIGN = "DTrust 2.3 2cc (multisign)";
	public static final int TYPE_VALUE_DTRUST_23_2CC_MULTISIGN = TYPE_VALUE_DTRUST_23_3CC + 1;
	public static final String TYPE_NAME_DTRUST_23_3CC_MULTISIGN = "DTrust 2.3 3cc (multisign)";
	public static final int TYPE_VALUE_DTRUST_23_3CC_MULTISIGN = TYPE_VALUE_DTRUST_23_2CC_MULTISIGN + 1;
	public static final String TYPE_NAME_DTRUST_24_2CC = "DTrust 2.4 2cc";
	public static final int TYPE_VALUE_DTRUST_24_2CC = TYPE_VALUE_DTRUST_23_3CC_MULTISIGN + 1;
	public static final String TYPE_NAME_DTRUST_24_3CC = "DTrust 2.4 3cc";
	public static final int TYPE_VALUE_DTRUST_24_3CC = TYPE_VALUE_DTRUST_24_2CC + 1;
	public static final String TYPE_NAME_DTRUST_24_2CC_MULTISIGN = "DTrust 2cc (multisign)";
	public static final int TYPE_VALUE_DTRUST_24_2CC_MULTISIGN = TYPE_VALUE_DTRUST_24_3CC + 1;
	public static final String TYPE_NAME_DTRUST_24_3CC_MULTISIGN = "DTrust 2.4 3cc (multisign)";
	public static final int TYPE_VALUE_DTRUST_24_3CC_MULTISIGN = TYPE_VALUE_DTRUST_24_2CC_MULTISIGN + 1;
	public static final String TYPE_NAME_SIGNTRUST_DP_MEDIZON_10 = "SignTrust/Medizon 1.0";
	public static final int TYPE_VALUE_SIGNTRUST_DP_MEDIZON_10 = TYPE_VALUE_DTRUST_24_3CC_MULTISIGN + 1;
	public static final String TYPE_NAME_SIGNTRUST_2048BIT = "SignTrust 2048bit";
	public static final int TYPE_VALUE_SIGNTRUST_2048BIT = TYPE_VALUE_SIGNTRUST_DP_MEDIZON_10 + 1;
	public static final String TYPE_NAME_SIGNTRUST_2048BIT_M100 = "SignTrust 2048bit (M100)";
	public static final int TYPE_VALUE_SIGNTRUST_2048BIT_M100 = TYPE_VALUE_SIGNTRUST_2048BIT + 1;
	public static final String TYPE_NAME_SIGNTRUST_2048BIT_MCARD = "SignTrust 2048bit (MCARD)";
	public static final int TYPE_VALUE_SIGNTRUST_2048BIT_MCARD = TYPE_VALUE_SIGNTRUST_2048BIT_M100 + 1;
	public static final String TYPE_NAME_BNOTK = "Bundesnotarkammer Karte";
	public static final int TYPE_VALUE_BNOTK = TYPE_VALUE_SIGNTRUST_2048BIT_MCARD + 1;
	public static final String TYPE_NAME_DGN = "DGNService";
	public static final int TYPE_VALUE_DGN = TYPE_VALUE_BNOTK + 1;
	/**
	 * Names are display strings held by the Type and returned by getName(); valueOf(int) never
	 * compares them, and the only name check in this file is the one against TYPE_NAME_UNKNOWN.
	 */
	public static final String TYPE_NAME_BNOTK2 = "Bundesnotarkammer Karte (v2)";
	/** The value of this card type */
	public static final int TYPE_VALUE_BNOTK2 = TYPE_VALUE_DGN + 1;
	public static final String TYPE_NAME_SIGNTRUST_V2 = "SignTrust 2048bit (v2)";
	public static final int TYPE_VALUE_SIGNTRUST_V2 = TYPE_VALUE_BNOTK2 + 1;
	public static final String TYPE_NAME_SIGNTRUST_2048BIT_M100_V2 = "SignTrust 2048bit (v2) (M100)";
	public static final int TYPE_VALUE_SIGNTRUST_2048BIT_M100_V2 = TYPE_VALUE_SIGNTRUST_V2 + 1;
	public static final String TYPE_NAME_SIGNTRUST_2048BIT_MCARD_V2 = "SignTrust 2048bit (v2) (MCARD)";
	public static final int TYPE_VALUE_SIGNTRUST_2048BIT_MCARD_V2 = TYPE_VALUE_SIGNTRUST_2048BIT_M100_V2 + 1;
	public static final String TYPE_NAME_DATEV_2048BIT_V2 = "Datev 2048bit (v2)";
	public static final int TYPE_VALUE_DATEV_2048BIT_V2 = TYPE_VALUE_SIGNTRUST_2048BIT_MCARD_V2 + 1;
	public static final String TYPE_NAME_EHC = "eHC/eGK";
	/**
	 * EHC, HPC and KVK get 36, 37 and 38; their enum entries leave issuer and operating system
	 * unknown, and KVK is also the one entry marked synchronous.
	 */
	public static final int TYPE_VALUE_EHC = TYPE_VALUE_DATEV_2048BIT_V2 + 1;
	public static final String TYPE_NAME_HPC = "HPC/HBA";
	public static final int TYPE_VALUE_HPC = TYPE_VALUE_EHC + 1;
	public static final String TYPE_NAME_KVK = "KVK";
	public static final int TYPE_VALUE_KVK = TYPE_VALUE_HPC + 1;
	public static final String TYPE_NAME_ATRUST10 = "ATrust 1.0";
	public static final int TYPE_VALUE_ATRUST10 = TYPE_VALUE_KVK + 1;
	public static final String TYPE_NAME_EU_ATRUST20 = "ATrust 2.0";
	public static final int TYPE_VALUE_EU_ATRUST20 = TYPE_VALUE_ATRUST10 + 1;
	public static final String TYPE_NAME_STARTRUST = "StarTrust";
	public static final int TYPE_VALUE_STARTRUST = TYPE_VALUE_EU_ATRUST20 + 1;
	public static final String TYPE_NAME_TCTRUST10 = "TC Trust 1.0";
	public static final int TYPE_VALUE_TCTRUST10 = TYPE_VALUE_STARTRUST + 1;
	public static final String TYPE_NAME_TCTRUST_QSIGN = "TC Trust QSign";
	public static final int TYPE_VALUE_TCTRUST_QSIGN = TYPE_VALUE_TCTRUST10 + 1;
	public static final String TYPE_NAME_TCTRUST_QSIGN_UNLIMITED = "TC Trust QSign Unlimited";
	public static final int TYPE_VALUE_TCTRUST_QSIGN_UNLIMITED = TYPE_VALUE_TCTRUST_QSIGN + 1;
	public static final String TYPE_NAME_DATEV = "Datev";
	public static final int TYPE_VALUE_DATEV = TYPE_VALUE_TCTRUST_QSIGN_UNLIMITED + 1;
	public static final String TYPE_NAME_MEDISIGN_10 = "Medisign";

	/**
	 * DATEV above is 45, so this value is 46; the enum entry MEDISIGN_10 passes it to its TypeImpl
	 * unchanged.
	 */
	public static final int TYPE_VALUE_MEDISIGN_10 = TYPE_VALUE_DATEV + 1;
	public static final String TYPE_NAME_DR_MULTISIGN = "DR MultiSign";

	public static final int TYPE_VALUE_DR_MULTISIGN = TYPE_VALUE_MEDISIGN_10 + 1;
	public static final String TYPE_NAME_BFA_BERLIN = "BfA Berlin";

	public static final int TYPE_VALUE_BFA_BERLIN = TYPE_VALUE_DR_MULTISIGN + 1;
	public static final String TYPE_NAME_INFO_NOTARY = "InfoNotary";

	public static final int TYPE_VALUE_INFO_NOTARY = TYPE_VALUE_BFA_BERLIN + 1;
	public static final String TYPE_NAME_STAR_CERT_21 = "StarCert 2.1";

	public static final int TYPE_VALUE_STAR_CERT_21 = TYPE_VALUE_INFO_NOTARY + 1;
	public static final String TYPE_NAME_STAR_CERT_23 = "StarCert 2.3";

	public static final int TYPE_VALUE_STAR_CERT_23 = TYPE_VALUE_STAR_CERT_21 + 1;
	public static final String TYPE_NAME_DSV_10 = "DSV 1.0";

	public static final int TYPE_VALUE_DSV_10 = TYPE_VALUE_STAR_CERT_23 + 1;
	public static final String TYPE_NAME_DSV_20 = "DSV 2.0";

	public static final int TYPE_VALUE_DSV_20 = TYPE_VALUE_DSV_10 + 1;
	public static final String TYPE_NAME_DSV_30 = "DSV 3.0";

	public static final int TYPE_VALUE_DSV_30 = TYPE_VALUE_DSV_20 + 1;
	public static final String TYPE_NAME_DSV_40 = "DSV 4.0";

	public static final int TYPE_VALUE_DSV_40 = TYPE_VALUE_DSV_30 + 1;
	public static final String TYPE_NAME_HVB_10 = "HVB 1.0";

	public static final int TYPE_VALUE_HVB_10 = TYPE_VALUE_DSV_40 + 1;
	public static final String TYPE_NAME_HVB_20 = "HVB 2.0";

	public static final int TYPE_VALUE_HVB_20 = TYPE_VALUE_HVB_10 + 1;
	public static final String TYPE_NAME_HVB_30 = "HVB 3.0";

	public static final int TYPE_VALUE_HVB_30 = TYPE_VALUE_HVB_20 + 1;
	public static final String TYPE_NAME_EU_FINEID_21 = "FinEID 2.1";

	public static final int TYPE_VALUE_EU_FINEID_21 = TYPE_VALUE_HVB_30 + 1;
	public static final String TYPE_NAME_UNKNOWN_STARCOS30 = "Unknown StarCOS 3.0";

	public static final int TYPE_VALUE_UNKNOWN_STARCOS30 = TYPE_VALUE_EU_FINEID_21 + 1;
	public static final String TYPE_NAME_UNKNOWN_STARCOS32 = "Unknown StarCOS 3.2";

	public static final int TYPE_VALUE_UNKNOWN_STARCOS32 = TYPE_VALUE_UNKNOWN_STARCOS30 + 1;

	public static final String TYPE_NAME_UNKNOWN_STARCOS34 = "Unknown StarCOS 3.4";

	public static final int TYPE_VALUE_UNKNOWN_STARCOS34 = TYPE_VALUE_UNKNOWN_STARCOS32 + 1;
	public static final String TYPE_NAME_EU_EPO = "EPO 1.0";

	public static final int TYPE_VALUE_EU_EPO = TYPE_VALUE_UNKNOWN_STARCOS34 + 1;

	public static final String TYPE_NAME_NPA = "NPA";

	/**
	 * Counting the chain gives 64 here, since EU_EPO is 63; the operating-system values form their
	 * own chain ending at 28, so 64 only exists as a card type.
	 */
	public static final int TYPE_VALUE_NPA = TYPE_VALUE_EU_EPO + 1;


	/**
	 * The blank lines from here on do not break the chain: this value is NPA plus one, so 65.
	 */
	public static final String TYPE_NAME_EU_AT_ATRUST = "ATRUST";
	public static final int TYPE_VALUE_EU_AT_ATRUST = TYPE_VALUE_NPA + 1;

	public static final String TYPE_NAME_EU_IT_INFOCERT = "InfoCert";
	public static final int TYPE_VALUE_EU_IT_INFOCERT = TYPE_VALUE_EU_AT_ATRUST + 1;

	public static final String TYPE_NAME_EU_F_CERTINOMIS = "Certinomis";
	public static final int TYPE_VALUE_EU_F_CERTINOMIS = TYPE_VALUE_EU_IT_INFOCERT + 1;

	public static final String TYPE_NAME_EU_F_CERTIGNA_TOKEN = "CertignaToken";
	public static final int TYPE_VALUE_EU_F_CERTIGNA_TOKEN = TYPE_VALUE_EU_F_CERTINOMIS + 1;

	public static final String TYPE_NAME_CH_QUO_VADIS_SUISSEID = "QuoVadis-SuisseID";
	public static final int TYPE_VALUE_CH_QUO_VADIS_SUISSEID = TYPE_VALUE_EU_F_CERTIGNA_TOKEN + 1;

	public static final String TYPE_NAME_CH_SWISSCOM_SUISSEID = "Swisscom SuisseID";
	public static final int TYPE_VALUE_CH_SWISSCOM_SUISSEID = TYPE_VALUE_CH_QUO_VADIS_SUISSEID + 1;

	public static final String TYPE_NAME_CH_SWISSCOM_SUISSEID_MULTISIGN = "Swisscom SuisseID Multisign";
	public static final int TYPE_VALUE_CH_SWISSCOM_SUISSEID_MULTISIGN = TYPE_VALUE_CH_SWISSCOM_SUISSEID + 1;

	public static final String TYPE_NAME_CH_POST_MAIL_SUISSEID = "PostMail SuisseID";
	public static final int TYPE_VALUE_CH_POST_MAIL_SUISSEID = TYPE_VALUE_CH_SWISSCOM_SUISSEID_MULTISIGN + 1;

	public static final String TYPE_NAME_CH_QUO_VADIS_TOKEN = "QuoVadis-TokenD";
	public static final int TYPE_VALUE_CH_QUO_VADIS_TOKEN = TYPE_VALUE_CH_POST_MAIL_SUISSEID + 1;

	public static final String TYPE_NAME_VR_10 = "VR-BankCard/VR-Networld-Card 1.0";
	public static final int TYPE_VALUE_VR_10 = TYPE_VALUE_CH_QUO_VADIS_TOKEN + 1;

	public static final String TYPE_NAME_EA_LIGHT_PRE = "eArztausweis (AK Nordrhein, pre)";
	public static final int TYPE_VALUE_EA_LIGHT_PRE = TYPE_VALUE_VR_10 + 1;

	public static final String TYPE_NAME_EA_LIGHT = "eArztausweis (AK Nordrhein)";
	public static final int TYPE_VALUE_EA_LIGHT = TYPE_VALUE_EA_LIGHT_PRE + 1;

	public static final String TYPE_NAME_DTRUST_30_STANDARD = "DTrust 3.0 (standard)";
	public static final int TYPE_VALUE_DTRUST_30_STANDARD = TYPE_VALUE_EA_LIGHT + 1;

	public static final String TYPE_NAME_DTRUST_30_ADVANCED = "DTrust 3.0 (advanced)";
	public static final int TYPE_VALUE_DTRUST_30_ADVANCED = TYPE_VALUE_DTRUST_30_STANDARD + 1;

	public static final String TYPE_NAME_DTRUST_30_BATCH = "DTrust 3.0 (batch)";
	public static final int TYPE_VALUE_DTRUST_30_BATCH = TYPE_VALUE_DTRUST_30_ADVANCED + 1;

	public static final String TYPE_NAME_DTRUST_30_MULTICARD = "DTrust 3.0 (multicard)";
	public static final int TYPE_VALUE_DTRUST_30_MULTICARD = TYPE_VALUE_DTRUST_30_BATCH + 1;

	public static final String TYPE_NAME_BA_V2 = "BA Version2";
	public static final int TYPE_VALUE_BA_V2 = TYPE_VALUE_DTRUST_30_MULTICARD + 1;

	public static final String TYPE_NAME_TCOS30_SC20 = "TCOS 3.0 Signature Card 2.0";
	public static final int TYPE_VALUE_TCOS30_SC20 = TYPE_VALUE_BA_V2 + 1;

	public static final String TYPE_NAME_TCOS30_SC20_RFID = "TCOS 3.0 Signature Card 2.0 (RFID)";
	public static final int TYPE_VALUE_TCOS30_SC20_RFID = TYPE_VALUE_TCOS30_SC20 + 1;

	public static final String TYPE_NAME_TCOS30_SC20_M = "TCOS 3.0 Signature Card 2.0 (multisign)";
	public static final int TYPE_VALUE_TCOS30_SC20_M = TYPE_VALUE_TCOS30_SC20_RFID + 1;

	public static final String TYPE_NAME_TCOS30_SC20_M_RFID = "TCOS 3.0 Signature Card 2.0 (multisign, RFID)";
	public static final int TYPE_VALUE_TCOS30_SC20_M_RFID = TYPE_VALUE_TCOS30_SC20_M + 1;

	/**
	 * The unicode escape is part of Java source syntax, so the stored name contains the actual
	 * umlaut character while the source stays ASCII.
	 */
	public static final String TYPE_NAME_BA = "Bundesagentur f\u00fcr Arbeit";
	public static final int TYPE_VALUE_BA = TYPE_VALUE_TCOS30_SC20_M_RFID + 1;

	/**
	 * BA above is 86, so this value is 87 and the three entries below take 88 to 90.
	 */
	public static final String TYPE_NAME_STARCOS35_UNKNOWN = "Unknown StarCOS 3.5";
	public static final int TYPE_VALUE_STARCOS35_UNKNOWN = TYPE_VALUE_BA + 1;

	public static final String TYPE_NAME_STARCOS35_SIGNTRUST_STANDARD = "SignTrust Standard (v3)";
	public static final int TYPE_VALUE_STARCOS35_SIGNTRUST_STANDARD = TYPE_VALUE_STARCOS35_UNKNOWN + 1;

	public static final String TYPE_NAME_STARCOS35_SIGNTRUST_M100 = "SignTrust M100 (v3)";
	public static final int TYPE_VALUE_STARCOS35_SIGNTRUST_M100 = TYPE_VALUE_STARCOS35_SIGNTRUST_STANDARD + 1;

	public static final String TYPE_NAME_STARCOS35_SIGNTRUST_MCARD = "SignTrust MCard (v3)";
	public static final int TYPE_VALUE_STARCOS35_SIGNTRUST_MCARD = TYPE_VALUE_STARCOS35_SIGNTRUST_M100 + 1;

	public static final String TYPE_NAME_CARDOS50_UNKNOWN = "Unknown CardOS 5.0";
	public static final int TYPE_VALUE_CARDOS50_UNKNOWN = TYPE_VALUE_STARCOS35_SIGNTRUST_MCARD + 1;

	public static final String TYPE_NAME_DR_V2_MULTISIGN = "DR V2 MultiSign";
	public static final int TYPE_VALUE_DR_V2_MULTISIGN = TYPE_VALUE_CARDOS50_UNKNOWN + 1;

	public static final String TYPE_NAME_DR_V2_IDCARD = "DR V2 IDCard";
	public static final int TYPE_VALUE_DR_V2_IDCARD = TYPE_VALUE_DR_V2_MULTISIGN + 1;

	public static final String TYPE_NAME_DGN2_BUSINESS = "DGNService (business)";
	public static final int TYPE_VALUE_DGN2_BUSINESS = TYPE_VALUE_DR_V2_IDCARD + 1;

	public static final String TYPE_NAME_DGN2_SPRINT = "DGNService (sprint)";
	public static final int TYPE_VALUE_DGN2_SPRINT = TYPE_VALUE_DGN2_BUSINESS + 1;

	public static final String TYPE_NAME_BNOTK3_STAPLE = "Bundesnotarkammer Karte (v3, staple)";
	public static final int TYPE_VALUE_BNOTK3_STAPLE = TYPE_VALUE_DGN2_SPRINT + 1;

	public static final String TYPE_NAME_CARDOS43B_EIDV = "CardOS 4.3 EIDV (QuoVadis, multisign)";
	public static final int TYPE_VALUE_CARDOS43B_EIDV = TYPE_VALUE_BNOTK3_STAPLE + 1;

	public static final String TYPE_NAME_CARDOS44_BTC = "CardOS 4.4 BTC(QuoVadis, multisign)";
	public static final int TYPE_VALUE_CARDOS44_BTC = TYPE_VALUE_CARDOS43B_EIDV + 1;

	public static final String TYPE_NAME_TCOS3_DOI = "TOCS 3.0 DOI";
	public static final int TYPE_VALUE_TCOS3_DOI = TYPE_VALUE_CARDOS44_BTC + 1;

	public static final String TYPE_NAME_STARCOS35_DGN_HPC_SINGLE = "StarCOS 3.5 HPC (DGN, singlesign)";
	public static final int TYPE_VALUE_STARCOS35_DGN_HPC_SINGLE = TYPE_VALUE_TCOS3_DOI + 1;

	public static final String TYPE_NAME_STARCOS35_DGN_HPC_STAPLE = "StarCOS 3.5 HPC (DGN, staplesign)";
	public static final int TYPE_VALUE_STARCOS35_DGN_HPC_STAPLE = TYPE_VALUE_STARCOS35_DGN_HPC_SINGLE + 1;

	public static final String TYPE_NAME_STARCOS35_DGN_ZOD_HPC = "StarCOS 3.5 ZOD-HPC";
	public static final int TYPE_VALUE_STARCOS35_DGN_ZOD_HPC = TYPE_VALUE_STARCOS35_DGN_HPC_STAPLE + 1;

	public static final String TYPE_NAME_STARCOS34_DATEV_V3 = "StarCOS 3.4 DATEV V.3";
	public static final int TYPE_VALUE_STARCOS34_DATEV_V3 = TYPE_VALUE_STARCOS35_DGN_ZOD_HPC + 1;

	public static final String TYPE_NAME_BNOTK3_MULTI = "Bundesnotarkammer Karte (v3, multi)";
	public static final int TYPE_VALUE_BNOTK3_MULTI = TYPE_VALUE_STARCOS34_DATEV_V3 + 1;

	public static final String TYPE_NAME_DGN3_BUSINESS = "DGNService3 (business)";
	public static final int TYPE_VALUE_DGN3_BUSINESS = TYPE_VALUE_BNOTK3_MULTI + 1;

	public static final String TYPE_NAME_DGN3_SPRINT = "DGNService3 (sprint)";
	public static final int TYPE_VALUE_DGN3_SPRINT = TYPE_VALUE_DGN3_BUSINESS + 1;

	public static final String TYPE_NAME_BA_MULTISIGN_V2 = "BA MultiSign Version2";
	public static final int TYPE_VALUE_BA_MULTISIGN_V2 = TYPE_VALUE_DGN3_SPRINT + 1;

	public static final String TYPE_NAME_BNOTK_BEA_MA = "beA Mitarbeiterkarte";
	public static final int TYPE_VALUE_BNOTK_BEA_MA = TYPE_VALUE_BA_MULTISIGN_V2 + 1;

	public static final String TYPE_NAME_BW_PKI14 = "BW PKI 1.4 Karte";
	public static final int TYPE_VALUE_BW_PK14 = TYPE_VALUE_BNOTK_BEA_MA + 1;

	public static final String TYPE_NAME_DTRUST31_STANDARD = "D-Trust 3.1 Standard";
	public static final int TYPE_VALUE_DTRUST31_STANDARD = TYPE_VALUE_BW_PK14 + 1;

	public static final String TYPE_NAME_DTRUST31_MULTICARD100 = "D-Trust 3.1 Multicard100";
	public static final int TYPE_VALUE_DTRUST31_MULTICARD100 = TYPE_VALUE_DTRUST31_STANDARD + 1;

	public static final String TYPE_NAME_DTRUST31_MULTICARD = "D-Trust 3.1 Multicard";
	public static final int TYPE_VALUE_DTRUST31_MULTICARD = TYPE_VALUE_DTRUST31_MULTICARD100 + 1;

	public static final String TYPE_NAME_DTRUST34_STANDARD = "D-Trust 3.4 Standard";
	public static final int TYPE_VALUE_DTRUST34_STANDARD = TYPE_VALUE_DTRUST31_MULTICARD + 1;

	public static final String TYPE_NAME_DTRUST34_MULTICARD = "D-Trust 3.4 Multicard";
	public static final int TYPE_VALUE_DTRUST34_MULTICARD = TYPE_VALUE_DTRUST34_STANDARD + 1;

	public static final String TYPE_NAME_BNOTK3_BEA_STAPLE = "bea Basis Bundesnotarkammer Karte (v3, staple)";
	public static final int TYPE_VALUE_BNOTK3_BEA_STAPLE = TYPE_VALUE_DTRUST34_MULTICARD + 1;

	public static final String TYPE_NAME_DTRUST41_MULTICARD_ECC = "D-Trust 4.1 Multicard ECC";
	public static final int TYPE_VALUE_DTRUST41_MULTICARD_ECC = TYPE_VALUE_BNOTK3_BEA_STAPLE + 1;

	public static final String TYPE_NAME_DTRUST41_MULTICARD100_ECC = "D-Trust 4.1 M100 ECC";
	public static final int TYPE_VALUE_DTRUST41_MULTICARD100_ECC = TYPE_VALUE_DTRUST41_MULTICARD_ECC + 1;

	public static final String TYPE_NAME_DTRUST41_STANDARD_RSA = "D-Trust 4.1 Standard RSA";
	public static final int TYPE_VALUE_DTRUST41_STANDARD_RSA = TYPE_VALUE_DTRUST41_MULTICARD100_ECC + 1;
	
	public static final String TYPE_NAME_DTRUST44_MULTICARD_ECC_SEAL = "D-Trust 4.4 Multicard Seal ECC";
	public static final int TYPE_VALUE_DTRUST44_MULTICARD_ECC_SEAL = TYPE_VALUE_DTRUST41_STANDARD_RSA + 1;
	
	public static final String TYPE_NAME_DTRUST44_STANDARD_RSA_SEAL = "D-Trust 4.4 Standard Seal RSA";
	public static final int TYPE_VALUE_DTRUST44_STANDARD_RSA_SEAL = TYPE_VALUE_DTRUST44_MULTICARD_ECC_SEAL + 1;

	public static final String TYPE_NAME_BNOTK_BEA_MA_V2 = "beA Mitarbeiterkarte V.2";
	/**
	 * Last link of the card-type chain, 121; a type added after it has to start from this constant
	 * for the values to stay distinct and consecutive.
	 */
	public static final int TYPE_VALUE_BNOTK_BEA_MA_V2 = TYPE_VALUE_DTRUST44_STANDARD_RSA_SEAL + 1;


	
	
	
	/** The source name of unknown cards */
	public static final String CARD_ISSUER_UNKNOWN = "UnknownIssuer";
	/** The source name of D-Trust cards */
	public static final String CARD_ISSUER_DTRUST = "DTrust";
	/** The source name of TeleSec cards */
	public static final String CARD_ISSUER_TELESEC = "TeleSec";
	/** The source name of TC-Trust cards */
	public static final String CARD_ISSUER_TCTRUST = "TCTrust";
	/** The source name of DSV cards */
	public static final String CARD_ISSUER_DSV = "DSV";
	/** The source name of VR cards */
	public static final String CARD_ISSUER_VR = "VR";
	/** The source name of Sign Trust cards */
	public static final String CARD_ISSUER_SIGNTRUST_DP_MEDIZON = "SignTrust/Deutsche Post/Medizon";
	/** The source name of Sign Trust cards */
	public static final String CARD_ISSUER_SIGNTRUST = "SignTrust";
	/** The source name of ATrust */
	public static final String CARD_ISSUER_EU_ATRUST = "ATrust";
	/** The source name of HypoVereinsbank */
	public static final String CARD_ISSUER_HVB = "HypoVereinsbank";
	/** The source name of Datev */
	public static final String CARD_ISSUER_DATEV = "Datev";
	/** The source name of MediSign */
	public static final String CARD_ISSUER_MEDISIGN = "MediSign";
	/** The source name of DGN */
	public static final String CARD_ISSUER_DGNSERVICE = "DGNService";
	/** The source name of StarTrust */
	public static final String CARD_ISSUER_STARTRUST = "Startrust";


	/**
	 * Issuer strings are stored as given by each CardTypeEnum entry and returned by getIssuer();
	 * this text equals COS_MANUFACTURER_GD, but issuers and manufacturers live in separate fields,
	 * so equal text never links a card type to an operating system.
	 */
	public static final String CARD_ISSUER_GD = "G&D";


	public static final String CARD_ISSUER_IHK = "IHK";


	public static final String CARD_ISSUER_BNOTK = "BNOTK";

	/**
	 * Several card types share one issuer string, so getIssuer() alone cannot tell card types
	 * apart.
	 */
	public static final String CARD_ISSUER_DR = "Deutsche Rente";
	public static final String CARD_ISSUER_BFA_BERLIN = "BfA Berlin";


	public static final String CARD_ISSUER_BA = "Bundesagentur fuer Arbeit";

	/**
	 * As with TYPE_NAME_BA, the escape gives the runtime string its umlaut while the source stays
	 * ASCII.
	 */
	public static final String CARD_ISSUER_AK_NORDRHEIN = "\u00c4rztekammer Nordrhein";

	/** The source name of European Info Notary */
	public static final String CARD_ISSUER_EU_INFO_NOTARY = "InfoNotary";


	public static final String CARD_ISSUER_EU_FINEID = "FinEID";


	public static final String CARD_ISSUER_EU_EPO = "European Patent Office";

	public static final String CARD_ISSUER_DP_COM = "DPCom";
	
	/**
	 * Same text as COS_MANUFACTURER_NPA; the NPA card type uses this issuer string and its
	 * operating system uses that manufacturer string, each read through a different getter.
	 */
	public static final String CARD_ISSUER_BUNDESDRUCKEREI = "Bundesdruckerei";
	
	public static final String CARD_ISSUER_EU_F_CERTINOMIS = "Certinomis";

	public static final String CARD_ISSUER_EU_F_CERTIGNA = "Certigna";

	public static final String CARD_ISSUER_EU_IT_INFOCERT = "InfoCert";

	public static final String CARD_ISSUER_CH_SUISSEID2 = "SuisseID";

	public static final String CARD_ISSUER_CH_QUO_VADIS = "QuoVadis";

	public static final String CARD_ISSUER_CH_SWISSCOM = "Swisscom";

	public static final String CARD_ISSUER_CH_POST = "PostCH";

	public static final String CARD_ISSUER_BW = "Bundeswehr";

	public static final String CARD_ISSUER_DOI = "DOI";


	/** The name of the cos type */
	public static final String TYPE_NAME_COS_UNKNOWN = "UNKNOWN";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_UNKNOWN = 0;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_TCOS10 = "TCOS10";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_TCOS10 = TYPE_VALUE_COS_UNKNOWN + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_TCOS2R3 = "TCOS2R3";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_TCOS2R3 = TYPE_VALUE_COS_TCOS10 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_TCOS30 = "TCOS30";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_TCOS30 = TYPE_VALUE_COS_TCOS2R3 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_MICARDO13 = "MICARDO13";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_MICARDO13 = TYPE_VALUE_COS_TCOS30 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_MICARDO21 = "MICARDO21";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_MICARDO21 = TYPE_VALUE_COS_MICARDO13 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_MICARDO30 = "MICARDO30";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_MICARDO30 = TYPE_VALUE_COS_MICARDO21 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_MICARDO31 = "MICARDO31";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_MICARDO31 = TYPE_VALUE_COS_MICARDO30 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_STARCOS21 = "STARCOS21";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_STARCOS21 = TYPE_VALUE_COS_MICARDO31 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_STARCOS23 = "STARCOS23";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_STARCOS23 = TYPE_VALUE_COS_STARCOS21 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_STARCOS30 = "STARCOS30";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_STARCOS30 = TYPE_VALUE_COS_STARCOS23 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_STARCOS31 = "STARCOS31";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_STARCOS31 = TYPE_VALUE_COS_STARCOS30 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_STARCOS32 = "STARCOS32";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_STARCOS32 = TYPE_VALUE_COS_STARCOS31 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_STARCOS34 = "STARCOS34";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_STARCOS34 = TYPE_VALUE_COS_STARCOS32 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_SECCOS10 = "SECCOS10";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_SECCOS10 = TYPE_VALUE_COS_STARCOS34 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_SECCOS50 = "SECCOS50";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_SECCOS50 = TYPE_VALUE_COS_SECCOS10 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_SECCOS60 = "SECCOS60";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_SECCOS60 = TYPE_VALUE_COS_SECCOS50 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_CARDOS10 = "CARDOS10";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_CARDOS10 = TYPE_VALUE_COS_SECCOS60 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_CARDOS43B = "CARDOS43B";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_CARDOS43B = TYPE_VALUE_COS_CARDOS10 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_CARDOS44 = "CARDOS44";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_CARDOS44 = TYPE_VALUE_COS_CARDOS43B + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_CARDOS50 = "CARDOS50";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_CARDOS50 = TYPE_VALUE_COS_CARDOS44 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_ABACOS10 = "ABACOS10";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_ABACOS10 = TYPE_VALUE_COS_CARDOS50 + 1;
	/** The name of the cos type */
	public static final String TYPE_NAME_COS_GPK = "GPK";
	/** The value of the cos type */
	public static final int TYPE_VALUE_COS_GPK = TYPE_VALUE_COS_ABACOS10 + 1;
	
	/**
	 * Operating-system values start at 0 as card values do, so GPK at 22 makes this 23; an int
	 * alone does not say which enum it belongs to, and the caller must pick the matching
	 * valueOf(int).
	 */
	public static final String TYPE_NAME_COS_NPA = "NPA-COS";
	public static final int TYPE_VALUE_COS_NPA = TYPE_VALUE_COS_GPK + 1;

	public static final String TYPE_NAME_COS_ACOS = "ACOS";
	public static final int TYPE_VALUE_COS_ACOS = TYPE_VALUE_COS_NPA + 1;


	/**
	 * Declared after ACOS, so it is 25; the operating-system chain is also in declaration order,
	 * not grouped by family.
	 */
	public static final String TYPE_NAME_COS_STARCOS35 = "STARCOS35";
	public static final int TYPE_VALUE_COS_STARCOS35 = TYPE_VALUE_COS_ACOS + 1;

	public static final String TYPE_NAME_COS_GLOBALPLAFORM_2_1_1 = "GLOBALPLAFORM_2_1_1";
	/**
	 * This is 26; the chain continues below after the unknown-manufacturer constant, giving
	 * CARDOS54 27 and GLOBALPLAFORM_2_3_1 28.
	 */
	public static final int TYPE_VALUE_COS_GLOBALPLAFORM_2_1_1 = TYPE_VALUE_COS_STARCOS35 + 1;

	/* The source name of unknown manufacturers */
	static public final String COS_MANUFACTURER_UNKNOWN = "UnknownManufacturer";

	/* The name of the cos type */
	public static final String TYPE_NAME_COS_CARDOS54 = "CARDOS54";
	/* The value of the cos type */
	public static final int TYPE_VALUE_COS_CARDOS54 = TYPE_VALUE_COS_GLOBALPLAFORM_2_1_1 + 1;

	/* The name of the cos type */
	public static final String TYPE_NAME_COS_GLOBALPLAFORM_2_3_1 = "GLOBALPLAFORM_2_3_1";
	/* The value of the cos type */
	public static final int TYPE_VALUE_COS_GLOBALPLAFORM_2_3_1 = TYPE_VALUE_COS_CARDOS54 + 1;

	/** The source name of Sagem Orga cards */
	static public final String COS_MANUFACTURER_SAGEM_ORGA = "Sagem Orga";
	/** The source name of Siemens cards */
	static public final String COS_MANUFACTURER_SIEMENS = "Siemens";
	/** The source name of Atos/Siemens cards */
	static public final String COS_MANUFACTURER_ATOS_SIEMENS = "ATOS/Siemens";
	/** The source name of G&D cards */
	static public final String COS_MANUFACTURER_GD = "G&D";
	/** The source name of TeleSec Card Operating System */
	static public final String COS_MANUFACTURER_TELESEC = "TeleSec";
	/** The source name of Gem+Plus Card Operating System */
	static public final String COS_MANUFACTURER_GEMPLUS = "GemPlus";
	/** The source name of PAV Card Operating System */
	static public final String COS_MANUFACTURER_PAV = "PAV";
	/** The source name of ZKA Card Operating System */
	static public final String COS_MANUFACTURER_ZKA = "ZKA";
	/** The source name of NPA Card Operating Systems */
	static public final String COS_MANUFACTURER_NPA = "Bundesdruckerei";
	/** The source name of ATrust Card Operating System */
	static public final String COS_MANUFACTURER_ATRUST = "ATrust";

	/** The specificator of Cos, which are accorded to GlobalPlatform */
	static public final String COS_SPECIFICATOR_GLOBAL_PLATFORM = "Global Platform";

	/** The synchron flag for card info */
	public final static boolean CARD_ASYNCHRON = true;
	/** The synchron flag for card info */
	public final static boolean CARD_SYNCHRON = false;

	/** Used when no ICCSN is known */
	public final static String NO_ICCSN_HEXSTRING = "";
	/** Used when no ICCSN is known */
	public final static byte[] NO_ICCSN = new byte[0];
	
	
	/**
	 * Returns the card's master application, declared separately from the CardApplication methods
	 * that Card itself inherits.
	 */
	CardApplication getMasterApplication();

	@Override
	SmartCard getSmartCard();
	
	/**
	 * Redeclared with GovCS as return type, so code holding a Card gets the provider's card
	 * service type without a cast.
	 */
	@Override
	GovCS getCardService();

	/**
	 * Returns the ICCSN as HexString
	 * 
	 * @return ICCSN
	 */
	String getICCSNAsHexString();

	
	/**
	 * Returns the ICCSN
	 * 
	 * @return ICCSN
	 */
	byte[] getICCSN();


	/** Gets the card information structure */
	CardInfoType getCif();
	/** Sets the card information structure */
	void setCif(CardInfoType cif);

	
	
	/**
	 * The enum for known types of cards
	 */
	public static enum CardTypeEnum implements Typed {
		/** Unknown card */
		UNKNOWN(TYPE_NAME_UNKNOWN, TYPE_VALUE_UNKNOWN, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN),
		/**
		 * Every entry passes name, value, issuer and operating system; the four-argument
		 * constructor marks it asynchronous. Entry order here is not value order, and naming a
		 * CardOSTypeEnum constant makes that enum initialise first, so its Type objects exist
		 * before each constructor reads them.
		 */
		TELESEC_PKS(TYPE_NAME_TELESEC_PKS, TYPE_VALUE_TELESEC_PKS, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS2R3),
		TELESEC_NETKEY10(TYPE_NAME_TELESEC_NETKEY10, TYPE_VALUE_TELESEC_NETKEY10, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS10),
		TELESEC_NETKEY2000(TYPE_NAME_TELESEC_NETKEY2000, TYPE_VALUE_TELESEC_NETKEY2000, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS2R3),
		TELESEC_NETKEYE4(TYPE_NAME_TELESEC_NETKEYE4, TYPE_VALUE_TELESEC_NETKEYE4, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS2R3),
		TELESEC_NETKEY30(TYPE_NAME_TELESEC_NETKEY30, TYPE_VALUE_TELESEC_NETKEY30, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TELESEC_NETKEY30M(TYPE_NAME_TELESEC_NETKEY30M, TYPE_VALUE_TELESEC_NETKEY30M, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		/**
		 * These four sit with the other TCOS30 entries although their values, 82 to 85, come late
		 * in the chain; since chain values are distinct, position in this list does not affect
		 * valueOf(int).
		 */
		TCOS30_SC20(TYPE_NAME_TCOS30_SC20, TYPE_VALUE_TCOS30_SC20, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC20_RFID(TYPE_NAME_TCOS30_SC20_RFID, TYPE_VALUE_TCOS30_SC20_RFID, CARD_ISSUER_TELESEC,  CardOSTypeEnum.TCOS30),
		TCOS30_SC20M(TYPE_NAME_TCOS30_SC20_M, TYPE_VALUE_TCOS30_SC20_M, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC20M_RFID(TYPE_NAME_TCOS30_SC20_M_RFID, TYPE_VALUE_TCOS30_SC20_M_RFID, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		DATEV_10(TYPE_NAME_DATEV, TYPE_VALUE_DATEV, CARD_ISSUER_DATEV, CardOSTypeEnum.TCOS2R3),
		SIGNTRUST_DP_MEDIZON_10(TYPE_NAME_SIGNTRUST_DP_MEDIZON_10, TYPE_VALUE_SIGNTRUST_DP_MEDIZON_10, CARD_ISSUER_SIGNTRUST_DP_MEDIZON, CardOSTypeEnum.TCOS2R3),
		MEDISIGN_10(TYPE_NAME_MEDISIGN_10, TYPE_VALUE_MEDISIGN_10, CARD_ISSUER_MEDISIGN, CardOSTypeEnum.TCOS2R3),
		/**
		 * Issuer and operating system stay unknown here: getIssuer() returns CARD_ISSUER_UNKNOWN
		 * and getCosType() returns the Type of CardOSTypeEnum.UNKNOWN.
		 */
		EHC_EGK(TYPE_NAME_EHC, TYPE_VALUE_EHC, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN),
		HPC_HBA(TYPE_NAME_HPC, TYPE_VALUE_HPC, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN),
		/**
		 * The only entry built with the five-argument constructor; passing false, the value of
		 * CARD_SYNCHRON, makes isAsynchronCard() return false, while every other entry gets true.
		 */
		KVK(TYPE_NAME_KVK, TYPE_VALUE_KVK, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN, false),
		FINEID_21(TYPE_NAME_EU_FINEID_21, TYPE_VALUE_EU_FINEID_21, CARD_ISSUER_EU_FINEID, CardOSTypeEnum.UNKNOWN),
		/**
		 * Entries from different issuers can share one operating system; each stores
		 * cardOSType.getType(), so they all hold the very same Type object of that CardOSTypeEnum
		 * constant.
		 */
		EPO(TYPE_NAME_EU_EPO, TYPE_VALUE_EU_EPO, CARD_ISSUER_EU_EPO, CardOSTypeEnum.GPK),
		ATRUST_20(TYPE_NAME_EU_ATRUST20, TYPE_VALUE_EU_ATRUST20, CARD_ISSUER_EU_ATRUST, CardOSTypeEnum.ACOS),
		STARCERT21(TYPE_NAME_STAR_CERT_21, TYPE_VALUE_STAR_CERT_21, CARD_ISSUER_GD, CardOSTypeEnum.STARCOS21),
		DSV_10(TYPE_NAME_DSV_10, TYPE_VALUE_DSV_10, CARD_ISSUER_DSV, CardOSTypeEnum.STARCOS23),
		DSV_20(TYPE_NAME_DSV_20, TYPE_VALUE_DSV_20, CARD_ISSUER_DSV, CardOSTypeEnum.STARCOS23),
		DSV_30(TYPE_NAME_DSV_30, TYPE_VALUE_DSV_30, CARD_ISSUER_DSV, CardOSTypeEnum.STARCOS23),
		ATRUST_10(TYPE_NAME_ATRUST10, TYPE_VALUE_ATRUST10, CARD_ISSUER_EU_ATRUST, CardOSTypeEnum.STARCOS23),
		TCTRUST_10(TYPE_NAME_TCTRUST10, TYPE_VALUE_TCTRUST10, CARD_ISSUER_TCTRUST, CardOSTypeEnum.STARCOS23),
		STARTRUST(TYPE_NAME_STARTRUST, TYPE_VALUE_STARTRUST, CARD_ISSUER_STARTRUST, CardOSTypeEnum.STARCOS23),
		STARCERT23(TYPE_NAME_STAR_CERT_23, TYPE_VALUE_STAR_CERT_23, CARD_ISSUER_GD, CardOSTypeEnum.STARCOS23),
		SIGNTRUST_2048BIT(TYPE_NAME_SIGNTRUST_2048BIT, TYPE_VALUE_SIGNTRUST_2048BIT, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS30),
		SIGNTRUST_2048BIT_M100(TYPE_NAME_SIGNTRUST_2048BIT_M100, TYPE_VALUE_SIGNTRUST_2048BIT_M100, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS30),
		SIGNTRUST_2048BIT_MCARD(TYPE_NAME_SIGNTRUST_2048BIT_MCARD, TYPE_VALUE_SIGNTRUST_2048BIT_MCARD, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS30),
		/**
		 * Card types from one issuer can also span operating systems, from STARCOS30 here to
		 * STARCOS35 and later, so issuer and operating system vary independently.
		 */
		BNOTK(TYPE_NAME_BNOTK, TYPE_VALUE_BNOTK, CARD_ISSUER_BNOTK, CardOSTypeEnum.STARCOS30),
		DGN(TYPE_NAME_DGN, TYPE_VALUE_DGN, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS30),
		DGN2BUSINESS(TYPE_NAME_DGN2_BUSINESS, TYPE_VALUE_DGN2_BUSINESS, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS32),
		DGN2SPRINT(TYPE_NAME_DGN2_SPRINT, TYPE_VALUE_DGN2_SPRINT, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS32),
		DGN3BUSINESS(TYPE_NAME_DGN3_BUSINESS, TYPE_VALUE_DGN3_BUSINESS, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		DGN3SPRINT(TYPE_NAME_DGN3_SPRINT, TYPE_VALUE_DGN3_SPRINT, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		BNOTK2(TYPE_NAME_BNOTK2, TYPE_VALUE_BNOTK2, CARD_ISSUER_BNOTK, CardOSTypeEnum.STARCOS32),
		BNOTK3_STAPLE(TYPE_NAME_BNOTK3_STAPLE, TYPE_VALUE_BNOTK3_STAPLE, CARD_ISSUER_BNOTK, CardOSTypeEnum.STARCOS35),
		BNOTK3_BEA_STAPLE(TYPE_NAME_BNOTK3_BEA_STAPLE, TYPE_VALUE_BNOTK3_BEA_STAPLE, CARD_ISSUER_BNOTK, CardOSTypeEnum.STARCOS35),
		BNOTK3_MULTI(TYPE_NAME_BNOTK3_MULTI, TYPE_VALUE_BNOTK3_MULTI, CARD_ISSUER_BNOTK, CardOSTypeEnum.STARCOS35),
		SIGNTRUST_2048BIT_V2(TYPE_NAME_SIGNTRUST_V2, TYPE_VALUE_SIGNTRUST_V2, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS32),
		SIGNTRUST_2048BIT_M100_V2(TYPE_NAME_SIGNTRUST_2048BIT_M100_V2, TYPE_VALUE_SIGNTRUST_2048BIT_M100_V2, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS32),
		SIGNTRUST_2048BIT_MCARD_V2(TYPE_NAME_SIGNTRUST_2048BIT_MCARD_V2, TYPE_VALUE_SIGNTRUST_2048BIT_MCARD_V2, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS32),
		DATEV_2048BIT_V2(TYPE_NAME_DATEV_2048BIT_V2, TYPE_VALUE_DATEV_2048BIT_V2, CARD_ISSUER_DATEV, CardOSTypeEnum.STARCOS32),
		HVB_10(TYPE_NAME_HVB_10, TYPE_VALUE_HVB_10, CARD_ISSUER_HVB, CardOSTypeEnum.SECCOS10),
		HVB_20(TYPE_NAME_HVB_20, TYPE_VALUE_HVB_20, CARD_ISSUER_HVB, CardOSTypeEnum.SECCOS10),
		HVB_30(TYPE_NAME_HVB_30, TYPE_VALUE_HVB_30, CARD_ISSUER_HVB, CardOSTypeEnum.SECCOS10),
		DSV_40(TYPE_NAME_DSV_40, TYPE_VALUE_DSV_40, CARD_ISSUER_DSV, CardOSTypeEnum.SECCOS50),
		DTRUST_10(TYPE_NAME_DTRUST_10, TYPE_VALUE_DTRUST_10, CARD_ISSUER_DTRUST, CardOSTypeEnum.MICARDO21),
		DTRUST_11(TYPE_NAME_DTRUST_11, TYPE_VALUE_DTRUST_11, CARD_ISSUER_DTRUST, CardOSTypeEnum.MICARDO21),
		DTRUST_10_BURGERCARD(TYPE_NAME_DTRUST_10_BURGERCARD, TYPE_VALUE_DTRUST_10_BURGERCARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.MICARDO21),
		DTRUST_11_BURGERCARD(TYPE_NAME_DTRUST_11_BURGERCARD, TYPE_VALUE_DTRUST_11_BURGERCARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.MICARDO21),
		IHK_CHAMBERCARD_10(TYPE_NAME_IHK_CHAMBERCARD10, TYPE_VALUE_IHK_CHAMBERCARD10, CARD_ISSUER_IHK, CardOSTypeEnum.MICARDO21),
		DTRUST_22_2CC(TYPE_NAME_DTRUST_22_2CC, TYPE_VALUE_DTRUST_22_2CC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_22_3CC(TYPE_NAME_DTRUST_22_3CC, TYPE_VALUE_DTRUST_22_3CC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_22_2CC_MULTISIGN(TYPE_NAME_DTRUST_22_2CC_MULTISIGN, TYPE_VALUE_DTRUST_22_2CC_MULTISIGN, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_22_3CC_MULTISIGN(TYPE_NAME_DTRUST_22_3CC_MULTISIGN, TYPE_VALUE_DTRUST_22_3CC_MULTISIGN, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_23_2CC(TYPE_NAME_DTRUST_23_2CC, TYPE_VALUE_DTRUST_23_2CC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_23_3CC(TYPE_NAME_DTRUST_23_3CC, TYPE_VALUE_DTRUST_23_3CC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_23_2CC_MULTISIGN(TYPE_NAME_DTRUST_23_2CC_MULTISIGN, TYPE_VALUE_DTRUST_23_2CC_MULTISIGN, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_23_3CC_MULTISIGN(TYPE_NAME_DTRUST_23_3CC_MULTISIGN, TYPE_VALUE_DTRUST_23_3CC_MULTISIGN, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_24_2CC(TYPE_NAME_DTRUST_24_2CC, TYPE_VALUE_DTRUST_24_2CC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_24_3CC(TYPE_NAME_DTRUST_24_3CC, TYPE_VALUE_DTRUST_24_3CC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_24_2CC_MULTISIGN(TYPE_NAME_DTRUST_24_2CC_MULTISIGN, TYPE_VALUE_DTRUST_24_2CC_MULTISIGN, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_24_3CC_MULTISIGN(TYPE_NAME_DTRUST_24_3CC_MULTISIGN, TYPE_VALUE_DTRUST_24_3CC_MULTISIGN, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS43B),
		DTRUST_30_STANDARD(TYPE_NAME_DTRUST_30_STANDARD, TYPE_VALUE_DTRUST_30_STANDARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS34),
		DTRUST_30_ADVANCED(TYPE_NAME_DTRUST_30_ADVANCED, TYPE_VALUE_DTRUST_30_ADVANCED, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS34),
		DTRUST_30_BATCH(TYPE_NAME_DTRUST_30_BATCH, TYPE_VALUE_DTRUST_30_BATCH, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS34),
		DTRUST_30_MULTICARD(TYPE_NAME_DTRUST_30_MULTICARD, TYPE_VALUE_DTRUST_30_MULTICARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS34),
		BA_VERSION2(TYPE_NAME_BA_V2, TYPE_VALUE_BA_V2, CARD_ISSUER_BA, CardOSTypeEnum.STARCOS34),
		BA_MULTISIGN_VERSION2(TYPE_NAME_BA_MULTISIGN_V2, TYPE_VALUE_BA_MULTISIGN_V2, CARD_ISSUER_BA, CardOSTypeEnum.STARCOS34),
		INFO_NOTARY(TYPE_NAME_INFO_NOTARY, TYPE_VALUE_INFO_NOTARY, CARD_ISSUER_EU_INFO_NOTARY, CardOSTypeEnum.CARDOS43B),
		TCTRUST_QSIGN(TYPE_NAME_TCTRUST_QSIGN, TYPE_VALUE_TCTRUST_QSIGN, CARD_ISSUER_TCTRUST, CardOSTypeEnum.CARDOS43B),
		TCTRUST_QSIGN_UNLIMITED(TYPE_NAME_TCTRUST_QSIGN_UNLIMITED, TYPE_VALUE_TCTRUST_QSIGN_UNLIMITED, CARD_ISSUER_TCTRUST, CardOSTypeEnum.CARDOS43B),
		DR(TYPE_NAME_DR_MULTISIGN, TYPE_VALUE_DR_MULTISIGN, CARD_ISSUER_DR, CardOSTypeEnum.CARDOS43B),
		BFA(TYPE_NAME_BFA_BERLIN, TYPE_VALUE_BFA_BERLIN, CARD_ISSUER_BFA_BERLIN, CardOSTypeEnum.CARDOS43B),
		EA_LIGHT_PRE(TYPE_NAME_EA_LIGHT_PRE, TYPE_VALUE_EA_LIGHT_PRE, CARD_ISSUER_AK_NORDRHEIN, CardOSTypeEnum.CARDOS44),
		EA_LIGHT(TYPE_NAME_EA_LIGHT, TYPE_VALUE_EA_LIGHT, CARD_ISSUER_AK_NORDRHEIN, CardOSTypeEnum.CARDOS50),
		/**
		 * These entries keep an unknown issuer but name a concrete operating system, so
		 * getCosType() is specific even when getIssuer() is CARD_ISSUER_UNKNOWN.
		 */
		UNKNOWN_STARCOS30(TYPE_NAME_UNKNOWN_STARCOS30, TYPE_VALUE_UNKNOWN_STARCOS30, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS30),
		UNKNOWN_STARCOS32(TYPE_NAME_UNKNOWN_STARCOS32, TYPE_VALUE_UNKNOWN_STARCOS32, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS32),
		UNKNOWN_STARCOS34(TYPE_NAME_UNKNOWN_STARCOS34, TYPE_VALUE_UNKNOWN_STARCOS34, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS34),
		/**
		 * This card type and the operating system it points to are both called NPA, but they live
		 * in different enums with values 64 and 23.
		 */
		NPA(TYPE_NAME_NPA, TYPE_VALUE_NPA, CARD_ISSUER_BUNDESDRUCKEREI, CardOSTypeEnum.NPA),
		ATRUST(TYPE_NAME_EU_AT_ATRUST, TYPE_VALUE_EU_AT_ATRUST, CARD_ISSUER_EU_ATRUST, CardOSTypeEnum.ACOS),
		INFOCERT(TYPE_NAME_EU_IT_INFOCERT, TYPE_VALUE_EU_IT_INFOCERT, CARD_ISSUER_EU_IT_INFOCERT, CardOSTypeEnum.GPK),
		CERTINOMIS(TYPE_NAME_EU_F_CERTINOMIS, TYPE_VALUE_EU_F_CERTINOMIS, CARD_ISSUER_EU_F_CERTINOMIS, CardOSTypeEnum.GPK),
		CERTIGNA_TOKEN(TYPE_NAME_EU_F_CERTIGNA_TOKEN, TYPE_VALUE_EU_F_CERTIGNA_TOKEN, CARD_ISSUER_EU_F_CERTIGNA, CardOSTypeEnum.GPK),
		QUOVADIS_SUISSEID(TYPE_NAME_CH_QUO_VADIS_SUISSEID, TYPE_VALUE_CH_QUO_VADIS_SUISSEID, CARD_ISSUER_CH_QUO_VADIS, CardOSTypeEnum.CARDOS43B),
		QUOVADIS_TOKEN(TYPE_NAME_CH_QUO_VADIS_TOKEN, TYPE_VALUE_CH_QUO_VADIS_TOKEN, CARD_ISSUER_CH_QUO_VADIS, CardOSTypeEnum.CARDOS43B),
		SWISSCOM_SUISSEID(TYPE_NAME_CH_SWISSCOM_SUISSEID, TYPE_VALUE_CH_SWISSCOM_SUISSEID, CARD_ISSUER_CH_SWISSCOM, CardOSTypeEnum.CARDOS43B),
		SWISSCOM_SUISSEID_MULTISIGN(TYPE_NAME_CH_SWISSCOM_SUISSEID_MULTISIGN, TYPE_VALUE_CH_SWISSCOM_SUISSEID_MULTISIGN, CARD_ISSUER_CH_SWISSCOM, CardOSTypeEnum.CARDOS43B),
		POSTMAIL_SUISSEID(TYPE_NAME_CH_POST_MAIL_SUISSEID, TYPE_VALUE_CH_POST_MAIL_SUISSEID, CARD_ISSUER_CH_POST, CardOSTypeEnum.CARDOS43B),
		VR_10(TYPE_NAME_VR_10, TYPE_VALUE_VR_10, CARD_ISSUER_VR, CardOSTypeEnum.SECCOS60),
		BA(TYPE_NAME_BA, TYPE_VALUE_BA, CARD_ISSUER_BA, CardOSTypeEnum.STARCOS34),
		UNKNOWN_STARCOS35(TYPE_NAME_STARCOS35_UNKNOWN, TYPE_VALUE_STARCOS35_UNKNOWN, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS35),
		SIGNTRUST_STANDARD_V3(TYPE_NAME_STARCOS35_SIGNTRUST_STANDARD, TYPE_VALUE_STARCOS35_SIGNTRUST_STANDARD, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS35),
		SIGNTRUST_M100_V3(TYPE_NAME_STARCOS35_SIGNTRUST_M100, TYPE_VALUE_STARCOS35_SIGNTRUST_M100, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS35),
		SIGNTRUST_MCARD_V3(TYPE_NAME_STARCOS35_SIGNTRUST_MCARD, TYPE_VALUE_STARCOS35_SIGNTRUST_MCARD, CARD_ISSUER_SIGNTRUST, CardOSTypeEnum.STARCOS35),
		UNKNOWN_CARDOS50(TYPE_NAME_CARDOS50_UNKNOWN, TYPE_VALUE_CARDOS50_UNKNOWN, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.CARDOS50),
		DRV2MultiSign(TYPE_NAME_DR_V2_MULTISIGN, TYPE_VALUE_DR_V2_MULTISIGN, CARD_ISSUER_DR, CardOSTypeEnum.CARDOS50),
		DRV2IDCard(TYPE_NAME_DR_V2_IDCARD, TYPE_VALUE_DR_V2_IDCARD, CARD_ISSUER_DR, CardOSTypeEnum.CARDOS50),
		QUOVADIS_EIDV(TYPE_NAME_CARDOS43B_EIDV, TYPE_VALUE_CARDOS43B_EIDV, CARD_ISSUER_CH_QUO_VADIS, CardOSTypeEnum.CARDOS43B),
		QUOVADIS_BTC(TYPE_NAME_CARDOS44_BTC, TYPE_VALUE_CARDOS44_BTC, CARD_ISSUER_CH_QUO_VADIS, CardOSTypeEnum.CARDOS44),
		DOI(TYPE_NAME_TCOS3_DOI, TYPE_VALUE_TCOS3_DOI, CARD_ISSUER_DOI, CardOSTypeEnum.TCOS30) ,
		HPC_DGN_SINGLE(TYPE_NAME_STARCOS35_DGN_HPC_SINGLE, TYPE_VALUE_STARCOS35_DGN_HPC_SINGLE, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		HPC_DGN_STAPLE(TYPE_NAME_STARCOS35_DGN_HPC_STAPLE, TYPE_VALUE_STARCOS35_DGN_HPC_STAPLE, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		HPC_ZOD_DGN(TYPE_NAME_STARCOS35_DGN_ZOD_HPC, TYPE_VALUE_STARCOS35_DGN_ZOD_HPC, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		DATEV_V3(TYPE_NAME_STARCOS34_DATEV_V3, TYPE_VALUE_STARCOS34_DATEV_V3, CARD_ISSUER_DATEV, CardOSTypeEnum.STARCOS34),
		/**
		 * The GlobalPlatform entries carry COS_SPECIFICATOR_GLOBAL_PLATFORM as manufacturer, a
		 * specification name rather than a maker, which getManufacturer() returns as is.
		 */
		BNOTK_BEA_MA(TYPE_NAME_BNOTK_BEA_MA, TYPE_VALUE_BNOTK_BEA_MA, CARD_ISSUER_BNOTK, CardOSTypeEnum.GLOBAL_PLATFORM_211),
		BNOTK_BEA_MA_V2(TYPE_NAME_BNOTK_BEA_MA_V2, TYPE_VALUE_BNOTK_BEA_MA_V2, CARD_ISSUER_BNOTK, CardOSTypeEnum.GLOBAL_PLATFORM_231), 
		BW_PKI42(TYPE_NAME_BW_PKI14, TYPE_VALUE_BW_PK14, CARD_ISSUER_BW, CardOSTypeEnum.CARDOS50),
		DTRUST_31_STANDARD(TYPE_NAME_DTRUST31_STANDARD, TYPE_VALUE_DTRUST31_STANDARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS50),
		DTRUST_31_MULTICARD100(TYPE_NAME_DTRUST31_MULTICARD100, TYPE_VALUE_DTRUST31_MULTICARD100, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS50),
		DTRUST_31_MULTICARD(TYPE_NAME_DTRUST31_MULTICARD, TYPE_VALUE_DTRUST31_MULTICARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS50),
		DTRUST_34_STANDARD(TYPE_NAME_DTRUST34_STANDARD, TYPE_VALUE_DTRUST34_STANDARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS50),
		DTRUST_34_MULTICARD(TYPE_NAME_DTRUST34_MULTICARD, TYPE_VALUE_DTRUST34_MULTICARD, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS50),
		DTRUST_41_MULTICARD_ECC(TYPE_NAME_DTRUST41_MULTICARD_ECC, TYPE_VALUE_DTRUST41_MULTICARD_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS54),
		DTRUST_41_MULTICARD100_ECC(TYPE_NAME_DTRUST41_MULTICARD100_ECC, TYPE_VALUE_DTRUST41_MULTICARD100_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS54),
		DTRUST_41_STANDARD_RSA(TYPE_NAME_DTRUST41_STANDARD_RSA, TYPE_VALUE_DTRUST41_STANDARD_RSA, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS54),
		DTRUST_44_MULTICARD_ECC_SEAL(TYPE_NAME_DTRUST44_MULTICARD_ECC_SEAL, TYPE_VALUE_DTRUST44_MULTICARD_ECC_SEAL, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS54),
		/**
		 * The semicolon ends the constant list; every constructor above runs, in this order,
		 * before the static block that fills TYPES.
		 */
		DTRUST_44_STANDARD_RSA_SEAL(TYPE_NAME_DTRUST44_STANDARD_RSA_SEAL, TYPE_VALUE_DTRUST44_STANDARD_RSA_SEAL, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS54);

		/** All type values of this kind */
		public static final Collection<Type> TYPES;
		static {
			// Enum constants are initialised before later static members, so all entries exist
			// when values() is called here; values() returns a fresh array on each call.
			CardTypeEnum[] ts = CardTypeEnum.values();
			// TYPES is assigned once per class load from that array through
			// Util.createUnmodifiableTypeCollection and shared by every caller.
			TYPES = Util.createUnmodifiableTypeCollection(ts);
		}


		/** The type of this object */
		private Type type = null;
		/** The type of the card operating system */
		private Type cosType = null;
		/** The issuer */
		private String issuer = null;
		/** Whether the card is used asynchronously */
		private boolean asynchronCard = true;

	/**
	 * Covers the common case by delegating with asynchronCard true, the value of CARD_ASYNCHRON.
	 */
	private CardTypeEnum(String name, int value, String issuer, CardOSTypeEnum cardOSType) {
		this(name, value, issuer, cardOSType, true);
	}

	/**
	 * Builds the card's Type and records issuer, operating-system Type and flag; runs once per
	 * constant during class initialisation.
	 */
	private CardTypeEnum(String name, int value, String issuer, CardOSTypeEnum cardOSType, boolean asynchronCard) {
		// Compared by content, so only an entry whose name has the text of TYPE_NAME_UNKNOWN takes
		// the shared unknown type, and in this list that is UNKNOWN alone.
		if (TYPE_NAME_UNKNOWN.equals(name)) {
			// For UNKNOWN the value argument, 0, is not stored; getTypeValue() reports whatever
			// the unknown type of TYPE_KIND returns.
			type = TYPE_KIND.getUnknownType();
		} else {
		    // Every other entry gets its own TypeImpl under TYPE_KIND with the given name and
		    // value and NO_TYPE_INTERFACES_LIST_DOUBLE, which getTypeInterfaceList() returns
		    // later.
		    type = new TypeImpl(TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
		}
		this.issuer = issuer;
		// Keeps only the operating system's Type, not its enum constant; to get the CardOSTypeEnum
		// back, pass getCosType().getType() to CardOSTypeEnum.valueOf(int), e.g. 5 gives
		// MICARDO21.
		this.cosType = cardOSType.getType();
		this.asynchronCard = asynchronCard;
	}


		/**
		 * Returns the card type value
		 * @param value The type value
		 * @return The enum value
		 */
		public static CardTypeEnum valueOf(int value)  {
			// Linear scan over all constants on every call, with a fresh values() array each time,
			// so the cost grows with the number of entries.
			CardTypeEnum[] cards = CardTypeEnum.values();
			CardTypeEnum result = null;
			for (CardTypeEnum card : cards) {
				// Compares each constant's Type value; for example 38 stops the loop at KVK, and
				// the first match ends the scan.
				if (card.type.getType() == value) {
					result = card;
					// Stopping at the first hit means that if the unknown type reported the same
					// number as a chain entry, UNKNOWN, being first in the list, would win.
					break;
				}
			}
			// Null when no entry carries the value, e.g. 500; unlike Enum's valueOf(String), which
			// throws IllegalArgumentException, this overload makes callers check for null.
			return result;
		}



		/**
		 * Delegates to the Type built in the constructor, so the list is the one given there,
		 * NO_TYPE_INTERFACES_LIST_DOUBLE for every entry except UNKNOWN.
		 */
		public List<List<Class<?>>> getTypeInterfaceList() {
			return type.getTypeInterfaceList();
		}



		/**
		 * Reported by the Type, which was created with TYPE_KIND for every entry except UNKNOWN.
		 */
		@Override
		public TypedType.TypedTypeEnum getTypedType() {
			return type.getTypedType();
		}



		/**
		 * The TYPE_NAME_* string for normal entries and the unknown type's own name for UNKNOWN.
		 */
		public String getName() {
			return type.getName();
		}



		/**
		 * Ignores the argument: enum constants are shared singletons and keep the name set in the
		 * constructor.
		 */
		public void initName(String name) {
			// Nothing to do
		}



		/**
		 * Always false without looking at either lock: constants hold no lock, so a change never
		 * succeeds and neither declared exception is thrown.
		 */
		public boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException, IllegalArgumentException {
			return false;
		}



		/**
		 * Refuses by returning false; the constant stays usable for the whole life of the class.
		 */
		public boolean dispose(Object lock) throws IllegalStateException {
			return false;
		}



		/**
		 * No lock is stored, which is why isLock() and changeLock() always answer false.
		 */
		public void initLock(Object lock) {
			// Nothing to do
		}



		/**
		 * Consistent with dispose() refusing: no constant is ever disposed.
		 */
		public boolean isDisposed() {
			return false;
		}



		/**
		 * No object counts as the lock of a constant, including null.
		 */
		public boolean isLock(Object lock) {
			return false;
		}



		/**
		 * No description is kept; callers get null and must handle it.
		 */
		public String getDescription() {
			return null;
		}


		/**
		 * Returns the name of the issuer
		 * @return issuer
		 */
		public String getIssuer() {
			// The string passed at construction, e.g. CARD_ISSUER_UNKNOWN for UNKNOWN, EHC_EGK,
			// HPC_HBA, KVK and the unknown-issuer entries.
			return issuer;
		}


		@Override
		public Type getType() {
			// The same Type object for the life of the constant; for UNKNOWN it is the shared
			// unknown type of TYPE_KIND.
			return type;
		}



		@Override
		public int getTypeValue() {
			// This is the number valueOf(int) compares, so valueOf(c.getTypeValue()) yields c
			// unless an earlier constant reports the same number.
			return type.getType();
		}



		/**
		 * Ignored, so the Type chosen in the constructor cannot be replaced.
		 */
		@Override
		public void initType(Type type) {
			// Nothing to do
		}

		/**
		 * Returns the type of the card operation system.
		 * @return card operation system
		 */
		public Type getCosType() {
			// The Type of the CardOSTypeEnum given at construction, shared with every other card
			// type on the same operating system.
			return cosType;
		}


		/**
		 * Returns whether the card should be used asynchronously or not
		 * @return true asynchron
		 */
		public boolean isAsynchronCard() {
			// True for every entry except KVK.
			return asynchronCard;
		}

	}


	
	/**
	 * The enum for known types of operation systems
	 */
	public static enum CardOSTypeEnum implements Typed {
		/** Unknown Card Operation System */
		UNKNOWN(TYPE_NAME_COS_UNKNOWN, TYPE_VALUE_COS_UNKNOWN, COS_MANUFACTURER_UNKNOWN),
		/**
		 * Values run from 1 (TCOS10) to 28 (GLOBALPLAFORM_2_3_1) in a chain of their own; entry
		 * order matches it except that CARDOS54 (27) comes last, after the GlobalPlatform entries
		 * 26 and 28.
		 */
		TCOS10(TYPE_NAME_COS_TCOS10, TYPE_VALUE_COS_TCOS10, COS_MANUFACTURER_TELESEC),
		TCOS2R3(TYPE_NAME_COS_TCOS2R3, TYPE_VALUE_COS_TCOS2R3, COS_MANUFACTURER_TELESEC),
		TCOS30(TYPE_NAME_COS_TCOS30, TYPE_VALUE_COS_TCOS30, COS_MANUFACTURER_TELESEC),
		/**
		 * Several operating systems share one manufacturer string, so getManufacturer() alone does
		 * not identify an entry.
		 */
		MICARDO13(TYPE_NAME_COS_MICARDO13, TYPE_VALUE_COS_MICARDO13, COS_MANUFACTURER_SAGEM_ORGA),
		MICARDO21(TYPE_NAME_COS_MICARDO21, TYPE_VALUE_COS_MICARDO21, COS_MANUFACTURER_SAGEM_ORGA),
		MICARDO30(TYPE_NAME_COS_MICARDO30, TYPE_VALUE_COS_MICARDO30, COS_MANUFACTURER_SAGEM_ORGA),
		MICARDO31(TYPE_NAME_COS_MICARDO31, TYPE_VALUE_COS_MICARDO31, COS_MANUFACTURER_SAGEM_ORGA),
		STARCOS21(TYPE_NAME_COS_STARCOS21, TYPE_VALUE_COS_STARCOS21, COS_MANUFACTURER_GD),
		STARCOS23(TYPE_NAME_COS_STARCOS23, TYPE_VALUE_COS_STARCOS23, COS_MANUFACTURER_GD),
		STARCOS30(TYPE_NAME_COS_STARCOS30, TYPE_VALUE_COS_STARCOS30, COS_MANUFACTURER_GD),
		STARCOS31(TYPE_NAME_COS_STARCOS31, TYPE_VALUE_COS_STARCOS31, COS_MANUFACTURER_GD),
		STARCOS32(TYPE_NAME_COS_STARCOS32, TYPE_VALUE_COS_STARCOS32, COS_MANUFACTURER_GD),
		STARCOS34(TYPE_NAME_COS_STARCOS34, TYPE_VALUE_COS_STARCOS34, COS_MANUFACTURER_GD),
		/**
		 * Each manufacturer string is stored unchanged and never compared anywhere in this file.
		 */
		SECCOS10(TYPE_NAME_COS_SECCOS10, TYPE_VALUE_COS_SECCOS10, COS_MANUFACTURER_ZKA),
		SECCOS50(TYPE_NAME_COS_SECCOS50, TYPE_VALUE_COS_SECCOS50, COS_MANUFACTURER_ZKA),
		SECCOS60(TYPE_NAME_COS_SECCOS60, TYPE_VALUE_COS_SECCOS60, COS_MANUFACTURER_ZKA),
		CARDOS10(TYPE_NAME_COS_CARDOS10, TYPE_VALUE_COS_CARDOS10, COS_MANUFACTURER_SIEMENS),
		CARDOS43B(TYPE_NAME_COS_CARDOS43B, TYPE_VALUE_COS_CARDOS43B, COS_MANUFACTURER_SIEMENS),
		CARDOS44(TYPE_NAME_COS_CARDOS44, TYPE_VALUE_COS_CARDOS44, COS_MANUFACTURER_ATOS_SIEMENS),
		CARDOS50(TYPE_NAME_COS_CARDOS50, TYPE_VALUE_COS_CARDOS50, COS_MANUFACTURER_ATOS_SIEMENS),
		ABACOS10(TYPE_NAME_COS_ABACOS10, TYPE_VALUE_COS_ABACOS10, COS_MANUFACTURER_PAV),
		GPK(TYPE_NAME_COS_GPK, TYPE_VALUE_COS_GPK, COS_MANUFACTURER_GEMPLUS),
		NPA(TYPE_NAME_COS_NPA, TYPE_VALUE_COS_NPA, COS_MANUFACTURER_NPA),
		ACOS(TYPE_NAME_COS_ACOS, TYPE_VALUE_COS_ACOS, COS_MANUFACTURER_ATRUST),
		STARCOS35(TYPE_NAME_COS_STARCOS35, TYPE_VALUE_COS_STARCOS35, COS_MANUFACTURER_GD),
		/**
		 * Manufacturer here is the GlobalPlatform specification constant, so getManufacturer()
		 * returns a specification name for this entry and the next.
		 */
		GLOBAL_PLATFORM_211(TYPE_NAME_COS_GLOBALPLAFORM_2_1_1, TYPE_VALUE_COS_GLOBALPLAFORM_2_1_1, COS_SPECIFICATOR_GLOBAL_PLATFORM),
		GLOBAL_PLATFORM_231(TYPE_NAME_COS_GLOBALPLAFORM_2_3_1, TYPE_VALUE_COS_GLOBALPLAFORM_2_3_1, COS_SPECIFICATOR_GLOBAL_PLATFORM),
		/**
		 * Last entry; like the card enum, all constructors run before the static block below.
		 */
		CARDOS54(TYPE_NAME_COS_CARDOS54, TYPE_VALUE_COS_CARDOS54, COS_MANUFACTURER_ATOS_SIEMENS);

		/** All type values of this kind */
		public static final Collection<Type> TYPES;
		static {
			// Every constant exists by now, so the fresh values() array holds all 29 entries,
			// UNKNOWN included.
			CardOSTypeEnum[] values = CardOSTypeEnum.values();
			// TYPES is assigned once, through the same Util call as the card enum's collection.
			TYPES = Util.createUnmodifiableTypeCollection(values);
		}
	

		/** The type of this object */
		private Type type = null;
		/** The source of the operation system */
		private String manufacturer = null;


		/**
		 * Builds the Type as the card enum does and stores the manufacturer; operating systems
		 * carry no asynchronous flag.
		 */
		private CardOSTypeEnum(String name, int value, String manufacturer) {
			// Compares against TYPE_NAME_UNKNOWN, the card-type constant; UNKNOWN matches only
			// because TYPE_NAME_COS_UNKNOWN has the same text, and that match is lost if either
			// string changes.
			if (TYPE_NAME_UNKNOWN.equals(name)) {
				type = TYPE_KIND.getUnknownType();
			} else {
			    // Same TYPE_KIND as the card types, so a card Type and an operating-system Type
			    // with equal numbers differ only in name: 5 is NETKEY30 for cards and MICARDO21
			    // here.
			    type = new TypeImpl(TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
			}
			
			// Stored unchanged; for the GlobalPlatform entries it is a specification name.
			this.manufacturer = manufacturer;
		}


		/**
		 * Returns the operation system type value
		 * @param value The type value
		 * @return The enum value
		 */
		public static CardOSTypeEnum valueOf(int value)  {
			
			// Same scan as CardTypeEnum.valueOf(int): 25 returns STARCOS35, while 99 finds nothing
			// because this chain stops at 28.
			CardOSTypeEnum[] oss = CardOSTypeEnum.values();
			CardOSTypeEnum result = null;
			for (CardOSTypeEnum os : oss) {
				// The first match wins, and as in the card enum UNKNOWN is scanned first.
				if (os.type.getType() == value) {
					result = os;
					break;
				}
			}
			// Null when no operating system has the value, so callers must check before using the
			// result.
			return result;
		}

		/**
		 * Delegates to the Type; for every entry except UNKNOWN it is the list passed to TypeImpl.
		 */
		public List<List<Class<?>>> getTypeInterfaceList() {
			return type.getTypeInterfaceList();
		}

		@Override
		public TypedType.TypedTypeEnum getTypedType() {
			// Taken from the Type, created with TYPE_KIND like the card types.
			return type.getTypedType();
		}

		public String getName() {
			// The TYPE_NAME_COS_* text, e.g. STARCOS35 for value 25.
			return type.getName();
		}

		/**
		 * Ignores the argument so the constructor's name stays in place.
		 */
		public void initName(String name) {
			// Nothing to do
		}

		/**
		 * Always false without inspecting either lock, exactly as in CardTypeEnum.
		 */
		public boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException, IllegalArgumentException {
			return false;
		}

		public boolean dispose(Object lock) throws IllegalStateException {
			// Refuses disposal; the constant stays usable.
			return false;
		}

		/**
		 * Nothing is stored, matching isLock() returning false.
		 */
		public void initLock(Object lock) {
			// Nothing to do
		}

		public boolean isDisposed() {
			// Never disposed, since dispose() always refuses.
			return false;
		}

		public boolean isLock(Object lock) {
			// No object is a lock of a constant.
			return false;
		}

		public String getDescription() {
			// Null, as in the card enum; callers must handle the missing description.
			return null;
		}

		/** Returns the source of the operation system
		 * @return source manufactor or COS-MANUFACTURER_UNKNOWN
		 */
		public String getManufacturer() {
			// Equal manufacturer strings do not mean equal operating systems, e.g. STARCOS21 to
			// STARCOS35 all return COS_MANUFACTURER_GD.
			return manufacturer;
		}

		@Override
		public Type getType() {
			// The Type that every card type on this operating system also returns from
			// getCosType().
			return type;
		}

		@Override
		public int getTypeValue() {
			// valueOf(getTypeValue()) returns this constant unless an earlier entry reports the
			// same number.
			return type.getType();
		}

		@Override
		public void initType(Type type) {
			// Nothing to do
		}

	}
	
	
}
