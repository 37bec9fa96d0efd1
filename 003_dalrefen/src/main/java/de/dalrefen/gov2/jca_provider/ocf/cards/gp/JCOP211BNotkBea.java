/*
 * Drives one smart-card token type through the OpenCard framework, on top of the JCOP211 base
 * class. createCardInt builds an in-memory object tree: a master-file application holding one
 * application selected by AID, which in turn holds one PIN, one certificate file and one RSA key.
 * The key gets an algorithm provider whose entries each carry a packed 12-bit algorithm ID. When
 * signing or decrypting, createSignHashCommand and decrypt unpack that ID into function, padding
 * and digest fields, then build the card command or strip the padding from the result. PIN-state
 * queries and the server signing path select the application first through selectForPin, and the
 * public signHash picks between the base-class flow and a local flow that checks a signature
 * counter around a sign loop.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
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

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.terminal.ISOCommandAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * Token driver that fixes the card's object layout, its PIN length limits, its command bytes for
 * signing and decryption, and how decrypted data is unpadded.
 */
public class JCOP211BNotkBea extends JCOP211 {
	// algorithm ID mask
	private static final int ALGORITHM_ID_MASK_FUNCTION = 0xf00;
	/**
	 * With the function mask above, these masks split an algorithm ID into three 4-bit fields:
	 * function in bits 8-11, padding in bits 4-7 and digest in bits 0-3.
	 */
	private static final int ALGORITHM_ID_MASK_PADDING = 0x0f0;
	/**
	 * The digest field is bit-coded rather than counted, so SHA256, SHA384 and SHA512 occupy bits
	 * 1, 2 and 3 (0x2, 0x4, 0x8).
	 */
	private static final int ALGORITHM_ID_MASK_DIGEST = 0x00f;
	
	// function constants
	private static final int ALGORITHM_ID_FUNCTION_SIGN = 1 << 8;
	/**
	 * The value is 0x200, next to sign at 0x100; createSignHashCommand and decrypt each reject an
	 * ID whose function field differs from the one they expect.
	 */
	private static final int ALGORITHM_ID_FUNCTION_CIPHER = 1 << 9;
	
	// padding constants
	private static final int ALGORITHM_ID_PADDING_PKCS1_v15 = 1 << 4;
	/**
	 * The value is 0x20, which createSignHashCommand maps to PSS signature input.
	 */
	private static final int ALGORITHM_ID_PADDING_PKCS1_PSS = 1 << 5;
	/**
	 * The value is the same 0x20 as PSS, so the padding field alone cannot tell OAEP from PSS.
	 * Only the function field does, and in decrypt the PSS case label is what matches OAEP IDs.
	 */
	private static final int ALGORITHM_ID_PADDING_PKCS1_OAEP = 1 << 5;
	
	// digest constants
	private static final int ALGORITHM_ID_SHA256 = 1 << 1;
	private static final int ALGORITHM_ID_SHA384 = 1 << 2;
	private static final int ALGORITHM_ID_SHA512 = 1 << 3;
	
	// algorithm constants
	private static final int ALGORITHM_ID_SIGN_RSA_PKCS1v15_SHA256 = ALGORITHM_ID_FUNCTION_SIGN | ALGORITHM_ID_PADDING_PKCS1_v15 | ALGORITHM_ID_SHA256;
	/**
	 * Worked example: the SHA256 variant of this family is 0x100 | 0x10 | 0x02 = 0x112.
	 * BigInteger.toByteArray turns it into the two bytes 0x01 0x12, which the algorithm entries
	 * store.
	 */
	private static final int ALGORITHM_ID_SIGN_RSA_PKCS1v15_SHA384 = ALGORITHM_ID_FUNCTION_SIGN | ALGORITHM_ID_PADDING_PKCS1_v15 | ALGORITHM_ID_SHA384;
	private static final int ALGORITHM_ID_SIGN_RSA_PKCS1v15_SHA512 = ALGORITHM_ID_FUNCTION_SIGN | ALGORITHM_ID_PADDING_PKCS1_v15 | ALGORITHM_ID_SHA512;
	
	/**
	 * The PSS family uses padding 0x20, so the SHA256 variant is 0x122 and the SHA512 variant is
	 * 0x128.
	 */
	private static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA256 = ALGORITHM_ID_FUNCTION_SIGN | ALGORITHM_ID_PADDING_PKCS1_PSS | ALGORITHM_ID_SHA256;
	private static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA384 = ALGORITHM_ID_FUNCTION_SIGN | ALGORITHM_ID_PADDING_PKCS1_PSS | ALGORITHM_ID_SHA384;
	private static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA512 = ALGORITHM_ID_FUNCTION_SIGN | ALGORITHM_ID_PADDING_PKCS1_PSS | ALGORITHM_ID_SHA512;
	
