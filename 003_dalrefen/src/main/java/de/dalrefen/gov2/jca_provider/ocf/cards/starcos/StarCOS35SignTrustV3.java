/*
 * StarCOS 3.5 card profile that describes a card with a PIN in the master file (MF) and two
 * applications, and supplies the fixed PIN, hash and staple-signature settings the provider asks
 * for. createCardInt builds the in-memory object tree once per inserted card: an MF application
 * holding PIN.CH plus the QES application (own PIN, four files, one signature key) and a second
 * application (two certificate chains, an authentication key and a decryption key, both tied to
 * PIN.CH). The numeric object IDs are hard-coded and cross-referenced between the builder methods,
 * so they must stay unique and consistent. readIssuerFromATR can extend the issuer string with a
 * value read from EF.KEYD, and always leaves the MF selected afterwards.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StarCOS 3.5 card profile for SignTrust V3 cards with a QES application and an authentication/encryption
 * application.
 */
public class StarCOS35SignTrustV3 extends StarCOS35 {

	/**
	 * Password ID of PIN.CH, used both for the MF PIN object and to find its record in EF.KEYD of
	 * the MF.
	 */
	private static final byte		PINID_CH							= (byte) 0x06;

	/**
	 * Key name shared by the QES signature key object; kept as a constant so other code can
	 * compare against it.
	 */
	private static final String		NAME_QES_SIGNATURE_KEY				= "QESSignatureKey";

	/**
	 * Password ID of the QES PIN, used for the QES application PIN and for the EF.KEYD lookup in
	 * DF.QES.
	 */
	private static final byte		PINID_QES1							= (byte) 0x81;

	/**
	 * AID of the second application; it serves both as the select-by-name reference and as that
	 * application's name.
	 */
	private static final String		AID_EA								= "a000000167455349474e";

	/**
	 * Required PIN length during initialisation; returned as both minimum and maximum, so exactly
	 * 5 characters are accepted.
	 */
	private static final Integer	INIT_LENGTH							= 5;

	private static final Log		LOG									= LogFactory.getLog(StarCOS35SignTrustV3.class);

	/**
	 * Caller-supplied name, also the prefix of every card object name built in createCardInt.
	 */
	private final String			displayName;
	
	/**
	 * Holds the issuer constant given to the constructor and is returned by getIssuerConstant.
	 */
	private final String			tokenLabel;
	
	/**
	 * When true, getStapleSignCounter reports 100 regardless of what GovCS reports.
	 */
	private final boolean			stapleSign;
	
	private final boolean			multiSign;

	private final boolean			issuerReadRequired;

	/*
	 * Issuer read from the ATR for which the SSEC of the QES password is appended.
	 */
	public static final String		ISSUER_CONSTANT						= "5a 0d 64 20 90 02 10";

	/**
	 * The Constructor
	 * 
	 * @param displayName
	 *            The Display Name
	 * @param issuerConstant
	 *            The issuer constant of the card
	 */
	public StarCOS35SignTrustV3(final String displayName, final String issuerConstant,
			final boolean stapleSign, final boolean multiSign, final Card.CardTypeEnum cardType, final boolean issuerReadRequired) {
		// Passes one byte pattern to the StarCOS35 constructor; all other constructor arguments
		// are stored unchanged.
		super(cardType, new String[] { "80 59 53 69 67 6e 74 72 75 73 74 81 05" });
		this.displayName = displayName;
		this.tokenLabel = issuerConstant;
		this.stapleSign = stapleSign;
		this.multiSign = multiSign;
		this.issuerReadRequired = issuerReadRequired;
	}

	@Override
	public final String getDisplayName() {
		return this.displayName;
	}

	@Override
	public final boolean isMultiSign() {
		return this.multiSign;
	}

	@Override
	public boolean isStapleSign() {
		// True when enabled by the constructor flag or when GovCS reports staple signing for this
		// profile.
		return stapleSign || GovCS.isStapleSign(this);
	}

	@Override
	protected final boolean isIssuerReadRequired() {
		return this.issuerReadRequired;
	}

	@Override
	protected String getIssuerConstant() {
		return this.tokenLabel;
	}
	
