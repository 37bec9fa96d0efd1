/*
 * Drives the German eID card: it builds the card's object model, recognises the card, sets up
 * secure channels and manages the card's passwords. createCardInt assembles an MF application that
 * holds the PIN and CAN objects and two child applications. One child has 21 transparent data
 * files; the other is a signature application with a PIN, a key and two certificate files.
 * historicalsEquals accepts every ATR and records in unknownVersion whether it is in the known
 * table, and readIssuerFromATR then decides by selecting the eID application.
 * allocateSecureContext runs PACE either inside a PC/SC reader or in software from EF.CardAccess,
 * and later TA/CA, recording securityProtocol, usedPwdPACE, usedChatPACE, carList, cardAccess and
 * secondPacePossible; TA/CA relies on cardAccess and carList left by an earlier PACE. The PIN
 * methods and signHash check that recorded state before sending commands, and most of their card
 * work runs inside a terminal transaction.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.pin.PinModifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.pcsc.PaceConstants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.basecard.terminal.pcsc.handler.Pcsc20PinStructureHandler;
import de.dalrefen.basecard.terminal.pcsc.handler.impl.Pcsc20PinStructureHandlerFactory;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PinModifyStructure;
import de.dalrefen.basecard.terminal.pcsc.impl.PaceInputData;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.asn1.cvc.AuthenticationTerminals;
import de.dalrefen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.dalrefen.common.asn1.cvc.EIDConstants;
import de.dalrefen.common.asn1.cvc.SignatureTerminals;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.common.system.LanguageEnum;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.common.system.SystemPropertyUtil;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFException;
import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CanPukRequestDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.SMCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.SMGovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ca.impl.ChipAuthentication;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusOutputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAOutputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TerminalAuthentication;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessaging;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.AESKeyMaterialImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.AESSecureMessagingImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.SMByteSettingsImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.SMSettingsImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.AESEncSSCIvParameterSpecImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;
import de.dalrefen.java.pcsc.EnhancedJPCSCReaderState;
import de.dalrefen.jni.JavaSystemBridge;
import de.dalrefen.jni.OSInfo;
import de.dalrefen.jni.pcsc.PCSCReaderState;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminal;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

/**
 * card service for the German eID card (nPA).
 */
public class EPA extends SMGovCS implements SecureCard, EIDConstants,
		EPAPinManagementInterface, SMCard