	/**
	 * The cipher IDs have no digest bits: this one is 0x210, bytes 0x02 0x10.
	 */
	private static final int ALGORITHM_ID_CIPHER_RSA_PKCS1v15 = ALGORITHM_ID_FUNCTION_CIPHER | ALGORITHM_ID_PADDING_PKCS1_v15;
	/**
	 * Evaluates to 0x220; decrypt sees padding 0x20 and unpads with OAEP.
	 */
	private static final int ALGORITHM_ID_CIPHER_RSA_OAEP = ALGORITHM_ID_FUNCTION_CIPHER | ALGORITHM_ID_PADDING_PKCS1_OAEP;
	
	/** logger */
	private static final Log LOG = LogFactory.getLog(JCOP211BNotkBea.class);

	/** display name */
	private String displayName = DEFAULT_DISPLAY_NAME;

	/** issuer string which will be used inside the registry */
	private final String tokenLabel;

	/** multi sign active? */
	private boolean multiSign;

	/** staple sign active? */
	private boolean stapleSign;

	/** type of the card which must correspond to the types used in smart card object framework */
	private Card.CardTypeEnum cardType;
	
	/** default display name */
	public static final String DEFAULT_DISPLAY_NAME = "beA Mitarbeiterkarte BNotK";
	/**
	 * The issuer label is the display name itself. readIssuerFromATR returns it when the AID
	 * select succeeds, and the constructor stores it as tokenLabel.
	 */
	public static final String ISSUER_CONSTANT = DEFAULT_DISPLAY_NAME;
	public static final boolean DEFAULT_STAPLE_SIGN = false;
	public static final boolean DEFAULT_MULTI_SIGN = false;
	/**
	 * The card type is copied into the constructor's field and passed to CardImpl when the card
	 * object is built.
	 */
	public static final Card.CardTypeEnum DEFAULT_CARD_TYPE = Card.CardTypeEnum.BNOTK_BEA_MA;
	/**
	 * The AID is written as hex bytes separated by spaces. createBEAApp strips the spaces before
	 * using it as the application's file reference and name.
	 */
	public static final String AID_BEA = "E8 2B 06 01 04 01 81 C3 1F 02 01";
	