	/*
	 * For the known issuer the SSEC of the QES password record in EF.KEYD is appended to the issuer.
	 */
	@Override
	protected final String readIssuerFromATR(final CardChannel _channel) {
		// The SSEC suffix is only attempted when the base issuer string equals ISSUER_CONSTANT
		// exactly, so spacing and case must match what the superclass produces.
		final String ret = super.readIssuerFromATR(_channel);
		if (ISSUER_CONSTANT.equals(ret)) {
			try {
				// EF.KEYD is selected as child file 0013 of the current directory, first in the MF
				// and later again inside DF.QES.
				this.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0013"));
				// The PIN.CH record is only logged; a null result is tolerated because
				// logLifeCycle returns early on null.
				final ASN1 mfPinCHRecord = this.findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_CH), null);
				logLifeCycle("PIN.CH", "MF", mfPinCHRecord);
				// Switches into DF.QES by name so the second 0013 selection reads that DF's own
				// EF.KEYD.
				this.selectSubDirectory(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01"));
				this.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0013"));
				final ASN1 dfPinQESRecord = this.findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_QES1), null);
				if (dfPinQESRecord != null) {										
					logLifeCycle("PIN.CH", "DF.QES", dfPinQESRecord);
					final ASN1 ssec = getASN1Child(dfPinQESRecord, SSEC_PATH);
					if (ssec != null) {
						LOG.debug("SSEC for password of QES:\n" + HexUtil.dump(ssec.getEncoded()));
						// Appends the SSEC value as hex after a single space, e.g. ret followed by
						// " " and the hexified bytes; the finally block still reselects the MF
						// before this value is returned.
						return ret + " " + HexUtil.hexify(ssec.getValue());
					}
				}
			} catch (final Exception e) {
				// Any card error keeps the unmodified issuer string; the failure is only logged at
				// debug level.
				LOG.debug("failed reading EF.KEYD of MF/DF.QES for PIN.CH or PIN.QES: " + e.getMessage(), e);
			} finally {
				try {
					// Reselecting the MF on every path means later commands start from the MF
					// instead of DF.QES or EF.KEYD.
					this.selectMasterFile(_channel);
				} catch (final Exception e) {
					LOG.debug("select MF failed: " + e.getMessage(), e);
				}
			}
		} 
		// Reached when the issuer differs from ISSUER_CONSTANT, when the QES record or its SSEC is
		// absent, or after an exception.
		return ret;
	}

	/**
	 * Debug-only dump of a password record from EF.KEYD and of its child tagged 0x8a; the first
	 * byte of that value is logged as active when it equals 5.
	 */
	private static void logLifeCycle(final String pinName, final String dfName, final ASN1 pwdRecord) {
		if (pwdRecord == null) {
			return;
		}
		LOG.debug("EF.KEYD of "+dfName+" for PINID of " + pinName + ":\n" + HexUtil.dump(pwdRecord.getEncoded())); 
		final ASN1 lifeCycle = getASN1Child(pwdRecord, (byte) 0x8a);
		if (lifeCycle != null) {
			final byte[] lifeCycleValue = lifeCycle.getValue();
			LOG.debug("lifeCycle " + pinName + " (active: "+(5 == lifeCycleValue[0])+"): " + HexUtil.hexify(lifeCycleValue));
		}
	}

	@Override
	public final Integer getStapleSignCounter() {
		// Three cases: constructor flag set gives 100; otherwise GovCS staple signing gives
		// MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; otherwise null.
		return this.stapleSign ? Integer.valueOf(100) :	(isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null);
	}

	@Override
	protected final Card createCardInt(final Terminal pTerminal, final int pSlotID) {
		// Only the card ID comes from the registry; all application, PIN, file and key IDs below
		// are fixed per card.
		final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		final long idOfMFApplication = 1000000;
		final long idOfPinCH = 2000001;
		final byte pinID = PINID_CH;
		final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		// PIN.CH lives in the MF and lists 4000002 and 4000003, the IDs of the authentication and
		// decryption keys created in createEAApp.
		final CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH, CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntryMF, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
				pinID, new long[] { 4000002, 4000003 });
		final CardApplication applicationQES = this.createQESApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);
		// PIN.CH's ID is handed over so the second application's keys and certificate infos refer
		// back to the MF PIN.
		final CardApplication applicationESIGN = this.createEAApp(pTerminal, pSlotID, idOfCard, idOfMFApplication, idOfPinCH);
		final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		mfManager.putApplication(applicationQES);
		mfManager.putApplication(applicationESIGN);
		mfManager.putPin(pinCH);
		// The MF application passes its own ID also as the parent application ID.
		final CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
				CardApplication.CardApplicationTypeEnum.MF.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication,
				pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
		// Card name is displayName plus "-" plus the registry ID, e.g. display name "Card" with ID
		// 7 gives "Card-7".
		final Card card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
				this.cardType.getType(), super.getCard(), mfApplication, pTerminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance());
		return card;
	}

	/**
	 * Builds the second application with two chains of user, CA and root certificate files: c500,
	 * c508, c50e for authentication and c200, c208, c20e for decryption. IDs 3000005 to 3000010
	 * and 4000002 to 4000003 must not collide with the QES application's IDs.
	 */
	protected CardApplication createEAApp(final Terminal pTerminal, final int pSlotID, final long idOfCard,
			final long idOfMFApplication, final long idOfPinCH) {
		final String aid = AID_EA;
		final long idOfApplication = 1000002;
		final long idOfFile01 = 3000005;
		final long idOfFile02 = 3000006;
		final long idOfFile03 = 3000007;
		final long idOfFile04 = 3000008;
		final long idOfFile05 = 3000009;
		final long idOfFile06 = 3000010;
		final long idOfKey01 = 4000002;
		final long idOfKey02 = 4000003;
		final KeyID k01 = new KeyID("86");
		final KeyID k02 = new KeyID("93");
		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
		final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
		final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		final FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c508");
		final FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
		final FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c50e");
		final FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
		final FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
		final FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
		final FileReference cerRef05 = new FileReference(SELECT_P1_CHILD_FILE, "c208");
		final FileEntry fileEntry05 = new FileEntry(dirRefApp, cerRef05);
		final FileReference cerRef06 = new FileReference(SELECT_P1_CHILD_FILE, "c20e");
		final FileEntry fileEntry06 = new FileEntry(dirRefApp, cerRef06);
		// User certificate infos carry the PIN and key IDs; CA and root infos use -1 for both
		// because no key or PIN belongs to them.
		final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER, null, null);
		final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L,
				OCFCertificateInfo.ChainEntry.CA, null, null);
		final OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L,
				OCFCertificateInfo.ChainEntry.ROOT, null, null);
		final OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey02,
				OCFCertificateInfo.ChainEntry.USER, null, null);
		final OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, -1L, idOfFile05, -1L,
				OCFCertificateInfo.ChainEntry.CA, null, null);
		final OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, -1L, idOfFile06, -1L,
				OCFCertificateInfo.ChainEntry.ROOT, null, null);
		// User certificate files receive their key ID, while CA and root files receive -1 plus
		// their certificate info instead.
		final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
		final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "caAut", idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
		final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "rcaAut", idOfFile03,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
		final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile04,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
		final CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "caEnc", idOfFile05,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info05);
		final CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "rcaEnc", idOfFile06,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info06);
		// The authentication key has four type bits combined into one value and is linked to its
		// certificate file and to PIN.CH.
		final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType() }), fileEntry01,
				idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), info01,
				idOfFile01, idOfPinCH, k01);
		// Algorithms are limited to signature and authentication usage for this key.
		final AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Arrays.asList(UsageRelated.Usage.SIGNATURE, UsageRelated.Usage.AUTHENTICATION));
		key01.setAlgorithmProvider(algorithmProvider01);

		// The decryption key points to the second user certificate file (c200) and is also
		// protected by PIN.CH.
		final CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "DecryptionKey", idOfKey02,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType() }),
				fileEntry04, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), info04,
				idOfFile04, idOfPinCH, k02);
		final AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultAlgorithmProviderDecryption();
		key02.setAlgorithmProvider(algorithmProvider02);

		final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		// The application type combines signature, authentication and decryption bits; its parent
		// is the MF application.
		final CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication,
			TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType() }), fileEntry03, managerApp, idOfCard, idOfMFApplication,
			pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		applicationApp.putFile(file03);
		applicationApp.putFile(file04);
		applicationApp.putFile(file05);
		applicationApp.putFile(file06);
		applicationApp.putKey(key01);
		applicationApp.putKey(key02);
		return applicationApp;
	}

	/**
	 * Builds DF.QES with its own Signatur-PIN (ID 2000002) guarding the single qualified signature
	 * key 4000001, plus the user, CA and root certificates and a further file at c100.
	 */
	private CardApplication createQESApp(final Terminal pTerminal, final int pSlotID, final long idOfCard,
			final long idOfMFApplication) {
		final String aid = "d27600006601";
		final long idOfApplication = 1000001;
		final long idOfPin01 = 2000002;
		final long idOfFile01 = 3000001;
		final long idOfFile02 = 3000002;
		final long idOfFile03 = 3000003;
		final long idOfFile04 = 3000004;
		final long idOfKey01 = 4000001;
		final KeyID k01 = new KeyID("84");
		final byte pinID01 = PINID_QES1;
		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
		final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		final FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c008");
		final FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
		final FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c00e");
		final FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
		final FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c100");
		final FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
		final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER, null, null);
		final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L,
				OCFCertificateInfo.ChainEntry.CA, null, null);
		final OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L,
				OCFCertificateInfo.ChainEntry.ROOT, null, null);
		// The QES PIN lists only key 4000001, so entering it unlocks just the qualified signature
		// key.
		final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance(), pinID01, new long[] { idOfKey01 });
		final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,"cerQES", idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
		final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "caQES", idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
		final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "rcaQES", idOfFile03,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
		final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer", idOfFile04,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, pTerminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L);
		// This constructor variant links the key to its certificate file, to the c100 file and to
		// the QES PIN through ID arrays.
		final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY, idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplication,
				pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), info01, new long[] { idOfFile01 },
				new long[] { idOfFile04 }, new long[] { idOfPin01 }, k01);
		
		// Only signature usage is configured for the QES key, unlike the authentication key which
		// also allows authentication.
		final AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Arrays.asList(UsageRelated.Usage.SIGNATURE));
		key01.setAlgorithmProvider(algorithmProvider01);

		final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		final CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication,
			TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01, managerApp, idOfCard, idOfMFApplication,
			pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
		applicationApp.putPin(pin01);
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		applicationApp.putFile(file03);
		applicationApp.putFile(file04);
		applicationApp.putKey(key01);
		return applicationApp;
	}

	@Override
	public final Integer getMaxPINLengthInit(final OCFCertificateInfo _info) {
		// Initialisation PIN length is fixed at 5 for every certificate info.
		return INIT_LENGTH;
	}

	@Override
	public final Integer getMinPINLengthInit(final OCFCertificateInfo _info) {
		return INIT_LENGTH;
	}

	@Override
	public final int getPasswordBlockLength(final OCFCertificateInfo _info) {
		// Password block length is 8 bytes whatever certificate info is given.
		return 8;
	}

	@Override
	protected byte[] getPaddedPIN(final OCFCertificateInfo _info, final char[] _pin) {
		// Padding is delegated to the encoder that getPinEncoder returns for the same info.
		return getPinEncoder(_info).encode(_pin);
	}

	@Override
	public final PinEncoder getPinEncoder(final OCFCertificateInfo _info) {
		// Every PIN on this profile uses the same format 2 PIN block encoder.
		return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
	}
	
	@Override
	public final byte getPasswordBlockFiller(final OCFCertificateInfo _info) {
		return (byte) 0xff;
	}

	@Override
	public final int getMinPINLength(final OCFCertificateInfo info) {
		// Regular PIN length range is 6 to 12, separate from the fixed initialisation length.
		return 6;
	}

	@Override
	public final int getMaxPINLength(final OCFCertificateInfo info) {
		return 12;
	}

	/**
	 * Returns a new list on each call; _info must not be null.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo _info) {
		final List<String> c = new ArrayList<String>();
		// Encryption certificates get an empty list; all others get five SHA names in this order,
		// with SHA256 last.
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			c.add("SHA1");
			c.add("SHA224");
			c.add("SHA384");
			c.add("SHA512");
			c.add("SHA256");
		}
		return c;
	}

}
