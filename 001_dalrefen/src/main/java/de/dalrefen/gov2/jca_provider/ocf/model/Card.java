/*
 * Defines what a card is to the provider: something that is both a terminal object and a card
 * application, and that exposes a master application, an OpenCard SmartCard, a GovCS card service,
 * its ICCSN as bytes or hex text, and an ISO/IEC 24727 CardInfoType that can be replaced later.
 * Most of the body is a catalogue of display-name and integer-value pairs for card types and card
 * operating systems, plus issuer and manufacturer strings. CardTypeEnum links each card pair to an
 * issuer, a CardOSTypeEnum constant and a synchronous/asynchronous flag. CardOSTypeEnum links each
 * OS pair to a manufacturer string. Both enums wrap their pair in a NATURAL-kind Type, find
 * constants by integer value with a linear scan, and publish a TYPES collection built from all
 * their constants.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import iso.std.iso_iec._24727.tech.schema.CardInfoType;

import java.util.Collection;
import java.util.List;

import opencard.core.service.SmartCard;

/**
 * Every field declared here is implicitly public, static and final, so the nested enums can use
 * the name, value and issuer constants without qualifying them. Because Card extends both
 * TerminalObject and CardApplication, an implementation can be passed wherever either of those is
 * expected.
 */
public interface Card extends TerminalObject, CardApplication {
	/**
	 * Both enum constructors pass this kind to TypeImpl, and the UNKNOWN constants take their
	 * shared type from it. Changing it changes the kind of every card and card OS type at once.
	 */
	final static TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.NATURAL;
	/**
	 * Serves as a display name and also as a sentinel. The CardTypeEnum constructor compares each
	 * name with equals against this text. A constant whose name matches gets the shared unknown
	 * type instead of a TypeImpl, and the value passed with it is ignored.
	 */
	final static String TYPE_NAME_UNKNOWN = "UNKNOWN";
	/**
	 * Names and values come in pairs. The value is what CardTypeEnum.valueOf(int) matches on, so
	 * each must be unique. Card values are used from 0 through 142, so the next free one is 143.
	 */
	final static int TYPE_VALUE_UNKNOWN = 0;
	/**
	 * Each TYPE_NAME_ text becomes the Type name that getName returns. The TYPE_VALUE_ right below
	 * it becomes the int that getTypeValue returns and valueOf(int) compares. The pairs are
	 * declared in ascending value order one step apart, so a gap or a reused number shows up when
	 * reading down the list.
	 */
	final static String TYPE_NAME_TELESEC_PKS = "TeleSec PKS";
	final static int TYPE_VALUE_TELESEC_PKS = 1;
	final static String TYPE_NAME_TELESEC_NETKEY10 = "TeleSec NetKey10";
	final static int TYPE_VALUE_TELESEC_NETKEY10 = 2;
	final static String TYPE_NAME_TELESEC_NETKEY2000 = "TeleSec NetKey2000";
	final static int TYPE_VALUE_TELESEC_NETKEY2000 = 3;
	final static String TYPE_NAME_TELESEC_NETKEYE4 = "TeleSec NetKeyE4";
	final static int TYPE_VALUE_TELESEC_NETKEYE4 = 4;
	final static String TYPE_NAME_TELESEC_NETKEY30 = "TeleSec NetKey30";
	final static int TYPE_VALUE_TELESEC_NETKEY30 = 5;
	final static String TYPE_NAME_TELESEC_NETKEY30M = "TeleSec NetKey30M";
	final static int TYPE_VALUE_TELESEC_NETKEY30M = 6;
	final static String TYPE_NAME_IHK_CHAMBERCARD10 = "IHK ChamberCard 1.0";
	final static int TYPE_VALUE_IHK_CHAMBERCARD10 = 7;
	final static String TYPE_NAME_IHK_CHAMBERCARD20 = "IHK ChamberCard 2.0";
	final static int TYPE_VALUE_IHK_CHAMBERCARD20 = 8;
	final static String TYPE_NAME_DTRUST_10 = "DTrust 1.0";
	final static int TYPE_VALUE_DTRUST_10 = 9;
	final static String TYPE_NAME_DTRUST_11 = "DTrust 1.1";
	final static int TYPE_VALUE_DTRUST_11 = 10;
	final static String TYPE_NAME_DTRUST_10_BURGERCARD = "DTrust-BC 1.0";
	final static int TYPE_VALUE_DTRUST_10_BURGERCARD = 11;
	final static String TYPE_NAME_DTRUST_11_BURGERCARD = "DTrust-BC 1.1";
	final static int TYPE_VALUE_DTRUST_11_BURGERCARD = 12;
	final static String TYPE_NAME_DTRUST_22_2CC = "DTrust 2.2 2cc";
	final static int TYPE_VALUE_DTRUST_22_2CC = 13;
	final static String TYPE_NAME_DTRUST_22_3CC = "DTrust 2.2 3cc";
	final static int TYPE_VALUE_DTRUST_22_3CC = 14;
	final static String TYPE_NAME_DTRUST_22_2CC_MULTISIGN = "DTrust 2.2 2cc (multisign)";
	final static int TYPE_VALUE_DTRUST_22_2CC_MULTISIGN = 15;
	final static String TYPE_NAME_DTRUST_22_3CC_MULTISIGN = "DTrust 2.2 3cc (multisign)";
	final static int TYPE_VALUE_DTRUST_22_3CC_MULTISIGN = 16;
	final static String TYPE_NAME_DTRUST_23_2CC = "DTrust 2.3 2cc";
	final static int TYPE_VALUE_DTRUST_23_2CC = 17;
	final static String TYPE_NAME_DTRUST_23_3CC = "DTrust 2.3 3cc";
	final static int TYPE_VALUE_DTRUST_23_3CC = 18;
	final static String TYPE_NAME_DTRUST_23_2CC_MULTISIGN = "DTrust 2.3 2cc (multisign)";
	final static int TYPE_VALUE_DTRUST_23_2CC_MULTISIGN = 19;
	final static String TYPE_NAME_DTRUST_23_3CC_MULTISIGN = "DTrust 2.3 3cc (multisign)";
	final static int TYPE_VALUE_DTRUST_23_3CC_MULTISIGN = 20;
	final static String TYPE_NAME_DTRUST_24_2CC = "DTrust 2.4 2cc";
	final static int TYPE_VALUE_DTRUST_24_2CC = 21;
	final static String TYPE_NAME_DTRUST_24_3CC = "DTrust 2.4 3cc";
	final static int TYPE_VALUE_DTRUST_24_3CC = 22;
	final static String TYPE_NAME_DTRUST_24_2CC_MULTISIGN = "DTrust 2cc (multisign)";
	final static int TYPE_VALUE_DTRUST_24_2CC_MULTISIGN = 23;
	final static String TYPE_NAME_DTRUST_24_3CC_MULTISIGN = "DTrust 2.4 3cc (multisign)";
	final static int TYPE_VALUE_DTRUST_24_3CC_MULTISIGN = 24;
	final static String TYPE_NAME_SIGNTRUST_DP_MEDIZON_10 = "SignTrust/Medizon 1.0";
	final static int TYPE_VALUE_SIGNTRUST_DP_MEDIZON_10 = 25;
	final static String TYPE_NAME_SIGNTRUST_2048BIT = "SignTrust 2048bit";
	final static int TYPE_VALUE_SIGNTRUST_2048BIT = 26;
	final static String TYPE_NAME_SIGNTRUST_2048BIT_M100 = "SignTrust 2048bit (M100)";
	final static int TYPE_VALUE_SIGNTRUST_2048BIT_M100 = 27;
	final static String TYPE_NAME_SIGNTRUST_2048BIT_MCARD = "SignTrust 2048bit (MCARD)";
	final static int TYPE_VALUE_SIGNTRUST_2048BIT_MCARD = 28;
	final static String TYPE_NAME_BNOTK = "Bundesnotarkammer Karte";
	final static int TYPE_VALUE_BNOTK = 29;
	final static String TYPE_NAME_DGN = "DGNService";
	final static int TYPE_VALUE_DGN = 30;
	final static String TYPE_NAME_BNOTK2 = "Bundesnotarkammer Karte (v2)";
	final static int TYPE_VALUE_BNOTK2 = 31;
	final static String TYPE_NAME_SIGNTRUST_V2 = "SignTrust 2048bit (v2)";
	final static int TYPE_VALUE_SIGNTRUST_V2 = 32;
	final static String TYPE_NAME_SIGNTRUST_2048BIT_M100_V2 = "SignTrust 2048bit (v2) (M100)";
	final static int TYPE_VALUE_SIGNTRUST_2048BIT_M100_V2 = 33;
	final static String TYPE_NAME_SIGNTRUST_2048BIT_MCARD_V2 = "SignTrust 2048bit (v2) (MCARD)";
	final static int TYPE_VALUE_SIGNTRUST_2048BIT_MCARD_V2 = 34;
	final static String TYPE_NAME_DATEV_2048BIT_V2 = "Datev 2048bit (v2)";
	final static int TYPE_VALUE_DATEV_2048BIT_V2 = 35;
	final static String TYPE_NAME_EHC = "eHC/eGK";
	final static int TYPE_VALUE_EHC = 36;
	final static String TYPE_NAME_HPC = "HPC/HBA";
	final static int TYPE_VALUE_HPC = 37;
	final static String TYPE_NAME_KVK = "KVK";
	final static int TYPE_VALUE_KVK = 38;
	final static String TYPE_NAME_ATRUST10 = "ATrust 1.0";
	final static int TYPE_VALUE_ATRUST10 = 39;
	final static String TYPE_NAME_EU_ATRUST20 = "ATrust 2.0";
	final static int TYPE_VALUE_EU_ATRUST20 = 40;
	final static String TYPE_NAME_STARTRUST = "StarTrust";
	final static int TYPE_VALUE_STARTRUST = 41;
	final static String TYPE_NAME_TCTRUST10 = "TC Trust 1.0";
	final static int TYPE_VALUE_TCTRUST10 = 42;
	final static String TYPE_NAME_TCTRUST_QSIGN = "TC Trust QSign";
	final static int TYPE_VALUE_TCTRUST_QSIGN = 43;
	final static String TYPE_NAME_TCTRUST_QSIGN_UNLIMITED = "TC Trust QSign Unlimited";
	final static int TYPE_VALUE_TCTRUST_QSIGN_UNLIMITED = 44;
	final static String TYPE_NAME_DATEV = "Datev";
	final static int TYPE_VALUE_DATEV = 45;
	final static String TYPE_NAME_MEDISIGN_10 = "Medisign";
	final static int TYPE_VALUE_MEDISIGN_10 = 46;
	final static String TYPE_NAME_DR_MULTISIGN = "DR MultiSign";
	final static int TYPE_VALUE_DR_MULTISIGN = 47;
	final static String TYPE_NAME_BFA_BERLIN = "BfA Berlin";
	final static int TYPE_VALUE_BFA_BERLIN = 48;
	final static String TYPE_NAME_INFO_NOTARY = "InfoNotary";
	final static int TYPE_VALUE_INFO_NOTARY = 49;
	final static String TYPE_NAME_STAR_CERT_21 = "StarCert 2.1";
	final static int TYPE_VALUE_STAR_CERT_21 = 50;
	final static String TYPE_NAME_STAR_CERT_23 = "StarCert 2.3";
	final static int TYPE_VALUE_STAR_CERT_23 = 51;
	final static String TYPE_NAME_DSV_10 = "DSV 1.0";
	final static int TYPE_VALUE_DSV_10 = 52;
	final static String TYPE_NAME_DSV_20 = "DSV 2.0";
	final static int TYPE_VALUE_DSV_20 = 53;
	final static String TYPE_NAME_DSV_30 = "DSV 3.0";
	final static int TYPE_VALUE_DSV_30 = 54;
	final static String TYPE_NAME_DSV_40 = "DSV 4.0";
	final static int TYPE_VALUE_DSV_40 = 55;
	final static String TYPE_NAME_HVB_10 = "HVB 1.0";
	final static int TYPE_VALUE_HVB_10 = 56;
	final static String TYPE_NAME_HVB_20 = "HVB 2.0";
	final static int TYPE_VALUE_HVB_20 = 57;
	final static String TYPE_NAME_HVB_30 = "HVB 3.0";
	final static int TYPE_VALUE_HVB_30 = 58;
	final static String TYPE_NAME_EU_FINEID_21 = "FinEID 2.1";
	final static int TYPE_VALUE_EU_FINEID_21 = 59;
	/**
	 * The "Unknown StarCOS" names mark cards whose operating system is recognised but whose issuer
	 * is not. Their enum constants pair CARD_ISSUER_UNKNOWN with a concrete OS, so getCosType
	 * still reports something useful.
	 */
	final static String TYPE_NAME_UNKNOWN_STARCOS30 = "Unknown StarCOS 3.0";
	final static int TYPE_VALUE_UNKNOWN_STARCOS30 = 60;
	final static String TYPE_NAME_UNKNOWN_STARCOS32 = "Unknown StarCOS 3.2";
	final static int TYPE_VALUE_UNKNOWN_STARCOS32 = 61;
	final static String TYPE_NAME_UNKNOWN_STARCOS34 = "Unknown StarCOS 3.4";
	final static int TYPE_VALUE_UNKNOWN_STARCOS34 = 62;
	final static String TYPE_NAME_EU_EPO = "EPO 1.0";
	final static int TYPE_VALUE_EU_EPO = 63;
	final static String TYPE_NAME_NPA = "NPA";
	final static int TYPE_VALUE_NPA = 64;
	final static String TYPE_NAME_EU_AT_ATRUST = "ATRUST";
	final static int TYPE_VALUE_EU_AT_ATRUST = 65; 
	final static String TYPE_NAME_EU_IT_INFOCERT = "InfoCert";
	final static int TYPE_VALUE_EU_IT_INFOCERT = 66; 
	final static String TYPE_NAME_EU_F_CERTINOMIS = "Certinomis";
	final static int TYPE_VALUE_EU_F_CERTINOMIS = 67; 
	final static String TYPE_NAME_EU_F_CERTIGNA_TOKEN = "CertignaToken";
	final static int TYPE_VALUE_EU_F_CERTIGNA_TOKEN = 68; 
	final static String TYPE_NAME_CH_QUO_VADIS_SUISSEID = "QuoVadis-SuisseID";
	final static int TYPE_VALUE_CH_QUO_VADIS_SUISSEID = 69; 
	final static String TYPE_NAME_CH_SWISSCOM_SUISSEID = "Swisscom SuisseID";
	final static int TYPE_VALUE_CH_SWISSCOM_SUISSEID = 70; 
	final static String TYPE_NAME_CH_SWISSCOM_SUISSEID_MULTISIGN = "Swisscom SuisseID Multisign";
	final static int TYPE_VALUE_CH_SWISSCOM_SUISSEID_MULTISIGN = 71; 
	final static String TYPE_NAME_CH_POST_MAIL_SUISSEID = "PostMail SuisseID";
	final static int TYPE_VALUE_CH_POST_MAIL_SUISSEID = 72; 
	final static String TYPE_NAME_CH_QUO_VADIS_TOKEN = "QuoVadis-TokenD";
	final static int TYPE_VALUE_CH_QUO_VADIS_TOKEN = 73; 
	final static String TYPE_NAME_VR_10 = "VR-BankCard/VR-Networld-Card 1.0";
	final static int TYPE_VALUE_VR_10 = 74; 
	final static String TYPE_NAME_EA_LIGHT_PRE = "eArztausweis (AK Nordrhein, pre)";
	final static int TYPE_VALUE_EA_LIGHT_PRE = 75; 
	final static String TYPE_NAME_EA_LIGHT = "eArztausweis (AK Nordrhein)";
	final static int TYPE_VALUE_EA_LIGHT = 76; 
	final static String TYPE_NAME_DTRUST_30_STANDARD = "DTrust 3.0 (standard)";
	final static int TYPE_VALUE_DTRUST_30_STANDARD = 77; 
	final static String TYPE_NAME_DTRUST_30_ADVANCED = "DTrust 3.0 (advanced)";
	final static int TYPE_VALUE_DTRUST_30_ADVANCED = 78; 
	final static String TYPE_NAME_DTRUST_30_BATCH = "DTrust 3.0 (batch)";
	final static int TYPE_VALUE_DTRUST_30_BATCH = 79; 
	final static String TYPE_NAME_DTRUST_30_MULTICARD = "DTrust 3.0 (multicard)";
	final static int TYPE_VALUE_DTRUST_30_MULTICARD = 80; 
	final static String TYPE_NAME_BA_V2 = "BA Version2";
	final static int TYPE_VALUE_BA_V2 = 81; 
	final static String TYPE_NAME_TCOS30_SC20 = "TCOS 3.0 Signature Card 2.0";
	final static int TYPE_VALUE_TCOS30_SC20 = 82; 
	final static String TYPE_NAME_TCOS30_SC20_RFID = "TCOS 3.0 Signature Card 2.0 (RFID)";
	final static int TYPE_VALUE_TCOS30_SC20_RFID = 83; 
	final static String TYPE_NAME_TCOS30_SC20_M = "TCOS 3.0 Signature Card 2.0 (multisign)";
	final static int TYPE_VALUE_TCOS30_SC20_M = 84; 
	final static String TYPE_NAME_TCOS30_SC20_M_RFID = "TCOS 3.0 Signature Card 2.0 (multisign, RFID)";
	final static int TYPE_VALUE_TCOS30_SC20_M_RFID = 85; 
	/**
	 * This string holds a non-ASCII letter. The source must be compiled with the encoding it is
	 * stored in, or the runtime name will differ from what is written here.
	 */
	final static String TYPE_NAME_BA = "Bundesagentur für Arbeit";
	final static int TYPE_VALUE_BA = 86; 
	final static String TYPE_NAME_STARCOS35_UNKNOWN = "Unknown StarCOS 3.5";
	final static int TYPE_VALUE_STARCOS35_UNKNOWN = 87; 
	final static String TYPE_NAME_STARCOS35_SIGNTRUST_STANDARD = "SignTrust Standard (v3)";
	final static int TYPE_VALUE_STARCOS35_SIGNTRUST_STANDARD = 88; 
	final static String TYPE_NAME_STARCOS35_SIGNTRUST_M100 = "SignTrust M100 (v3)";
	final static int TYPE_VALUE_STARCOS35_SIGNTRUST_M100 = 89; 
	final static String TYPE_NAME_STARCOS35_SIGNTRUST_MCARD		 = "SignTrust MCard (v3)";
	final static int TYPE_VALUE_STARCOS35_SIGNTRUST_MCARD		 = 90;
	final static String TYPE_NAME_CARDOS50_UNKNOWN				 = "Unknown CardOS 5.0";
	final static int TYPE_VALUE_CARDOS50_UNKNOWN				 = 91;
	final static String TYPE_NAME_DR_V2_MULTISIGN				 = "DR V2 MultiSign";
	final static int TYPE_VALUE_DR_V2_MULTISIGN	                = 92;
	final static String TYPE_NAME_DR_V2_IDCARD	                = "DR V2 IDCard";
	final static int TYPE_VALUE_DR_V2_IDCARD	                = 93;
	final static String TYPE_NAME_DGN2_BUSINESS	                = "DGNService (business)";
	final static int TYPE_VALUE_DGN2_BUSINESS	                = 94;
	final static String TYPE_NAME_DGN2_SPRINT	                = "DGNService (sprint)";
	final static int TYPE_VALUE_DGN2_SPRINT	                    = 95;
	final static String TYPE_NAME_BNOTK3_STAPLE	                = "Bundesnotarkammer Karte (v3, staple)";
	final static int TYPE_VALUE_BNOTK3_STAPLE	                = 96;
	final static String TYPE_NAME_CARDOS43B_EIDV	            = "CardOS 4.3 EIDV (QuoVadis, multisign)";
	final static int TYPE_VALUE_CARDOS43B_EIDV	                = 97;
	final static String TYPE_NAME_CARDOS44_BTC					= "CardOS 4.4 BTC(QuoVadis, multisign)";
	final static int TYPE_VALUE_CARDOS44_BTC					= 98;
	final static String TYPE_NAME_TCOS3_DOI 					= "TOCS 3.0 DOI";
	final static int TYPE_VALUE_TCOS3_DOI 						= 99;
	final static String TYPE_NAME_STARCOS35_DGN_HPC_SINGLE 		= "StarCOS 3.5 HPC (DGN, singlesign)";
	final static int TYPE_VALUE_STARCOS35_DGN_HPC_SINGLE		= 100;
	final static String TYPE_NAME_STARCOS35_DGN_HPC_STAPLE		= "StarCOS 3.5 HPC (DGN, staplesign)";
	final static int TYPE_VALUE_STARCOS35_DGN_HPC_STAPLE		= 101;
	final static String TYPE_NAME_STARCOS35_DGN_ZOD_HPC			= "StarCOS 3.5 ZOD-HPC";
	final static int TYPE_VALUE_STARCOS35_DGN_ZOD_HPC			= 102;
	final static String TYPE_NAME_STARCOS34_DATEV_V3			= "StarCOS 3.4 DATEV V.3";
	final static int TYPE_VALUE_STARCOS34_DATEV_V3				= 103;
	final static String TYPE_NAME_BNOTK3_MULTI	                = "Bundesnotarkammer Karte (v3, multi)";
	final static int TYPE_VALUE_BNOTK3_MULTI	                = 104;
	final static String TYPE_NAME_DGN3_BUSINESS	                = "DGNService3 (business)";
	final static int TYPE_VALUE_DGN3_BUSINESS	                = 105;
	final static String TYPE_NAME_DGN3_SPRINT	                = "DGNService3 (sprint)";
	final static int TYPE_VALUE_DGN3_SPRINT	                    = 106;
	final static String TYPE_NAME_BA_MULTISIGN_V2				= "BA MultiSign Version2";
	final static int TYPE_VALUE_BA_MULTISIGN_V2					= 107;
	final static String TYPE_NAME_BNOTK_BEA_MA				= "beA Mitarbeiterkarte";
	final static int TYPE_VALUE_BNOTK_BEA_MA					= 108;
	final static String TYPE_NAME_BW_PKI14						= "BW PKI 1.4 Karte";
	final static int TYPE_VALUE_BW_PK14							= 109;
	final static String TYPE_NAME_DTRUST31_STANDARD             = "D-Trust 3.1 Standard";
	final static int TYPE_VALUE_DTRUST31_STANDARD               = 110;
	final static String TYPE_NAME_DTRUST31_MULTICARD100         = "D-Trust 3.1 Multicard100";
	final static int TYPE_VALUE_DTRUST31_MULTICARD100           = 111;
	final static String TYPE_NAME_DTRUST31_MULTICARD            = "D-Trust 3.1 Multicard";
	final static int TYPE_VALUE_DTRUST31_MULTICARD              = 112;
	final static String TYPE_NAME_DTRUST34_STANDARD             = "D-Trust 3.4 Standard";
	final static int TYPE_VALUE_DTRUST34_STANDARD               = 113;
	final static String TYPE_NAME_DTRUST34_MULTICARD            = "D-Trust 3.4 Multicard";
	final static int TYPE_VALUE_DTRUST34_MULTICARD              = 114;
	final static String TYPE_NAME_BNOTK3_BEA_STAPLE	            = "bea Basis Bundesnotarkammer Karte (v3, staple)";
	final static int TYPE_VALUE_BNOTK3_BEA_STAPLE	                = 115;
	final static String TYPE_NAME_DTRUST41_MULTICARD_ECC        = "D-Trust 4.1 Multicard ECC";
	final static int TYPE_VALUE_DTRUST41_MULTICARD_ECC          = 116;
	final static String TYPE_NAME_DTRUST41_MULTICARD100_ECC     = "D-Trust 4.1 M100 ECC";
	final static int TYPE_VALUE_DTRUST41_MULTICARD100_ECC       = 117;
	final static String TYPE_NAME_DTRUST41_STANDARD_RSA         = "D-Trust 4.1 Standard RSA";
	final static int TYPE_VALUE_DTRUST41_STANDARD_RSA           = 118;
	final static String TYPE_NAME_DTRUST44_MULTICARD_ECC_SEAL   = "D-Trust 4.4 Multicard Seal ECC";
	final static int TYPE_VALUE_DTRUST44_MULTICARD_ECC_SEAL     = 119;
	final static String TYPE_NAME_DTRUST44_STANDARD_RSA_SEAL    = "D-Trust 4.4 Standard Seal RSA";
	final static int TYPE_VALUE_DTRUST44_STANDARD_RSA_SEAL      = 120;
	final static String TYPE_NAME_BNOTK_V2_GP                   = "BNotK V.2 (GP)";
	final static int TYPE_VALUE_BNOTK_V2_GP           	         = 121;
	final static String TYPE_NAME_DGN4	                		 = "DGNService4";
	final static int TYPE_VALUE_DGN4	        				 = 122;
	final static String TYPE_NAME_EHBA_G2                 		 = "eHBA_G2";
	final static int TYPE_VALUE_EHBA_G2           		 = 123;
	final static String TYPE_NAME_DTRUST51_MULTICARD_ECC        = "D-Trust 5.1 Multicard ECC";
	final static int TYPE_VALUE_DTRUST51_MULTICARD_ECC          = 124;
	final static String TYPE_NAME_DTRUST51_MULTICARD100_ECC     = "D-Trust 5.1 M100 ECC";
	final static int TYPE_VALUE_DTRUST51_MULTICARD100_ECC       = 125;
	final static String TYPE_NAME_DTRUST51_STANDARD_RSA         = "D-Trust 5.1 Standard RSA";
	final static int TYPE_VALUE_DTRUST51_STANDARD_RSA           = 126;
	final static String TYPE_NAME_DTRUST54_MULTICARD_ECC        = "D-Trust 5.4 Seal Multicard ECC";
	final static int TYPE_VALUE_DTRUST54_MULTICARD_ECC          = 127;
	final static String TYPE_NAME_DTRUST54_STANDARD_RSA         = "D-Trust 5.4 Seal Standard RSA";
	final static int TYPE_VALUE_DTRUST54_STANDARD_RSA           = 128;
	final static String TYPE_NAME_CARDOS60_UNKNOWN				 = "Unknown CardOS 6.0";
	final static int TYPE_VALUE_CARDOS60_UNKNOWN				 = 129;
	/**
	 * Declared in the middle of the card pairs but is not one of them. It is the issuer given to
	 * UNKNOWN, EHC_EGK, HPC_HBA, KVK and the UNKNOWN_STARCOS and UNKNOWN_CARDOS fallbacks.
	 */
	final static String CARD_ISSUER_UNKNOWN = "UnknownIssuer";
	final static String TYPE_NAME_DR_V3_IDCARD				 = "DR V3 IDCard";
	/**
	 * Numbering continues at 130 after the issuer constant above, so the value sequence is still
	 * unbroken from 129.
	 */
	final static int TYPE_VALUE_DR_V3_IDCARD	             		= 130;
	final static String TYPE_NAME_TCOS30_SC30 = "TCOS 3.0 Signature Card 3.0";
	final static int TYPE_VALUE_TCOS30_SC30 = 131; 
	final static String TYPE_NAME_TCOS30_SC30_RFID = "TCOS 3.0 Signature Card 3.0 (RFID)";
	final static int TYPE_VALUE_TCOS30_SC30_RFID = 132; 
	final static String TYPE_NAME_TCOS30_SC30_M = "TCOS 3.0 Signature Card 3.0 (multisign)";
	final static int TYPE_VALUE_TCOS30_SC30_M = 133; 
	final static String TYPE_NAME_TCOS30_SC30_M_RFID = "TCOS 3.0 Signature Card 3.0 (multisign, RFID)";
	final static int TYPE_VALUE_TCOS30_SC30_M_RFID = 134; 
	final static String TYPE_NAME_SIGN8_TOKEN = "SIGN8 Token";
	final static int TYPE_VALUE_SIGN8_TOKEN = 135; 
	final static String TYPE_NAME_SIGN8_CARD = "SIGN8 Card";
	final static int TYPE_VALUE_SIGN8_CARD = 136; 
	final static String TYPE_NAME_DTRUST61_MULTICARD_ECC        = "D-Trust 6.1 Multicard ECC";
	final static int TYPE_VALUE_DTRUST61_MULTICARD_ECC          = 137;
	final static String TYPE_NAME_DTRUST61_MULTICARD100_ECC     = "D-Trust 6.1 M100 ECC";
	final static int TYPE_VALUE_DTRUST61_MULTICARD100_ECC       = 138;
	final static String TYPE_NAME_DTRUST61_STANDARD_RSA         = "D-Trust 6.1 Standard RSA";
	final static int TYPE_VALUE_DTRUST61_STANDARD_RSA           = 139;
	final static String TYPE_NAME_DTRUST64_MULTICARD_ECC        = "D-Trust 6.4 Seal Multicard ECC";
	final static int TYPE_VALUE_DTRUST64_MULTICARD_ECC          = 140;
	final static String TYPE_NAME_DTRUST64_STANDARD_RSA         = "D-Trust 6.4 Seal Standard RSA";
	final static int TYPE_VALUE_DTRUST64_STANDARD_RSA           = 141;
	final static String TYPE_NAME_BNOTK_BEA_MA_V2               = "beA Mitarbeiterkarte V.2";
	final static int TYPE_VALUE_BNOTK_BEA_MA_V2                 = 142;
	/**
	 * Issuer strings are only stored and returned by getIssuer within CardTypeEnum, and valueOf
	 * does not look at them. Some have the same text as other constants, such as CARD_ISSUER_DATEV
	 * and TYPE_NAME_DATEV, or CARD_ISSUER_GD and COS_MANUFACTURER_GD. Comparing an issuer with a
	 * name or manufacturer by text can therefore match across categories.
	 */
	final static String CARD_ISSUER_DTRUST = "DTrust";
	final static String CARD_ISSUER_TELESEC = "TeleSec";
	final static String CARD_ISSUER_TCTRUST = "TCTrust";
	final static String CARD_ISSUER_DSV = "DSV";
	final static String CARD_ISSUER_VR = "VR";
	final static String CARD_ISSUER_SIGNTRUST_DP_MEDIZON = "SignTrust/Deutsche Post/Medizon";
	final static String CARD_ISSUER_SIGNTRUST = "SignTrust";
	final static String CARD_ISSUER_EU_ATRUST = "ATrust";
	final static String CARD_ISSUER_HVB = "HypoVereinsbank";
	final static String CARD_ISSUER_DATEV = "Datev";
	final static String CARD_ISSUER_MEDISIGN = "MediSign";
	final static String CARD_ISSUER_DGNSERVICE = "DGNService";
	final static String CARD_ISSUER_STARTRUST = "Startrust";
	final static String CARD_ISSUER_GD = "G&D";
	final static String CARD_ISSUER_IHK = "IHK";
	final static String CARD_ISSUER_BNOTK = "BNOTK";
	final static String CARD_ISSUER_DR = "Deutsche Rente";
	final static String CARD_ISSUER_BFA_BERLIN = "BfA Berlin";
	final static String CARD_ISSUER_BA = "Bundesagentur fuer Arbeit";
	/**
	 * Contains a non-ASCII letter, like TYPE_NAME_BA. The file encoding and the compiler encoding
	 * must agree for this text to arrive intact, whereas CARD_ISSUER_BA spells its umlaut in
	 * ASCII.
	 */
	final static String CARD_ISSUER_AK_NORDRHEIN = "Ärztekammer Nordrhein";
	final static String CARD_ISSUER_EU_INFO_NOTARY = "InfoNotary";
	final static String CARD_ISSUER_EU_FINEID = "FinEID";
	final static String CARD_ISSUER_EU_EPO = "European Patent Office";
	final static String CARD_ISSUER_DP_COM = "DPCom";
	final static String CARD_ISSUER_BUNDESDRUCKEREI = "Bundesdruckerei";
	final static String CARD_ISSUER_EU_F_CERTINOMIS  = "Certinomis";
	final static String CARD_ISSUER_EU_F_CERTIGNA = "Certigna";
	final static String CARD_ISSUER_EU_IT_INFOCERT = "InfoCert";
	final static String CARD_ISSUER_CH_SUISSEID2 = "SuisseID";
	final static String CARD_ISSUER_CH_QUO_VADIS = "QuoVadis";
	final static String CARD_ISSUER_CH_SWISSCOM = "Swisscom";
	/**
	 * Used by EHBA_G2 only. It holds the same text as COS_MANUFACTURER_GEMATIK, but the two are
	 * separate constants and can change independently.
	 */
	final static String CARD_ISSUER_GEMATIK = "gematik";
	