	/**
	 * Fills the final tokenLabel and the flags with the class defaults; displayName already gets
	 * its default from its field initialiser.
	 */
	public JCOP211BNotkBea()
	{
		super();
		this.tokenLabel = ISSUER_CONSTANT;
		this.stapleSign = DEFAULT_STAPLE_SIGN;
		this.multiSign = DEFAULT_MULTI_SIGN;
		this.cardType = DEFAULT_CARD_TYPE;
	}
	
	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final String getDisplayName() {
		// The value is fixed at the default set in the field initialiser; createCardInt also
		// builds the card's name from it.
		return displayName;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final boolean isMultiSign() {
		// Stays at DEFAULT_MULTI_SIGN (false) unless something outside this class changes it;
		// signHash consults it only when the server environment is active.
		return multiSign;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public boolean isStapleSign() {
		// The local flag is tried first; when it is false, GovCS decides for this card.
		return stapleSign || GovCS.isStapleSign(this);
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected final boolean isIssuerReadRequired() {
		// Returning true makes the base class identify the card through getIssuerConstant and
		// readIssuerFromATR.
		return true;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected String getIssuerConstant() {
		// The label is always ISSUER_CONSTANT, as set by the constructor.
		return tokenLabel;
	}
	
	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		// Only a generic GlobalPlatform 2.1.1 answer-to-reset gets a closer look; any other issuer
		// string from the base class passes through unchanged.
		String readIssuerFromATR = super.readIssuerFromATR(_channel);
		// The result is cleared first, so a failed select or an exception yields null instead of
		// the generic string. A status word of NO_ERROR claims the card for this driver.
		if ("GLOBAL_PLATFORM_CARD_2_1_1".equals(readIssuerFromATR)) {
			try {
				readIssuerFromATR = null;
				// do a dummy select ...
				if (NO_ERROR == _channel.sendCommandAPDU(createSelectAID(AID_BEA)).sw()) {
					readIssuerFromATR = ISSUER_CONSTANT;
				}
			} catch (Exception e) {
				// ignore these exception ...
			}
		}
		// Returns null, ISSUER_CONSTANT or the base-class value, following the cases above.
		return readIssuerFromATR;
	}
	
	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final Integer getStapleSignCounter() {
		// There are three cases: the local flag gives 100, a staple card according to GovCS gives
		// MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, and otherwise null means no staple counter.
		return stapleSign ? Integer.valueOf(100) : (isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null);
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected final Card createCardInt(Terminal pTerminal, int pSlotID) {
		// Only the card ID comes from the registry. The application, PIN, file and key IDs below
		// are fixed numbers, so each card built here reuses the same inner IDs under a fresh card
		// ID.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000000;

		// create needed directories and files entries
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		// The master file uses the same reference for directory and file.
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		// create applications

		CardApplication appBEA = createBEAApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);
		// create mf and relate to app
		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		// The BEA application must be registered with the MF manager before the MF application
		// wraps that manager.
		mfManager.putApplication(appBEA);
		// The MF application passes its own ID as parent ID, which makes it the root of the tree.
		CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(),
				fileEntryMF, mfManager, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl
						.getInstance());

		// create card
		Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, cardType.getType(), super.getCard(), mfApplication, pTerminal
				.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
		// The card's name is the display name, a dash and the registry ID, for example "beA
		// Mitarbeiterkarte BNotK-7" for card ID 7.
		return card;
	}

	/**
	 * Creates an APDU to select file structure on Token.
	 * 
	 * @return select MF APDU
	 */
	@Override
	protected CommandAPDU createSelectMasterFile() {
		// The master file is reached by an AID select with no AID bytes instead of a file-ID
		// select.
		return createSelectAID((byte[]) null);
	}
	
	/**
	 * The two alternative master-file selects are disabled by returning null.
	 */
	@Override
	protected CommandAPDU createSelectMasterFile1() {
		return null;
	}
	
	@Override
	protected CommandAPDU createSelectMasterFile2() {
		return null;
	}
	
	/**
	 * Sub-directories are selected by AID, taken from the directory reference. A null response and
	 * a non-NO_ERROR status both throw ResponseCodeException, so callers can rely on the
	 * application being selected after a normal return.
	 */
	@Override
	protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException,
			InvalidCardChannelException, CardTerminalException {
		// The reference string is passed on as given; for the BEA application it is the AID
		// without spaces.
		CommandAPDU cmd = createSelectAID(_directory.reference);
		LOG.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err != NO_ERROR) {
			throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
		}
	}

	@Override
	protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		// A null file reference is a no-op, so callers may pass entries without a file.
		if (_file == null) {
			return;
		}
		// select line
		CommandAPDU cmd = createSelectCommand(_file.reference, 1);
		LOG.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBytes(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("SELECT FILE RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err != NO_ERROR) {
			throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
		}
	}
	
	
	/**
	 * Builds the single application node and its children. The PIN, file and key share one
	 * FileEntry (application directory plus certificate file "ce01") and point at each other by
	 * the fixed IDs below: the PIN lists the key, the file names the key, and the key lists the
	 * file and the PIN.
	 */
	private CardApplication createBEAApp(Terminal pTerminal, int pSlotID, long idOfCard, long idOfMFApplication) {
		// ids and friendly data
		String aid = AID_BEA.replaceAll(" ", "");
		long idOfApplication = 1000001;

		// pin ids
		long idOfPin01 = 2000002;

		// file ids
		long idOfFile01 = 3000001;

		// key ids and constants
		long idOfKey01 = 4000001;
		// PIN reference 0x81 is the value that selectForPin, getMaxPINLengthInit and
		// getMinPINLengthInit compare against.
		byte pinID01 = (byte) 0x81;
		// The key's first ID byte becomes P1 in the sign and decrypt APDUs built later.
		KeyID k01 = new KeyID("01");

		// combine application nodes
		// create needed directories and files entries
		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
		FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "ce01");
		FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		// create needed certificate info
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

		// create needed pins
		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Card-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
				pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[] { idOfKey01 });

		// create needed files
		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cer", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
				idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

