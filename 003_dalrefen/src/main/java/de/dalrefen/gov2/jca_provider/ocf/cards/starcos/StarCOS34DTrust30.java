/*
 * Models one family of smart cards and supplies the card-specific behaviour that the StarCOS34
 * base class calls. createCardInt builds an in-memory object tree: a master file with PIN.CH, a
 * certificate application with six certificate files, an eSign application holding an
 * authentication and decryption key, and a QES application with its own PIN and qualified
 * signature key. The objects refer to each other only through numeric IDs, so the literals
 * repeated across the create methods must stay in step. PIN queries and signing first call
 * selectForPin, which picks a directory by the PIN reference. signHash either delegates to the
 * base class or runs a local server path that checks and increments a signature counter, signs,
 * and verifies the PIN and retries once when the card reports 0x6982.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses fix the display name, token label, staple and multi-sign flags and card type through
 * the constructor, and all of these fields are final once it returns.
 */
public abstract class StarCOS34DTrust30 extends StarCOS34 {

	/**
	 * Status word compared against PIN-state responses: isKeyInitialized returns false and
	 * getRetryCount throws NotYetInitializedException when a response carries it.
	 */
	public static final int TRANSPORT_STATE = 0x62C1;
	private static final Log LOG = LogFactory
			.getLog(StarCOS34DTrust30.class);

	private final String displayName;
	/**
	 * Serves both as the issuer constant and as the substring that readIssuerFromATR looks for in
	 * the card's PKCS#15 token info.
	 */
	private final String tokenLabel;
	/**
	 * When true, isStapleSign is true whatever GovCS reports, and getStapleSignCounter returns a
	 * fixed 100.
	 */
	private final boolean stapleSign;
	private final boolean multiSign;
	private final Card.CardTypeEnum cardType;

	public StarCOS34DTrust30(String displayName, String tokenLabel,
			boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType) {
		this.displayName = displayName;
		this.tokenLabel = tokenLabel;
		this.stapleSign = stapleSign;
		this.multiSign = multiSign;
		this.cardType = cardType;
	}

	@Override
	public final String getDisplayName() {
		return displayName;
	}

	@Override
	public final boolean isMultiSign() {
		return multiSign;
	}

	@Override
	public boolean isStapleSign() {
		// With the flag false, the answer comes from GovCS.isStapleSign for this instance.
		return stapleSign || GovCS.isStapleSign(this);
	}

	@Override
	protected final boolean isIssuerReadRequired() {
		return true;
	}