	final static String CARD_ISSUER_CH_POST = "PostCH";
	final static String CARD_ISSUER_BW = "Bundeswehr";
	final static String CARD_ISSUER_DOI = "DOI";
	final static String CARD_ISSUER_SIGN8 = "SIGN8";
	
	
	
	/**
	 * Card OS pairs are numbered on their own, starting again at 0. An int means nothing without
	 * knowing which enum it belongs to: 5 is TELESEC_NETKEY30 as a card value but MICARDO21 as an
	 * OS value. This name has the same text as TYPE_NAME_UNKNOWN, and the CardOSTypeEnum
	 * constructor compares against it in the same way.
	 */
	final static String TYPE_NAME_COS_UNKNOWN = "UNKNOWN";
	/**
	 * OS values in use run from 0 through 33, so 34 is the next free one. Like card values, each
	 * must be unique because CardOSTypeEnum.valueOf(int) returns the first constant whose value
	 * matches.
	 */
	final static int TYPE_VALUE_COS_UNKNOWN = 0;
	final static String TYPE_NAME_COS_TCOS10 = "TCOS10";
	final static int TYPE_VALUE_COS_TCOS10 = 1;
	final static String TYPE_NAME_COS_TCOS2R3 = "TCOS2R3";
	final static int TYPE_VALUE_COS_TCOS2R3 = 2;
	final static String TYPE_NAME_COS_TCOS30 = "TCOS30";
	final static int TYPE_VALUE_COS_TCOS30 = 3; 
	final static String TYPE_NAME_COS_MICARDO13 = "MICARDO13";
	final static int TYPE_VALUE_COS_MICARDO13 = 4; 
	final static String TYPE_NAME_COS_MICARDO21 = "MICARDO21";
	final static int TYPE_VALUE_COS_MICARDO21 = 5; 
	final static String TYPE_NAME_COS_MICARDO30 = "MICARDO30";
	final static int TYPE_VALUE_COS_MICARDO30 = 6; 
	final static String TYPE_NAME_COS_MICARDO31 = "MICARDO31";
	final static int TYPE_VALUE_COS_MICARDO31 = 7; 
	final static String TYPE_NAME_COS_STARCOS21 = "STARCOS21";
	final static int TYPE_VALUE_COS_STARCOS21 = 8; 
	final static String TYPE_NAME_COS_STARCOS23 = "STARCOS23";
	final static int TYPE_VALUE_COS_STARCOS23 = 9; 
	final static String TYPE_NAME_COS_STARCOS30 = "STARCOS30";
	final static int TYPE_VALUE_COS_STARCOS30 = 10; 
	final static String TYPE_NAME_COS_STARCOS31 = "STARCOS31";
	final static int TYPE_VALUE_COS_STARCOS31 = 11; 
	final static String TYPE_NAME_COS_STARCOS32 = "STARCOS32";
	final static int TYPE_VALUE_COS_STARCOS32 = 12; 
	final static String TYPE_NAME_COS_STARCOS34 = "STARCOS34";
	final static int TYPE_VALUE_COS_STARCOS34 = 13; 
	final static String TYPE_NAME_COS_SECCOS10 = "SECCOS10";
	final static int TYPE_VALUE_COS_SECCOS10 = 14; 
	final static String TYPE_NAME_COS_SECCOS50 = "SECCOS50";
	final static int TYPE_VALUE_COS_SECCOS50 = 15; 
	final static String TYPE_NAME_COS_SECCOS60 = "SECCOS60";
	final static int TYPE_VALUE_COS_SECCOS60 = 16; 
	final static String TYPE_NAME_COS_CARDOS10 = "CARDOS10";
	final static int TYPE_VALUE_COS_CARDOS10 = 17; 
	final static String TYPE_NAME_COS_CARDOS43B = "CARDOS43B";
	final static int TYPE_VALUE_COS_CARDOS43B = 18; 
	final static String TYPE_NAME_COS_CARDOS44 = "CARDOS44";
	final static int TYPE_VALUE_COS_CARDOS44 = 19; 
	final static String TYPE_NAME_COS_CARDOS50 = "CARDOS50";
	final static int TYPE_VALUE_COS_CARDOS50 = 20; 
	final static String TYPE_NAME_COS_ABACOS10 = "ABACOS10";
	final static int TYPE_VALUE_COS_ABACOS10 = 21; 
	final static String TYPE_NAME_COS_GPK = "GPK";
	final static int TYPE_VALUE_COS_GPK = 22; 
	final static String TYPE_NAME_COS_NPA = "NPA-COS";
	final static int TYPE_VALUE_COS_NPA = 23; 
	final static String TYPE_NAME_COS_ACOS = "ACOS";
	final static int TYPE_VALUE_COS_ACOS = 24; 
	final static String TYPE_NAME_COS_STARCOS35 = "STARCOS35";
	final static int TYPE_VALUE_COS_STARCOS35 = 25; 
	final static String TYPE_NAME_COS_GLOBALPLAFORM_2_1_1 = "GLOBALPLAFORM_2_1_1";
	final static int TYPE_VALUE_COS_GLOBALPLAFORM_2_1_1 = 26; 
	/**
	 * Declared among the OS pairs but is not one of them. Only CardOSTypeEnum.UNKNOWN uses it as
	 * its manufacturer.
	 */
	final static String COS_MANUFACTURER_UNKNOWN = "UnknownManufacturer";
	final static String TYPE_NAME_COS_CARDOS54 = "CARDOS54";
	/**
	 * Values 27 and 28 come after 25 and 26, but their enum constants are declared in a different
	 * order, so an OS constant's position never predicts its value.
	 */
	final static int TYPE_VALUE_COS_CARDOS54 = 27; 
	final static String TYPE_NAME_COS_GLOBALPLAFORM_2_3_1 = "GLOBALPLAFORM_2_3_1";
	final static int TYPE_VALUE_COS_GLOBALPLAFORM_2_3_1 = 28; 
	final static String TYPE_NAME_COS_STARCOS37 = "STARCOS37";
	final static int TYPE_VALUE_COS_STARCOS37 = 29; 
	final static String TYPE_NAME_COS_GEMATIK_3_13_1 = "Gematik COS 3.13.1";
	final static int TYPE_VALUE_COS_GEMATIK_3_13_1 = 30; 
	final static String TYPE_NAME_COS_CARDOS60 = "CARDOS60";
	final static int TYPE_VALUE_COS_CARDOS60 = 31;
	final static String TYPE_NAME_COS_SAFENET_ETOKEN_5110 = "SafeNet eToken 5110";
	final static int TYPE_VALUE_COS_SAFENET_ETOKEN_5110 = 32;
	final static String TYPE_NAME_COS_STARCOS374 = "STARCOS374";
	final static int TYPE_VALUE_COS_STARCOS374 = 33;
	/**
	 * Manufacturer strings are stored per CardOSTypeEnum constant and returned by getManufacturer.
	 * Like issuer strings, they play no part in value lookups.
	 */
	final static String COS_MANUFACTURER_SAGEM_ORGA = "Sagem Orga";
	final static String COS_MANUFACTURER_SIEMENS = "Siemens";
	final static String COS_MANUFACTURER_ATOS_SIEMENS = "ATOS/Siemens";
	final static String COS_MANUFACTURER_GD = "G&D";
	final static String COS_MANUFACTURER_TELESEC = "TeleSec";
	final static String COS_MANUFACTURER_GEMPLUS = "GemPlus";
	final static String COS_MANUFACTURER_PAV = "PAV";
	final static String COS_MANUFACTURER_ZKA = "ZKA";
	final static String COS_MANUFACTURER_NPA = "Bundesdruckerei";
	final static String COS_MANUFACTURER_ATRUST = "ATrust";
	/**
	 * Named as a specifier rather than a manufacturer, yet it fills the manufacturer slot for both
	 * GLOBAL_PLATFORM OS constants. getManufacturer returns it for them as it would any other
	 * manufacturer string.
	 */
	final static String COS_SPECIFICATOR_GLOBAL_PLATFORM = "Global Platform";
	final static String COS_MANUFACTURER_GEMATIK = "gematik";
	final static String COS_MANUFACTURER_GEMALTO_THALES = "Gemalto (THALES)";
	/**
	 * These two names are the only values the asynchronCard flag is set from. The four-argument
	 * CardTypeEnum constructor always passes CARD_ASYNCHRON, and KVK is the one constant that
	 * passes CARD_SYNCHRON explicitly.
	 */
	final static boolean CARD_ASYNCHRON = true;
	final static boolean CARD_SYNCHRON = false;
	