		// create needed keys
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "CardKey", idOfKey01,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType() }), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), info01, new long[] { idOfFile01 }, new long[] {},
				new long[] { idOfPin01 }, k01);
		// The provider has to be attached after the key exists; the algorithm entries it carries
		// supply the algorithm IDs that createSignHashCommand and decrypt unpack.
		AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createAlgorithmProvider();
		key01.setAlgorithmProvider(algorithmProvider01);

		// save objects to every related instance
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		// The application is named by its AID and typed as both signature and decryption; its
		// parent ID is the MF application's ID.
		CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType() }), fileEntry01, managerApp, idOfCard,
				idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

		// The child objects are registered only once the application exists; each was already
		// built with idOfApplication as its parent ID.
		applicationApp.putPin(pin01);
		applicationApp.putFile(file01);
		applicationApp.putKey(key01);

		return applicationApp;
	}
	
	/**
	 * Collects every algorithm the key offers. Signature entries get SIGNATURE and AUTHENTICATION
	 * usage, decryption entries get CIPHER usage, and each entry carries its packed algorithm ID
	 * as bytes.
	 */
	private AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider() {
		List<UsageRelated.Usage> usageList01 = Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.SIGNATURE, UsageRelated.Usage.AUTHENTICATION });
		List<UsageRelated.Usage> usageList02 = Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.CIPHER });
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

		// The PSS entries go into the list before the PKCS#1 v1.5 entries, which sets their order
		// in the provider.
		addPKCS1PSSSignAlgorithm(listKeyAlgorithms01, usageList01, "SHA256", "SHA384", "SHA512");
		addPKCS1v15SignAlgorithm(listKeyAlgorithms01, usageList01, "SHA256", "SHA384", "SHA512");
		
		// rsa decryption algorithms
		OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
		// Both decryption entries share one try block, so if the PKCS1 URI lookup throws, the OAEP
		// entry is skipped too and only a debug log remains.
		try {
			// The ID bytes come from 0x210, i.e. 0x02 0x10, and carry function cipher with PKCS#1
			// v1.5 padding.
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>("OCF", usageList02, "RSA/ECB/PKCS1Padding", "RSA/PKCS1", new CardExecutionDecryptRSAParameterSpec("RSA/ECB/PKCS1Padding", new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/PKCS1Padding"), null, BigInteger.valueOf(ALGORITHM_ID_CIPHER_RSA_PKCS1v15).toByteArray())));
			// The ID bytes come from 0x220, which decrypt reads as padding 0x20 and unpads with
			// OAEP over SHA256.
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>("OCF", usageList02, "RSA/ECB/OAEP", "RSA/ECB/OAEP", new CardExecutionDecryptRSAParameterSpec("RSA/ECB/OAEP", new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/OAEP"), null, BigInteger.valueOf(ALGORITHM_ID_CIPHER_RSA_OAEP).toByteArray())));
		} catch (Exception e) {
			LOG.debug(e);
		}
		// The list may hold fewer entries than requested if some lookups failed above.
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Adds two PKCS#1 v1.5 entries for each digest name: "<digest>withRSA" and
	 * "<digest>hashedWithRSA", each with the same algorithm ID. An unknown digest name leaves
	 * algorithmID null but still tries to add the entries.
	 */
	private void addPKCS1v15SignAlgorithm(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms, List<UsageRelated.Usage> usageList, String... digestNames) {
		for (String digestName : digestNames) {
			byte[] algorithmID = null;
			if ("SHA256".equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PKCS1v15_SHA256).toByteArray();
			} else if ("SHA384".equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PKCS1v15_SHA384).toByteArray();
			} else if ("SHA512".equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PKCS1v15_SHA512).toByteArray();
			}
			// Each entry has its own try, so a failed lookup for one name does not stop the other
			// name or the later digests.
			try {
				String name = digestName + "with" + "RSA";
				// The provider key is "<name>/PKCS1", e.g. "SHA256withRSA/PKCS1", and the spec's
				// third argument is TRUE for this family.
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name, name + "/PKCS1",
						new CardExecutionSignAuthenticateParameterSpec(name, OCFDefaultAlgorithmFinder.getInstance().find(name), Boolean.TRUE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
			try {
				String name = digestName + "hashedWith" + "RSA";
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name, name + "/PKCS1",
						new CardExecutionSignAuthenticateParameterSpec(name, OCFDefaultAlgorithmFinder.getInstance().find(name), Boolean.TRUE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
		}
	}

	/**
	 * Does the same as the PKCS#1 v1.5 variant but for PSS. The JCA name gets "andMGF1" appended,
	 * e.g. "SHA384withRSAandMGF1", while the provider key is "<name>/PSS". The spec's third
	 * argument is FALSE here, and the ID uses padding bits 0x20.
	 */
	private void addPKCS1PSSSignAlgorithm(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms, List<UsageRelated.Usage> usageList, String... digestNames) {
		for (String digestName : digestNames) {
			byte[] algorithmID = null;
			if ("SHA256".equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PSS_SHA256).toByteArray();
			} else if ("SHA384".equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PSS_SHA384).toByteArray();
			} else if ("SHA512".equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PSS_SHA512).toByteArray();
			}
			try {
				String name = digestName + "with" + "RSA";
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name + "andMGF1", name
						+ "/PSS", new CardExecutionSignAuthenticateParameterSpec(name + "andMGF1", OCFDefaultAlgorithmFinder.getInstance().find(name + "andMGF1"),
						Boolean.FALSE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
			try {
				String name = digestName + "hashedWith" + "RSA";
				// Here the spec name is built inline from the digest name, but it equals name +
				// "andMGF1", the same form as in the first entry.
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name + "andMGF1", name
						+ "/PSS", new CardExecutionSignAuthenticateParameterSpec(digestName + "hashedWith" + "RSA" + "andMGF1", OCFDefaultAlgorithmFinder
						.getInstance().find(name + "andMGF1"), Boolean.FALSE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
		}
	}

	/**
	 * PIN reference 0x81 selects the directory of the PIN's application; any other reference falls
	 * back to the directory of the key's application. In the tree built by createBEAApp both
	 * resolve to the same application.
	 */
	private void selectForPin(OCFCertificateInfo _info, CardChannel cardChannel) throws ResponseCodeException, CardTerminalException {
		if (_info.getPinID() == (byte) 0x81) {
			selectSubDirectory(cardChannel, _info.getPin().getParentApplication().getFileEntry().getDirectory());
		} else {
			selectSubDirectory(cardChannel, _info.getKey().getParentApplication().getFileEntry().getDirectory());
		}
	}
	
	/**
	 * Only status 0x6985 counts as an uninitialised key; any other status word, errors included,
	 * reports the key as initialised.
	 */
	@Override
	protected final synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
			ResponseCodeException, CardTerminalException, InvalidCardChannelException {
		// select corresponding directory and read the pin state
		ResponseAPDU res = getPinState(_channel, _info);
		int errorCode = res.sw();
		// check the result state
		if (errorCode == 0x6985) {
			// app is not initialized
			return false;
		}
		return true;
	}
	
	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected final int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException,
			CardTerminalException, ResponseCodeException {
		// -1 is what callers get when the card answers NO_ERROR without a retry count, or with a
		// status not handled below.
		int rc = -1;
		
		// select corresponding directory at card
		selectForPin(_info, _channel);
		
		// corresponding pin name
		String pinName = getPinNameForInfo(_info);
		
		// get pin state
		ResponseAPDU res = getPinState(_channel, _info);
		String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// 0x63Cx statuses are left out of the debug log because they are the normal retry-count
		// answers.
		if (((res.sw() & 0xfff0) != 0x63C0)) {
			LOG.debug("RC RESULT : " + message);
		}
		int errorCode = res.sw();
		// throw exceptions corresponding to the result states
		if (errorCode == 0x6985) {
			// app is not initialized
			throw new NotYetInitializedException(pinName, errorCode, message);
		} else if (errorCode == PASSWORD_COUNTER_EXPIRED) {
			// pin is blocked
			throw new RetryCounterExpiredException(pinName, errorCode, message);
		} else if (errorCode == NO_ERROR) {
			// pin is not blocked
		} 
		// check error code and if 0x63C0 or 0x63Cx form return value is x
		else if  (((errorCode & 0xfff0) == 0x63C0)) {
			// fetch rc only
			rc = errorCode - 0x63C0;
			// The retry count sits in the low nibble: 0x63C3 gives 3, while 0x63C0 gives 0 and is
			// treated as blocked.
			if (rc == 0)
			{
				throw new RetryCounterExpiredException(pinName, errorCode, message);
			}
		}
		return rc;
	}
	
	/**
	 * Sends the get-retry-counter command for the info's PIN reference after selecting its
	 * application. Only a missing response throws; the status word goes back uninterpreted so that
	 * isKeyInitialized and getRetryCount can each apply their own rules.
	 */
	private ResponseAPDU getPinState(CardChannel cardChannel, OCFCertificateInfo info) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// select corresponding directory at card
		selectForPin(info, cardChannel);
		// create rc command and send it to card
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
		LOG.debug("PS CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		} else {
			LOG.debug("PS RESULT : " + HexString.hexify(res.getBuffer(), false));
		}
		return res;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final int getPasswordBlockLength(OCFCertificateInfo _info) {
		// -1 together with the zero filler below means no fixed PIN block length is reported for
		// this card.
		return -1;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
		// The PIN characters are converted directly, with no padding added, which matches the -1
		// block length.
		return ByteUtil.convert(_pin);
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
		return PinEncoder.ENCODER_T50;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
		return 0x00;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final Integer getMaxPINLengthInit(OCFCertificateInfo info) {
		// An initial-PIN length of exactly 5 applies only to PIN reference 0x81; other PINs return
		// null, which means no limit is set here.
		return (info.getPinID() == (byte) 0x81) ? Integer.valueOf(5) : null;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final Integer getMinPINLengthInit(OCFCertificateInfo info) {
		return (info.getPinID() == (byte) 0x81) ? Integer.valueOf(5) : null;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final int getMinPINLength(OCFCertificateInfo info) {
		// Normal PINs run from 6 to 12 characters regardless of the PIN reference, unlike the
		// initial-PIN limits above.
		return 6;
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public final int getMaxPINLength(OCFCertificateInfo info) {
		return 12;
	}
	
	/**
	 * Builds the sign command from the packed algorithm ID, which is read as an unsigned number.
	 * Example: bytes 0x01 0x12 give 0x112, so function 0x100 (sign), padding 0x10 (PKCS#1 v1.5)
	 * and digest 0x2 (SHA256). The hash must already be computed, and this method pads it to the
	 * key size itself.
	 */
	@Override
	protected CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters, OCFCertificateInfo info) {
		// get spec
		CardExecutionSignAuthenticateParameterSpec parameterSpec = null;
		try {
			parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			LOG.debug(e);
			// A spec of another class cannot be unpacked, so the failure is reported as an
			// unchecked argument error.
			throw new IllegalArgumentException("failed to get spec with informations");
		}
		// get function, digest and padding from algorithm id
		int algorithmID = (new BigInteger(1, parameterSpec.getAlgorithmID())).intValue();
		int functionID = algorithmID & ALGORITHM_ID_MASK_FUNCTION;
		int digestID = algorithmID & ALGORITHM_ID_MASK_DIGEST;
		int paddingID = algorithmID & ALGORITHM_ID_MASK_PADDING;
		if (functionID != ALGORITHM_ID_FUNCTION_SIGN) {
			throw new IllegalArgumentException("wrong function at algorithmID");
		}
		// get key size
		int keySize = RSAHelper.getKeySize(info.getCertificateBag().getCertificate().getPublicKey());
		
		// create sign input data
		byte[] signatureInput = null;
		// The unknown-digest and unknown-padding errors are thrown inside this try, so they come
		// out rewrapped with the "failed to create sign input" prefix.
		try {
			// The digest object is passed on only for PSS; for PKCS#1 v1.5 it just confirms that
			// the digest field is valid.
			Digest digest = null;
			switch (digestID) {
				case ALGORITHM_ID_SHA256:
					digest = new SHA256Digest();
					break;
				case ALGORITHM_ID_SHA384:
					digest = new SHA384Digest();
					break;
				case ALGORITHM_ID_SHA512:
					digest = new SHA512Digest();
					break;
				default:
					throw new IllegalArgumentException("wrong digest at algorithmID");
			}
			switch (paddingID) {
				case ALGORITHM_ID_PADDING_PKCS1_v15:
					signatureInput = RSAHelper.buildSignatureInputPKCS1v15(_hashValue, keySize);
					break;
				case ALGORITHM_ID_PADDING_PKCS1_PSS:
					signatureInput = RSAHelper.buildSignatureInputPKCS1pss(_hashValue, digest, keySize);
					break;
				default:
					throw new IllegalArgumentException("wrong padding at algorithmID");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("failed to create sign input: " + e.getMessage());
		}
		// select file which contains the answer
		int answerFileID = 0x20;
		// The APDU uses CLA 0x80 and INS 0x68, with P1 the key ID's first byte and P2 0x20 for the
		// answer file. Le is the key size in bytes, e.g. 2048 / 8 = 256.
		return new ISOCommandAPDU((byte)0x80, (byte)0x68, info.getKeyID().id[0], (byte)answerFileID, signatureInput, keySize / 8);
	}
	
	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected final GovCS.ResultObject authentify(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
		// Authentication goes through the base channel-level signHash, so it uses the same command
		// building as signing, including createSignHashCommand.
		return super.signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
	}
	
	@Override
	public final synchronized GovCS.ResultObject signHash(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
		// The local server flow is used only when the settings enable staple signatures and this
		// card is a staple card, or when the server environment is active and multi-sign is on.
		// Otherwise the base class handles signing.
		if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign()) || (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign())) {
			return signHashServer(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
		}
		return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	}
	
	/**
	 * Wraps signHashServerInt with the signature counter. The counter is checked first, and when
	 * the maximum is already reached the card is reset and the exception propagates. After a
	 * NO_ERROR signature the counter is increased, and if that reaches the maximum the card is
	 * reset but the signature is still returned.
	 */
	private synchronized GovCS.ResultObject signHashServer(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
		// check hash algorithm name for supported algorithms
		if (getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0)
		{
			// A certificate with ENC usage gets an empty name list, so every hash algorithm is
			// rejected here.
			throw new ResponseCodeException(0xffff, "hash algorithm not supported by card: " + _hashAlgorithm, new NoSuchAlgorithmException("OperationCancelledException"));
		}
		
		// init progress session
		ProgressSession session = new ProgressSession(2);
		session.setStepCount(6);
		session.setProgressMessage("init sign hash operation");
		if (progressSessionListener != null) {
			progressSessionListener.progressSessionWillStart(session);
			progressSessionListener.progressSessionStarted(session);
		}

		// This manager is separate from the one inside signHashServerInt and is used only for the
		// counter and for reset. It is destroyed in the finally block on every path.
		CardChannelManager cm = new CardChannelManager();
		try
		{
			// initialize channel manager
			cm.init(this, true, false);
			
			// check the sign counter
			boolean localTransaction = cm.isTransactionLocallyStarted();
			try
			{
				checkSignCounter(null, localTransaction);
			}
			catch (MaxSignatureCountReachedException e) 
			{
				// The channel must be allocated before the card can be reset.
				cm.allocate();
				resetCard(cm.getCardChannel());
				throw e;
			}
			
			// perform sign operation
			GovCS.ResultObject ro = new GovCS.ResultObject();
			ro = signHashServerInt(_info, _hashValue, _pin, _hashAlgorithm, session, ro, algorithmParameters);
			if (ro.getResultCode() == NO_ERROR) {
				try {
					// increase and check the sign counter
					increaseAndCheckSignCounter(null, localTransaction);
				} catch (MaxSignatureCountReachedException e) {
					// The exception is swallowed here on purpose, so a signature that was already
					// produced is not lost.
					cm.allocate();
					resetCard(cm.getCardChannel());
				}
			}

			// return result data object
			return ro;
		}
		finally
		{
			// destroy channel manager
			cm.destroy();
		}
		
	}
	
	/**
	 * Accepts only cipher IDs. Padding 0x10 is stripped as PKCS#1 v1.5 and padding 0x20 (the
	 * shared PSS/OAEP value) as OAEP over SHA256. Any non-NO_ERROR result from the base decrypt is
	 * returned untouched.
	 */
	@Override
	protected GovCS.ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
		// get spec
		CardExecutionDecryptRSAParameterSpec parameterSpec = null;
		try {
			parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
		} catch (Exception e) {
			LOG.debug(e);
			throw new IllegalArgumentException("failed to get spec with informations");
		}
		// get function and padding from algorithm id
		int algorithmID = (new BigInteger(1, parameterSpec.getAlgorithmID())).intValue();
		int functionID = algorithmID & ALGORITHM_ID_MASK_FUNCTION;
		int paddingID = algorithmID & ALGORITHM_ID_MASK_PADDING;
		// Example: 0x220 gives function 0x200 and padding 0x20, so it passes the check; a sign ID
		// such as 0x112 fails here.
		if (functionID != ALGORITHM_ID_FUNCTION_CIPHER) {
			throw new IllegalArgumentException("wrong function at algorithmID");
		}
		
		switch (paddingID) {
			case ALGORITHM_ID_PADDING_PKCS1_v15:
			case ALGORITHM_ID_PADDING_PKCS1_PSS:
				// decrypt and get result data
				GovCS.ResultObject paddedResultObject = super.decrypt(_channel, _info, _encryptedBytes, algorithmParameters);
				// check for success
				if (paddedResultObject.getResultCode() == NO_ERROR) {
					try {
						// remove padding
						byte[] paddedData = (byte[]) paddedResultObject.getResultData();
						switch (paddingID) {
							case ALGORITHM_ID_PADDING_PKCS1_v15:
								// the message starts after the first zero byte following the block type
								int separatorIndex = -1;
								// The search starts at index 1, so a leading 0x00 is not taken as
								// the separator. For data 02 A1 B2 00 4D 5E the separator is at
								// index 3 and the result is 4D 5E.
								for (int i = 1; paddedData != null && i < paddedData.length; i++) {
									if (paddedData[i] == 0x00) {
										separatorIndex = i;
										break;
									}
								}
								// With no zero byte found, separatorIndex stays -1 and the copy
								// starts at offset 0.
								paddedResultObject.setResultData(ByteUtil.subbytes(paddedData, separatorIndex + 1));
								break;
							case ALGORITHM_ID_PADDING_PKCS1_PSS:
								// OAEP unpadding always uses SHA256, whatever digest the caller
								// used.
								paddedResultObject.setResultData(RSAHelper.unpadOAEP("SHA256", paddedData));
								break;
						}
					} catch (Exception e) {
						// Unpadding failures are turned into a checked ResponseCodeException that
						// keeps the cause's message.
						throw new ResponseCodeException("unpadding failed: " + e.getMessage());
					}
				}
				return paddedResultObject;
			default:
				throw new IllegalArgumentException("wrong padding at algorithmID");
		}
	}
	/**
	 * The padding indicator and parameters are not used here; the card receives the ciphertext as
	 * given and padding is removed afterwards in decrypt.
	 */
	@Override
	protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters, OCFCertificateInfo info) {
		// select file which contains the answer
		int answerFileID = 0x21;
		// The APDU uses CLA 0x80 and INS 0x62, with P1 the key ID's first byte and P2 0x21 for the
		// answer file. Le is the key size in bytes, taken from the certificate's public key.
		return new ISOCommandAPDU((byte)0x80, (byte)0x62, info.getKeyID().id[0], (byte)answerFileID, _encryptedBytes, RSAHelper.getKeySize(info.getCertificateBag().getCertificate().getPublicKey()) / 8);
	}
	
	/**
	 * ${@inheritDoc}
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		// signHashServer checks requested hash names against this list, so the list decides which
		// hashes the local flow accepts.
		final List<String> names = new ArrayList<String>();
		
		// add the allowed algorithms dependent on the usage of the certificate
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			names.add("SHA256");
			names.add("SHA384");
			names.add("SHA512");
		}
		
		return names;
	}
	
	/**
	 * Both header flags are false, and createSignHashCommand builds the full signature input from
	 * the raw hash value itself.
	 */
	@Override
	protected final boolean usesASN1HeaderWithAuthentify() {
		return false;
	}

	@Override
	protected final boolean usesASN1HeaderWithSignHash() {
		return false;
	}

	/**
	 * Runs one signing attempt on its own channel and reports progress through six events. If the
	 * channel is not already in the expected state, the application is selected first, then the
	 * security environment is set before the first sign. The listed PIN, cancel and response
	 * exceptions are passed on to the caller. Terminal errors and any other Throwable are logged
	 * and turn into result code 0 on the current result object.
	 */
	private GovCS.ResultObject signHashServerInt(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, ProgressSession session,
			GovCS.ResultObject ro, AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
			PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
		CardChannelManager cardChannelManager = new CardChannelManager();
		CardChannel channel = null;
		try {
			// get channel object and select root app
			fireProgressEvent(session, "get connection to the device");
			channel = cardChannelManager.init(this);
			fireProgressEvent(session, "select application on card");
			// Selecting is skipped when checkChannelState reports the channel already prepared for
			// this info.
			if (!checkChannelState(channel, _info)) {
				selectForPin(_info, channel);
			}
			// loop while wrong pin states
			boolean loop = true;
			boolean reverified = false;
			fireProgressEvent(session, "install corresponding security environment");
			ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
				return ro;
			}
			// Status 0x6982 means the security status is not satisfied. In that case the PIN is
			// verified, the security environment is set again, and the signing is retried once. A
			// failed verify or environment step returns its status at once.
			while (loop) {
				// send signing data
				fireProgressEvent(session, "sign the given hash value");
				// This is the channel-level base signHash, which builds its command through
				// createSignHashCommand.
				ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
				// if signing failed try again with new pin
				if (ro.getResultCode() == 0x6982 && !reverified) {
					reverified = true;
					// reset channel state
					resetChannelState(channel);
					try {
						// A reached maximum is ignored here; signHashServer already checked the
						// counter before this call.
						checkSignCounter(channel, false);
					} catch (MaxSignatureCountReachedException e) {
					}
					// select corresponding file and verify the pin
					selectFile(channel, _info, false);
					fireProgressEvent(session, "verify the corresponding password");
					// The verify status replaces the sign status, so a failed verify returns its
					// own status word.
					ro.setResultCode(verifyPassword(channel, _info, _pin));
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
						return ro;
					}
					fireProgressEvent(session, "install corresponding security environment");
					ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
						return ro;
					}
					// call again
					loop = true;
				} else {
					// Any status other than a first 0x6982, success included, ends the loop with
					// the last sign result.
					fireProgressEvent(session, "operation finished!");
					loop = false;
				}
			}
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
		} catch (Throwable ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
		} finally {
			// destroy channel manager
			cardChannelManager.destroy();

			if (progressSessionListener != null) {
				// The remaining steps are filled in so that listeners always see the session
				// complete, even after an early return or an exception.
				while (session.getCurrentStep() != session.getStepCount()) {
					session.increaseCurrentStep();
				}
				session.setProgressMessage("done!");
				progressSessionListener.progressSessionWillStop(session);
				progressSessionListener.progressSessionStopped(session);
			}
		}
		// Reached after the loop ends normally or after a caught terminal error or Throwable.
		return ro;
	}
	
	
	/**
	 * The overload without certificate info returns null. Commands are built by the overload that
	 * receives the info, because the key ID and the key size come from it.
	 */
	@Override
	protected CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
		return null;
	}
	
	@Override
	public boolean isMultiAuthenticate(OCFCertificateInfo info) {
		// Certificates with AUT or AEN usage allow repeated authentication; all other usages, ENC
		// included, do not.
		OCFCertificateInfo.Usage u = info.getUsage();
		return ((u == OCFCertificateInfo.Usage.AUT) || (u == OCFCertificateInfo.Usage.AEN));
	}
	@Override
	protected void resetAuthentication(CardChannel channel) {
		// This only delegates to the base class.
		super.resetAuthentication(channel);
	}
}