	@Override
	protected String getIssuerConstant() {
		return tokenLabel;
	}

	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		// Despite the method's name, the base class reads the PKCS#15 token info here. The label
		// is returned only when that text contains it, and null signals no match, including when
		// nothing could be read.
		String readPKCS15TokenInfoFromCard = super
				.readPKCS15TokenInfoFromCard(_channel);
		if (readPKCS15TokenInfoFromCard != null
				&& readPKCS15TokenInfoFromCard.contains(tokenLabel)) {
			return tokenLabel;
		}
		return null;
	}

	@Override
	public final Integer getStapleSignCounter() {
		// Example: stapleSign true gives 100; stapleSign false with GovCS reporting staple support
		// gives MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; otherwise the result is null.
		return stapleSign ? Integer.valueOf(100)
				: isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
	}

	/**
	 * Only the card ID comes from the registry; every other ID is a fixed literal. Applications
	 * use 1xxxxxx, PINs 2xxxxxx, files 3xxxxxx and keys 4xxxxxx.
	 */
	@Override
	protected final Card createCardInt(Terminal terminal, int slotID) {
		// Object IDs on OCF Level
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000000L;

		long idOfPinCH = 2000001L;
		// PIN.CH uses reference 1, not 0x81, so selectForPin selects the directory of the key's
		// application for it rather than the master file.
		byte pinID = 1;

		// Objects
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		// PIN.CH sits at the master file and lists key 4000001, the eSign AutDecKey, as the key it
		// protects.
		CardPin pinCH = new CardPinImpl(
				Disposeable.NO_LOCK,
				"PIN.CH",
				idOfPinCH,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntryMF,
				idOfCard,
				idOfMFApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				pinID,
				new long[] { 4000001L });

		// Application objects
		CardApplication applicationDFCERTS = createDFCerts(terminal,
				slotID,
				idOfCard,
				idOfMFApplication,
				idOfPinCH,
				idOfPinCH);
		// The eSign key is protected by PIN.CH, so that PIN's ID is passed through to its
		// certificate info.
		CardApplication applicationESIGN = createESignApp(terminal,
				slotID,
				idOfCard,
				idOfMFApplication,
				idOfPinCH);
		// The QES application creates its own PIN, so no PIN ID is passed in.
		CardApplication applicationQES = createQESApp(terminal,
				slotID,
				idOfCard,
				idOfMFApplication);

		// The master file's manager owns the three applications and PIN.CH, which are the card's
		// top-level children.
		CardObjectManager mfManager = new CardObjectManagerImpl(
				idOfMFApplication);
		// Linking Child Elements
		mfManager.putApplication(applicationDFCERTS);
		mfManager.putApplication(applicationESIGN);
		mfManager.putApplication(applicationQES);
		mfManager.putPin(pinCH);

		CardApplication mfApplication = new CardApplicationImpl(
				"MF", idOfMFApplication,
				CardApplication.CardApplicationTypeEnum.MF.getType(),
				fileEntryMF, mfManager, idOfCard,
				idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		// The card name joins the display name and the registry ID, for example "Name-7" for card
		// ID 7.
		Card card = new CardImpl(getDisplayName() + "-"
				+ String.valueOf(idOfCard), idOfCard,
				cardType.getType(), super.getCard(), mfApplication,
				terminal.getID(), slotID,
				this, CardObjectRegistryImpl.getInstance());
		return card;
	}

	/**
	 * Creates six transparent files, c100 to c105, in the application selected by name. Files 01
	 * and 04 are the user certificates linked to keys 4000001 and 4000002, while 02/03 and 05/06
	 * carry CA and root chain info. The last two parameters are not used in the body.
	 */
	private CardApplication createDFCerts(
			Terminal terminal,
			int slotID,
			long idOfCard,
			long idOfMFApplication,
			long idOfPinCH,
			long idOfPinQES) {
		// Object IDs on OCF Level
		String aid = "a000000244465f4365727473";
		// ID of this application; the files below record it as their parent.
		long idOfApplication = 1000002;

		// The IDs of file01 and file04 reappear in createESignApp and createQESApp, where the user
		// certificate info for each key points back at these file objects.
		long idOfFile01 = 3000003;
		long idOfFile02 = 3000004;
		long idOfFile03 = 3000005;
		long idOfFile04 = 3000006;
		long idOfFile05 = 3000007;
		long idOfFile06 = 3000008;

		long idOfKey01 = 4000001;
		long idOfKey02 = 4000002;

		// Objects
		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
		// File objects
		FileReference cerRefC_CH_ESIGN = new FileReference(SELECT_P1_CHILD_FILE, "c100");
		FileEntry fileEntryC_CH_ESIGN = new FileEntry(dirRefApp, cerRefC_CH_ESIGN);

		FileReference cerRefSCA_CH_ESIGN = new FileReference(SELECT_P1_CHILD_FILE, "c101");
		FileEntry fileEntrySCA_CH_ESIGN = new FileEntry(dirRefApp, cerRefSCA_CH_ESIGN);

		FileReference cerRefRCA_CH_ESIGN = new FileReference(SELECT_P1_CHILD_FILE, "c102");
		FileEntry fileEntryRCA_CH_ESIGN = new FileEntry(dirRefApp, cerRefRCA_CH_ESIGN);

		FileReference cerRefC_CH_QES = new FileReference(SELECT_P1_CHILD_FILE, "c103");
		FileEntry fileEntryC_CH_QES = new FileEntry(dirRefApp, cerRefC_CH_QES);

		FileReference cerRefSCA_CH_QES = new FileReference(SELECT_P1_CHILD_FILE, "c104");
		FileEntry fileEntrySCA_CH_QES = new FileEntry(dirRefApp, cerRefSCA_CH_QES);

		FileReference cerRefRCA_CH_QES = new FileReference(SELECT_P1_CHILD_FILE, "c105");
		FileEntry fileEntryRCA_CH_QES = new FileEntry(dirRefApp, cerRefRCA_CH_QES);

		// Chain certificates have no key or PIN, so their PIN and key IDs are -1. Only the file ID
		// ties the info to its file.
		OCFCertificateInfo info02 = new OCFCertificateInfo(
				idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
		OCFCertificateInfo info03 = new OCFCertificateInfo(
				idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
		OCFCertificateInfo info05 = new OCFCertificateInfo(
				idOfCard, -1L, idOfFile05, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
		OCFCertificateInfo info06 = new OCFCertificateInfo(
				idOfCard, -1L, idOfFile06, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);

		// The user certificate files pass only a key ID and no certificate info. Their USER info
		// is created next to the key in the signing applications.
		CardFile file01 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerESIGN",
				idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryC_CH_ESIGN,
				idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey01);
		CardFile file02 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"scaESIGN",
				idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntrySCA_CH_ESIGN,
				idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info02);
		CardFile file03 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"rcaESIGN",
				idOfFile03,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryRCA_CH_ESIGN,
				idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info03);

		CardFile file04 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerQES",
				idOfFile04,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryC_CH_QES,
				idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey02);
		CardFile file05 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"scaQES",
				idOfFile05,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntrySCA_CH_QES,
				idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info05);
		CardFile file06 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"rcaQES",
				idOfFile06,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryRCA_CH_QES,
				idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info06);

		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		// The application reuses the file entry of the first certificate, so selecting it goes
		// through the same directory reference as the files.
		CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
				fileEntryC_CH_ESIGN, managerApp, idOfCard, idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		// Linking child elements
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		applicationApp.putFile(file03);
		applicationApp.putFile(file04);
		applicationApp.putFile(file05);
		applicationApp.putFile(file06);
		return applicationApp;
	}

	/**
	 * Builds the eSign application with a single key, AutDecKey (ID 4000001, card reference "81"),
	 * that signs, authenticates, decrypts and encrypts. Its USER certificate info links PIN.CH,
	 * certificate file 3000003 and the key.
	 */
	private CardApplication createESignApp(
			Terminal terminal,
			int slotID,
			long idOfCard,
			long idOfMFApplication,
			long idOfPinCH) {
		String aid = "a000000167455349474e";
		long idOfApplication = 1000009;

		// Must equal the ID of cerESIGN in createDFCerts so the certificate info points at that
		// file object.
		long idOfFile01 = 3000003;

		long idOfKey01 = 4000001;

		// createMSECommand writes these key-ID bytes after tag 0x84 in the security-environment
		// data.
		KeyID k01 = new KeyID("81");

		// File objects
		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
		FileReference fileRef = new FileReference(SELECT_P1_CHILD_FILE, "c100");
		FileEntry fileEntry = new FileEntry(dirRefApp, fileRef);

		// Key objects
		OCFCertificateInfo info01 = new OCFCertificateInfo(
				idOfCard, idOfPinCH, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER, null, null);
		CardKey key01 = new CardKeyImpl(
				Disposeable.NO_LOCK,
				"AutDecKey",
				idOfKey01,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
						CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }),
				fileEntry, idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				info01, idOfFile01, idOfPinCH, k01);

		// The provider matches the key's types: the signature and authentication algorithms plus
		// the base class's cipher algorithms.
		AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAutDecAlgorithmProvider();
		key01.setAlgorithmProvider(algorithmProvider01);

		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
						CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
						CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
						CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType() }),
				fileEntry, managerApp, idOfCard, idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		// Linking Child Elements
		applicationApp.putKey(key01);

		return applicationApp;
	}

	/**
	 * Builds the QES application with PIN.QES (ID 2000002, card reference 0x81) and the qualified
	 * signature key 4000002 (reference "84") that the PIN protects. The key's certificate info
	 * points at cerQES, file 3000006.
	 */
	private CardApplication createQESApp(
			Terminal terminal,
			int slotID,
			long idOfCard,
			long idOfMFApplication
	) {
		String aid = "d27600006601";
		long idOfApplication = 1000010;

		long idOfFile04 = 3000006;

		long idOfPinQES = 2000002;

		long idOfKey02 = 4000002;

		// 0x81 is the value that selectForPin, getMaxPINLengthInit and getMinPINLengthInit test
		// for. Changing it changes directory selection and the PIN length rules used during
		// initialization.
		byte pinID = (byte) 0x81;

		KeyID k02 = new KeyID("84");
		// File objects
		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
		FileReference fileRef = new FileReference(SELECT_P1_CHILD_FILE, "c100");
		FileEntry fileEntry = new FileEntry(dirRefApp, fileRef);

		// Key objects
		OCFCertificateInfo info04 = new OCFCertificateInfo(
				idOfCard, idOfPinQES, idOfFile04, idOfKey02,
				OCFCertificateInfo.ChainEntry.USER, null, null);
		// Unlike PIN.CH, this PIN is registered in its application rather than at the master file.
		// selectForPin therefore selects this application's directory for it.
		CardPin pinQES = new CardPinImpl(
				Disposeable.NO_LOCK,
				"PIN.QES",
				idOfPinQES,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntry,
				idOfCard,
				idOfApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				pinID, new long[] { idOfKey02 });
		CardKey key02 = new CardKeyImpl(
				Disposeable.NO_LOCK,
				"QESSignatureKey",
				idOfKey02,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_QUALIFIED_SIGNATURE.getType() }),
				fileEntry, idOfCard, idOfApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(),
				info04, idOfFile04, idOfPinQES, k02);

		// The qualified key gets the signature-only list, without cipher algorithms.
		AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultSignatureAlgorithmProvider();
		key02.setAlgorithmProvider(algorithmProvider01);

		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl(
				aid, idOfApplication,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
						CardApplication.CardApplicationTypeEnum.QUALIFIED_SIGNATURE.getType() }),
				fileEntry, managerApp, idOfCard,
				idOfMFApplication, terminal.getID(),
				slotID, this,
				CardObjectRegistryImpl.getInstance());

		// Linking Child Elements
		applicationApp.putPin(pinQES);
		applicationApp.putKey(key02);
		return applicationApp;
	}

	/**
	 * For PIN reference 0x81 (PIN.QES), the directory of the PIN's parent application is selected.
	 * Any other reference uses the key's parent application. For PIN.CH that is the eSign
	 * application, because its PIN object lives at the master file.
	 */
	private void selectForPin(OCFCertificateInfo _info, CardChannel cardChannel)
			throws ResponseCodeException, CardTerminalException {
		if (_info.getPinID() == (byte) 0x81) {
			selectSubDirectory(cardChannel,
					_info.getPin()
							.getParentApplication()
							.getFileEntry()
							.getDirectory());
		} else {
			selectSubDirectory(cardChannel,
					_info.getKey()
							.getParentApplication()
							.getFileEntry()
							.getDirectory());
		}
	}

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		List<String> c = new ArrayList<String>();
		// Only SHA256 is offered, and certificates with ENC usage get an empty list.
		// signHashServer then rejects every hash name for them.
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			c.add("SHA256");
		}
		return c;
	}

	/**
	 * Gives the four SHA-256 RSA variants built below with SIGNATURE usage only.
	 */
	private AlgorithmProvider<OCFPrivateKey> createDefaultSignatureAlgorithmProvider() {

		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = createDefaultSignatureAuthenticationAlgorithms(Arrays
				.asList(UsageRelated.Usage.SIGNATURE));

		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * The same four variants marked for authentication and signature, followed by the base class's
	 * cipher algorithms on the same list.
	 */
	private AlgorithmProvider<OCFPrivateKey> createDefaultAutDecAlgorithmProvider() {

		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = createDefaultSignatureAuthenticationAlgorithms(Arrays
				.asList(UsageRelated.Usage.AUTHENTICATION, UsageRelated.Usage.SIGNATURE));

		listKeyAlgorithms01.addAll(createDefaultCipherAlgorithms());

		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Builds up to four entries: the names "SHA256withRSA" and "SHA256hashedWithRSA", each with a
	 * PSS variant (name plus "andMGF1", alias "/PSS") and a PKCS1 variant. Each entry is in its
	 * own try block, so a failed lookup or parse drops only that entry after a debug log. The list
	 * can end up shorter or empty.
	 */
	private List<Algorithm<OCFPrivateKey, ?>> createDefaultSignatureAuthenticationAlgorithms(
			List<UsageRelated.Usage> usageList01) {
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

		try {
			String name = "SHA256withRSA";
			// The algorithm ID bytes in the spec become the data of tag 0x89 in createMSECommand.
			// The PSS entries use the PSS ID constant and the PKCS1 entries use the PKCS1_5
			// constant.
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
					"OCF",
					usageList01,
					name + "andMGF1", name + "/PSS",
					new CardExecutionSignAuthenticateParameterSpec(
							name
									+ "andMGF1",
							OCFDefaultAlgorithmFinder
									.getInstance()
									.find(name
											+ "andMGF1"),
							Boolean.FALSE,
							HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PSS))));
		} catch (Exception ex) {
			LOG.debug(ex);
		}
		try {
			String name = "SHA256hashedWithRSA";
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
					"OCF",
					usageList01,
					name + "andMGF1", name + "/PSS",
					new CardExecutionSignAuthenticateParameterSpec(
							"SHA256hashedWithRSAandMGF1",
							OCFDefaultAlgorithmFinder
									.getInstance()
									.find(name
											+ "andMGF1"),
							Boolean.FALSE,
							HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PSS))));
		} catch (Exception ex) {
			LOG.debug(ex);
		}
		try {
			String name = "SHA256withRSA";
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
					"OCF",
					usageList01,
					name, name + "/PKCS1",
					new CardExecutionSignAuthenticateParameterSpec(
							name,
							OCFDefaultAlgorithmFinder
									.getInstance()
									.find(name),
							Boolean.TRUE,
							HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5))));
		} catch (Exception ex) {
			LOG.debug(ex);
		}
		try {
			String name = "SHA256hashedWithRSA";
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
					"OCF",
					usageList01,
					name, name + "/PKCS1",
					new CardExecutionSignAuthenticateParameterSpec(
							name,
							OCFDefaultAlgorithmFinder
									.getInstance()
									.find(name),
							Boolean.TRUE,
							HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5))));
		} catch (Exception ex) {
			LOG.debug(ex);
		}

		return listKeyAlgorithms01;
	}

	/**
	 * Any status word other than TRANSPORT_STATE counts as initialized, including error statuses.
	 * Failures to reach the card surface as the declared exceptions.
	 */
	@Override
	protected final synchronized boolean isKeyInitialized(CardChannel _channel,
			OCFCertificateInfo _info)
	throws RetryCounterExpiredException, ResponseCodeException,
			CardTerminalException, InvalidCardChannelException {
		ResponseAPDU res = getPinState(_channel, _info);
		int errorCode = res.sw();
		if (errorCode == TRANSPORT_STATE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Maps the PIN-state status word. TRANSPORT_STATE throws NotYetInitializedException and
	 * PASSWORD_COUNTER_EXPIRED throws RetryCounterExpiredException. A 0x63Cx status returns x,
	 * except that x = 0 also throws RetryCounterExpiredException, and every other status,
	 * including NO_ERROR, returns -1.
	 */
	@Override
	protected final int getRetryCount(CardChannel _channel,
			OCFCertificateInfo _info)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		selectForPin(_info, _channel);
		final String pinName = getPinNameForInfo(_info);
		ResponseAPDU res;
		res = getPinState(_channel, _info);
		final String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// 0x63Cx: verification counter, x = remaining tries
		if ((res.sw() & 0xfff0) != 0x63C0) {
			LOG.debug("RC RESULT : " + message);
		}
		int errorCode = res.sw();
		if (errorCode == TRANSPORT_STATE) {
			throw new NotYetInitializedException(pinName, errorCode, message);
		} else if (errorCode == PASSWORD_COUNTER_EXPIRED) {
			throw new RetryCounterExpiredException(pinName, errorCode, message);
		} else if ((errorCode != NO_ERROR)
				&& ((errorCode & 0xfff0) == 0x63C0)) {
			// Example: 0x63C3 - 0x63C0 = 3 tries left. The mask on the line above keeps x within 0
			// to 15.
			final int retryCount = (errorCode - 0x63C0);
			if (retryCount == 0) {
				throw new RetryCounterExpiredException(pinName, errorCode,
						message);
			}
			return retryCount;
		}
		return -1;
	}

	/**
	 * Selects the directory for the PIN, then sends the retry-counter query with its class byte
	 * replaced by 0x80. A null response is turned into ResponseCodeException, so callers always
	 * get a response object to read sw() from.
	 */
	private ResponseAPDU getPinState(CardChannel cardChannel,
			OCFCertificateInfo info) throws InvalidCardChannelException,
			CardTerminalException, ResponseCodeException {
		selectForPin(info, cardChannel);
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info
				.getPinID());

		byte[] cb = cmd.getBytes();
		cb[0] = (byte) 0x80;
		// The APDU is rebuilt from the modified array so that the command actually sent carries
		// the new class byte.
		cmd = new CommandAPDU(cb);

		LOG.debug("PS CMD : "
				+ HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("PS RESULT : "
				+ HexString.hexify(res.getBuffer(), false));
		return res;
	}

	@Override
	public final int getPasswordBlockLength(OCFCertificateInfo _info) {
		// In diesem Fall ist der Wert eigentlich egal, da man die maximale und
		// minimale Länge kennt.
		return 8;
	}

	@Override
	protected final byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
		// The base class's two-block PIN formatting is used, in line with the format-2 encoder and
		// 0xFF filler declared below.
		return get2BlockPin(_info, _pin);
	}

	@Override
	public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
		return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
	}

	@Override
	public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
		return (byte) 0xFF;
	}

	@Override
	public final Integer getMaxPINLengthInit(OCFCertificateInfo info) {
		// During initialization PIN.QES must be exactly 5 characters long, because minimum and
		// maximum are both 5. Other PINs get null here, with no initialization-specific bound.
		return info.getPinID() == (byte) 0x81
				? Integer.valueOf(5) : null;
	}

	@Override
	public final Integer getMinPINLengthInit(OCFCertificateInfo info) {
		return info.getPinID() == (byte) 0x81
				? Integer.valueOf(5) : null;
	}

	@Override
	public final int getMinPINLength(OCFCertificateInfo info) {
		// Outside initialization every PIN, whatever its reference, must be 6 to 12 characters
		// long.
		return 6;
	}

	@Override
	public final int getMaxPINLength(OCFCertificateInfo info) {
		return 12;
	}

	@Override
	protected final GovCS.ResultObject authentify(CardChannel _channel,
			OCFCertificateInfo _info,
			byte[] _hashValue, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException,
			CardTerminalException, ResponseCodeException,
			OperationCancelledException {
		// Authentication runs the same card signing command as signing and relies on the directory
		// having been selected first.
		selectForPin(_info, _channel);
		return super.signHash(_channel, _info, _hashValue, _hashAlgorithm,
				algorithmParameters);
	}

	/**
	 * Synchronized on the instance, so each signing attempt runs alone; signHashServer locks the
	 * same monitor again, which Java allows. Because && binds tighter than ||, the condition
	 * groups exactly into the two cases the comment names.
	 */
	@Override
	public final synchronized GovCS.ResultObject signHash(
			OCFCertificateInfo _info,
			byte[] _hashValue, char[] _pin, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException,
			RetryCounterExpiredException,
			NotYetInitializedException, CardTerminalException,
			OperationCancelledException {

		/*
		 * Server sign is used in two cases:
		 *    1.) staple signatures are enabled and supported by the card
		 *    2.) a multi sign card is used in a server environment
		 */
		if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign()
				|| (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign()))) {
			// Settings are read on every call, so toggling them at runtime switches the path for
			// the next signature.
			return signHashServer(_info, _hashValue, _pin, _hashAlgorithm,
					algorithmParameters);
		} else {
			return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
		}
	}

	private synchronized GovCS.ResultObject signHashServer(OCFCertificateInfo _info,
			byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
					throws ResponseCodeException, WrongPinException,
					RetryCounterExpiredException,
					NotYetInitializedException, CardTerminalException,
					OperationCancelledException {
		// indexOf compares names with equals, so matching is case-sensitive: "SHA256" passes and
		// "sha256" fails. The check runs before any card access.
		if (this.getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0) {
			throw new ResponseCodeException(0xFFFF,
					"hash algorithm not supported by card: " + _hashAlgorithm,
					new NoSuchAlgorithmException("OperationCancelledException"));
		}

		ProgressSession session = new ProgressSession(2);
		// The finally block of signHashServerInt advances the session to this step count whichever
		// path the signing took.
		session.setStepCount(6);
		session.setProgressMessage("init sign hash operation");
		if (progressSessionListener != null) {
			progressSessionListener.progressSessionWillStart(session);
			progressSessionListener.progressSessionStarted(session);
		}

		CardChannelManager cm = new CardChannelManager();
		try {
			cm.init(this, true, false);
			// Tells the counter methods whether this call started the card transaction.
			final boolean localTransaction = cm.isTransactionLocallyStarted();

			// Check
			try {
				// If the counter limit is already reached, the card is reset on a freshly
				// allocated channel and the exception goes to the caller before any signing.
				checkSignCounter(null, localTransaction);
			} catch (MaxSignatureCountReachedException ex) {
				cm.allocate();
				this.resetCard(cm.getCardChannel());
				throw ex;
			}

			// The object handed in is what signHashServerInt's catch blocks modify and return when
			// the card fails unexpectedly.
			GovCS.ResultObject ro = new GovCS.ResultObject();
			ro = signHashServerInt(_info, _hashValue, _pin, _hashAlgorithm, session, ro, algorithmParameters);
			// The counter advances only after a successful signature. If that step hits the limit,
			// the card is reset but the signature just made is still returned.
			if (ro.getResultCode() == NO_ERROR) {
				// Increase
				try {
					increaseAndCheckSignCounter(null, localTransaction);
				} catch (MaxSignatureCountReachedException ex) {
					cm.allocate();
					this.resetCard(cm.getCardChannel());
				}
			}
			return ro;
		} finally {
			// Runs on every exit, including the rethrow above.
			cm.destroy();
		}
	}

	/**
	 * Builds an extended-length decipher command: header 00 2A 80 86, a zero byte plus a two-byte
	 * Lc, then the padding indicator and the ciphertext, and finally a two-byte Le. Example: 256
	 * ciphertext bytes give len 257 (0x0101) and an array of 4 + 3 + 1 + 256 + 2 = 266 bytes.
	 */
	@Override
	protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes,
			byte _paddingIndicator,
			AlgorithmParameters algorithmParameters) {
		int index = 0;
		byte[] store;
		// The 10 extra bytes are 4 header bytes, 3 length bytes, the indicator byte and 2 Le
		// bytes.
		store = new byte[10 + _encryptedBytes.length];
		store[index++] = (byte) 0x00;
		store[index++] = (byte) 0x2A;
		store[index++] = (byte) 0x80;
		store[index++] = (byte) 0x86;
		store[index++] = (byte) 0;
		int len = _encryptedBytes.length + 1; // plus padding indicator byte
		store[index++] = (byte) ((len >> 8) & 0xFF);
		store[index++] = (byte) ((len >> 0) & 0xFF);
		store[index++] = _paddingIndicator;
		System.arraycopy(_encryptedBytes, 0, store, index,
				_encryptedBytes.length);
		index += _encryptedBytes.length;
		// Le 0x01 0x00 asks for up to 256 response bytes in extended form.
		store[index++] = 0x01;

		store[index++] = (byte) (0x00);
		return new CommandAPDU(store);
	}

	/**
	 * Builds the MANAGE SECURITY ENVIRONMENT data. For signing and authentication it is tag 0x84
	 * with the key ID, then tag 0x89 with the algorithm ID. For decryption it is only the 0x84 key
	 * reference, with the P2 for encryption operations. Any other type gives null.
	 */
	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException,
			CardTerminalException,
			ResponseCodeException {
		switch (_type) {
		case SE_SIGN_HASH:
		case SE_AUTHENTIFY:
			// signature / authentication environment
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x84);
				data.write(_info.getKeyID().getID().length);
				data.write(_info.getKeyID().getID());
				// Default algorithm bytes, used when the parameters carry no algorithm ID or when
				// a CardExecutionSignAuthenticateParameterSpec cannot be obtained from them.
				byte[] algorithm = new byte[] { 0x13, 0x33, 0x30 };
				try {
					CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters
							.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
					// If the key ID is the single byte 0x81 and no algorithm ID is supplied, the
					// data would be 84 01 81 89 03 13 33 30.
					if (parameterSpec.getAlgorithmID() != null) {
						algorithm = parameterSpec.getAlgorithmID();
					}
				} catch (InvalidParameterSpecException ex) {
					LOG.debug(ex);
				}
				data.write(0x89);
				data.write(algorithm.length);
				data.write(algorithm);
				return APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
						MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
						data.toByteArray());
			} catch (IOException ex) {
				LOG.debug(ex);
			}
			// Reached only when writing to the byte stream throws IOException, and it yields null.
			return null;
		case SE_DECRYPT:
			// decryption environment
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(0x84);
			data.write(_info.getKeyID().getID().length);
			data.write(_info.getKeyID().getID(), 0, _info.getKeyID().getID().length);
			return APDUCommands.createManageSecurityEnvironmentCommand(
					MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
					MSE_P2_ENCRYPTION_OPERATION,
					data.toByteArray());
		}
		return null;
	}

	@Override
	protected final boolean usesASN1HeaderWithAuthentify() {
		return true;
	}

	@Override
	protected final boolean usesASN1HeaderWithSignHash() {
		return true;
	}

	/**
	 * Opens its own channel and selects the directory unless the channel state already fits. It
	 * installs the signing environment and then signs. A failed environment setup returns its
	 * result at once; a 0x6982 response leads to one round of PIN verification and another
	 * attempt.
	 */
	private GovCS.ResultObject signHashServerInt(
			OCFCertificateInfo _info, byte[] _hashValue,
			char[] _pin, String _hashAlgorithm, ProgressSession session,
			GovCS.ResultObject ro, AlgorithmParameters algorithmParameters)
					throws WrongPinException, RetryCounterExpiredException,
					NotYetInitializedException,
					ResponseCodeException, PinInputCancelledException,
					PinInputTooShortException, PinInputTooLongException,
					PinInputTimeoutException, OperationCancelledException {
		CardChannelManager cardChannelManager = new CardChannelManager();
		CardChannel channel = null;
		try {
			fireProgressEvent(session, "get connection to the device");
			channel = cardChannelManager.init(this);
			fireProgressEvent(session, "select application on card");
			// Selection is skipped when checkChannelState reports that the channel already fits
			// this certificate info.
			if (!checkChannelState(channel, _info)) {
				selectForPin(_info, channel);
			}
			boolean loop = true;
			boolean reverified = false;
			fireProgressEvent(session,
					"install corresponding security environment");
			ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH,
					_hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro
						.getResultCode()));
				return ro;
			}
			// Repeats once when the card answers 0x6982. That pass verifies the PIN and installs the
			// environment again before retrying, and any other status or a second 0x6982 ends the
			// loop and is returned unchanged.
			while (loop) {
				fireProgressEvent(session, "sign the given hash value");
				ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
				// 0x6982: security status not satisfied, PIN must be verified
				if (ro.getResultCode() == 0x6982 && !reverified) {
					reverified = true;
					// The cached channel state is cleared before verification because selectFile
					// below selects again.
					resetChannelState(channel);
					try {
						checkSignCounter(channel, false);
					} catch (MaxSignatureCountReachedException ex) {
						// the counter limit is not enforced here
					}
					// The PIN's file is selected before VERIFY so the PIN reference is resolved in
					// the right directory.
					selectFile(channel, _info, false);
					fireProgressEvent(session,
							"verify the corresponding password");
					// A failed verification can also arrive as one of the PIN exceptions, which
					// the catch blocks below pass on unchanged.
					ro.setResultCode(verifyPassword(channel, _info, _pin));
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands
								.getVerifyErrorMsg(
										ro.getResultCode()));
						return ro;
					}
					fireProgressEvent(session,
							"install corresponding security environment");
					// The environment is installed again after verification before the loop
					// repeats the signing command.
					ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH,
							_hashAlgorithm, algorithmParameters);
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands
								.getManageSecurityEnvironmentErrorMsg(
										ro.getResultCode()));
						return ro;
					}
					loop = true;
				} else {
					fireProgressEvent(session, "operation finished!");
					loop = false;
				}
			}
			return ro;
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
			return ro;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
			return ro;
		} finally {
			// The channel is released first; then, when a listener exists, the session is stepped
			// up to its step count and the stop events fire.
			cardChannelManager.destroy();
			if (progressSessionListener != null) {
				while (session.getCurrentStep() != session.getStepCount()) {
					session.increaseCurrentStep();
				}
				session.setProgressMessage("done!");
				progressSessionListener.progressSessionWillStop(session);
				progressSessionListener.progressSessionStopped(session);
			}
		}
	}
}