	final static String NO_ICCSN_HEXSTRING = "";
	/**
	 * A single zero-length array shared by every use. Having no elements, it has no contents
	 * anyone can change, so one instance can be handed out everywhere.
	 */
	final static byte[] NO_ICCSN = new byte[0];
	
	
	public CardApplication getMasterApplication();
	@Override
	public SmartCard getSmartCard();
	@Override
	public GovCS getCardService();
	/**
	 * Both accessors give the ICCSN, one as hex text and one as bytes. NO_ICCSN_HEXSTRING and
	 * NO_ICCSN are the shared empty values of the matching types.
	 */
	public String getICCSNAsHexString();
	public byte[] getICCSN();
	/**
	 * getCif and setCif form a read/write pair for an ISO/IEC 24727 CardInfoType. Because the
	 * setter exists, the info can be attached after the card object has been created.
	 */
	public CardInfoType getCif();
	public void setCif(CardInfoType cif);
	
	/**
	 * Each constant carries a Type built from a name and value pair, an issuer, the Type of its
	 * card OS constant and a sync flag. Constants are grouped mostly by operating system rather
	 * than by value, so ordinal() does not equal the type value. TCOS30_SC20, for example, has
	 * ordinal 7 but value 82. Persist getTypeValue, not the ordinal.
	 */
	public enum CardTypeEnum implements Typed {
		/**
		 * The name equals TYPE_NAME_UNKNOWN, so the constructor gives this constant the shared
		 * unknown type of TYPE_KIND rather than a TypeImpl built from TYPE_VALUE_UNKNOWN. Its
		 * getTypeValue is whatever that shared type reports.
		 */
		UNKNOWN(TYPE_NAME_UNKNOWN, TYPE_VALUE_UNKNOWN, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN),
		TELESEC_PKS(TYPE_NAME_TELESEC_PKS, TYPE_VALUE_TELESEC_PKS, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS2R3),
		TELESEC_NETKEY10(TYPE_NAME_TELESEC_NETKEY10, TYPE_VALUE_TELESEC_NETKEY10, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS10),
		TELESEC_NETKEY2000(TYPE_NAME_TELESEC_NETKEY2000, TYPE_VALUE_TELESEC_NETKEY2000, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS2R3),
		TELESEC_NETKEYE4(TYPE_NAME_TELESEC_NETKEYE4, TYPE_VALUE_TELESEC_NETKEYE4, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS2R3),
		TELESEC_NETKEY30(TYPE_NAME_TELESEC_NETKEY30, TYPE_VALUE_TELESEC_NETKEY30, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TELESEC_NETKEY30M(TYPE_NAME_TELESEC_NETKEY30M, TYPE_VALUE_TELESEC_NETKEY30M, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		/**
		 * These TCOS 3.0 Signature Card 2.0 entries sit with the other TeleSec TCOS30 cards even
		 * though their values are 82 to 85. Declaration order only affects valueOf when a value is
		 * reused.
		 */
		TCOS30_SC20(TYPE_NAME_TCOS30_SC20, TYPE_VALUE_TCOS30_SC20, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC20_RFID(TYPE_NAME_TCOS30_SC20_RFID, TYPE_VALUE_TCOS30_SC20_RFID, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC20M(TYPE_NAME_TCOS30_SC20_M, TYPE_VALUE_TCOS30_SC20_M, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC20M_RFID(TYPE_NAME_TCOS30_SC20_M_RFID, TYPE_VALUE_TCOS30_SC20_M_RFID, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		DATEV_10(TYPE_NAME_DATEV, TYPE_VALUE_DATEV, CARD_ISSUER_DATEV, CardOSTypeEnum.TCOS2R3),
		SIGNTRUST_DP_MEDIZON_10(TYPE_NAME_SIGNTRUST_DP_MEDIZON_10, TYPE_VALUE_SIGNTRUST_DP_MEDIZON_10, CARD_ISSUER_SIGNTRUST_DP_MEDIZON, CardOSTypeEnum.TCOS2R3),
		MEDISIGN_10(TYPE_NAME_MEDISIGN_10, TYPE_VALUE_MEDISIGN_10, CARD_ISSUER_MEDISIGN, CardOSTypeEnum.TCOS2R3), 
		/**
		 * EHC_EGK, HPC_HBA and KVK have both an unknown issuer and CardOSTypeEnum.UNKNOWN as their
		 * operating system. For them, getIssuer and getCosType give the same answers as the
		 * UNKNOWN constant.
		 */
		EHC_EGK(TYPE_NAME_EHC, TYPE_VALUE_EHC, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN),
		HPC_HBA(TYPE_NAME_HPC, TYPE_VALUE_HPC, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN),
		/**
		 * The only constant built through the five-argument constructor. It passes CARD_SYNCHRON,
		 * so isAsynchronCard returns false for KVK and true for every other constant.
		 */
		KVK(TYPE_NAME_KVK, TYPE_VALUE_KVK, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.UNKNOWN, CARD_SYNCHRON),
		FINEID_21(TYPE_NAME_EU_FINEID_21, TYPE_VALUE_EU_FINEID_21, CARD_ISSUER_EU_FINEID, CardOSTypeEnum.UNKNOWN),
		EPO(TYPE_NAME_EU_EPO, TYPE_VALUE_EU_EPO, CARD_ISSUER_EU_EPO, CardOSTypeEnum.GPK),
		/**
		 * ATRUST_20 and the later ATRUST constant share issuer and OS but differ in name and value
		 * (40 and 65), so the two are told apart only by type.
		 */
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
		BNOTK(TYPE_NAME_BNOTK, TYPE_VALUE_BNOTK, CARD_ISSUER_BNOTK, CardOSTypeEnum.STARCOS30),
		DGN(TYPE_NAME_DGN, TYPE_VALUE_DGN, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS30),
		/**
		 * The DGN family spans several OS versions: DGN uses STARCOS30, the DGN2 pair STARCOS32,
		 * the DGN3 pair STARCOS35 and DGN4 STARCOS37. Issuer alone therefore cannot pick the OS.
		 */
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
		 * The unknown-issuer fallbacks for StarCOS 3.0, 3.2 and 3.4 name a concrete OS. getCosType
		 * therefore still identifies the OS even though getIssuer returns CARD_ISSUER_UNKNOWN.
		 */
		UNKNOWN_STARCOS30(TYPE_NAME_UNKNOWN_STARCOS30, TYPE_VALUE_UNKNOWN_STARCOS30, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS30),
		UNKNOWN_STARCOS32(TYPE_NAME_UNKNOWN_STARCOS32, TYPE_VALUE_UNKNOWN_STARCOS32, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS32),
		UNKNOWN_STARCOS34(TYPE_NAME_UNKNOWN_STARCOS34, TYPE_VALUE_UNKNOWN_STARCOS34, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.STARCOS34),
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
		DOI(TYPE_NAME_TCOS3_DOI, TYPE_VALUE_TCOS3_DOI, CARD_ISSUER_DOI, CardOSTypeEnum.TCOS30),
		HPC_DGN_SINGLE(TYPE_NAME_STARCOS35_DGN_HPC_SINGLE, TYPE_VALUE_STARCOS35_DGN_HPC_SINGLE, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		HPC_DGN_STAPLE(TYPE_NAME_STARCOS35_DGN_HPC_STAPLE, TYPE_VALUE_STARCOS35_DGN_HPC_STAPLE, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		HPC_ZOD_DGN(TYPE_NAME_STARCOS35_DGN_ZOD_HPC, TYPE_VALUE_STARCOS35_DGN_ZOD_HPC, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS35),
		DATEV_V3(TYPE_NAME_STARCOS34_DATEV_V3, TYPE_VALUE_STARCOS34_DATEV_V3, CARD_ISSUER_DATEV, CardOSTypeEnum.STARCOS34),
		/**
		 * Both BNotK GlobalPlatform cards report COS_SPECIFICATOR_GLOBAL_PLATFORM through their OS
		 * constant's getManufacturer. BNOTK_BEA_MA uses 2.1.1, while BNOTK_V2_GP and
		 * BNOTK_BEA_MA_V2 use 2.3.1.
		 */
		BNOTK_BEA_MA(TYPE_NAME_BNOTK_BEA_MA, TYPE_VALUE_BNOTK_BEA_MA, CARD_ISSUER_BNOTK, CardOSTypeEnum.GLOBAL_PLATFORM_211),
		BNOTK_V2_GP(TYPE_NAME_BNOTK_V2_GP, TYPE_VALUE_BNOTK_V2_GP, CARD_ISSUER_BNOTK, CardOSTypeEnum.GLOBAL_PLATFORM_231),
		BNOTK_BEA_MA_V2(TYPE_NAME_BNOTK_BEA_MA_V2, TYPE_VALUE_BNOTK_BEA_MA_V2, CARD_ISSUER_BNOTK, CardOSTypeEnum.GLOBAL_PLATFORM_231),
		/**
		 * Enum.valueOf(String) expects the identifier BW_PKI42, while getName returns the
		 * TYPE_NAME_BW_PKI14 text and getTypeValue returns 109. Each lookup path needs its own
		 * key.
		 */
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
		DTRUST_44_STANDARD_RSA_SEAL(TYPE_NAME_DTRUST44_STANDARD_RSA_SEAL, TYPE_VALUE_DTRUST44_STANDARD_RSA_SEAL, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS54),
		/**
		 * EHBA_G2 is the only constant with CARD_ISSUER_GEMATIK and GEMATIK_COS_3_13_1.
		 */
		DGN4(TYPE_NAME_DGN4, TYPE_VALUE_DGN4, CARD_ISSUER_DGNSERVICE, CardOSTypeEnum.STARCOS37),
		EHBA_G2(TYPE_NAME_EHBA_G2, TYPE_VALUE_EHBA_G2, CARD_ISSUER_GEMATIK, CardOSTypeEnum.GEMATIK_COS_3_13_1),
		DTRUST_51_MULTICARD_ECC(TYPE_NAME_DTRUST51_MULTICARD_ECC, TYPE_VALUE_DTRUST51_MULTICARD_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS60),
		DTRUST_51_MULTICARD100_ECC(TYPE_NAME_DTRUST51_MULTICARD100_ECC, TYPE_VALUE_DTRUST51_MULTICARD100_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS60),
		DTRUST_51_STANDARD_RSA(TYPE_NAME_DTRUST51_STANDARD_RSA, TYPE_VALUE_DTRUST51_STANDARD_RSA, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS60),
		DTRUST_54_MULTICARD_ECC(TYPE_NAME_DTRUST54_MULTICARD_ECC, TYPE_VALUE_DTRUST54_MULTICARD_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS60),
		DTRUST_54_STANDARD_RSA(TYPE_NAME_DTRUST54_STANDARD_RSA, TYPE_VALUE_DTRUST54_STANDARD_RSA, CARD_ISSUER_DTRUST, CardOSTypeEnum.CARDOS60),
		/**
		 * The CardOS 6.0 unknown-issuer fallback, the same pattern as the StarCOS and CardOS 5.0
		 * fallbacks: a known OS with CARD_ISSUER_UNKNOWN.
		 */
		UNKNOWN_CARDOS60(TYPE_NAME_CARDOS60_UNKNOWN, TYPE_VALUE_CARDOS60_UNKNOWN, CARD_ISSUER_UNKNOWN, CardOSTypeEnum.CARDOS60),
		DRV3_IDCARD(TYPE_NAME_DR_V3_IDCARD, TYPE_VALUE_DR_V3_IDCARD, CARD_ISSUER_DR, CardOSTypeEnum.CARDOS60),

		/**
		 * The Signature Card 3.0 variants reuse TCOS30 and the TeleSec issuer of the 2.0 variants.
		 * Only name and value (131 to 134) separate them.
		 */
		TCOS30_SC30(TYPE_NAME_TCOS30_SC30, TYPE_VALUE_TCOS30_SC30, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC30_RFID(TYPE_NAME_TCOS30_SC30_RFID, TYPE_VALUE_TCOS30_SC30_RFID, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC30M(TYPE_NAME_TCOS30_SC30_M, TYPE_VALUE_TCOS30_SC30_M, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		TCOS30_SC30M_RFID(TYPE_NAME_TCOS30_SC30_M_RFID, TYPE_VALUE_TCOS30_SC30_M_RFID, CARD_ISSUER_TELESEC, CardOSTypeEnum.TCOS30),
		/**
		 * Both SIGN8 constants map to the SAFENET_ETOKEN_5110 OS and the same issuer. Token and
		 * card differ only in name and value, 135 and 136.
		 */
		SIGN8_TOKEN(TYPE_NAME_SIGN8_TOKEN, TYPE_VALUE_SIGN8_TOKEN, CARD_ISSUER_SIGN8, CardOSTypeEnum.SAFENET_ETOKEN_5110),
		SIGN8_CARD(TYPE_NAME_SIGN8_CARD, TYPE_VALUE_SIGN8_CARD, CARD_ISSUER_SIGN8, CardOSTypeEnum.SAFENET_ETOKEN_5110),
		DTRUST_61_MULTICARD_ECC(TYPE_NAME_DTRUST61_MULTICARD_ECC, TYPE_VALUE_DTRUST61_MULTICARD_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS374),
		DTRUST_61_MULTICARD100_ECC(TYPE_NAME_DTRUST61_MULTICARD100_ECC, TYPE_VALUE_DTRUST61_MULTICARD100_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS374),
		DTRUST_61_STANDARD_RSA(TYPE_NAME_DTRUST61_STANDARD_RSA, TYPE_VALUE_DTRUST61_STANDARD_RSA, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS374),
		DTRUST_64_MULTICARD_ECC(TYPE_NAME_DTRUST64_MULTICARD_ECC, TYPE_VALUE_DTRUST64_MULTICARD_ECC, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS374),
		/**
		 * The last constant ends the list with a semicolon. A new constant goes before it, with
		 * this line switched to a comma, and needs its name and value pair declared above.
		 */
		DTRUST_64_STANDARD_RSA(TYPE_NAME_DTRUST64_STANDARD_RSA, TYPE_VALUE_DTRUST64_STANDARD_RSA, CARD_ISSUER_DTRUST, CardOSTypeEnum.STARCOS374);

		/**
		 * Assigned in the static block below. Enum static blocks run after every constant has been
		 * constructed, so values() there already holds the complete list and any newly added
		 * constant is included automatically.
		 */
		public static final Collection<Type> TYPES;
		
		static {
			// values() returns a new array on each call. The array is handed to
			// Util.createUnmodifiableTypeCollection once, when the enum is initialised.
			CardTypeEnum[] values = CardTypeEnum.values();
			TYPES = Util.createUnmodifiableTypeCollection(values);
		}
		/**
		 * Set once in the constructor, and neither initType nor any other member reassigns it. The
		 * null initialiser is always replaced before a constant is used.
		 */
		private Type type = null;
		private Type cosType = null;
		private String issuer = null;
		/**
		 * The initialiser is always overwritten, because both constructors end up assigning
		 * asynchronCard from their argument.
		 */
		private boolean asynchronCard = CARD_ASYNCHRON;
		/**
		 * Four-argument form used by nearly every constant. It delegates with CARD_ASYNCHRON, so a
		 * card is asynchronous unless it says otherwise.
		 */
		CardTypeEnum(String name, int typeValue, String issuer, CardOSTypeEnum cardOSType) {
			this(name, typeValue, issuer, cardOSType, CARD_ASYNCHRON);
		}
		CardTypeEnum(String name, int typeValue, String issuer, CardOSTypeEnum cardOSType, boolean asynchronCard) {
			// The choice is made by name text, not by value, so any constant given the
			// TYPE_NAME_UNKNOWN text would also get the shared unknown type and lose its value.
			if (TYPE_NAME_UNKNOWN.equals(name)) {
				type = TYPE_KIND.getUnknownType();
			} else {
				// Every other constant gets its own TypeImpl of kind NATURAL carrying the given
				// name and value, with Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE as its interface
				// list.
				type = new TypeImpl(TYPE_KIND, name, typeValue, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
			}
			this.issuer = issuer;
			// Stores the OS constant's Type, not the enum constant. To get the enum back, pass
			// getCosType().getType() to CardOSTypeEnum.valueOf. For DGN4 that value is 29, which
			// maps to STARCOS37. Reading cardOSType here forces CardOSTypeEnum to initialise
			// first. That works only while CardOSTypeEnum does not refer back to CardTypeEnum
			// during its own initialisation.
			cosType = cardOSType.getType();
			this.asynchronCard = asynchronCard;
		}

		// Returns null if no card type has the given value.
		public static CardTypeEnum valueOf(int typeValue) {
			// A linear scan over a fresh values() copy on every call, so each lookup costs one
			// pass over all constants.
			CardTypeEnum[] cards = CardTypeEnum.values();
			CardTypeEnum result = null;
			for (CardTypeEnum card: cards) {
				// Compares the wrapped Type's int, so UNKNOWN matches only the value its shared
				// unknown type reports. The first match in declaration order wins, which means a
				// reused value would leave the later constant unreachable. valueOf(123) returns
				// EHBA_G2, and valueOf(-1) matches nothing and returns null.
				if (card.type.getType() == typeValue) {
					result = card;
					break;
				}
			}
			return result;
		}
		/**
		 * The next three accessors simply delegate to the wrapped Type, so name, kind and
		 * interface list always agree with getType().
		 */
		public List<List<Class<?>>> getTypeInterfaceList() {
			return type.getTypeInterfaceList();
		}
		public TypedType.TypedTypeEnum getTypedType() {
			return type.getTypedType();
		}
		public String getName() {
			return type.getName();
		}
		/**
		 * Does nothing: a constant's name is fixed when the enum is constructed and cannot be
		 * reassigned through this interface method.
		 */
		public void initName(String name) {
		}
		/**
		 * The lock and dispose methods are inert. changeLock, dispose and isLock always return
		 * false, initLock ignores its argument, and none of them throws the declared exceptions. A
		 * constant can never be locked or disposed.
		 */
		public boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException, IllegalArgumentException {
			return false;
		}
		public boolean dispose(Object lock) throws IllegalStateException {
			return false;
		}
		public void initLock(Object lock) {
		}
		/**
		 * Always false, matching dispose, which never disposes anything.
		 */
		public boolean isDisposed() {
			return false;
		}
		public boolean isLock(Object lock) {
			return false;
		}
		/**
		 * Always null. Callers must handle a missing description for every card type.
		 */
		public String getDescription() {
			return null;
		}
		public String getIssuer() {
			return issuer;
		}
		@Override
		public Type getType() {		
			return type;
		}
		@Override
		public int getTypeValue() {
			return type.getType();
		}
		@Override
		public void initType(Type type) {
		}
		/**
		 * Returns the OS Type captured at construction. The CardOSTypeEnum constant itself is not
		 * kept.
		 */
		public Type getCosType() {
			return cosType;
		}
		/**
		 * 
		 * @return if {@link Card#CARD_ASYNCHRON} then {@code true}, else if {@link Card#CARD_SYNCHRON} then {@code false}.
		 */
		public boolean isAsynchronCard() {
			return asynchronCard;
		}
	}
	/**
	 * Same structure as CardTypeEnum but without an issuer or sync flag: each constant wraps a
	 * name and value pair in a NATURAL-kind Type and holds a manufacturer string. Card types
	 * reference these constants, so this enum is initialised before any CardTypeEnum constant can
	 * finish construction.
	 */
	public enum CardOSTypeEnum implements Typed {
		/**
		 * Its name equals TYPE_NAME_COS_UNKNOWN, so the constructor gives it the shared unknown
		 * type, just as CardTypeEnum.UNKNOWN gets.
		 */
		UNKNOWN(TYPE_NAME_COS_UNKNOWN, TYPE_VALUE_COS_UNKNOWN, COS_MANUFACTURER_UNKNOWN),
		TCOS10(TYPE_NAME_COS_TCOS10, TYPE_VALUE_COS_TCOS10, COS_MANUFACTURER_TELESEC),
		TCOS2R3(TYPE_NAME_COS_TCOS2R3, TYPE_VALUE_COS_TCOS2R3, COS_MANUFACTURER_TELESEC),
		TCOS30(TYPE_NAME_COS_TCOS30, TYPE_VALUE_COS_TCOS30, COS_MANUFACTURER_TELESEC),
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
		/**
		 * Declaration order departs from value order from here on. STARCOS35 and STARCOS37 (values
		 * 25 and 29) come before GLOBAL_PLATFORM_211 (26), so STARCOS37 has ordinal 26 but value
		 * 29.
		 */
		STARCOS35(TYPE_NAME_COS_STARCOS35, TYPE_VALUE_COS_STARCOS35, COS_MANUFACTURER_GD),
		STARCOS37(TYPE_NAME_COS_STARCOS37, TYPE_VALUE_COS_STARCOS37, COS_MANUFACTURER_GD),
		/**
		 * Both GlobalPlatform constants take COS_SPECIFICATOR_GLOBAL_PLATFORM as their
		 * manufacturer, and getManufacturer returns it unchanged.
		 */
		GLOBAL_PLATFORM_211(TYPE_NAME_COS_GLOBALPLAFORM_2_1_1, TYPE_VALUE_COS_GLOBALPLAFORM_2_1_1, COS_SPECIFICATOR_GLOBAL_PLATFORM),
		GLOBAL_PLATFORM_231(TYPE_NAME_COS_GLOBALPLAFORM_2_3_1, TYPE_VALUE_COS_GLOBALPLAFORM_2_3_1, COS_SPECIFICATOR_GLOBAL_PLATFORM),
		CARDOS54(TYPE_NAME_COS_CARDOS54, TYPE_VALUE_COS_CARDOS54, COS_MANUFACTURER_ATOS_SIEMENS),
		GEMATIK_COS_3_13_1(TYPE_NAME_COS_GEMATIK_3_13_1, TYPE_VALUE_COS_GEMATIK_3_13_1, COS_MANUFACTURER_GEMATIK),
		CARDOS60(TYPE_NAME_COS_CARDOS60, TYPE_VALUE_COS_CARDOS60, COS_MANUFACTURER_ATOS_SIEMENS),
		SAFENET_ETOKEN_5110(TYPE_NAME_COS_SAFENET_ETOKEN_5110, TYPE_VALUE_COS_SAFENET_ETOKEN_5110, COS_MANUFACTURER_GEMALTO_THALES),
		/**
		 * Holds value 33, the highest in use. New OS constants go before this semicolon, each with
		 * a unique name and value pair declared above.
		 */
		STARCOS374(TYPE_NAME_COS_STARCOS374, TYPE_VALUE_COS_STARCOS374, COS_MANUFACTURER_GD);

		/**
		 * Filled in the static block after all constants exist, the same way as
		 * CardTypeEnum.TYPES.
		 */
		public static final Collection<Type> TYPES;
		
		static {
			CardOSTypeEnum[] values = CardOSTypeEnum.values();
			TYPES = Util.createUnmodifiableTypeCollection(values);
		}
		/**
		 * Both fields are assigned only in the constructor. The null initialisers never survive
		 * construction.
		 */
		private Type type = null;
		private String manufacturer = null;
		CardOSTypeEnum(String name, int typeValue, String manufacturer) {
			// Decided by comparing the name text with TYPE_NAME_COS_UNKNOWN, so the value given
			// with a matching name is ignored.
			if (TYPE_NAME_COS_UNKNOWN.equals(name)) {
				type = TYPE_KIND.getUnknownType();
			} else {
				type = new TypeImpl(TYPE_KIND, name, typeValue, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
			}
			this.manufacturer = manufacturer;
		}

		// Returns null if no card OS type has the given value.
		public static CardOSTypeEnum valueOf(int typeValue) {
			// A linear scan with first match winning, as in CardTypeEnum.valueOf. valueOf(5)
			// returns MICARDO21, and valueOf(34) returns null because no OS uses that value.
			CardOSTypeEnum[] oss = CardOSTypeEnum.values();
			CardOSTypeEnum result = null;
			for (CardOSTypeEnum os: oss) {
				if (os.type.getType() == typeValue) {
					result = os;
					break;
				}
			}
			return result;
		}

		/**
		 * These accessors delegate to the wrapped Type and stay consistent with getType().
		 */
		public List<List<Class<?>>> getTypeInterfaceList() {
			return type.getTypeInterfaceList();
		}
		public TypedType.TypedTypeEnum getTypedType() {
			return type.getTypedType();
		}
		public String getName() {
			return type.getName();
		}
		/**
		 * Ignored, so OS names are fixed at construction.
		 */
		public void initName(String name) {
		}
		/**
		 * The lock and dispose methods do nothing and report false, so an OS constant is never
		 * locked or disposed.
		 */
		public boolean changeLock(Object oldLock, Object newLock)
				throws IllegalStateException, IllegalArgumentException {
			return false;
		}
		public boolean dispose(Object lock) throws IllegalStateException {
			return false;
		}
		public void initLock(Object lock) {
		}
		public boolean isDisposed() {
			return false;
		}
		public boolean isLock(Object lock) {
			return false;
		}
		/**
		 * Always null, so callers need a null check here too.
		 */
		public String getDescription() {
			return null;
		}
		/**
		 * Returns the manufacturer string passed to the constructor. For the GlobalPlatform
		 * constants that is the specifier text.
		 */
		public String getManufacturer() {
			return manufacturer;
		}
		@Override
		public Type getType() {		
			return type;
		}
		@Override
		public int getTypeValue() {
			return type.getType();
		}
		@Override
		public void initType(Type type) {
		}

	}
}