{

	/** tag of the authentication token from card. */
	private static final byte[] AUTH_TOKEN_FROM_CARD_TAG = { (byte) 0x86 };
	/**
	 * tag of the certification authority reference from card.
	 */
	private static final byte[] CAR1_FROM_CARD_TAG = { (byte) 0x87 };
	/**
	 * tag of the previous certification authority reference from card.
	 */
	private static final byte[] CAR2_FROM_CARD_TAG = { (byte) 0x88 };
	/**
	 * FID of EF.CardAccess: <code>{@value FID_CARDACCESS}</code>.
	 */
	public static final String FID_CARDACCESS = "011c";
	/**
	 * FID of EF.CardAccess (old value): <code>{@value FID_CARDACCESS_OLD}</code>.
	 */
	private static final String FID_CARDACCESS_OLD = "011e";
	/**
	 * FID of EF.CardSecurity: <code>{@value FID_CARDSECURITY}</code>.
	 */
	public static final String FID_CARDSECURITY = "011d";
	/**
	 * FID of EF.CVCA: <code>{@value FID_CVCA}</code>.
	 */
	private static final String FID_CVCA = "011c";
	/**
	 * FID of EF.ESIGN_CA_CERT: <code>{@value FID_ESIGN_CA_CERT}</code>.
	 */
	private static final String FID_ESIGN_CA_CERT = "c000";
	/**
	 * FID of EF.ESIGN_CERT: <code>{@value FID_ESIGN_CERT}</code>.
	 */
	private static final String FID_ESIGN_CERT = "c001";
	/**
	 * Application ID of esign: <code>{@value AID_ESIGN}</code>.
	 */
	private static final String AID_ESIGN = "A000000167455349474E";
	/**
	 * id required for esig PIN.
	 */
	private static final byte ID_ESIGN_PIN = (byte) 0x81;
	/**
	 * signature key id of esig: <code>{@value ID_ESIGN_KEY}</code>.
	 */
	private static final String ID_ESIGN_KEY = "84";
	/**
	 * ISSUER to be used for nPA: <code>{@value EPA_ISSUER}</code>.
	 */
	private static final String EPA_ISSUER = "EPA";
	/** CHAT for the signature terminal role. */
	private static final String CHAT_SIG_TERM = "7f4c0e060904007f000703010203530103";

	/**
	 * the length of a PUK in digits.
	 */
	public static final int LENGTH_PUK = 10;
	/**
	 * the length of a CAN in digits.
	 */
	public static final int LENGTH_CAN = 6;
	/** the length of the initial PIN in digits. */
	public static final int LENGTH_PIN_INIT = 5;
	/**
	 * PIN_id of PIN_SIG (QES pin id): <code>{@value PWD_NAME_PIN_SIG}</code>.
	 */
	public static final String PWD_NAME_PIN_SIG = "PIN.SIG";
	/**
	 * pin ID of MRZ: <code>{@value PWD_NAME_MRZ}</code>.
	 */
	public static final String PWD_NAME_MRZ = "MRZ";
	/**
	 * pin ID of CAN: <code>{@value PWD_NAME_CAN}</code>.
	 */
	public static final String PWD_NAME_CAN = "CAN";
	/**
	 * pin ID of PIN: <code>{@value PWD_NAME_PIN}</code>.
	 */
	public static final String PWD_NAME_PIN = "PIN";
	/**
	 * pin ID of PUK: <code>{@value PWD_NAME_PUK}</code>.
	 */
	public static final String PWD_NAME_PUK = "PUK";
	/**
	 * Shared static logger; several calls in signHash and prepareSignatureTerminal produce nothing
	 * but output through it, so its debug trace is the main record of reader and protocol
	 * behaviour.
	 */
	private static final Log log = LogFactory.getLog(EPA.class);

	/** the historical bytes possible. */
	private static final byte[][] HISTORICALS = {
			HexUtil.parse("4120004177d100009000"),
			HexUtil.parse("00009000"),
			HexUtil.parse("097877d40200009000"),
			HexUtil.parse("4120004177d18031f873f741e082"),
			HexUtil.parse("8031f873f741e0829000"),
			HexUtil.parse("0f7877d4028031f873f741e0829000"),
			HexUtil.parse("42000177d1"),
			HexUtil.parse("00000000000000"),
			HexUtil.parse("0000000000000000"),
			HexUtil.parse("9e08000000000000"),
			HexUtil.parse("e1f35e137783d577"),
			HexUtil.parse("e1f35e137783d500") };
	/**
	 * used to store card access possibly readed from card.
	 */
	private SecurityInfos cardAccess = null;
	/**
	 * used to store raw encoded card security possibly readed from card.
	 */
	private byte[] rawCardSecurity = null;
	/**
	 * used to store card security possibly readed from card.
	 */
	private SecurityInfos cardSecurity = null;
	/**
	 * used to preserve the certification authority references from card.
	 */
	private List<ASN1> carList = null;
	/**
	 * the currently used security protocol, {@code null} if no protocol in use.
	 */
	private SecureCard.SecurityProtocol securityProtocol = null;
	/**
	 * the used password after running PACE, {@code null} before PACE.
	 */
	private String usedPwdPACE = null;
	/** the used CHAT after running PACE, {@code null} before PACE. */
	private CertificateHolderAuthorizationTemplate usedChatPACE = null;
	/**
	 * all protocols, which are supported by this implementation of nPA.
	 */
	private final List<SecureCard.SecurityProtocol> supportedProtocols = Arrays
			.asList(SecurityProtocol.EAC2_PACE, SecurityProtocol.EAC2_PACEPLUS,
					SecurityProtocol.EAC2_TACA);
	/**
	 * keep running transaction until TA/CA over PC/SC terminal has been finished.
	 */
	private boolean isTransactionLocked = false;
	/**
	 * true is saved for use after PACE with CAN only, false is saved otherwise.
	 */
	private boolean secondPacePossible = false;

	/**
	 * the ID of the current instance of PA card.
	 */
	private int idOfCard;

	/**
	 * static object for special return of established PACE using integrated reader.
	 */
	private static final PacePlusResult SPECIAL_RESULT = new PacePlusResult(
			new PacePlusOutputParameters());

	/**
	 * Set by historicalsEquals for an ATR that is not in HISTORICALS (cleared for one that is), and
	 * used by the detection in readIssuerFromATR.
	 */
	private boolean unknownVersion = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getOSName() {
		// Fixed string returned whatever card is present; nothing in this class reads a version
		// from the card for it.
		return "(V. 1.0)";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Card createCardInt(Terminal terminal, final int slotID) {

		// The card ID must be taken from the registry and stored in the field before the two
		// application builders run, because createEIDApplication and createESignApplication read
		// idOfCard for every object they create; moving this line down would give those objects
		// the value left from a previous call.
		idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		// Object IDs are fixed per kind: 1000000 for the MF, 1000001 and 1000002 for the eID and
		// signature applications, 2000001 to 2000003 for the passwords, 3000001 onwards for files
		// and 4000001 for the key. Every ID is therefore unique inside one card, and cards are
		// told apart by idOfCard.
		final long idOfMFApplication = 1000000L;

		final CardApplication eidApplication = createEIDApplication(terminal,
				slotID, idOfMFApplication);

		// The MF entry uses the same reference as both directory and file, and both MF passwords
		// below are built on it.
		final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		// This manager carries the two child applications; the MF application built next receives
		// it and becomes the single root handed to CardImpl.
		final CardObjectManager mfManager = new CardObjectManagerImpl(
				idOfMFApplication);
		mfManager.put(eidApplication);

		final CardApplication eSignApplication = createESignApplication(
				terminal, slotID, idOfMFApplication);
		mfManager.put(eSignApplication);

		final CardApplication mfApplication = new CardApplicationImpl("MF",
				idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(),
				fileEntryMF, mfManager, idOfCard, idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		// idOfPin02 is 2000002; the signature PIN takes 2000003 in createESignApplication, so the
		// three password objects never share an ID.
		final long idOfPin01 = 2000001L;
		final long idOfPin02 = idOfPin01 + 1;

		// These byte IDs are the values the rest of the class uses for the passwords: 3 for the
		// eID PIN, which getRetryCount(CardChannel, CardPin) routes to the MSE-based counter
		// query, and 2 for the CAN, the ID establishPaceChannelWithTerminal sends to the reader
		// for a CAN run.
		final byte pinID01 = 3;
		final byte pinID02 = 2;
		final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
				PWD_NAME_PIN, idOfPin01,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
				idOfMFApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID01, null);
		pin.setUseCardPinForAccessEnabled(true);
		final CardPin can = new CardPinImpl(Disposeable.NO_LOCK,
				PWD_NAME_CAN, idOfPin02,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
				idOfMFApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID02, null);
		// Order matters: every PIN function is switched off first, then access use is switched on
		// again, so the CAN ends with access use enabled whatever the disabling call cleared.
		can.disableAllPinFunctions();
		can.setUseCardPinForAccessEnabled(true);

		mfApplication.putPin(pin);
		mfApplication.putPin(can);

		// The card name joins the display name and the registry ID, for example "Elektronischer
		// Personalausweis-7" when idOfCard is 7.
		final Card card = new CardImpl(getDisplayName() + "-"
				+ String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.NPA
				.getType(), super.getCard(),
				mfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());
		return card;
	}

	/**
	 * Builds the signature application, selected by its AID, with one signature PIN, one
	 * qualified-signature key and two transparent certificate files. The PIN, the user certificate
	 * file, the key and the application itself share one FileEntry; only the CA certificate file
	 * has a second one. The user certificate info links PIN, certificate file and key IDs, while
	 * the CA info carries -1 where a PIN or key ID would go. A null terminal is rejected through
	 * AssertUtil before any object is built.
	 */
	private CardApplication createESignApplication(final Terminal terminal,
			final int slotID, final long idOfMFApplication)
			throws IllegalArgumentException {
		AssertUtil.notNull(terminal, "terminal");
		final long idOfApplication = 1000002L;

		final long idOfESignPIN = 2000003L;
		final long idOfESignCertFile = 3000032L;
		final long idOfESignCACertFile = 3000033L;
		final long idOfESignKey = 4000001L;

		// Key reference and PIN ID come from the constants; the PIN receives idOfESignKey as its
		// last argument, and the key in turn names the certificate file and PIN IDs, so the three
		// objects point at each other by ID, not by reference.
		final KeyID k01 = new KeyID(ID_ESIGN_KEY);
		final byte pinID01 = ID_ESIGN_PIN;

		final FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME,
				AID_ESIGN);
		final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE,
				FID_ESIGN_CERT);
		final FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);

		final FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE,
				FID_ESIGN_CA_CERT);
		final FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);

		final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
				idOfESignPIN, idOfESignCertFile, idOfESignKey,
				OCFCertificateInfo.ChainEntry.USER, null, null);
		final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L,
				idOfESignCACertFile, -1L, OCFCertificateInfo.ChainEntry.CA,
				null, null);

		final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK,
				PWD_NAME_PIN_SIG, idOfESignPIN,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID01, idOfESignKey);

		final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
				"cerSig", idOfESignCertFile,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), idOfESignKey);

		final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
				"cerSigCA", idOfESignCACertFile,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), -1L, info02);

		final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
				"SignatureKey", idOfESignKey, TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE
								.getType() }), fileEntry01, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info01, idOfESignCertFile,
				idOfESignPIN, k01);

		// Each application gets its own manager keyed by its own ID, while idOfMFApplication is
		// passed alongside as the parent application ID.
		final CardObjectManager manager = new CardObjectManagerImpl(
				idOfApplication);
		final CardApplication application = new CardApplicationImpl(
				"ESignAppl", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
						new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
				fileEntry01, manager, idOfCard, idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		application.putPin(pin01);

		application.putFile(file01);
		application.putFile(file02);

		application.putKey(key01);
		return application;
	}

	/**
	 * Builds the eID application with its 21 transparent data files, all reached by child-file FID
	 * under one directory reference that selects the application by name. Only files are attached
	 * here, no PIN or key, and none of the files is linked to a key or certificate info, unlike
	 * the signature files. A null terminal is rejected through AssertUtil first.
	 */
	private CardApplication createEIDApplication(final Terminal terminal,
			final int slotID, final long idOfMFApplication)
			throws IllegalArgumentException {
		AssertUtil.notNull(terminal, "terminal");

		// IDs 3000001 to 3000021 follow the file numbers, so the decimal suffix equals the hex
		// data-group number: idOfFile0a is 3000010 for FID 010a and idOfFile15 is 3000021 for FID
		// 0115.
		final long idOfApplication = 1000001L;

		final long idOfFile01 = 3000001L;
		final long idOfFile02 = 3000002L;
		final long idOfFile03 = 3000003L;
		final long idOfFile04 = 3000004L;
		final long idOfFile05 = 3000005L;
		final long idOfFile06 = 3000006L;
		final long idOfFile07 = 3000007L;
		final long idOfFile08 = 3000008L;
		final long idOfFile09 = 3000009L;
		final long idOfFile0a = 3000010L;
		final long idOfFile0b = 3000011L;
		final long idOfFile0c = 3000012L;
		final long idOfFile0d = 3000013L;
		final long idOfFile0e = 3000014L;
		final long idOfFile0f = 3000015L;
		final long idOfFile10 = 3000016L;
		final long idOfFile11 = 3000017L;
		final long idOfFile12 = 3000018L;
		final long idOfFile13 = 3000019L;
		final long idOfFile14 = 3000020L;
		final long idOfFile15 = 3000021L;

		// The same name string is used as the application name below and in the select command of
		// readIssuerFromATR; keep the three occurrences identical.
		final FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME,
				"e80704007f00070302");

		// Each FileEntry pairs the shared application reference with a child FID whose low byte is
		// the data-group number, 01 to 15 hex.
		final FileReference fileRefDG01 = new FileReference(SELECT_P1_CHILD_FILE, "0101");
		final FileEntry fileEntryDG01 = new FileEntry(dirRef, fileRefDG01);

		final FileReference fileRefDG02 = new FileReference(SELECT_P1_CHILD_FILE, "0102");
		final FileEntry fileEntryDG02 = new FileEntry(dirRef, fileRefDG02);

		final FileReference fileRefDG03 = new FileReference(SELECT_P1_CHILD_FILE, "0103");
		final FileEntry fileEntryDG03 = new FileEntry(dirRef, fileRefDG03);

		final FileReference fileRefDG04 = new FileReference(SELECT_P1_CHILD_FILE, "0104");
		final FileEntry fileEntryDG04 = new FileEntry(dirRef, fileRefDG04);

		final FileReference fileRefDG05 = new FileReference(SELECT_P1_CHILD_FILE, "0105");
		final FileEntry fileEntryDG05 = new FileEntry(dirRef, fileRefDG05);

		final FileReference fileRefDG06 = new FileReference(SELECT_P1_CHILD_FILE, "0106");
		final FileEntry fileEntryDG06 = new FileEntry(dirRef, fileRefDG06);

		final FileReference fileRefDG07 = new FileReference(SELECT_P1_CHILD_FILE, "0107");
		final FileEntry fileEntryDG07 = new FileEntry(dirRef, fileRefDG07);

		final FileReference fileRefDG08 = new FileReference(SELECT_P1_CHILD_FILE, "0108");
		final FileEntry fileEntryDG08 = new FileEntry(dirRef, fileRefDG08);

		final FileReference fileRefDG09 = new FileReference(SELECT_P1_CHILD_FILE, "0109");
		final FileEntry fileEntryDG09 = new FileEntry(dirRef, fileRefDG09);

		final FileReference fileRefDG0a = new FileReference(SELECT_P1_CHILD_FILE, "010a");
		final FileEntry fileEntryDG0a = new FileEntry(dirRef, fileRefDG0a);

		final FileReference fileRefDG0b = new FileReference(SELECT_P1_CHILD_FILE, "010b");
		final FileEntry fileEntryDG0b = new FileEntry(dirRef, fileRefDG0b);

		final FileReference fileRefDG0c = new FileReference(SELECT_P1_CHILD_FILE, "010c");
		final FileEntry fileEntryDG0c = new FileEntry(dirRef, fileRefDG0c);

		final FileReference fileRefDG0d = new FileReference(SELECT_P1_CHILD_FILE, "010d");
		final FileEntry fileEntryDG0d = new FileEntry(dirRef, fileRefDG0d);

		final FileReference fileRefDG0e = new FileReference(SELECT_P1_CHILD_FILE, "010e");
		final FileEntry fileEntryDG0e = new FileEntry(dirRef, fileRefDG0e);

		final FileReference fileRefDG0f = new FileReference(SELECT_P1_CHILD_FILE, "010f");
		final FileEntry fileEntryDG0f = new FileEntry(dirRef, fileRefDG0f);

		final FileReference fileRefDG10 = new FileReference(SELECT_P1_CHILD_FILE, "0110");
		final FileEntry fileEntryDG10 = new FileEntry(dirRef, fileRefDG10);

		final FileReference fileRefDG11 = new FileReference(SELECT_P1_CHILD_FILE, "0111");
		final FileEntry fileEntryDG11 = new FileEntry(dirRef, fileRefDG11);

		final FileReference fileRefDG12 = new FileReference(SELECT_P1_CHILD_FILE, "0112");
		final FileEntry fileEntryDG12 = new FileEntry(dirRef, fileRefDG12);

		final FileReference fileRefDG13 = new FileReference(SELECT_P1_CHILD_FILE, "0113");
		final FileEntry fileEntryDG13 = new FileEntry(dirRef, fileRefDG13);

		final FileReference fileRefDG14 = new FileReference(SELECT_P1_CHILD_FILE, "0114");
		final FileEntry fileEntryDG14 = new FileEntry(dirRef, fileRefDG14);

		final FileReference fileRefDG15 = new FileReference(SELECT_P1_CHILD_FILE, "0115");
		final FileEntry fileEntryDG15 = new FileEntry(dirRef, fileRefDG15);

		final CardFile fileDG01 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg01DocumentType", idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG01,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG02 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg02IssuingState", idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG02, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG03 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg03DateOfExpiry", idOfFile03,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG03,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG04 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg04GivenNames", idOfFile04,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG04, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG05 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg05FamilyNames", idOfFile05,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG05, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG06 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg06ReligousAndArtisticNames", idOfFile06,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG06, idOfCard, idOfApplication, terminal
				.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG07 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg07AcademiceTitle", idOfFile07,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG07,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG08 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg08DateOfBirth", idOfFile08,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG08,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG09 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg09PlaceOfBirth", idOfFile09,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG09,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG0a = new CardFileImpl(Disposeable.NO_LOCK,
				"dg0aNationality", idOfFile0a,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG0a,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG0b = new CardFileImpl(Disposeable.NO_LOCK,
				"dg0bSec", idOfFile0b,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG0b,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG0c = new CardFileImpl(Disposeable.NO_LOCK,
				"dg0cOptionalDataR", idOfFile0c,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG0c,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG0d = new CardFileImpl(Disposeable.NO_LOCK,
				"dg0dRFU1", idOfFile0d,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG0d,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG0e = new CardFileImpl(Disposeable.NO_LOCK,
				"dg0eRFU2", idOfFile0e,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG0e,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG0f = new CardFileImpl(Disposeable.NO_LOCK,
				"dg0fRFU3", idOfFile0f,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG0f,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG10 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg10RFU4", idOfFile10,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG10,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG11 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg11PlaceOfResidence", idOfFile11,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG11,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG12 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg12CommunityID", idOfFile12,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG12,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG13 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg13ResidencePermitI", idOfFile13,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG13,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG14 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg14ResidencePermitII", idOfFile14,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG14,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardFile fileDG15 = new CardFileImpl(Disposeable.NO_LOCK,
				"dg15OptionalDataRW", idOfFile15,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDG15,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		final CardObjectManager manager = new CardObjectManagerImpl(
				idOfApplication);
		// The application's own entry is the one of data group 02, and its type combines only the
		// SIGNATURE application type, the same type the signature application gets.
		final CardApplication application = new CardApplicationImpl(
				"e80704007f00070302", idOfApplication,
				TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE
								.getType() }),
				fileEntryDG02, manager, idOfCard, idOfMFApplication, terminal
						.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		// Files are registered in FID order, one putFile per data group; a file built above but
		// not put here would belong to no application.
		application.putFile(fileDG01);
		application.putFile(fileDG02);
		application.putFile(fileDG03);
		application.putFile(fileDG04);
		application.putFile(fileDG05);
		application.putFile(fileDG06);
		application.putFile(fileDG07);
		application.putFile(fileDG08);
		application.putFile(fileDG09);
		application.putFile(fileDG0a);
		application.putFile(fileDG0b);
		application.putFile(fileDG0c);
		application.putFile(fileDG0d);
		application.putFile(fileDG0e);
		application.putFile(fileDG0f);
		application.putFile(fileDG10);
		application.putFile(fileDG11);
		application.putFile(fileDG12);
		application.putFile(fileDG13);
		application.putFile(fileDG14);
		application.putFile(fileDG15);

		return application;
	}

	/**
	 * nPA implementation of OCF initialize.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void initialize(CardServiceScheduler scheduler,
			SmartCard smartcard, boolean blocking) throws CardServiceException {
		// detect the card terminal before the MacOS T=0 check
		CardTerminal cardTerminal = null;
		CardChannel channel = null;
		try {
			// A throwaway applicant object lets a channel be allocated just to learn the card
			// terminal; the channel is released at once and set to null, so the finally block
			// releases it only when an exception came after allocation.
			final Object applicant = new Object();
			channel = scheduler.allocateCardChannel(applicant, true);
			cardTerminal = scheduler.getSlotChannel().getCardTerminal();
			scheduler.releaseCardChannel(channel);
			channel = null;
		} catch (final Exception e) {
			// Failure is only logged and cardTerminal stays null; checkWorkaroundYosemiteT0
			// returns early off MacOS and otherwise catches everything, so a null terminal never
			// stops initialization.
			log.debug("detecting CardTerminal failed", e);
		} finally {
			if (channel != null) {
				scheduler.releaseCardChannel(channel);
			}
		}
		// The MacOS check runs before super.initialize, so any disconnect it triggers happens
		// before the base class starts working with the card.
		checkWorkaroundYosemiteT0(cardTerminal);
		log.debug("super.initialize...");
		super.initialize(scheduler, smartcard, blocking);
	}

	/**
	 * Reads the PC/SC protocol value, or returns null when the terminal is not a
	 * JPCSCCardTerminal, the status call fails or the reader state is not the enhanced kind.
	 * logDetails only gates the path logging; the protocol line is always logged as value minus
	 * one, so value 2 is logged as T=1. signHash and prepareSignatureTerminal ignore the returned
	 * value, so there the call only produces log output.
	 */
	private Integer getCurrentProtocol(final CardTerminal cardTerminal, final boolean logDetails) {
		if (cardTerminal instanceof JPCSCCardTerminal) {
			if (logDetails) {
				log.debug("PC/SC terminal");
			}
			final JPCSCCardTerminal pcscTerminal = (JPCSCCardTerminal) cardTerminal;
			PCSCReaderState cardStatus = null;
			try {
				cardStatus = pcscTerminal.getCardStatus(0L);
			} catch (final Exception e) {
				if (logDetails) {
					log.debug("failed get card status", e);
				}
				return null;
			}
			if (cardStatus instanceof EnhancedJPCSCReaderState) {
				if (logDetails) {
					log.debug("enhanced PC/SC reader state");
				}
				final EnhancedJPCSCReaderState enhancedCardStatus = (EnhancedJPCSCReaderState) cardStatus;
				final int protocolValue = enhancedCardStatus.getProtocolValue();
				log.debug("current card protocol: T=" + (protocolValue - 1));
				return protocolValue;
			} else {
				if (logDetails) {
					log.debug("reader state: " + cardStatus.getClass().getName());
				}
			}
		} else {
			if (logDetails) {
				log.debug("terminal: " + cardTerminal.getClass().getName());
			}
		}
		return null;
	}

	// workaround for MacOS running the card with T=0, where signing fails:
	// disconnect the card so that it is reconnected with T=1
	private void checkWorkaroundYosemiteT0(final CardTerminal cardTerminal) {
		try {
			log.debug("OS: " + SystemEnum.getCurrentSystem());
			log.debug("OS-Group: " + SystemEnum.getCurrentSystem().getGroup());
			if (SystemEnum.getCurrentSystem().getGroup() != SystemEnum.SystemGroup.MACOS) {
				return;
			}
			log.debug("MacOS");
			Integer protocolValue = getCurrentProtocol(cardTerminal, true);
			if (protocolValue != null) {
				// protocol value 1 is T=0
				if (protocolValue == 1) {
					log.debug("PC/SC terminal");
					// The cast holds because a non-null protocol value only comes from the
					// JPCSCCardTerminal branch of getCurrentProtocol.
					final JPCSCCardTerminal pcscTerminal = (JPCSCCardTerminal) cardTerminal;
					log.debug("MacOS may run PA with T=0, signing impossible (Yosemite 10.10 only)");
					log.debug("disconnect");
					pcscTerminal.disconnect(0L, 0);
					log.debug("reconnect with T=1");
					protocolValue = getCurrentProtocol(cardTerminal, false);
					// protocol value 2 is T=1
					log.debug("T=1, ok: " + ((protocolValue != null) && protocolValue == 2));
				}
			} else {
				log.debug("current protocol not detectable");
			}
		} catch (final Exception e) {
			log.debug("MacOS T=0 detection/card reconnection failed", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		// Always an empty array; no certificate info is produced through this hook.
		final List<OCFCertificateInfo> result = new ArrayList<OCFCertificateInfo>();
		return result.toArray(new OCFCertificateInfo[result.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final CommandAPDU createMSECommand(final CardChannel _channel,
			final OCFCertificateInfo _info, final int _type,
			final String _hashAlgorithm, final AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {

		// MSE not supported with nPA
		return null;

	}

	/**
	 * no historical bytes are given here.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] getHistoricals() {
		// Returns null instead of a table; the known historical bytes are compared in
		// historicalsEquals against HISTORICALS.
		return null;
	}

	/**
	 * constant 'EPA' as issuer.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected String getIssuerConstant() {
		return EPA_ISSUER;
	}

	/**
	 * yes, nPA card communication is required for correct card detection.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isIssuerReadRequired() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String readIssuerFromATR(final CardChannel _channel,
			final int bytes) {
		// The byte count is ignored; detection always uses the full select of the eID application.
		return readIssuerFromATR(_channel);
	}

	/**
	 * {@inheritDoc} The detection is done by selecting the eID application.
	 */
	@Override
	protected String readIssuerFromATR(final CardChannel _channel) {
		// Ordering with historicalsEquals matters: which answer is accepted here depends on
		// unknownVersion, which that method sets. The whole exchange runs inside a terminal
		// transaction, and the finally block hands endTransaction the flag telling whether this
		// call began it.
		boolean transactionStarted = false;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);
			super.selectMasterFile(_channel);
			// The select carries the application name as data, with a length byte computed from
			// it: 18 hex characters give 9 bytes, hexified to "09". Changing the name therefore
			// keeps the length byte right.
			final ResponseAPDU resp = _channel
					.sendCommandAPDU(new CommandAPDU(HexUtil
							.parse("00a4040c"
									+ HexUtil
											.hexify("e80704007f00070302"
													.length() / 2)
									+ "e80704007f00070302")));
			// 9000 counts as an nPA; 6A82 (what any other card answers to an AID it lacks) only
			// for the known nPA versions, else every card not matched before would be taken.
			if ((resp.sw() == FILE_NOT_FOUND && !unknownVersion)
					|| (resp.sw() == NO_ERROR)) {
				// select the MF again
				super.selectMasterFile(_channel);

				if (unknownVersion){
					log.debug("this is a version of nPA yet unknown");
				}
				return EPA.EPA_ISSUER;
			}
			// unexpected response - no nPA
			return null;

		} catch (final CardTerminalException e) {
			// probably not a nPA device, during detection no user
			// notification is possible
			log.debug("ignored error: " + e);
		} catch (final ResponseCodeException e) {
			// card not responsive or eID application not selectable
			log.debug("ignored error: " + e);
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);
		}
		// Both caught exception types end here with null, so a card that errors during the select
		// is treated as no eID card rather than failing detection.
		return null;
	}

	/**
	 * Checks the historical bytes against the known nPA versions; unknown versions are accepted as well and only
	 * marked as unknown.
	 * 
	 * {@inheritDoc}
	 */

	@Override
	protected boolean historicalsEquals(final byte[] _historicals) {
		// Every ATR is accepted. The table decides whether the card is a known version or is
		// flagged through unknownVersion (then only a selectable eID application makes it an nPA).
		for (final byte[] hist : EPA.HISTORICALS) {
			// Arrays.equals needs identical length and content, so a null or truncated ATR matches
			// no entry and is flagged as unknown.
			if (Arrays.equals(hist, _historicals)) {
				log.debug("card is known nPA version");
				this.unknownVersion = false;
				return true;
			}
		}
		this.unknownVersion  = true;
		return true; 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getRetryCount(final CardChannel _channel, final CardPin pin)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException, PinDeactivatedException {
		// Pin ID 3 is the eID PIN from createCardInt; its counter is read through the MSE-based
		// query, which also reports uninitialized and deactivated states. Any other ID, such as
		// 0x81 for the signature PIN, gets a command from a fixed prefix plus the ID without data,
		// and only a 63Cx answer yields a count: 63C2 gives 2. NOT_YET_INITIALIZED becomes an
		// exception, and every other status, 9000 included, a ResponseCodeException.
		if (pin.getPinID() == 3) {
			return getRetryCount();
		}
		String pinIDHex = HexUtil.hexify(pin.getPinID());
		final CommandAPDU cmd = EPAUtil.commandFromString("002000" + pinIDHex, null,
				null);
		final ResponseAPDU response = sendCommandAPDU(cmd);
		if (response.sw() == NOT_YET_INITIALIZED) {
			throw new NotYetInitializedException(getPinName(pin),
					NOT_YET_INITIALIZED, "PIN not initialized");
		}
		if ((response.sw1() == 0x63) && ((response.sw2() & 0xF0) == 0xc0)) {
			return (response.sw2() & 0x0f);
		}
		throw new ResponseCodeException(
				"unexpected response when checking retry count: "
						+ response.sw());
	}

	/**
	 * gets the count of remaining tries for this PIN.
	 * 
	 * return
	 */
	@Override
	public synchronized int getRetryCount(final CardPin _pin)
			throws NotYetInitializedException, RetryCounterExpiredException,
			PinDeactivatedException {
		// Channel, terminal and status-word failures all collapse to -1, so callers cannot tell
		// them apart; initialization, expiry and deactivation exceptions still reach the caller.
		try {
			return getRetryCount(null, _pin);
		} catch (final InvalidCardChannelException e) {
			return -1;
		} catch (final CardTerminalException e) {
			return -1;
		} catch (final ResponseCodeException e) {
			return -1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getRetryCount(final CardChannel _channel,
			final OCFCertificateInfo _info) throws RetryCounterExpiredException,
			NotYetInitializedException, InvalidCardChannelException,
			CardTerminalException, ResponseCodeException,
			PinDeactivatedException {
		// Delegates with the PIN of the certificate info, so the ID-based branching of the channel
		// variant decides which query runs.
		return getRetryCount(_channel, _info.getPin());
	}

	/**
	 * only SHA-256 is offered, none for aliases containing "card_at_terminal".
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(
			final OCFCertificateInfo _info) {
		// A null alias skips the substring check and gets SHA256, like any alias without that
		// substring.
		final List<String> hashAlgorithmNames = new ArrayList<String>();
		if ((_info.getAlias() != null)
				&& _info.getAlias().contains("card_at_terminal")) {
			return hashAlgorithmNames;
		}
		hashAlgorithmNames.add("SHA256");
		return hashAlgorithmNames;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.GovCS#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		// Also forms the prefix of the card name built in createCardInt.
		return "Elektronischer Personalausweis";
	}

	/**
	 * Per-instance flag for readers without slot reset. The first PACE attempt on such a reader
	 * skips the reset and sets the flag. A later attempt that needs a reset throws inside the try,
	 * so the exception is only logged, and the SM clearing and MF select are skipped as well.
	 */
	private boolean terminalResetSkipped = false;

	/**
	 * Runs PACE inside the reader through its ExecutePACE feature. It returns null when the
	 * terminal is not PC/SC or no reader with the needed capability exists, which makes
	 * allocateSecureContext run PACE in software. The secret choice maps to reader password IDs;
	 * with no recognised choice the eID PIN is used and the retry rules are applied here, refusing
	 * at 0 retries and doing a CAN run first at 1. Failures come back as a PacePlusResult carrying
	 * a throwable, apart from exceptions the reader call or a too-short answer throws.
	 */
	private PacePlusResult establishPaceChannelWithTerminal(
			final PaceInputParameters paceParameters, final boolean pacePlus)
			throws IllegalArgumentException, CardServiceException,
			CardTerminalException {
		AssertUtil.notNull(paceParameters, "parameters for PACE");
		if (!PCSCCardTerminal.class.isInstance(ctReference)) {
			return null;
		}

		// Unless a second PACE is expected, the slot is reset first so the run starts from a fresh
		// card state, with secure messaging dropped and the MF selected. When secondPacePossible
		// is set, after a CAN-only PACE that reported one retry, the reset is skipped and the card
		// stays as that run left it.
		if (!secondPacePossible) {
			try {
				final PCSCCardTerminal pcscCT = (PCSCCardTerminal) ctReference;
				if (CardTerminalManager.supportsReaderReset(pcscCT)) {
					final boolean transactionHeld = CardTerminalManager.isTransactionStarted(this.ctReference);
					pcscCT.resetSlot(getSlotID());
					// the reset ends the card transaction its callers hold: take it again
					if (transactionHeld) {
						CardTerminalManager.beginTransaction(this.ctReference);
					}
				} else {
					if (terminalResetSkipped) {
						throw new CardTerminalException(
								"reset unsupported by reader, reinsert card");
					}
					// skip the reset once
					terminalResetSkipped = true;
					log.debug("no reset possible for reader: " + pcscCT.getName() + ", ");
				}
				// Secure messaging is cleared before the MF select, so the select is not wrapped
				// with the keys of an earlier session.
				super.setSM(null);
				sendCommandAPDU(createSelectMasterFile());
			} catch (final CardTerminalException e) {
				log.debug("reset of card failed", e);
			}
		}

		SignatureTerminals.getOIDString();
		PCSCCardTerminal reader = null;
		boolean signature = false;
		// A CHAT with the signature terminal role needs a reader with the eSign capability, any
		// other run a reader with the PACE capability; without such a reader null is returned and
		// the caller falls back to software PACE.
		if ((paceParameters.getTemplate() != null)
				&& paceParameters.getTemplate().getAccessRoleAndRights()
						.isRole(
								SignatureTerminals.AccessRoleEnum.SIGNATURE_TERMINAL)) {
			reader = getESignReader();
			signature = true;
		} else {
			reader = getPACEReader();
		}
		if (reader == null) {
			return null;
		}
		// retryCount stays -1 when the counter cannot be read. An uninitialized PIN still delivers
		// its retries and switches the dialog to init mode.
		int retryCount = -1;
		boolean initMode = false;
		try {
			// Any other failure of the counter query also leaves -1, which matches neither the
			// expired case nor the one-retry case below, so PACE is then tried directly.
			retryCount = getRetryCount();
		} catch (final NotYetInitializedException e) {
			initMode = true;
			retryCount = e.getRetries();
		} catch (final Exception e) {
			// nothing to do
		}

		final String secretChoice = paceParameters.getSecretChoice();
		byte pinID = 3;
		boolean standardBehaviour = false;
		// Reader password IDs: 3 for the PIN, 2 for the CAN, 4 for the PUK and 1 for the MRZ. A
		// null or unknown choice keeps 3 and sets standardBehaviour, so only that case gets the
		// retry-counter handling below; an explicit PIN choice skips it.
		if (PACE.USE_PIN_KEY.equals(secretChoice)) {
			pinID = 3;
		} else if (PACE.USE_CAN_KEY.equals(secretChoice)) {
			pinID = 2;
		} else if (PACE.USE_PUK_KEY.equals(secretChoice)) {
			pinID = 4;
		} else if (PACE.USE_MRZ_KEY.equals(secretChoice)) {
			pinID = 1;
		} else {
			standardBehaviour = true;
		}

		GovCHVDialog chvDialog = null;
		try {
			// The dialog is created reflectively from chvDialogClass; if that fails, a result with
			// the exception and the retry count read so far is returned and the reader is never
			// called.
			chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
			chvDialog.setParentWindow(this.parentWindow);
		} catch (final InstantiationException ex) {
			final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
			ppop.setRetryCounter(retryCount);
			return new PacePlusResult(ppop, ex);
		} catch (final IllegalAccessException ex) {
			final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
			ppop.setRetryCounter(retryCount);
			return new PacePlusResult(ppop, ex);
		}

		// With the counter at 0 no reader call is made; the result carries an expired-counter
		// exception under the PIN name and a retry counter of 0.
		if (standardBehaviour && (retryCount == 0)) {
			final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
			ppop.setRetryCounter(retryCount);
			return new PacePlusResult(ppop, new RetryCounterExpiredException(
					PWD_NAME_PIN, PASSWORD_COUNTER_EXPIRED, APDUCommands
							.getVerifyErrorMsg(PASSWORD_COUNTER_EXPIRED)));
		}

		Object monitor = null;
		if (standardBehaviour && (retryCount == 1)) {
			// one retry left: run PACE with CAN first
			final PaceInputData pid = new PaceInputData((byte) 2, null, null,
					paceParameters.getCertificateDescription() != null ?
							paceParameters.getCertificateDescription().getEncoded() : null);

			// The CAN run sends password ID 2 without a CHAT and lets the reader collect the CAN.
			// Only a throwable in its analysed result stops the method; a success goes on to the
			// PIN run below on the same reader. The reader message shown meanwhile is hidden in
			// the finally block even when the reader call throws.
			try {
				final OCFCertificateInfo ocfCertInfo = new OCFCertificateInfo(getCardObject(),
						OCFCertificateInfo.Usage.EID_CAN, OCFCertificateInfo.ChainEntry.UNKNOWN);
				final GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
						BDialogMode.EID_CAN, getMinPINLength(null),
						getMaxPINLength(null), ocfCertInfo, createTerminalString(null),
						null, null, null, getClass());
				config.setShowPseudoDisplay(false);
				chvDialog.setConfiguration(config);
				monitor = chvDialog.showReaderMessage();
				// The control code comes from the reader's PC/SC 2.0 feature list; the
				// PaceInputData encoding is passed unchanged as the command input.
				final byte[] result = reader.sendTerminalCommand(reader.getPcsc20Features().getExecutePACE()
						.valueAsNumber().intValue(), pid.getEncoded());
				final PacePlusResult ppResult = analyzeTerminalPaceResult("CAN", retryCount, result, pacePlus);
				if (ppResult.getThrowable() != null) {
					return ppResult;
				}
			} finally {
				if (monitor != null) {
					chvDialog.hideReaderMessage(monitor);
				}
				monitor = null;
			}
		}

		try {
			// Dialog usage: CAN with retryCount 1 is a forced CAN, CAN for a signature terminal is
			// ESIGN, and any other CAN use is EID_CAN_NOT_FORCED. PUK gives EID_PUK; PIN and MRZ
			// give EID.
			final OCFCertificateInfo ocfCertInfo = new OCFCertificateInfo(getCardObject(), (pinID == 2) ?
					((retryCount == 1) ? OCFCertificateInfo.Usage.EID_CAN : (signature ?
							OCFCertificateInfo.Usage.ESIGN : OCFCertificateInfo.Usage.EID_CAN_NOT_FORCED)) :
					((pinID == 4) ? OCFCertificateInfo.Usage.EID_PUK : OCFCertificateInfo.Usage.EID),
					OCFCertificateInfo.ChainEntry.UNKNOWN);

			// Length limits follow the password: CAN 6 to 6, PUK 10 to 10, PIN and MRZ from
			// getMinPINLength and getMaxPINLength with null info, which both give 6. So for pinID
			// 4 the dialog gets limits of 10 and 10.
			final int minLength = (pinID == 2) ? LENGTH_CAN : ((pinID == 4) ? LENGTH_PUK : getMinPINLength(null));
            final int maxLength = (pinID == 2) ? LENGTH_CAN : ((pinID == 4) ? LENGTH_PUK : getMaxPINLength(null));
			// Dialog mode: the CAN gives EID_CAN, the PUK EID_PUK, and the PIN or MRZ EID_INIT
			// when the counter query reported an uninitialized PIN, otherwise CARD_VERIFY. The
			// init limits come from the init getters with null info, which both return 6.
			final GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
				(pinID == 2) ? BDialogMode.EID_CAN : ((pinID == 4) ? BDialogMode.EID_PUK :
					(initMode ? BDialogMode.EID_INIT : BDialogMode.CARD_VERIFY)),
					minLength, maxLength, ocfCertInfo, createTerminalString(null),
					null, getMinPINLengthInit(null), getMaxPINLengthInit(null),
					getClass());
			config.setShowPseudoDisplay(false);
			chvDialog.setConfiguration(config);
			monitor = chvDialog.showReaderMessage();

			// Unlike the CAN-first run, this input carries the encoded CHAT when a template is
			// given, next to the certificate description.
			final PaceInputData pid = new PaceInputData(pinID,
					paceParameters.getTemplate() != null ?
							paceParameters.getTemplate().getEncoded() : null, null,
                    paceParameters.getCertificateDescription() != null ?
                            paceParameters.getCertificateDescription().getEncoded() : null);

			final byte[] result = reader.sendTerminalCommand(reader.getPcsc20Features().getExecutePACE()
					.valueAsNumber().intValue(), pid.getEncoded());

			// for the signature terminal role a zero result code means that
			// the reader has established TA/CA itself
			if ((paceParameters.getTemplate() != null)
					&& paceParameters.getTemplate().getAccessRoleAndRights().isRole(
							SignatureTerminals.AccessRoleEnum.SIGNATURE_TERMINAL)
					&& ByteUtil.equals(ByteUtil.subbytes(result, 0, 4), new byte[4])) {
				// This path records EAC2_TACA at once, without going through the TA/CA branch of
				// allocateSecureContext. It returns the shared static SPECIAL_RESULT, which
				// allocateSecureContext and prepareSignatureTerminal recognise by equals.
				this.securityProtocol = SecurityProtocol.EAC2_TACA;
				this.usedChatPACE = paceParameters.getTemplate();
				this.usedPwdPACE = paceParameters.getSecretChoice();
				return EPA.SPECIAL_RESULT;
			} else {
				// The MRZ shares the PIN name for result evaluation, so a successful MRZ run also
				// reports the fixed PIN retry counter of 3.
				return analyzeTerminalPaceResult(pinID == 2 ? PWD_NAME_CAN
								: (pinID == 4 ? PWD_NAME_PUK
										: PWD_NAME_PIN),
						retryCount, result, pacePlus);
			}

		} finally {
			if (monitor != null) {
				chvDialog.hideReaderMessage(monitor);
			}
		}
	}

	/**
	 * Parses the reader's ExecutePACE answer. It holds a 4-byte result code in reverse byte order
	 * and a 2-byte output length, then response data: 2 skipped bytes, a 2-byte little-endian
	 * EF.CardAccess length and its content, a 1-byte CAR length and the CAR, a 1-byte previous CAR
	 * length and the previous CAR, and a 2-byte little-endian ID length and the ICC identifier.
	 * Error codes become a PacePlusResult with an exception; only an answer shorter than 4 bytes
	 * throws. On success it stores cardAccess and, when non-empty, carList on the instance.
	 */
	private PacePlusResult analyzeTerminalPaceResult(final String pinName,
			final Integer retryCount, final byte[] result, final boolean pacePlus)
			throws CardTerminalException {

		if (ArrayUtil.isNullOrEmpty(result) || (result.length < 4)) {
			throw new CardTerminalException(
					"protocol failed at terminal - no response received (at least 4 bytes required containing execution result code");
		}
		// Flipping turns the reader's byte order into the order tested below: an answer starting
		// c2 63 00 f0 yields code f0 00 63 c2, the wrong-password case with 2 retries left.
		final byte[] code = ByteUtil.flip(ByteUtil.subbytes(result, 0, 4));
		if (!ByteUtil.equals(code, HexUtil.parse("00000000"))) {
			// A first byte of f0 with a second byte from 0 to 6 carries a card status word in the
			// last two bytes; all these byte comparisons are on signed Java bytes.
			if ((code[0] == (byte) 0xf0) && (code[1] >= 0x00) && (code[1] < 7)) {

				// (b + 256) % 256 turns a signed byte into 0 to 255. For code 63 c2, 0x63 gives 99
				// and (byte) 0xc2, which is -62, gives 194, so sw = 99 * 256 + 194 = 25538, that
				// is 0x63c2.
				final int sw = ((code[2] + 256) % 256) * 256
						+ ((code[3] + 256) % 256);

				// A 63Cx status means a wrong password, and its low nibble is the retries left, so
				// 63c2 gives a WrongPinException with a retry counter of 2.
				if ((code[2] == 0x63) && ((code[3] & 0xf0) == 0xc0)) {
					final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
					ppop.setRetryCounter(code[3] & 0x0f);
					return new PacePlusResult(ppop, new WrongPinException(
							pinName, sw, "protocol failed - wrong password entered: " + HexUtil.hexify(code)));
				}
				// Any other status word goes through the base evaluation; a PIN-related exception
				// it throws becomes the result, and if it throws nothing, a generic OCFException
				// with the status word is returned.
				try {
					super.evaluateVerifyPasswordResultCode(pinName,
							retryCount, sw);
				} catch (final OCFPinRelatedException e) {
					return new PacePlusResult(e);
				}
				return new PacePlusResult(new OCFException(sw, "protocol failed at terminal: " + HexUtil.hexify(code)));
			} else if (code[0] == (byte) 0xf0) {
				// Reader-level codes: f0 10 00 01 or 02 are communication errors, f0 20 00 01 a
				// user cancel and f0 20 00 02 a timeout. Subcodes outside these ranges fall
				// through to the generic result at the end.
				if (code[1] == 0x10) {
					if ((code[2] == 0x00) && (code[3] >= 0x01)
							&& (code[3] <= 0x02)) {
						// The error code is the flipped code read as a signed big-endian int, so
						// codes starting with f0 are negative: f0 10 00 01 gives -267386879.
						return new PacePlusResult(new OCFException(
								new BigInteger(code).intValue(),
								"protocol failed at terminal, card communication error: " + HexUtil.hexify(code)));
					}
				} else if (code[1] == 0x20) {
					if (code[2] == 0x00) {
						if (code[3] == 0x01) {
							return new PacePlusResult(
									new PinInputCancelledException(
											pinName, INPUT_CANCELLED,
											"user cancelled request"));
						} else if (code[3] == 0x02) {
							return new PacePlusResult(
									new PinInputTimeoutException(
											pinName, INPUT_TIMEOUT,
											"user request not in time"));

						}
					}
				}
			} else if (code[0] == (byte) 0xd0) {
				// d0 00 02 01 to 03 are reported as data input errors, and e0 00 02 01 to 03 below
				// as unsupported operations, each with the same signed int conversion.
				if ((code[1] == 0x00) && (code[2] == 0x02)
						&& (code[3] >= 0x01) && (code[3] <= 0x03)) {
					return new PacePlusResult(new OCFException(
							new BigInteger(code).intValue(),
							"protocol failed at terminal, data input error: " + HexUtil.hexify(code)));
				}
			} else if (code[0] == (byte) 0xe0) {
				if ((code[1] == 0x00) && (code[2] == 0x02)
						&& (code[3] >= 0x01) && (code[3] <= 0x03)) {
					return new PacePlusResult(new OCFException(
							new BigInteger(code).intValue(),
							"protocol failed at terminal, operation not supported: " + HexUtil.hexify(code)));
				}
			}
			// Every non-zero code not handled above, including unmatched subcodes of the f0
			// groups, ends in this generic exception.
			return new PacePlusResult(new OCFException(new BigInteger(code).intValue(),
					"protocol failed at terminal: " + HexUtil.hexify(code)));
		}

		final byte[] lOutputBufferLength = ByteUtil.flip(ByteUtil.subbytes(
				result, 4, 6));
		new BigInteger(1, lOutputBufferLength).intValue();

		// The response data starts after the 4-byte code and the 2-byte length. offset then walks
		// through it field by field, so each length read must be right for the later fields to
		// line up.
		final byte[] responseData = ByteUtil.subbytes(result, 6);
		int offset = 0;

		// skip the first two bytes of the response data
		ByteUtil.subbytes(responseData, offset, offset + 2);
		offset += 2;
		// length of EF.CardAccess (little endian)
		final byte[] lEFCardAccessLength = ByteUtil.flip(ByteUtil.subbytes(
				responseData, offset, offset + 2));
		// Little-endian lengths are flipped and read as unsigned: bytes 5a 00 become 00 5a, a
		// length of 90.
		final int lEFCardAccess = new BigInteger(1, lEFCardAccessLength)
				.intValue();
		offset += 2;
		// content of EF.CardAccess
		final byte[] efCardAccess = ByteUtil.subbytes(responseData, offset,
				offset + lEFCardAccess);
		offset += lEFCardAccess;
		// certification authority reference
		final int lCAR = responseData[offset];
		offset += 1;
		final byte[] car = ByteUtil.subbytes(responseData, offset, offset
				+ Math.abs(lCAR));
		offset += Math.abs(lCAR);
		// previous certification authority reference
		final int lPreviousCAR = responseData[offset];
		offset += 1;
		final byte[] previousCar = ByteUtil.subbytes(responseData, offset,
				offset + Math.abs(lPreviousCAR));
		offset += Math.abs(lPreviousCAR);

		// ID of the ICC (little endian length)
		final byte[] lIDiccLength = ByteUtil.flip(ByteUtil.subbytes(
				responseData, offset, offset + 2));
		// The bytes after this length are what the output exposes as the card ephemeral public
		// key.
		final int lIDicc = new BigInteger(1, lIDiccLength).intValue();
		offset += 2;

		final byte[] idICC = ByteUtil.subbytes(responseData, offset, offset
				+ Math.abs(lIDicc));

		try {
			// The cardAccess field is replaced by the EF.CardAccess the reader returned, so later
			// TA/CA selections and getCardAccess see the reader's copy; a decoding failure is
			// returned as the result.
			cardAccess = new SecurityInfos(efCardAccess);
			cardAccess = (SecurityInfos) cardAccess.decode(cardAccess);
		} catch (final IOException e) {
			return new PacePlusResult(e);
		}

		final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
		ppop.setCardEphemeralPublicKey(idICC);

		// CAR and previous CAR are wrapped with tags 0x87 and 0x88 and left out when empty. An
		// empty list leaves the carList field from any earlier run untouched. A PACE-plus run with
		// a non-empty list also fetches a challenge through TerminalAuthentication.
		final List<ASN1> carList = new ArrayList<ASN1>();
		if ((car != null) && (car.length > 0)) {
			final ASN1 car1 = new ASN1(CAR1_FROM_CARD_TAG, car);
			carList.add(car1);
		}
		if ((previousCar != null) && (previousCar.length > 0)) {
			final ASN1 car2 = new ASN1(CAR2_FROM_CARD_TAG, previousCar);
			carList.add(car2);
		}
		ppop.setCertificationAuthorityReference(carList);
		// the CAR list is kept for TA
		if (carList.size() > 0) {
			this.carList = carList;
			if (pacePlus) {
				final byte[] challenge = TerminalAuthentication
						.requestChallenge(this);
				ppop.setChallenge(challenge);
			}
		}

		// fixed retry counter depending on the used password
		if (pinName.equals(PWD_NAME_PIN)) {
			// These values feed allocateSecureContext: a successful CAN run reports 1, which, with
			// no CHAT and a CAN choice, sets secondPacePossible. The MRZ arrives here under the
			// PIN name, and the PUK reports 0.
			ppop.setRetryCounter(3);
		} else if (pinName.equals(PWD_NAME_CAN)) {
			ppop.setRetryCounter(1);
		} else if (pinName.equals(PWD_NAME_PUK)) {
			ppop.setRetryCounter(0);
		}
		return new PacePlusResult(ppop);
	}

	/**
	 * selects one out of all domain parameters.
	 * 
	 * @param dpiList
	 *            the list of domain parameters from which to select
	 * @return selected parameters
	 */
	public static SecurityInfos.GeneralDomainParameterInfo selectPACEDomainParameterInfo(
			final List<SecurityInfos.PACEDomainParameterInfo> dpiList,
			final Integer id) throws IllegalArgumentException {
		// standardized domain parameters for IDs 8 to 18
		if ((id != null) && (id >= SecurityInfos.MIN_DOMAIN_PARAMETER_ID) && (id <= SecurityInfos.MAX_DOMAIN_PARAMETER_ID)) {
			// An ID inside the standardized range needs no list entry, so the list may then be
			// null or empty; outside that range, or with no ID, the list is required and searched.
			return new SecurityInfos.StandardDomainParameterInfo(id);
		}

		// otherwise look for domain parameters with matching ID
		AssertUtil.notNullOrEmpty(dpiList, "dpiList");
		for (final SecurityInfos.PACEDomainParameterInfo info : dpiList) {
			ASN1 pID = null;
			try {
				pID = info.getParameterID();
			} catch (final IOException e) {
				continue;
			}
			Integer foundID = null;
			if (pID != null) {
				// The parameter value is read as a signed big-endian integer, so a single byte 0d
				// gives 13.
				foundID = new BigInteger(pID.getValue()).intValue();
			}
			// An entry matches when its ID equals the requested one, or when both are absent.
			// Entries whose ID cannot be read are skipped. With no match the method returns null,
			// which allocateSecureContext turns into an IllegalStateException.
			if (((foundID != null) && foundID.equals(id))
					|| ((foundID == null) && (id == null))) {
				return info;
			}
		}
		return null;
	}

	/**
	 * selects one out of all PACE info.
	 * 
	 * @param paceList
	 *            the list of PACE info from which to select
	 * @return selected info
	 */
	public static SecurityInfos.PACEInfo selectPACE(
			final List<SecurityInfos.PACEInfo> paceList)
			throws IllegalArgumentException {
		AssertUtil.notNullOrEmpty(paceList, "paceList");
		// A single entry is taken as is. Otherwise the first entry whose parameter ID lies in the
		// standardized range wins, skipping entries without an ID or with an unreadable one; if
		// none does, the first entry is the fallback, so a non-empty list never gives null.
		if (paceList.size() == 1) {
			return paceList.get(0);
		}
		for (final SecurityInfos.PACEInfo info : paceList) {
			ASN1 pID = null;
			try {
				pID = info.getParameterID();
			} catch (final IOException e) {
				continue;
			}
			if (pID != null) {
				final int id = new BigInteger(pID.getValue()).intValue();
				if ((id >= SecurityInfos.MIN_DOMAIN_PARAMETER_ID) && (id <= SecurityInfos.MAX_DOMAIN_PARAMETER_ID)) {
					return info;
				}
			}
		}
		return paceList.get(0);
	}

	/**
	 * selects one out of all CA domain parameters.
	 * 
	 * @param dpiList
	 *            the list of domain parameters from which to select
	 * @return selected parameters
	 */
	public static SecurityInfos.ChipAuthenticationDomainParameterInfo selectCADomainParameterInfo(
			final List<SecurityInfos.ChipAuthenticationDomainParameterInfo> dpiList)
			throws IllegalArgumentException {
		AssertUtil.notNullOrEmpty(dpiList, "list of domain parameter info");
		// Same pattern as selectPACE: one entry is returned directly; otherwise the first entry
		// whose domain parameter algorithm equals the standardized domain parameter OID wins, and
		// the first entry when none does or all fail to decode.
		if (dpiList.size() == 1) {
			return dpiList.get(0);
		}
		for (final SecurityInfos.ChipAuthenticationDomainParameterInfo info : dpiList) {
			try {
				final SecurityInfos.AlgorithmIdentifier ai = info
						.getDomainParameter();
				if (!OIDConstants.OID_STANDARDIZED_DOMAIN_PARAMETERS.equals(ai
						.getAlgorithm())) {
					continue;
				}
				return info;
			} catch (final IOException e) {
				// nothing to do
			}

		}
		return dpiList.get(0);
	}

	/**
	 * selects one out of all CA info.
	 * 
	 * @param caList
	 *            the list of CA info from which to select
	 * @param dpi
	 *            the information for the currently selected domain parameters
	 * @return selected info
	 */
	public static SecurityInfos.ChipAuthenticationInfo selectCAInfo(
			final List<SecurityInfos.ChipAuthenticationInfo> caList,
			final SecurityInfos.ChipAuthenticationDomainParameterInfo dpi)
			throws IllegalArgumentException {
		AssertUtil.notNullOrEmpty(caList, "list of chip authentication info");
		AssertUtil.notNull(dpi, "domain parameter info");
		// Two stages. If the domain parameters carry a key ID, the first CA info with an equal key
		// ID wins. Failing that, the first CA info whose protocol OID string starts with the
		// domain parameters' protocol OID string is taken. An unreadable protocol on the domain
		// parameters, or no match at all, gives null.
		try {
			if (dpi.getKeyID() != null) {
				for (final SecurityInfos.ChipAuthenticationInfo caInfo : caList) {
					try {
						if ((caInfo.getKeyID() != null)
								&& caInfo.getKeyID().equals(dpi.getKeyID())) {
							return caInfo;
						}
					} catch (final IOException e) {
						// nothing to do
					}
				}
			}
		} catch (final IOException e) {
			// nothing to do
		}
		OID protocol = null;
		try {
			protocol = new OID(dpi.getProtocol().getEncoded());
		} catch (final IOException e) {
			return null;
		}
		for (final SecurityInfos.ChipAuthenticationInfo caInfo : caList) {
			try {
				final OID caInfoProt = new OID(caInfo.getProtocol().getEncoded());
				if (caInfoProt.toString().startsWith(protocol.toString())) {
					return caInfo;
				}
			} catch (final IOException e) {
				// nothing to do
			}
		}
		return null;
	}

	/**
	 * selects one out of all CA public key info.
	 * 
	 * @param caPubKeyList
	 *            the list of public key info from which to select
	 * @param caInfo
	 *            the information for the currently selected CA info
	 * @return selected info
	 */
	public static SecurityInfos.ChipAuthenticationPublicKeyInfo selectCAPubKeyInfo(
			final List<SecurityInfos.ChipAuthenticationPublicKeyInfo> caPubKeyList,
			final SecurityInfos.ChipAuthenticationInfo caInfo)
			throws IllegalArgumentException {
		AssertUtil.notNullOrEmpty(caPubKeyList,
				"list of chip authentication public keys");
		AssertUtil.notNull(caInfo, "chip authentication info");
		// With a key ID on the CA info only an equal key ID counts, and no match gives null even
		// for a one-entry list. Without a key ID, or when it cannot be read, a one-entry list
		// returns its entry and a longer list null.
		try {
			if (caInfo.getKeyID() != null) {
				for (final SecurityInfos.ChipAuthenticationPublicKeyInfo caPK : caPubKeyList) {
					try {
						if (caInfo.getKeyID().equals(caPK.getKeyID())) {
							return caPK;
						}
					} catch (final IOException e) {
						// nothing to do
					}
				}
				return null;
			}
		} catch (final IOException e) {
			// nothing to do
		}
		if (caPubKeyList.size() == 1) {
			return caPubKeyList.get(0);
		}
		return null;
	}

	/**
	 * selects one out of all TA info.
	 * 
	 * @param taList
	 *            the list of TA info from which to select
	 * @return selected info
	 */
	public static SecurityInfos.TerminalAuthenticationInfo selectTAInfo(
			final List<SecurityInfos.TerminalAuthenticationInfo> taList,
			final SecurityInfos.ChipAuthenticationInfo caInfo)
			throws IllegalArgumentException {
		// Always the first entry; the CA info argument is not consulted, and allocateSecureContext
		// passes null for it.
		AssertUtil.notNullOrEmpty(taList, "list of terminal authentication info");
		return taList.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized SecurityProtocolResult<? extends Object> allocateSecureContext(
			final SecurityProtocol securityProtocol,
			final SecurityProtocolParameter securityParameters)
			throws IllegalArgumentException, CardServiceException,
			CardTerminalException {
		// The transaction begun here stays open across calls until releaseSecureContext, so a PACE
		// and the TA/CA that follows run in one transaction. Later calls see the flag and begin no
		// second one; if beginTransaction returns false, the next call tries again.
		if (!isTransactionLocked) {
			isTransactionLocked = CardTerminalManager
					.beginTransaction(this.ctReference);
		}
		if ((securityProtocol == SecurityProtocol.EAC2_PACEPLUS)
				|| (securityProtocol == SecurityProtocol.EAC2_PACE)) {
			// The parameter type check uses the class the protocol names; a mismatch throws before
			// any card access.
			if (!securityProtocol.getParameterClass().isInstance(securityParameters)) {
				throw new IllegalArgumentException(
						"given security parameters are no PaceInputParameters");
			}
			final PaceInputParameters pip = (PaceInputParameters) securityParameters;
			// The reader path is tried first; a null result means no usable PC/SC reader, and the
			// software PACE below runs instead.
			final SecurityProtocolResult<?> terminalResult = establishPaceChannelWithTerminal(
					pip, securityProtocol == SecurityProtocol.EAC2_PACEPLUS);
			if (terminalResult != null) {
				// SPECIAL_RESULT already has its state set inside
				// establishPaceChannelWithTerminal, so it is returned without the bookkeeping
				// below.
				if (terminalResult.equals(EPA.SPECIAL_RESULT)) {
					secondPacePossible = false;
					return terminalResult;
				}
				// secondPacePossible ends true only when the reader reported a retry counter of 1
				// for a CAN run without CHAT, which is what a successful CAN-only run reports.
				// Every other outcome, including missing output data, clears it.
				if (((PacePlusOutputParameters) terminalResult.getData()) != null) {
					if (((PacePlusOutputParameters) terminalResult.getData())
							.getRetryCounter() == 1) {
						if ((pip.getTemplate() == null)
								&& PACE.USE_CAN_KEY.equals(pip.getSecretChoice())) {
							secondPacePossible = true;
						} else {
							secondPacePossible = false;
						}
					} else {
						secondPacePossible = false;
					}
				} else {
					secondPacePossible = false;
				}
				// Session state is recorded only for a run without throwable; a null secret choice
				// is recorded as the PIN, since the reader then used password ID 3.
				if (terminalResult.getThrowable() == null) {
					this.securityProtocol = securityProtocol;
					this.usedPwdPACE = pip.getSecretChoice() != null ? pip
							.getSecretChoice() : PACE.USE_PIN_KEY;
					this.usedChatPACE = pip.getTemplate();
				}
				return terminalResult;
			}
			// Software PACE: EF.CardAccess is read once and cached, and the presence of
			// PrivilegedTerminalInfo is used only for logging.
			readEFCardAccess();
			if (cardAccess.getPrivilegedTerminalInfo() == null) {
				log.debug("nPA as defined in spec 2.03");
			} else {
				log.debug("nPA as defined in spec 2.04 and following");
			}

			final List<SecurityInfos.PACEInfo> infoList = cardAccess.getPACEInfo();
			final List<SecurityInfos.PACEDomainParameterInfo> domainParameterInfoList = cardAccess
					.getPACEDomainParameterInfo();
			if ((infoList == null) || (infoList.size() == 0)) {
				throw new IllegalStateException(
						"Required data for PACE not available in EF.CardAccess");
			}
			log.debug("select PACE domain parameters to be used (step 0.3)");
			PACE pace = null;
			boolean success = false;
			final PacePlusOutputParameters outputParams = new PacePlusOutputParameters();
			int retryCount = -1;
			try {
				// The chosen PACE info decides everything that follows: its parameter ID selects
				// the domain parameters, and its protocol OID and version configure the PACE
				// object.
				final SecurityInfos.PACEInfo info = selectPACE(infoList);
				if (info == null) {
					// we have tested that there is at least one entry in list
					// this test is in fact redundant
					throw new IllegalStateException(
							"Required data for PACE not available in EF.CardAccess");
				}
				final ASN1 pID = info.getParameterID();
				Integer id = null;
				if (pID != null) {
					id = new BigInteger(pID.getValue()).intValue();
				}
				final SecurityInfos.GeneralDomainParameterInfo domParamInfo = selectPACEDomainParameterInfo(
						domainParameterInfoList, id);
				if (domParamInfo == null) {
					throw new IllegalStateException(
							"Required data for PACE not available in EF.CardAccess");
				}
				final OID protocolOID = new OID(info.getProtocol().getEncoded());
				final int paceVersion = new BigInteger(info.getVersion()
						.getValue()).intValue();
				pace = new PACE(this, domParamInfo, protocolOID, paceVersion,
						id);

				boolean initCard = false;
				try {
					// A terminal failure here leaves -1, so with no secret choice neither the
					// expired branch nor the CAN branch runs and the PIN dialog appears directly.
					// A ResponseCodeException or PinDeactivatedException goes to the catch below
					// and ends the run with a result.
					retryCount = getRetryCount();
				} catch (final NotYetInitializedException e) {
					initCard = true;
					retryCount = e.getRetries();
				} catch (final CardTerminalException e) {
					// a failing card then lets the PACE execution fail
				}

				if (pip.getSecretChoice() == null) {
					// evaluate secret
					if (retryCount == 0) {
						// no retries possible, PACE would not work
						final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
						ppop.setRetryCounter(retryCount);
						return new PacePlusResult(ppop,
								new RetryCounterExpiredException(
										PWD_NAME_PIN,
										PASSWORD_COUNTER_EXPIRED, APDUCommands
												.getVerifyErrorMsg(PASSWORD_COUNTER_EXPIRED)));
					} else if (retryCount == 1) {
						// one retry left: PACE with CAN required first
						final char[] canChar = CanPukRequestDialog
								.requestUserAuthenticationCode(
										OCFCertificateInfo.Usage.EID,
										BDialogMode.EID_CAN, getCardTerminal()
												.getName(),
										LENGTH_CAN);
						if (canChar == null) {
							// CAN input cancelled by user
							final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
							ppop.setRetryCounter(retryCount);
							return new PacePlusResult(ppop,
									new PinInputCancelledException(
											PWD_NAME_CAN,
											INPUT_CANCELLED, APDUCommands
													.getVerifyErrorMsg(0)));
						}
						// The CAN runs through the same PACE object that later runs with the PIN;
						// a false return ends with a plain exception in the result, keeping the
						// retry counter of 1.
						final String can = new String(canChar);
						success = pace.executePACE(PACE.USE_CAN_KEY, can, null);
						if (!success) {
							// PACE execution with CAN failed
							final PacePlusOutputParameters ppop = new PacePlusOutputParameters();
							ppop.setRetryCounter(retryCount);
							return new PacePlusResult(ppop, new Exception(
									"PACE execution not successful"));
						}
						// create secure messaging session using CAN.
						// using AES encryption and AES mac
						// the ssc is the encrypted initial vector with 16 zero
						// bytes.
						final AESEncSSCIvParameterSpecImpl ssc = new AESEncSSCIvParameterSpecImpl(
								new byte[16], false, pace.getEncKey());
						final AESKeyMaterialImpl smKeyMaterial = new AESKeyMaterialImpl(
								pace.getEncKey(), pace.getMacKey(), ssc);

						// setSM installs the CAN session on the base class before the PIN dialog
						// and the second executePACE call on the same PACE object.
						final SecureMessaging<AESKeyMaterialImpl, SMByteSettingsImpl, SMSettingsImpl> sm = new AESSecureMessagingImpl(
								smKeyMaterial);
						super.setSM(sm);
					}

					String pin = null;
					GovCHVDialog chvDialog = null;
					final OCFCertificateInfo ocfCertInfo = new OCFCertificateInfo(getCardObject(),
							OCFCertificateInfo.Usage.EID, OCFCertificateInfo.ChainEntry.UNKNOWN);
					try {
						// Dialog creation failures become OperationCancelledException, which the
						// catch below, like every exception in this try, turns into a result
						// instead of letting it escape.
						chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
						chvDialog.setParentWindow(this.parentWindow);
					} catch (final InstantiationException ex) {
						throw new OperationCancelledException("", INPUT_CANCELLED, ex
								.getMessage(), ex);
					} catch (final IllegalAccessException ex) {
						throw new OperationCancelledException("", INPUT_CANCELLED, ex
								.getMessage(), ex);
					}
					// For an uninitialized PIN the init length limits apply; getInitPIN is passed
					// to the dialog in both cases.
					final GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
							BDialogMode.CARD_VERIFY,
							initCard ? getMinPINLengthInit(null).intValue()
									: getMinPINLength(null),
							initCard ? getMaxPINLengthInit(null).intValue()
									: getMaxPINLength(null), ocfCertInfo,
							createTerminalString(null), getInitPIN(), null, null, getClass());
					config.setShowPseudoDisplay(false);
					chvDialog.setConfiguration(config);
					chvDialog.show();
					final int result = chvDialog.getResult();
					// 2: dialog cancelled
					if (result == 2) {
						// Cancelling turns the retry count into the exception's error code through
						// CardErrorUtil; the exception still ends in the catch below.
						throw new PinInputCancelledException(
								PWD_NAME_PIN,
								CardErrorUtil.getErrorCodeForRetries(retryCount),
								APDUCommands.getVerifyErrorMsg(0));
					}
					pin = new String(chvDialog.getPIN());
					// Setting the choice on the caller's parameters makes usedPwdPACE record the
					// PIN after a successful run.
					pip.setSecretChoice(PACE.USE_PIN_KEY);
					success = pace.executePACE(PACE.USE_PIN_KEY, pin, pip.getTemplate() != null ?
							HexUtil.hexify(pip.getTemplate().getEncoded()) : null);
				} else {
					// With an explicit choice the secret value is passed as a String and no
					// counter-based branching happens; a CHAT, if present, goes along hex-encoded
					// as in the PIN case.
					success = pace.executePACE(pip.getSecretChoice(), new String(
							pip.getSecretValue()), pip.getTemplate() != null ?
							HexUtil.hexify(pip.getTemplate().getEncoded()) : null);
				}
			} catch (final Exception e) {
				// The retry counter comes from the PACE object, or from a fresh card query when it
				// reports -1. If PACE was never created, the resulting NullPointerException lands
				// in the inner catch, and the result carries only the original exception, with no
				// output data.
				try {
					final int paceRetryCount = pace.getRetryCount();
					outputParams
							.setRetryCounter(paceRetryCount != -1 ? paceRetryCount
									: getRetryCount());
				} catch (final NotYetInitializedException e1) {
					outputParams.setRetryCounter(e1.getRetries());
				} catch (final Exception e1) {
					return new PacePlusResult(e);
				}
				return new PacePlusResult(outputParams, e);
			}

			// On success a new AES session replaces any earlier one, including the CAN session set
			// above, and only EAC2_PACEPLUS also requests a challenge.
			if (success) {
				final AESEncSSCIvParameterSpecImpl ssc = new AESEncSSCIvParameterSpecImpl(
						new byte[16], false, pace.getEncKey());
				final AESKeyMaterialImpl smKeyMaterial = new AESKeyMaterialImpl(
						pace.getEncKey(), pace.getMacKey(), ssc);

				final SecureMessaging<AESKeyMaterialImpl, SMByteSettingsImpl, SMSettingsImpl> sm =
						new AESSecureMessagingImpl(smKeyMaterial);
				super.setSM(sm);

				byte[] challenge = null;
				if (securityProtocol == SecurityProtocol.EAC2_PACEPLUS) {
					challenge = TerminalAuthentication.requestChallenge(this);
				}
				this.securityProtocol = securityProtocol;
				this.usedPwdPACE = pip.getSecretChoice() != null ? pip.getSecretChoice()
						: PACE.USE_PIN_KEY;
				this.usedChatPACE = pip.getTemplate();

				// needed for TA/CA
				carList = pace.getCertificationAuthorityReference();

				outputParams.setCardEphemeralPublicKey(pace
						.getCardEphemeralPublicKey());
				outputParams.setCertificationAuthorityReference(pace
						.getCertificationAuthorityReference());
				outputParams.setChallenge(challenge);
			}
			// Same secondPacePossible rule as on the reader path, here based on the counter read
			// before the run; after a PIN run the output reports the counter held by the PACE
			// object.
			if ((retryCount == 1) && (pip.getTemplate() == null) && PACE.USE_CAN_KEY.equals(pip.getSecretChoice())) {
				secondPacePossible = true;
			} else {
				secondPacePossible = false;
				if (PACE.USE_PIN_KEY.equals(pip.getSecretChoice())) {
					outputParams.setRetryCounter(pace.getRetryCount());
				}
			}
			return new PacePlusResult(outputParams);
		} else if (securityProtocol == SecurityProtocol.EAC2_TACA) {
			// TA/CA reads cardAccess without loading it, so a PACE on this instance must have
			// filled it first, either from the reader's answer or from the card;
			// secondPacePossible is cleared on entry.
			secondPacePossible = false;
			if (!securityProtocol.getParameterClass().isInstance(securityParameters)) {
				throw new IllegalArgumentException(
						"given security parameters are no TACAInputParameters");
			}
			final TACAInputParameters tacaParam = (TACAInputParameters) securityParameters;

			final List<SecurityInfos.ChipAuthenticationDomainParameterInfo> caDomainParameterInfoList = cardAccess
					.getChipAuthenticationDomainParameterInfo();
			final List<SecurityInfos.TerminalAuthenticationInfo> taInfoList = cardAccess
					.getTerminalAuthenticationInfo();

			// Missing TA infos or CA domain parameter infos throw a CardServiceException here,
			// unlike the later steps, whose failures come back inside the result.
			if ((taInfoList == null) || (taInfoList.size() == 0)
					|| (caDomainParameterInfoList == null)
					|| (caDomainParameterInfoList.size() == 0)) {
				throw new CardServiceException(
						"Required data for TA/CA not available in EF.CardAccess");
			}
			final SecurityInfos.ChipAuthenticationDomainParameterInfo caDomParamInfo = selectCADomainParameterInfo(caDomainParameterInfoList);
			final SecurityInfos.TerminalAuthenticationInfo taInfo = selectTAInfo(
					taInfoList, null);
			Integer taVersion = null;
			try {
				// Only the first value byte is read, so version 2 encoded as 02 gives 2; any
				// exception, an empty value for example, becomes the result.
				taVersion = new Integer(taInfo.getVersion().getValue()[0]);
			} catch (final Exception e) {
				return new TACAResult(e);
			}
			// which version of TA protocol?
			if (taVersion != 2) {
				if (taVersion == 1) {
					return new TACAResult(new InternalError(
							"TA version 1 not supported"));
				}
				return new TACAResult(new InternalError("unknown TA version"));
			}
			// run TA
			final TerminalAuthentication ta = new TerminalAuthentication(this,
					taInfo, caDomParamInfo);
			boolean success = false;
			try {
				success = ta.executeTARemote(tacaParam.getCertificateList(),
						carList, tacaParam.getEphemeralKey(),
						tacaParam.getAuxiliaryData(), tacaParam.getSignature());

			} catch (final Exception e) {
				return new TACAResult(e);
			}
			if (!success) {
				return new TACAResult(new InternalError("TA failed"));
			}

			try {
				// The raw EF.CardSecurity is kept for getRawCardSecurity, and the parsed infos
				// supply the CA public keys and CA infos; any read or parse failure becomes an
				// InternalError result.
				rawCardSecurity = readEFCardSecurityRaw();
				// here we need the security infos to detect CA infos
				cardSecurity = EPAUtil
						.extractFromCardSecurity(rawCardSecurity);
			} catch (final Exception e) {
				return new TACAResult(new InternalError(
						"unable to read EF.CardSecurity"));
			}

			final List<SecurityInfos.ChipAuthenticationPublicKeyInfo> caPubKeyInfoList = cardSecurity
					.getChipAuthenticationPublicKeyInfo();
			final List<SecurityInfos.ChipAuthenticationInfo> caInfoList = cardSecurity
					.getChipAuthenticationInfo();
			final List<SecurityInfos.PACEInfo> paceInfoList = cardAccess
					.getPACEInfo();
			if ((caPubKeyInfoList == null) || (caPubKeyInfoList.size() == 0)
					|| (caInfoList == null) || (caInfoList.size() == 0)
					|| (paceInfoList == null) || (paceInfoList.size() == 0)) {
				throw new CardServiceException(
						"Required data for CA not available in EF.CardSecurity / EF.CardAccess");
			}
			// Selection chain: the PACE info, then a CA info matching the chosen domain
			// parameters, then the public key matching that CA info. A null from either selector
			// reaches the ChipAuthentication constructor, and any exception there becomes the
			// result.
			final SecurityInfos.PACEInfo paceInfo = selectPACE(paceInfoList);
			final SecurityInfos.ChipAuthenticationInfo caInfo = selectCAInfo(
					caInfoList, caDomParamInfo);
			final SecurityInfos.ChipAuthenticationPublicKeyInfo caPubKeyInfo = selectCAPubKeyInfo(
					caPubKeyInfoList, caInfo);
			ChipAuthentication ca = null;
			try {
				ca = new ChipAuthentication(this, caInfo, caDomParamInfo,
						caPubKeyInfo, paceInfo);
				// CA runs with the same ephemeral key the TA step used, and its outcome is folded
				// into success.
				success &= ca.executeCARemote(tacaParam.getEphemeralKey());
			} catch (final Exception e) {
				return new TACAResult(e);
			}

			if (success) {
				// if success, ready to save entries
				final TACAOutputParameters outputParams = new TACAOutputParameters();
				// On success the protocol becomes EAC2_TACA and secure messaging is cleared; a
				// failing CA falls through to the unsuccessful simple result below.
				this.securityProtocol = SecurityProtocol.EAC2_TACA;
				outputParams.setAuthenticationToken(ca
						.getAuthenticationToken());
				outputParams.setNonce(ca.getNonce());

				super.setSM(null);

				return new TACAResult(outputParams);

			}
		}
		// Reached for a failing CA and for any protocol other than the three handled above.
		return new SimpleSecurityProtocolResult(false);
	}

	/**
	 * Reads the eID PIN counter with an MSE Set AT for PACE, using the first PACE info from
	 * EF.CardAccess, which is loaded after an MF select when not yet cached. 9000 gives 3 retries,
	 * 63Cx gives x (63C1 gives 1), and 6283 throws PinDeactivatedException; any other status
	 * leaves -1. A verify without data then checks initialization and throws
	 * NotYetInitializedException with the count in its message. Both commands run in one terminal
	 * transaction.
	 */
	private int getRetryCount() throws CardTerminalException,
			NotYetInitializedException, ResponseCodeException,
			PinDeactivatedException {
		boolean transactionStarted = false;
		// number of retries is unknown
		int retryCount = -1;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);
			if (cardAccess == null) {
				sendCommandAPDU(super.createSelectMasterFile());
				readEFCardAccess();
			}
			final List<SecurityInfos.PACEInfo> infoList = cardAccess
					.getPACEInfo();

			if ((infoList == null) || (infoList.size() == 0)) {
				throw new IllegalStateException(
						"Required data not available in EF.CardAccess");
			}
			final SecurityInfos.PACEInfo info = infoList.get(0);

			final ASN1 pID = info.getParameterID();
			Integer id = null;
			if (pID != null) {
				id = new BigInteger(pID.getValue()).intValue();
			}
			// Data field: tag 80 with the protocol OID, tag 83 with 3, the eID PIN ID used in
			// createCardInt, and tag 84 with the parameter ID only when the PACE info has one.
			final OID protocolOID = new OID(info.getProtocol().getEncoded());
			// MSE:Set AT for PACE with the PIN returns the retry counter
			final String dataFieldString = EPAUtil.makeTag("80", HexUtil
					.hexify(protocolOID.getValue()))
					+ EPAUtil.makeTag("83", HexUtil.hexify((byte) 0x3))
					+ (id != null ? EPAUtil.makeTag("84", HexUtil.hexify(id))
							: "");
			final CommandAPDU mseATPace = EPAUtil.commandFromString(
					"0022C1 A4", dataFieldString,
					EPAUtil.LENGTH_EXPECTED_NONE);
			final ResponseAPDU response = sendCommandAPDU(mseATPace);
			if (response.sw() == NO_ERROR) {
				retryCount = 3;
			} else if ((response.sw1() == 0x63)
					&& ((response.sw2() & 0xf0) == 0xc0)) {
				retryCount = (response.sw2() & 0x0f);
			} else if ((response.sw1() == 0x62) && (response.sw2() == (byte) 0x83)) {
				throw new PinDeactivatedException(
						PWD_NAME_PIN, 0x6283,
						"eID PIN deactivated");
			}
			// check whether the PIN is initialized
			final CommandAPDU cmd = EPAUtil.commandFromString("00200003", null,
					null);
			final ResponseAPDU verifyResponse = sendCommandAPDU(cmd);
			if (verifyResponse.sw() == NOT_YET_INITIALIZED) {
				throw new NotYetInitializedException(
						PWD_NAME_PIN,
						response.sw(), "PIN not initialized, retry count "
								+ retryCount);
			}
		} catch (final IOException e) {
			// An IOException from reading or parsing returns the count so far, which is -1 when
			// the MSE answer was never evaluated.
			return retryCount;
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);
		}
		return retryCount;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SecurityProtocol getSecurityProtocol() {
		return this.securityProtocol;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSecure() {
		// Both null and NONE count as not secure; only the three EAC protocols count as secure.
		if ((this.securityProtocol == SecurityProtocol.EAC2_PACEPLUS)
				|| (this.securityProtocol == SecurityProtocol.EAC2_PACE)
				|| (this.securityProtocol == SecurityProtocol.EAC2_TACA)) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean releaseSecureContext() throws CardServiceException,
			CardTerminalException {
		// Only the transaction taken by allocateSecureContext and secondPacePossible are released;
		// securityProtocol, usedPwdPACE, usedChatPACE and the secure messaging keep their values.
		// It always returns true.
		if (isTransactionLocked) {
			CardTerminalManager.endTransaction(this.ctReference, true);
			isTransactionLocked = false;
		}
		secondPacePossible = false;
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SecurityProtocol> getSupportedSecurityProtocols() {
		// Returns the same fixed-size list on every call; add and remove throw, as for any list
		// from Arrays.asList.
		return this.supportedProtocols;
	}

	private void readEFCardAccess() throws InternalError {
		// Loaded once: the current FID is tried quietly, and only a failure of the old FID is
		// raised. Any exception becomes an InternalError, which leaves callers such as
		// getRetryCount as an Error rather than a checked exception.
		if (cardAccess == null) {
			try {
				SecurityInfos result = readEFCardAccessInt(FID_CARDACCESS,
						false);
				if (result == null) {
					result = readEFCardAccessInt(FID_CARDACCESS_OLD, true);
				}
				cardAccess = result;
			} catch (final Exception e) {
				throw new InternalError("Unable to read EF.CardAccess");
			}
		}
	}

	private SecurityInfos readEFCardAccessInt(final String fid,
			final boolean exception) throws IOException,
			IllegalArgumentException {
		AssertUtil.notNullOrEmpty(fid, "file ID of EF.CardAccess");
		try {
			// With exception false an IOException gives null, so readEFCardAccess can try the
			// other FID; other exceptions always propagate.
			byte[] fileBytes = super.readFileRaw(fid, "EF.CardAccess");
			SecurityInfos result = new SecurityInfos(fileBytes);
			return (SecurityInfos) result.decode(result);
		} catch (final IOException t) {
			if (exception) {
				throw t;
			}
			return null;
		}
	}

	private byte[] readEFCardSecurityRaw() throws IOException {
		return super.readFileRaw(FID_CARDSECURITY, "EF.CardSecurity");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isKeyInitialized(final OCFCertificateInfo _info)
			throws ResponseCodeException, CardTerminalException {
		// The certificate info only supplies the PIN name for the log entry; the check always
		// queries the eID PIN, ID 0x03. An expired counter counts as not initialized, and any
		// status other than NOT_YET_INITIALIZED counts as initialized.
		final String pinName = getPinNameForInfo(_info);
		boolean transactionStarted = false;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);
			// retry counter check for the eID PIN (ID 0x03)
			final CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand((byte) 0x03);
			log.debug("INIT CMD : " + HexUtil.hexify(cmd.getBuffer()));
			final ResponseAPDU res = sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(resources
						.getString("no_response"));
			}
			log.debug("INIT RES : " + HexUtil.hexify(res.getBuffer()));
			final int err = res.sw();
			// retry counter expired
			if (err == PASSWORD_COUNTER_EXPIRED) {
				log.debug("", new RetryCounterExpiredException(pinName, err,
						APDUCommands.getVerifyErrorMsg(err)));
				return false;
			}
			// if error is not "not initialized", then the
			// pin must be initialized
			return ((err != NOT_YET_INITIALIZED));
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMinPINLength(final OCFCertificateInfo _info) {
		// Fixed at 6 for every info; the CAN and PUK limits are set separately in
		// establishPaceChannelWithTerminal.
		return 6;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxPINLength(final OCFCertificateInfo _info) {
		// Only the name of the first PIN of the info's key decides: PUK gives 10, everything else,
		// a null info included, gives 6.
		String pwdName = null;
		if ((_info != null) && (_info.getKey() != null)
				&& !_info.getKey().getPinList().isEmpty()) {
			pwdName = _info.getKey().getPinList().get(0).getName();
		}
		if (PWD_NAME_PUK.equals(pwdName)) {
			return LENGTH_PUK;

		}
		return 6;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getMinPINLengthInit(final OCFCertificateInfo _info) {
		// The eID PIN as the key's first PIN gives the initial length 5; anything else, a null
		// info included, gives 6.
		String pwdName = null;
		if ((_info != null) && (_info.getKey() != null)
				&& !_info.getKey().getPinList().isEmpty()) {
			pwdName = _info.getKey().getPinList().get(0).getName();
		}
		if (PWD_NAME_PIN.equals(pwdName)) {
			return LENGTH_PIN_INIT;
		}
		return 6;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getMaxPINLengthInit(final OCFCertificateInfo _info) {
		// Mirrors getMinPINLengthInit, so the initial PIN range is 5 to 5 when the key's first PIN
		// is the eID PIN, and 6 to 6 otherwise.
		String pwdName = null;
		if ((_info != null) && (_info.getKey() != null)
				&& !_info.getKey().getPinList().isEmpty()) {
			pwdName = _info.getKey().getPinList().get(0).getName();
		}
		if (PWD_NAME_PIN.equals(pwdName)) {
			return LENGTH_PIN_INIT;
		}
		return 6;
	}

	/**
	 * getter for EF.CA.
	 */
	public SecurityInfos getCardAccess() {
		// Holds whatever the last reader PACE or card read stored, possibly the reader's copy;
		// null before either.
		return cardAccess;
	}

	/**
	 * getter for EF.CS.
	 */
	public byte[] getRawCardSecurity() {
		// Set only by a TA/CA run that got past TA; null before that.
		return rawCardSecurity;
	}

	/**
	 * get the count of remaining tries for this PIN depending on the way to open the channel.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int getRetryCount(final OCFCertificateInfo _info)
			throws NotYetInitializedException, RetryCounterExpiredException,
			PinDeactivatedException {
		// With a PIN on the info the ID-based query decides, without one the eID PIN counter is
		// read; terminal and status errors become -1.
		try {
			if ((_info != null) && (_info.getPin() != null)) {
				return getRetryCount(null, _info.getPin());
			} else {
				return getRetryCount();
			}
		} catch (final CardTerminalException e) {
			return -1;
		} catch (final ResponseCodeException e) {
			return -1;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * With a given {@code _info} the eSignature PIN is changed, which requires TA/CA with the right for qualified
	 * signatures. Otherwise the eID PIN is changed; with one retry left the change is resumed using the CAN, with no
	 * retries left the PIN is unblocked. If no PIN management is allowed, changing fails with
	 * {@link IllegalStateException}.
	 * </p>
	 */
	@Override
	public synchronized int changePassword(final OCFCertificateInfo _info,
			char[] _pin, char[] _newpin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, NotYetInitializedException,
			OperationCancelledException, PinDeactivatedException {
		// eSignature PIN check first
		if (_info != null) {
			// With an info only the signature PIN can be changed, and only after TA/CA whose CHAT
			// holds the qualified-signature right; any other state throws IllegalStateException
			// without touching the card.
			if ((securityProtocol == SecurityProtocol.EAC2_TACA)
					&& usedChatPACE
							.getAccessRoleAndRights()
							.existsRight(
									SignatureTerminals.AccessRightEnum.ESIGN_GENERATE_QUALIFIED_ELECTRONIC_SIGNATURE)) {
				return super.changePassword(_info, _pin, _newpin);
			}
			throw new IllegalStateException(
					"not having right for changing eSig-PIN");
		}

		// eID-PIN follows

		if (((securityProtocol == SecurityProtocol.EAC2_TACA) && !usedChatPACE
				.getAccessRoleAndRights().existsRight(
						AuthenticationTerminals.AccessRightEnum.PIN_MANAGEMENT))
				|| (((securityProtocol == SecurityProtocol.EAC2_PACEPLUS) || (securityProtocol == SecurityProtocol.EAC2_PACE))
						&& !usedPwdPACE.equals(PACE.USE_PIN_KEY) && (usedChatPACE != null))) {
			throw new IllegalStateException("not having right for changing PIN");
		}

		boolean transactionStarted = false;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);

			// check if PIN is initialized or if PIN is blocked
			int retryCount = -1;
			boolean initCard = false;
			try {
				// A counter that stays -1 without an init state ends the call with 0 and no
				// change.
				retryCount = getRetryCount();
			} catch (final NotYetInitializedException e) {
				initCard = true;
				retryCount = e.getRetries();
			} catch (final CardTerminalException e) {
				// nothing to do
			}
			if ((retryCount == -1) && !initCard) {
				return 0;
			}
			final OCFCertificateInfo info = new OCFCertificateInfo(getCardObject(), OCFCertificateInfo.Usage.EID,
					OCFCertificateInfo.ChainEntry.UNKNOWN);

			// One retry left routes to resumeChangePassword, and none left to unblockPassword with
			// the new PIN and no PUK, so their own checks and dialogs apply.
			if (retryCount == 1) {
				return resumeChangePassword(info, null, _pin, _newpin);
			} else if (retryCount == 0) {
				return unblockPassword(info, null, _newpin);
			}
			final PCSCCardTerminal paceReader = getPACEReader();
			// The software dialog is used only without a PACE reader and when either PIN is
			// missing; an uninitialized PIN switches it to CARD_INIT_3, and both values it returns
			// replace the arguments.
			if ((paceReader == null) && ((_pin == null) || (_newpin == null))) {
				// use standard OCF dialog for getting current and new PIN
				GovCHVDialog chvDialog = null;
				try {
					chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
					chvDialog.setParentWindow(this.parentWindow);
				} catch (final InstantiationException ex) {
					throw new OperationCancelledException("", INPUT_CANCELLED, ex.getMessage(), ex);
				} catch (final IllegalAccessException ex) {
					throw new OperationCancelledException("", INPUT_CANCELLED, ex.getMessage(), ex);
				}
				final GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
						initCard ? BDialogMode.CARD_INIT_3 : BDialogMode.CARD_CHANGE,
						getMinPINLength(null), getMaxPINLength(null), info, createTerminalString(null),
						getInitPIN(), getMinPINLengthInit(info), getMaxPINLengthInit(info), getClass());
				config.setShowPseudoDisplay(false);
				chvDialog.setConfiguration(config);
				chvDialog.show();
				final int result = chvDialog.getResult();
				// 2: dialog cancelled
				if (result == 2) {
					throw new PinInputCancelledException(PWD_NAME_PIN, INPUT_CANCELLED,
							APDUCommands.getVerifyErrorMsg(0));
				}
				_pin = chvDialog.getPIN();
				_newpin = chvDialog.getNewPIN();
			}

			// A PACE with the current PIN runs unless the session already is a PIN PACE or a
			// TA/CA. Exceptions from the nested allocateSecureContext are printed and end the call
			// with 0. In init mode a NotYetInitializedException is tolerated; other failures are
			// mapped by evaluateThrowable.
			if ((securityProtocol == null)
					|| (securityProtocol == SecurityProtocol.NONE)
					|| (((securityProtocol == SecurityProtocol.EAC2_PACEPLUS) || 
							(securityProtocol == SecurityProtocol.EAC2_PACE)) && 
							!usedPwdPACE.equals(PACE.USE_PIN_KEY))) {
				// run PACE using current PIN
				final PaceInputParameters pip = new PaceInputParameters(
						PACE.USE_PIN_KEY, _pin, null, null);
				SecurityProtocolResult<?> spr = null;
				try {
					spr = allocateSecureContext(SecurityProtocol.EAC2_PACE,
							pip);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				if (!PacePlusResult.class.isInstance(spr)) {
					return 0;
				}
				final PacePlusResult ppr = (PacePlusResult) spr;
				if ((ppr.getThrowable() != null)
						&& !(initCard && NotYetInitializedException.class
								.isInstance(ppr.getThrowable()))) {
					return evaluateThrowable(ppr.getThrowable(), paceReader,
							PWD_NAME_PIN);
				}
			}

			// With a PACE reader the new PIN is entered on the reader through its
			// modify-PIN-direct feature, and a reader without that feature gives 0. A
			// JPCSCCardTerminal gets PinModifyParameters through pinOperation; any other reader
			// gets the structure its handler builds from the reader name.
			if (paceReader != null) {
				final Pcsc20Features features = paceReader.getPcsc20Features();
				if (!features
						.isFeatureSupported(FEATURE_MODIFY_PIN_DIRECT)) {
					return 0;
				}

				byte[] resultBytes = null;
				Object monitor = null;
				GovCHVDialog chvDialog = null;
				try {

					try {
						chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
						chvDialog.setParentWindow(this.parentWindow);
					} catch (final InstantiationException ex) {
						throw new OperationCancelledException("", INPUT_CANCELLED, ex.getMessage(), ex);
					} catch (final IllegalAccessException ex) {
						throw new OperationCancelledException("", INPUT_CANCELLED, ex.getMessage(), ex);
					}
					// This dialog only shows a reader message while the reader collects the input,
					// with -1 as retry count and CARD_INIT_2 as mode.
					final GovCHVConfiguration config = new GovCHVConfiguration(-1,
							BDialogMode.CARD_INIT_2, getMinPINLength(null), getMaxPINLength(null),
							info, createTerminalString(null), getInitPIN(), null,
							null, getClass());
					config.setShowPseudoDisplay(false);
					chvDialog.setConfiguration(config);
					monitor = chvDialog.showReaderMessage();

					if (this.ctReference instanceof JPCSCCardTerminal) {
						final PinModifyParameters pmp = new PinModifyParameters(
								HexUtil.parse("002C0203"), PinEncoder.ENCODER_T50,
								null, null, false, 6, 6, 30, 5,
								LanguageEnum.GERMAN, false, new byte[0]);
						try {
							resultBytes = ((JPCSCCardTerminal) this.ctReference).pinOperation(chvDialog, pmp);
						} catch (final BTerminalException e) {
							return 0;
						}
					} else {
						final Pcsc20PinStructureHandler structureHandler = Pcsc20PinStructureHandlerFactory
								.getHandler(this.ctReference.getName());
						final PinModifyStructure pms = structureHandler
								.buildPinModifyStructureNPA(30, 5,
										LanguageEnum.GERMAN);
						resultBytes = paceReader
								.sendTerminalCommand(
										features
												.getModifyPINDirect()
												.valueAsNumber().intValue(), pms
												.getEncoded());
					}
				} catch (final CardTerminalException e) {
					return 0;
				} finally {
					if (monitor != null) {
						chvDialog.hideReaderMessage(monitor);
					}
					monitor = null;
				}

				// CANT_DISPLAY and UNSUPPORTED_CLA are returned as raw status words; any other
				// status goes through evaluateChangePasswordResultCode, with NOT_YET_INITIALIZED
				// returned in place of its exception. No answer bytes give 0.
				if (resultBytes != null) {
					final ResponseAPDU res = new ResponseAPDU(resultBytes);
					log.debug("VP RES : " + HexUtil.hexify(res.getBuffer()));
					log.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));

					// if special terminal error stop here
					if ((res.sw() != CANT_DISPLAY)
							&& // aborted
							(res.sw() != UNSUPPORTED_CLA)) {
						try {
							return evaluateChangePasswordResultCode(
									PWD_NAME_PIN, null, res
											.sw());
						} catch (final NotYetInitializedException e) {
							// card not responding as desired after
							// establishing secure messaging
							return NOT_YET_INITIALIZED;
						}
					} else {
						return res.sw();
					}
				} else {
					return 0;
				}
			} else {
				// Without a PACE reader the new PIN is sent directly as command data.
				return setPinBasicReader(_newpin);
			}
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);
		}
	}

	/**
	 * Sends the new PIN as data after a fixed header, as bytes of the default charset: "123456"
	 * becomes 313233343536 with an ASCII-compatible charset. A failing send or a cancel gives 0,
	 * NOT_YET_INITIALIZED is returned in place of its exception, and other evaluation exceptions
	 * propagate.
	 */
	private int setPinBasicReader(final char[] _newpin)
			throws WrongPinException, RetryCounterExpiredException,
			WrongConfirmedNewPinException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException {
		final CommandAPDU cmd = EPAUtil.commandFromString("002c0203",
				HexUtil.hexify(new String(_newpin).getBytes()), null);
		ResponseAPDU decResponse = null;
		try {
			decResponse = this.sendCommandAPDU(cmd);
		} catch (final Exception e) {
			return 0;
		}
		if (decResponse != null) {
			try {
				return evaluateChangePasswordResultCode(
						PWD_NAME_PIN, null, decResponse.sw());
			} catch (final NotYetInitializedException e) {
				return NOT_YET_INITIALIZED;
			} catch (final OperationCancelledException e) {
				return 0;
			}
		}

		return 0;
	}

	/**
	 * {@inheritDoc} -- ePA PIN management only. If there is an attempt to verify the PIN directly (not using PACE) a
	 * {@link UnsupportedOperationException} is thrown.
	 */
	@Override
	public synchronized int verifyPassword(final OCFCertificateInfo _info,
			final char[] _pin) throws ResponseCodeException,
			WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, CardTerminalException,
			OperationCancelledException {
		// Only certificate-bound PINs are verified directly, through the base class; a null info
		// means the eID PIN, which this method refuses.
		if (_info != null) {
			return super.verifyPassword(_info, _pin);
		} else {
			throw new UnsupportedOperationException(
					"direct verify not supported for eID-PIN of nPA");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isResumePinRequired(final OCFCertificateInfo _info)
			throws RetryCounterExpiredException, PinDeactivatedException {
		// the info is not relevant, the check is done for the eID PIN only
		try {
			// True for exactly one retry left, also when the PIN is still uninitialized; terminal
			// and status errors give false, while expiry and deactivation exceptions propagate.
			return getRetryCount() == 1;
		} catch (CardTerminalException | ResponseCodeException e) {
			// nothing to do caught
		} catch (final NotYetInitializedException e) {
			// also for uninitialized PIN the retry constraint may be equal 1
			if (e.getRetries() == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUnblockPinRequired(final OCFCertificateInfo _info)
			throws RetryCounterExpiredException, PinDeactivatedException {
		// the info is not relevant, the check is done for the eID PIN only
		try {
			// As isResumePinRequired, but true for no retries left.
			return getRetryCount() == 0;
		} catch (CardTerminalException | ResponseCodeException e) {
			// nothing to do caught
		} catch (final NotYetInitializedException e) {
			// also for uninitialized PIN the retry constraint may be equal 0
			if (e.getRetries() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * resumes the PIN with the CAN and changes it afterwards.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int resumeChangePassword(final OCFCertificateInfo _info, char[] _can,
			char[] _pin, char[] _newPin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, NotYetInitializedException,
			OperationCancelledException, PinDeactivatedException {
		// Preconditions: no PIN, MRZ, PUK or CHAT used for the current PACE, no TA/CA, and exactly
		// one retry left; each violation throws IllegalStateException. Without a PACE reader,
		// dialogs collect the CAN (asked again unless it has six characters) and both PINs; with a
		// reader they are entered there. resumePassword then runs, and only its NO_ERROR leads on
		// to setting the new PIN the same two ways as changePassword.
		if (PACE.USE_PIN_KEY.equals(usedPwdPACE)) {
			throw new IllegalStateException(
					"PIN was used for PACE, no need to resume");
		}
		if ((PACE.USE_MRZ_KEY.equals(usedPwdPACE)) || PACE.USE_PUK_KEY.equals(usedPwdPACE)) {
			throw new IllegalStateException(
					"MRZ or PUK was used for PACE, resume not possible");
		}
		if (usedChatPACE != null) {
			throw new IllegalStateException(
					"A CHAT was used for PACE, resume not possible");
		}
		if (securityProtocol == SecurityProtocol.EAC2_TACA) {
			throw new IllegalStateException(
					"resuming PIN not possible after TA/CA");
		}
		boolean transactionStarted = false;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);
			// check if remaining count is 1 - if not throw exception, since
			// resuming password was impossible if not exactly 1
			int retryCount = -1;
			boolean initCard = false;
			try {
				retryCount = getRetryCount();
			} catch (final NotYetInitializedException e) {
				initCard = true;
				retryCount = e.getRetries();
			} catch (final CardTerminalException e) {
				// nothing to do
			}
			if (retryCount != 1) {
				throw new IllegalStateException(
						"retry counter not 1, resuming PIN not possible");
			}

			final OCFCertificateInfo info = new OCFCertificateInfo(getCardObject(), OCFCertificateInfo.Usage.EID,
					OCFCertificateInfo.ChainEntry.UNKNOWN);

			final PCSCCardTerminal paceReader = getPACEReader();
			if (paceReader == null) {
				if (_can == null || (_can.length != LENGTH_CAN)) {
					// using standard dialog for getting CAN
					_can = CanPukRequestDialog.requestUserAuthenticationCode(
							OCFCertificateInfo.Usage.EID, BDialogMode.EID_CAN, getCardTerminal().getName(),
							LENGTH_CAN);
					if (_can == null) {
						return 0;
					}
				}

				// using standard dialog for getting PIN
				if (_pin == null || (_pin.length == 0) || (_newPin == null)
						|| (_newPin.length == 0)) {
					GovCHVDialog chvDialog = null;
					try {
						chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
						chvDialog.setParentWindow(this.parentWindow);
					} catch (final InstantiationException ex) {
						throw new OperationCancelledException("", INPUT_CANCELLED,
								ex.getMessage(), ex);
					} catch (final IllegalAccessException ex) {
						throw new OperationCancelledException("", INPUT_CANCELLED,
								ex.getMessage(), ex);
					}
					// The dialog shows 1 as retry count, the only value that gets past the check
					// above.
					final GovCHVConfiguration config = new GovCHVConfiguration(1,
							initCard ? BDialogMode.CARD_INIT_3
									: BDialogMode.CARD_CHANGE,
							getMinPINLength(null), getMaxPINLength(null), info,
							createTerminalString(null), getInitPIN(), getMinPINLengthInit(info)
							, getMaxPINLengthInit(info), getClass());
					config.setShowPseudoDisplay(false);
					chvDialog.setConfiguration(config);
					chvDialog.show();
					final int result = chvDialog.getResult();
					// 2: dialog cancelled
					if (result == 2) {
						throw new PinInputCancelledException(
								PWD_NAME_PIN, 0x0001,
								APDUCommands.getVerifyErrorMsg(0));
					}
					_pin = chvDialog.getPIN();
					_newPin = chvDialog.getNewPIN();
				}

			}
			final int result = resumePassword(info, _can, _pin);

			if (result == NO_ERROR) {
				if (paceReader != null) {
					final Pcsc20Features features = paceReader.getPcsc20Features();
					if (!features.isFeatureSupported(FEATURE_MODIFY_PIN_DIRECT)) {
						return 0;
					}

					byte[] resultBytes = null;
					Object monitor = null;
					GovCHVDialog chvDialog = null;
					try {

						try {
							chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
							chvDialog.setParentWindow(this.parentWindow);
						} catch (final InstantiationException ex) {
							throw new OperationCancelledException("", INPUT_CANCELLED, ex.getMessage(), ex);
						} catch (final IllegalAccessException ex) {
							throw new OperationCancelledException("", INPUT_CANCELLED, ex.getMessage(), ex);
						}
						final GovCHVConfiguration config = new GovCHVConfiguration(-1,
								BDialogMode.CARD_INIT_2, getMinPINLength(null), getMaxPINLength(null),
								info, createTerminalString(null), getInitPIN(),
								null, null, getClass());
						config.setShowPseudoDisplay(false);
						chvDialog.setConfiguration(config);
						monitor = chvDialog.showReaderMessage();

						// The same reader-side PIN modification as in changePassword, reached only
						// after the CAN and PIN steps of resumePassword succeeded.
						if (this.ctReference instanceof JPCSCCardTerminal) {
							final PinModifyParameters pmp = new PinModifyParameters(
									HexUtil.parse("002c0203"),
									PinEncoder.ENCODER_T50, null, null, false, 6,
									6, 30, 5, LanguageEnum.GERMAN, false,
									new byte[0]);
							try {
								resultBytes = ((JPCSCCardTerminal) this.ctReference).pinOperation(
												chvDialog, pmp);
							} catch (final BTerminalException e) {
								return 0;
							}
						} else {
							final Pcsc20PinStructureHandler structureHandler = Pcsc20PinStructureHandlerFactory
									.getHandler(this.ctReference.getName());
							final PinModifyStructure pms = structureHandler
									.buildPinModifyStructureNPA(30, 5,
											LanguageEnum.GERMAN);
							resultBytes = paceReader.sendTerminalCommand(features
									.getModifyPINDirect().valueAsNumber()
									.intValue(), pms.getEncoded());
						}
					} catch (final CardTerminalException e) {
						return 0;
					} finally {
						if (monitor != null) {
							chvDialog.hideReaderMessage(monitor);
						}
						monitor = null;
					}

					if (resultBytes != null) {
						final ResponseAPDU res = new ResponseAPDU(resultBytes);
						log.debug("VP RES : "
								+ HexUtil.hexify(res.getBuffer()));
						log.debug("VP RES : "
								+ APDUCommands.getChangePasswordErrorMsg(
										res.sw()));

						// if special terminal error stop here
						if ((res.sw() != CANT_DISPLAY) && // aborted
								(res.sw() != UNSUPPORTED_CLA)) {
							try {
								return evaluateChangePasswordResultCode(
										PWD_NAME_PIN,
										null, res.sw());
							} catch (final NotYetInitializedException e) {
								// card not responding as desired after
								// establishing secure messaging
								return NOT_YET_INITIALIZED;
							}
						} else {
							return res.sw();
						}
					} else {
						// no result from the terminal command
						return 0;
					}
				} else {
					return setPinBasicReader(_newPin);
				}
			} else {
				// Any result of resumePassword other than NO_ERROR is returned unchanged, without
				// attempting the PIN change.
				return result;
			}
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);

		}
	}

	/**
	 * resumes the PIN using the CAN.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int resumePassword(final OCFCertificateInfo _info, char[] _can,
			char[] _pin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, NotYetInitializedException,
			IllegalStateException, OperationCancelledException,
			PinDeactivatedException {
		// Same state and counter preconditions as resumeChangePassword. Without an active protocol
		// a CAN PACE runs first. With a PACE reader, empty parameters make
		// establishPaceChannelWithTerminal run its CAN-then-PIN sequence because the counter is 1,
		// so success returns NO_ERROR at once. Without a reader the CAN comes from the argument or
		// a dialog, and the PIN then goes into a second PACE. An already active CAN PACE skips
		// straight to the PIN step.
		if (PACE.USE_PIN_KEY.equals(usedPwdPACE)) {
			throw new IllegalStateException(
					"PIN was used for PACE, no need to resume");
		}
		if (PACE.USE_MRZ_KEY.equals(usedPwdPACE) || PACE.USE_PUK_KEY.equals(usedPwdPACE)) {
			throw new IllegalStateException(
					"MRZ or PUK was used for PACE, resume not possible");
		}
		if (usedChatPACE != null) {
			throw new IllegalStateException(
					"A CHAT was used for PACE, resume not possible");
		}
		if (securityProtocol == SecurityProtocol.EAC2_TACA) {
			throw new IllegalStateException(
					"resuming PIN not possible after TA/CA");
		}
		boolean transactionStarted = false;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);
			// check if remaining count is 1 - if not throw exception, since
			// resuming password was impossible if not exactly 1
			int retryCount = -1;
			boolean initCard = false;
			try {
				retryCount = getRetryCount();
			} catch (final NotYetInitializedException e) {
				initCard = true;
				retryCount = e.getRetries();
			} catch (final CardTerminalException e) {
				// nothing to do
			}
			if (retryCount != 1) {
				throw new IllegalStateException(
						"retry counter not 1, resuming PIN not possible");
			}

			final PCSCCardTerminal paceReader = getPACEReader();
			if ((securityProtocol == null)
					|| (securityProtocol == SecurityProtocol.NONE)) {
				PaceInputParameters pip = null;
				if (paceReader != null) {
					pip = new PaceInputParameters();
				} else {
					// A CAN of the wrong length is not used; the dialog asks again, and cancelling
					// it returns 0.
					if (_can == null
							|| (_can.length != LENGTH_CAN)) {
						// using standard dialog for getting CAN
						_can = CanPukRequestDialog
								.requestUserAuthenticationCode(
										OCFCertificateInfo.Usage.EID,
										BDialogMode.EID_CAN, getCardTerminal()
												.getName(), LENGTH_CAN);
						if (_can == null) {
							return 0;
						}
					}
					pip = new PaceInputParameters(PACE.USE_CAN_KEY,
							_can, null, null);
				}
				SecurityProtocolResult<?> spr = null;
				try {
					spr = allocateSecureContext(SecurityProtocol.EAC2_PACE,
							pip);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				if (!PacePlusResult.class.isInstance(spr)) {
					return 0;
				}
				final PacePlusResult ppr = (PacePlusResult) spr;
				if (ppr.getThrowable() != null) {
					return evaluateThrowable(ppr.getThrowable(), paceReader,
							PWD_NAME_CAN);
				}
				if (paceReader != null) {
					// with a comfort reader PACE with CAN and PIN is done in
					// one step
					return NO_ERROR;
				}
			}

			if ((_pin == null) || (_pin.length == 0)) {
				// using standard dialog for getting PIN
				GovCHVDialog chvDialog = null;
				try {
					chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
					chvDialog.setParentWindow(this.parentWindow);
				} catch (final InstantiationException ex) {
					throw new OperationCancelledException("", INPUT_CANCELLED, ex
							.getMessage(), ex);
				} catch (final IllegalAccessException ex) {
					throw new OperationCancelledException("", INPUT_CANCELLED, ex
							.getMessage(), ex);
				}
				final OCFCertificateInfo info = new OCFCertificateInfo(getCardObject(), OCFCertificateInfo.Usage.EID,
						OCFCertificateInfo.ChainEntry.UNKNOWN);
				final GovCHVConfiguration config = new GovCHVConfiguration(1,
						BDialogMode.CARD_VERIFY,
						initCard ? getMinPINLengthInit(null) : getMinPINLength(null),
						initCard ? getMaxPINLengthInit(null) : getMaxPINLength(null),
						info, createTerminalString(null), getInitPIN(),	null, null,
						getClass());
				config.setShowPseudoDisplay(false);
				chvDialog.setConfiguration(config);
				chvDialog.show();
				final int result = chvDialog.getResult();
				// 2: dialog cancelled
				if (result == 2) {
					throw new PinInputCancelledException(
							PWD_NAME_PIN, 0x0001,
							APDUCommands.getVerifyErrorMsg(0));
				}
				_pin = chvDialog.getPIN();
			}

			// The PIN PACE completes the resume: success gives NO_ERROR, and a failure is mapped
			// by evaluateThrowable, which gives 0 without a PACE reader.
			final PaceInputParameters pip = new PaceInputParameters(
					PACE.USE_PIN_KEY, _pin, null, null);
			SecurityProtocolResult<?> spr = null;
			try {
				spr = allocateSecureContext(SecurityProtocol.EAC2_PACE, pip);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			if (!PacePlusResult.class.isInstance(spr)) {
				return 0;
			}
			final PacePlusResult ppr = (PacePlusResult) spr;
			if (ppr.getThrowable() == null) {
				return NO_ERROR;
			}
			return evaluateThrowable(ppr.getThrowable(), paceReader,
					PWD_NAME_PIN);
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int unblockPassword(final OCFCertificateInfo _info, char[] _puk,
			final char[] _newPin) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException,
			WrongConfirmedNewPinException, IllegalStateException,
			OperationCancelledException, PinDeactivatedException {
		// Refused after a PIN or MRZ PACE, after TA/CA without the PIN management right, and after
		// any PACE that used a CHAT or a secret other than the PUK. The counter must be 0, which
		// is checked inside the transaction.
		if (PACE.USE_PIN_KEY.equals(usedPwdPACE)) {
			throw new IllegalStateException(
					"PIN was used for PACE, no need to unblock");
		}
		if (PACE.USE_MRZ_KEY.equals(usedPwdPACE)) {
			throw new IllegalStateException(
					"MRZ was used for PACE, unblock not possible");
		}
		if (((securityProtocol == SecurityProtocol.EAC2_TACA) && !usedChatPACE
				.getAccessRoleAndRights().existsRight(
						AuthenticationTerminals.AccessRightEnum.PIN_MANAGEMENT))
				|| (((securityProtocol == SecurityProtocol.EAC2_PACEPLUS) || (securityProtocol == SecurityProtocol.EAC2_PACE))
						&& ((usedChatPACE != null) || !PACE.USE_PUK_KEY
								.equals(usedPwdPACE)))) {
			throw new IllegalStateException("not having right for unblock PIN");
		}
		boolean transactionStarted = false;
		try {
			transactionStarted = CardTerminalManager.beginTransaction(this.ctReference);
			if (!isUnblockPinRequired(null)) {
				throw new IllegalStateException("unblocking PIN not required");
			}
			final PCSCCardTerminal paceReader = getPACEReader();
			// Without an active protocol a PUK PACE runs first. Only without a PACE reader is a
			// PUK of the wrong length asked for again by dialog; with a reader the PUK is entered
			// on the reader.
			if ((securityProtocol == null)
					|| (securityProtocol == SecurityProtocol.NONE)) {
				if (paceReader == null
						&& (_puk == null || (_puk.length != LENGTH_PUK))) {
					// using standard dialog for getting PUK
					_puk = CanPukRequestDialog.requestUserAuthenticationCode(
							OCFCertificateInfo.Usage.EID,
							BDialogMode.EID_PUK, getCardTerminal().getName(),
							LENGTH_PUK);
					if (_puk == null) {
						return 0;
					}
				}
				final PaceInputParameters pip = new PaceInputParameters(
						PACE.USE_PUK_KEY, _puk, null, null);
				SecurityProtocolResult<?> spr = null;
				try {
					spr = allocateSecureContext(SecurityProtocol.EAC2_PACE,
							pip);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				if (!PacePlusResult.class.isInstance(spr)) {
					return 0;
				}
				final PacePlusResult ppr = (PacePlusResult) spr;
				if (ppr.getThrowable() != null) {
					return this.evaluateThrowable(ppr.getThrowable(),
							paceReader, PWD_NAME_PUK);
				}
			}
			final CommandAPDU cmd;
			// With a new PIN the command carries it as data; without one a different fixed command
			// without data is sent. Any throwable from sending or evaluating gives 0.
			if ((_newPin != null) && (_newPin.length > 0)) {
				cmd = EPAUtil.commandFromString("002c0203",
						HexUtil.hexify(new String(_newPin).getBytes()), null);
			} else {
				cmd = EPAUtil.commandFromString("002c0303");
			}
			try {
				final ResponseAPDU decResponse = sendCommandAPDU(cmd);
				return this
						.evaluateChangePasswordResultCode(
								PWD_NAME_PIN, null,
								decResponse.sw());
			} catch (final Throwable t) {
				return 0;
			}
		} finally {
			CardTerminalManager.endTransaction(this.ctReference, transactionStarted);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deactivatePassword() throws IllegalStateException {
		// Allowed only after TA/CA whose CHAT holds the PIN management right; the fixed command's
		// status word is returned as is, a send failure gives 0, and any other state throws
		// IllegalStateException.
		if (((securityProtocol == SecurityProtocol.EAC2_TACA)
				&& (usedChatPACE != null) && usedChatPACE
				.getAccessRoleAndRights().existsRight(
						AuthenticationTerminals.AccessRightEnum.PIN_MANAGEMENT))) {
			final CommandAPDU cmd = EPAUtil.commandFromString("00041003");
			try {
				final ResponseAPDU res = sendCommandAPDU(cmd);
				return res.sw();
			} catch (final Exception e) {
				return 0;
			}
		}
		throw new IllegalStateException("PIN Management not allowed");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int activatePassword() throws IllegalStateException {
		// Counterpart of deactivatePassword with the same precondition and result handling,
		// sending a different fixed command.
		if (((securityProtocol == SecurityProtocol.EAC2_TACA)
				&& (usedChatPACE != null) && usedChatPACE
				.getAccessRoleAndRights().existsRight(
						AuthenticationTerminals.AccessRightEnum.PIN_MANAGEMENT))) {
			final CommandAPDU cmd = EPAUtil.commandFromString("00441003");
			try {
				final ResponseAPDU res = sendCommandAPDU(cmd);
				return res.sw();
			} catch (final Exception e) {
				return 0;
			}
		}
		throw new IllegalStateException("PIN Management not allowed");
	}

	/**
	 * Both readers come from the base class by capability; null means no such reader, which sends
	 * callers to software PACE or to dialogs.
	 */
	private PCSCCardTerminal getPACEReader() {
		return super.getReader(PaceConstants.PaceCapabilityEnum.PACE);
	}

	private PCSCCardTerminal getESignReader() {
		return super.getReader(PaceConstants.PaceCapabilityEnum.ESIGN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final ResultObject signHash(final CardChannel _channel,
			final OCFCertificateInfo _info, final byte[] value,
			final String algorithm, final AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		// Signing needs a reader with the eSign capability, a TA/CA session and a CHAT with the
		// signature terminal role and the qualified-signature right; each missing condition throws
		// IllegalStateException before any command is sent.
		final PCSCCardTerminal comfortReader = getESignReader();
		if (comfortReader == null) {
			throw new IllegalStateException(
					"QES currently only possible with comfort reader!");
		}
		AssertUtil.notNull(value, "data to be signed must be present");
		if (securityProtocol != SecurityProtocol.EAC2_TACA) {
			throw new IllegalStateException(
					"TACA must be established in order to sign");
		}
		if (!usedChatPACE.getAccessRoleAndRights().isRole(
				SignatureTerminals.AccessRoleEnum.SIGNATURE_TERMINAL)) {
			throw new IllegalStateException("Role must be signature terminal");
		}
		if (!usedChatPACE
				.getAccessRoleAndRights()
				.existsRight(
						SignatureTerminals.AccessRightEnum.ESIGN_GENERATE_QUALIFIED_ELECTRONIC_SIGNATURE)) {
			throw new IllegalStateException(
					"Right for qualified signature must exist");
		}
		ResponseAPDU response = null;
		try {
			byte[] le = HexUtil.parse("00");
			if ((le == null) || (le.length == 0)) {
				// guard against a failing hex parsing
				log.debug("Java implementation problem occured on simple parsing hex string working on all other Java");
				dumpSystemInfos();
				le = new byte[]{0};
			}
			// The command is the header, one length byte, the hash and an Le byte; a 32-byte
			// SHA-256 hash gives 4 + 1 + 32 + 1 = 38 bytes.
			CommandAPDU signCmd = new CommandAPDU(ByteUtil.combine(new byte[][] {
					HexUtil.parse("002a9e9a"),
					new byte[]{(byte) value.length},
					value,
					le }));
			log.debug("c1:\n" + HexUtil.dump(signCmd.getBytes()));
			getCurrentProtocol(super.getCardTerminal(), false);
			response = sendCommandAPDU(signCmd);
			log.debug("r1:\n" + HexUtil.dump(response.getBytes()));
			getCurrentProtocol(super.getCardTerminal(), false);
			// A WRONG_LENGTH answer triggers one retry with Le c0 instead of 00; the
			// getCurrentProtocol calls around each send only log the protocol.
			if (response.sw() == WRONG_LENGTH) {
				// wrong length: retry with a different le
				log.debug("Java, OS or driver specific problem occured on simple default command, retry with a little change at le");
				dumpSystemInfos();
				le = new byte[]{(byte)0xc0};
				signCmd = new CommandAPDU(ByteUtil.combine(new byte[][] {
					HexUtil.parse("002a9e9a"),
					new byte[]{(byte) value.length},
					value,
					le }));
				log.debug("c2:\n" + HexUtil.dump(signCmd.getBytes()));
				getCurrentProtocol(super.getCardTerminal(), false);
				response = sendCommandAPDU(signCmd);
				log.debug("r2:\n" + HexUtil.dump(response.getBytes()));
				getCurrentProtocol(super.getCardTerminal(), false);
			}
		} catch (final CardTerminalException e) {
			log.error("communication with terminal failed", e);
		}
		// A terminal exception is logged and leaves response null, which is reported as
		// ResponseCodeException. Otherwise the status word and data are returned unchecked, so a
		// card error status reaches the caller inside the result.
		if (response == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		final ResultObject ro = new ResultObject();
		ro.setResultCode(response.sw());
		ro.setResultData(response.data());

		return ro;
	}

	/**
	 * Logs platform and Java details for diagnosis; any throwable while gathering them is logged
	 * and swallowed.
	 */
	public static void dumpSystemInfos() {
		try {
			log.debug("Current system: " + SystemEnum.getCurrentSystem());
			log.debug("OS version: " + OSInfo.getVersion());
			log.debug("OS details: " + OSInfo.getDetails());
			log.debug("Java version: " + SystemPropertyUtil.getJavaVersion());
			log.debug("Java architecture: " + SystemPropertyUtil
					.getJavaArchitecture());
			log.debug("Java OS name: " + SystemPropertyUtil.getOSName());
		} catch (final Throwable t) {
			log.debug("failed to log some debug informations about OS and Java", t);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean prepareSignatureTerminal(final boolean initMode)
			throws IllegalStateException, OperationCancelledException,
			WrongPinException {
		// Sets up the signature-terminal session: PACE with the fixed signature-terminal CHAT,
		// using the PIN in init mode and the CAN otherwise. Because of the CHAT role,
		// establishPaceChannelWithTerminal uses the eSign reader, and a zero reader result comes
		// back as SPECIAL_RESULT. A removed and an added event are then fired for this service and
		// the MacOS check runs again before returning true. A cancel or wrong PIN is rethrown;
		// terminal, service and decoding errors and any other outcome give false.
		if (getESignReader() == null) {
			throw new IllegalStateException(
					"signature terminal only possible with comfort reader");
		}
		try {
			final PaceInputParameters pip = new PaceInputParameters();
			final CertificateHolderAuthorizationTemplate chat = new CertificateHolderAuthorizationTemplate();
			chat.decode(HexUtil.parse(CHAT_SIG_TERM));
			pip.setTemplate(chat);
			pip.setSecretChoice(initMode ? PACE.USE_PIN_KEY : PACE.USE_CAN_KEY);
			log.debug("before PACE");
			getCurrentProtocol(super.getCardTerminal(), false);
			final PacePlusResult ppr = (PacePlusResult) allocateSecureContext(
					SecurityProtocol.EAC2_PACE, pip);
			log.debug("after PACE");
			getCurrentProtocol(super.getCardTerminal(), false);
			if (SPECIAL_RESULT.equals(ppr)) {
				// force removal and insertion, then check the MacOS T=0 workaround
				final CardTerminalManager ctm = CardTerminalManager.getInstance(null, null, null);
				ctm.fireGovCSRemoved(this);
				log.debug("after removing");
				ctm.fireGovCSAdded(this);
				log.debug("after adding");
				checkWorkaroundYosemiteT0(super.getCardTerminal());
				return true;
			}
			else if (ppr != null) {
				final Throwable t = ppr.getThrowable();
				if (t != null) {
					if (t instanceof OperationCancelledException) {
						throw (OperationCancelledException) t;
					}
					if (t instanceof WrongPinException) {
						throw (WrongPinException) t;
					}
				}
			}
		} catch (final CardTerminalException e) {
			// nothing to do
		} catch (final CardServiceException e) {
			// nothing to do
		} catch (final IOException e) {
			// nothing to do
		}
		return false;
	}

	/**
	 * Maps a failed PACE result to a status for the PIN methods. Only with a PACE reader and an
	 * OCFException is its error code evaluated as a change-password result, with
	 * NOT_YET_INITIALIZED returned in place of that exception; everything else gives 0. Exceptions
	 * from the evaluation, such as WrongPinException, propagate.
	 */
	private int evaluateThrowable(final Throwable throwable,
			final PCSCCardTerminal paceReader, final String pinName)
			throws OperationCancelledException, WrongPinException,
			RetryCounterExpiredException, WrongConfirmedNewPinException {
		AssertUtil.notNull(throwable, "throwable");
		if ((paceReader != null) && (throwable instanceof OCFException)) {
			final int errorCode = ((OCFException) throwable).getErrorCode();
			try {
				return super.evaluateChangePasswordResultCode(pinName, null,
						errorCode);
			} catch (final NotYetInitializedException e) {
				// card not responding as desired after establishing
				// secure messaging
				return NOT_YET_INITIALIZED;
			}
		}
		return 0;
	}

	/**
	 * makes setting the secure messaging accessible.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void setSM(final SecureMessaging<?, ?, ?> sm) {
		// Public pass-through to the base class, so code outside the class hierarchy can install
		// or clear secure messaging on this card.
		super.setSM(sm);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GovCS.CardContactMode getCardContactMode() {
		// Always reports contactless, whatever reader holds the card.
		return CardContactMode.RFID_CONTACTLESS;
	}

	/**
	 * Diagnostic entry point: it configures basic logging, loads the native bridge and logs system
	 * details. It then logs the 38-byte sign command signHash would build for a 32-byte hash of ff
	 * bytes, together with the parse result of "00". No card or terminal is contacted.
	 */
	public static void main(final String[] args) {
		BasicConfigurator.configure();

		try {
			JavaSystemBridge.loadLibrary();
			dumpSystemInfos();
		} catch (final Throwable t) {
			log.debug("failed to log OS informations", t);
		}

		final byte[] value = new byte[32];
		Arrays.fill(value, (byte)0xff);
		CommandAPDU signCmd = new CommandAPDU(ByteUtil.combine(new byte[][] {
				HexUtil.parse("002a9e9a"),
				new byte[]{(byte) value.length},
				value,
				HexUtil.parse("00") }));
		log.debug("cmd:\n" + HexUtil.dump(signCmd.getBytes()));
		log.debug("HexUtil.parse(\"00\"): " + HexUtil.parse("00"));
		log.debug("HexUtil.parse(\"00\").length: " + HexUtil.parse("00").length);
	}
}
