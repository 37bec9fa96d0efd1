/*
 * Models one smart card profile on top of CardOS50. createCardInt builds a tree of applications,
 * files, PINs and keys with fixed IDs, and the overrides supply PIN limits, hash names, algorithm
 * providers and signing APDUs. The constructor flags steer the result: multiSign drops the card
 * holder PIN and the decryption and authentication applications, and it renames or repaths some
 * certificate files. stapleSign and tokenLabel shape the staple-sign answers and issuer detection.
 * Each key gets an AlgorithmProvider built from DefaultBaseAlgorithmProviderBuilder lists, and at
 * signing time createMSECommand and createSignHashCommand pick the se byte and the short or
 * extended command form.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * All state is final and set once in the constructor, so an instance answers the same way for its
 * lifetime, apart from what GovCS.isStapleSign returns.
 */
public class CardOS50DRV2 extends CardOS50 {

	/**
	 * Returned as both the minimum and the maximum PIN length for initialisation, so an initial
	 * PIN must have length exactly 6.
	 */
	private static final Integer INIT_LENGTH = Integer.valueOf(6);

	private static final Log LOG = LogFactory.getLog(CardOS50DRV2.class);

	/**
	 * Codes handed to DefaultBaseAlgorithmProviderBuilder together with the hash names in
	 * createDefaultAlgorithmProviderSignature. This one goes with SHA256 and PKCS#1 v1.5, and the
	 * three PSS codes go with SHA256, SHA384 and SHA512.
	 */
	private static final String SEID_SHA256_RSA_PKCS1_5 = "04";

	private static final String SEID_SHA256_RSA_PSS = "09";

	private static final String SEID_SHA384_RSA_PSS = "0a";

	private static final String SEID_SHA512_RSA_PSS = "0b";

	private final String displayName;

	/**
	 * Holds the issuerConstant argument. getIssuerConstant returns it, and readIssuerFromATR
	 * searches for it in the token info text.
	 */
	private final String tokenLabel;

	/**
	 * When true, staple signing is on whatever GovCS says, and the staple sign counter is 100.
	 */
	private final boolean stapleSign;

	/**
	 * When true, createCardInt leaves out the card holder PIN and the decryption and
	 * authentication applications, and createDataApp and createSignApp switch certificate names
	 * and paths.
	 */
	private final boolean multiSign;

	private final boolean issuerReadRequired;

	/**
	 * Only cardType reaches the superclass; the other arguments go into final fields, with
	 * issuerConstant stored as tokenLabel.
	 */
	public CardOS50DRV2(String displayName, String issuerConstant,
			boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType,
			boolean issuerReadRequired) {
		super(cardType);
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

	/**
	 * True when the constructor flag is set; otherwise GovCS.isStapleSign decides for this
	 * instance.
	 */
	@Override
	public boolean isStapleSign() {
		return this.stapleSign || GovCS.isStapleSign(this);
	}

	@Override
	protected final boolean isIssuerReadRequired() {
		return this.issuerReadRequired;
	}

	@Override
	protected String getIssuerConstant() {
		return tokenLabel;
	}

	/**
	 * The issuer is looked up in the token info string that the superclass reads from the card,
	 * not in an ATR. If that string contains tokenLabel, tokenLabel is returned; otherwise null is
	 * returned, including when nothing was read. For example, with tokenLabel "X", a token info of
	 * "abcXdef" yields "X".
	 */
	@Override
	protected final String readIssuerFromATR(CardChannel _channel) {
		String readPKCS15TokenInfoString = super
				.readPKCS15TokenInfoFromCard(_channel);
		LOG.debug("EF.TokenInfo: " + readPKCS15TokenInfoString);
		if (readPKCS15TokenInfoString != null
				&& readPKCS15TokenInfoString.contains(tokenLabel))
			return tokenLabel;
		return null;
	}

	/**
	 * Three outcomes: the constructor flag gives 100; without it, staple signing enabled through
	 * GovCS gives MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; otherwise the result is null.
	 */
	@Override
	public final Integer getStapleSignCounter() {
		return this.stapleSign ? Integer.valueOf(100) : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES
				: null;
	}

	/**
	 * Builds the whole object tree for one card in one slot. Only the card ID is new on each call,
	 * taken from CARD_OBJECT_REGISTRY. Every other ID is a fixed constant: 1000000 for the MF,
	 * 1000001 to 1000004 for applications, 2000001 and 2000002 for PINs, 3000001 to 3000007 for
	 * files and 4000001 to 4000003 for keys.
	 */
	@Override
	protected Card createCardInt(Terminal terminal, int pSlotID) {
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000000L;

		// The MF entry uses the same reference as directory and file; the card holder PIN and the
		// MF application both point at it.
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		// This card holder PIN lists keys 4000002 (decryption) and 4000003 (authentication). Its ID
		// is passed as the PIN of both the decryption and the authentication applications.
		long idOfPin = 2000001L;
		byte pinID = 1;
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
				idOfMFApplication, terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance(), pinID,
				new long[] { 4000002L, 4000003L });

		// The data and signature applications are built in every mode; the other two only when
		// multiSign is false, so they stay null otherwise.
		CardApplication applicationData = createDataApp(terminal, pSlotID,
				idOfCard, idOfMFApplication);
		CardApplication applicationSign = createSignApp(terminal, pSlotID,
				idOfCard, idOfMFApplication);
		CardApplication applicationEncDec = null;
		CardApplication applicationAut = null;
		if (!this.multiSign) {
			applicationEncDec = createEncDecApp(terminal, pSlotID, idOfCard,
					idOfMFApplication, idOfPin);
			applicationAut = createAutApp(terminal, pSlotID, idOfCard,
					idOfMFApplication, idOfPin);
		}

		// In multiSign mode the card holder PIN, though built above, is not put into this manager,
		// so the MF holds only the data and signature applications.
		CardObjectManager mfManager = new CardObjectManagerImpl(
				idOfMFApplication);
		mfManager.putApplication(applicationData);
		mfManager.putApplication(applicationSign);
		if (!this.multiSign) {
			mfManager.putApplication(applicationEncDec);
			mfManager.putApplication(applicationAut);
			mfManager.putPin(pin);
		}

		// idOfMFApplication appears both as this application's ID and in the argument position
		// where the child applications also pass the MF ID.
		CardApplication mfApplication = new CardApplicationImpl(
				"MF",
				idOfMFApplication,
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
				fileEntryMF,
				mfManager,
				idOfCard,
				idOfMFApplication,
				terminal.getID(),
				pSlotID,
				this,
				CardObjectRegistryImpl.getInstance());

		// The card name is the display name, a dash and the card ID, so a display name of "Card"
		// with ID 7 gives "Card-7".
		Card card = new CardImpl(getDisplayName() + "-"
				+ String.valueOf(idOfCard), idOfCard,
				getCardTypeEnum().getType(), super.getCard(), mfApplication,
				terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance());

		return card;
	}

	/**
	 * Builds the application holding root and CA certificates, addressed by absolute paths. No
	 * file is tied to a PIN or key, so those IDs are -1; the first two are marked ROOT and the
	 * third CA. In multiSign mode the three files keep their paths but are named "dummy",
	 * "cerSigRCA" and "cerEncDecAutRCA" instead of "cerSigRCA", "cerEncDecAutRCA" and
	 * "cerEncDecAutCA", so lookups by name reach different files.
	 */
	private CardApplication createDataApp(Terminal terminal, int pSlotID,
			long idOfCard, long idOfMFApplication) {
		long idOfApplication = 1000001L;

		long idOfFile01 = 3000001L;
		long idOfFile02 = 3000002L;
		long idOfFile03 = 3000003L;

		FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
				"501543057402");
		FileReference refEncDecAutCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
				"501543057401");
		FileReference refCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044304");

		FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA,
				refSigCerRCA);
		FileEntry fileEntryEncDecAutCerRCA = new FileEntry(
				refEncDecAutCerRCA, refEncDecAutCerRCA);
		FileEntry fileEntryEncDecAutCerCA = new FileEntry(refCerCA, refCerCA);

		OCFCertificateInfo infoSigRCA = new OCFCertificateInfo(idOfCard, -1L,
				idOfFile01, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
		OCFCertificateInfo infoEncDecAutRCA = new OCFCertificateInfo(idOfCard,
				-1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.ROOT, null,
				null);
		OCFCertificateInfo infoEncDecAutCerCA = new OCFCertificateInfo(
				idOfCard, -1L, idOfFile03, -1L,
				OCFCertificateInfo.ChainEntry.CA, null, null);

		CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK,
				this.multiSign ? "dummy" : "cerSigRCA", idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntrySigCerRCA, idOfCard, idOfApplication,
				terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance(), -1L,
				infoSigRCA);
		
		CardFile fileEncDecAutCerRCA = new CardFileImpl(Disposeable.NO_LOCK,
				this.multiSign ? "cerSigRCA" : "cerEncDecAutRCA", idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryEncDecAutCerRCA, idOfCard, idOfApplication,
				terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance(), -1L,
				infoEncDecAutRCA);
		
		CardFile fileEncDecAutCerCA = new CardFileImpl(Disposeable.NO_LOCK,
				this.multiSign ? "cerEncDecAutRCA" : "cerEncDecAutCA",
				idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryEncDecAutCerCA, idOfCard, idOfApplication,
				terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance(), -1L,
				infoEncDecAutCerCA);
		
		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		// The application's own file entry is the one of the second certificate file.
		CardApplication applicationApp = new CardApplicationImpl("50154305",
				idOfApplication,
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
				fileEntryEncDecAutCerRCA, managerApp, idOfCard,
				idOfMFApplication, terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance());

		applicationApp.putFile(fileSigCerRCA);
		applicationApp.putFile(fileEncDecAutCerRCA);
		applicationApp.putFile(fileEncDecAutCerCA);

		return applicationApp;
	}

	/**
	 * Unlike the other builders it is protected, so a subclass can override it. It builds the
	 * signature application, selected by name, with a certificate, a CA certificate, signature PIN
	 * 2000002 and key 4000001 on key reference 09. The PIN lists only that key, and the key
	 * records that PIN, certificate file 3000004 and the certificate info, which ties the three
	 * together.
	 */
	protected CardApplication createSignApp(Terminal terminal, int pSlotID,
			long idOfCard, long idOfMFApplication) {
		long idOfApplication = 1000002L;

		long idOfPin01 = 2000002L;

		long idOfFile01 = 3000004L;
		long idOfFile02 = 3000005L;

		long idOfKey01 = 4000001L;

		KeyID k01 = new KeyID("09");

		byte pinID = -127;

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME,
				"D2 76 00 00 66 01");
		FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
		// In multiSign mode the CA certificate path ends in 02 instead of 05. That path is the one
		// createAutApp uses for its certificate, and createAutApp is not called in that mode.
		FileReference refCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
				this.multiSign ? "501543044302" : "501543044305");

		FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);
		FileEntry fileEntryCerCA = new FileEntry(dirRefApp, refCerCA);

		OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null,null);
		OCFCertificateInfo infoCerCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null,null);

		CardFile fileCer = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerSig",
				idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryCer, idOfCard, idOfApplication, terminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(),
				idOfKey01, infoCer);
		CardFile fileCerCA = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerSigCA",
				idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryCerCA, idOfCard, idOfApplication, terminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(),
				-1L, infoCerCA);

		CardPin pin = new CardPinImpl(
				Disposeable.NO_LOCK,
				"Signature PIN",
				idOfPin01,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntryCer,
				idOfCard,
				idOfApplication,
				terminal.getID(),
				pSlotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				pinID,
				new long[] { idOfKey01 });
		// The key type combines DEFAULT_SIGNATURE and SIGNATURE through TypedTypeEnum.BIT.
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
				"SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] {
								CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE
										.getType(),
								CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
				fileEntryCer, idOfCard, idOfApplication, terminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(),
				infoCer, idOfFile01, idOfPin01, k01);
		// Attaches the PSS and PKCS#1 v1.5 signing list built by
		// createDefaultAlgorithmProviderSignature.
		key01.setAlgorithmProvider(createDefaultAlgorithmProviderSignature());

		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl("1fff",
				idOfApplication, TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE
								.getType() }), fileEntryCer, managerApp,
						idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this,
						CardObjectRegistryImpl.getInstance());
		applicationApp.putFile(fileCer);
		applicationApp.putFile(fileCerCA);
		applicationApp.putPin(pin);
		applicationApp.putKey(key01);

		return applicationApp;
	}

	/**
	 * Builds the encryption and decryption application around key 4000002 on key reference 03 and
	 * its certificate. The application has no PIN of its own; the key and certificate info record
	 * the card holder PIN ID passed in, which createCardInt registers at MF level.
	 */
	private CardApplication createEncDecApp(Terminal terminal, int pSlotID,
			long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplication = 1000003L;

		long idOfFile01 = 3000006L;

		long idOfKey01 = 4000002L;

		KeyID k = new KeyID("03");

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B03");
		FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303");

		FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

		OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard,
				idOfPinCH, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER,null, null);

		CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK,
				"cerEncDec", idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntryCer, idOfCard, idOfApplication, terminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(),
				idOfKey01, infoCer);

		// The key is typed for all four of default decryption, default encryption, decryption and
		// encryption.
		CardKey key = new CardKeyImpl(Disposeable.NO_LOCK,
				"EncryptionKey/DecryptionKey", idOfKey01,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }),
				fileEntryCer, idOfCard, idOfApplication, terminal.getID(),
				pSlotID, this, CardObjectRegistryImpl.getInstance(),
				infoCer, idOfFile01, idOfPinCH, k);
		key.setAlgorithmProvider(createDefaultAlgorithmProviderDecryption());

		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl(
				"501550724B03", idOfApplication,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.DECRYPTION
								.getType(),
						CardApplication.CardApplicationTypeEnum.ENCRYPTION
								.getType() }), fileEntryCer, managerApp,
				idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance());

		applicationApp.putFile(fileCer);
		applicationApp.putKey(key);

		return applicationApp;
	}

	/**
	 * Builds the authentication application around key 4000003 on key reference 02, again tied to
	 * the card holder PIN passed in. The key is also typed for authentication by decryption.
	 */
	private CardApplication createAutApp(Terminal terminal, int pSlotID,
			long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplication = 1000004L;

		long idOfFile01 = 3000007L;

		long idOfKey01 = 4000003L;

		KeyID k = new KeyID("02");

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B02");
		FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044302");

		FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

		OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null,null);

		CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK,"cerAut", idOfFile01,CardFile.CardFileTypeEnum.TRANSPARENT.getType(),fileEntryCer, idOfCard, idOfApplication, terminal.getID(),pSlotID, this, CardObjectRegistryImpl.getInstance(),idOfKey01);

		CardKey key = new CardKeyImpl(
				Disposeable.NO_LOCK,
				"AuthenticationKey",
				idOfKey01,
				TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] {
								CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION
										.getType(),
								CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
								CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION
										.getType() }), fileEntryCer, idOfCard,
				idOfApplication, terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance(), infoCer,
				idOfFile01, idOfPinCH, k);
		// Attaches the PKCS#1 v1.5 list from createDefaultAlgorithmProviderAuthentication, usable
		// for authentication and signature.
		key.setAlgorithmProvider(createDefaultAlgorithmProviderAuthentication());

		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl(
				"501550724B01",
				idOfApplication,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }),
				fileEntryCer, managerApp, idOfCard, idOfMFApplication,
				terminal.getID(), pSlotID, this,
				CardObjectRegistryImpl.getInstance());

		applicationApp.putFile(fileCer);
		applicationApp.putKey(key);

		return applicationApp;
	}

	/**
	 * Offers one algorithm, RSA/ECB/PKCS1Padding for CIPHER use. Its parameter spec carries an
	 * rsaEncryption AlgorithmIdentifier with NULL parameters and the URI the finder gives for that
	 * name. An exception while building it is only logged at debug level, and the provider is then
	 * created from an empty list.
	 */
	private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryption() {
		List<UsageRelated.Usage> usageList01 = Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.CIPHER });
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

		OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder
				.getInstance();
		try {
			listKeyAlgorithms01
					.add(new Algorithm(
							"OCF",
							usageList01,
							"RSA/ECB/PKCS1Padding",
							"RSA/PKCS1",
							new CardExecutionDecryptRSAParameterSpec(
									"RSA/ECB/PKCS1Padding",
									new AlgorithmIdentifier(
											PKCSObjectIdentifiers.rsaEncryption,
											DERNull.INSTANCE), finder
											.findURI("RSA/ECB/PKCS1Padding"),
									null, null)));
		} catch (Exception e) {
			LOG.debug(e);
		}
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Offers RSA-PSS with SHA256, SHA512 and SHA384 and RSA PKCS#1 v1.5 with SHA256, each with its
	 * code constant, for SIGNATURE use only. Both builder calls share one try block, so an
	 * exception from the PSS call also skips the PKCS#1 entry. If only the PKCS#1 call fails, the
	 * PSS entries already added still go into the provider.
	 */
	private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignature() {
		List<UsageRelated.Usage> usageList01 = Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.SIGNATURE });
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
		try {
			// The three lists are matched by position, pairing each hash with its
			// SEID_*_RSA_PSS constant.
			listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder
					.createSignatureAuthenticationRSAPSSAlgorithms(
							Arrays.asList(new String[] { "SHA256", "SHA512",
									"SHA384" }),
									Arrays.asList(new Boolean[] {
											Boolean.FALSE, Boolean.FALSE,
											Boolean.FALSE }),
											Arrays.asList(new String[] {
													SEID_SHA256_RSA_PSS, SEID_SHA512_RSA_PSS, SEID_SHA384_RSA_PSS }), usageList01));

			listKeyAlgorithms01
					.addAll(DefaultBaseAlgorithmProviderBuilder
							.createSignatureAuthenticationRSAPKCS1Algorithms(
									Arrays.asList(new String[] { "SHA256" }),
									Arrays.asList(new Boolean[] { Boolean.TRUE }),
									Arrays.asList(new String[] { SEID_SHA256_RSA_PKCS1_5 }), usageList01));
		} catch (Exception e) {
			LOG.debug(e);
		}

		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Offers RSA PKCS#1 v1.5 with SHA256, SHA384 and SHA512 for both AUTHENTICATION and SIGNATURE
	 * use. Unlike the signature key, no code is given for any of them, so that list holds null in
	 * every position.
	 */
	private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderAuthentication() {
		List<UsageRelated.Usage> usageList01 = Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.AUTHENTICATION, UsageRelated.Usage.SIGNATURE });
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
		try {
			listKeyAlgorithms01
					.addAll(DefaultBaseAlgorithmProviderBuilder
							.createSignatureAuthenticationRSAPKCS1Algorithms(
									Arrays.asList(new String[] { "SHA256", "SHA384",
											"SHA512" }),
											Arrays.asList(new Boolean[] {
													Boolean.FALSE, Boolean.FALSE,
													Boolean.FALSE }),
													Arrays.asList(new String[] { null, null,
															null }), usageList01));
		} catch (Exception e) {
			LOG.debug(e);
		}

		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Minimum and maximum are both INIT_LENGTH, so initialisation accepts only length 6, while the
	 * other bounds below are 6 and 12.
	 */
	@Override
	public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
		return INIT_LENGTH;
	}

	@Override
	public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
		return INIT_LENGTH;
	}

	/**
	 * Both password block methods return -1 for every certificate, whatever _info holds.
	 */
	@Override
	public final int getPasswordBlockLength(OCFCertificateInfo _info) {
		return -1;
	}

	/**
	 * Every PIN on this card uses ENCODER_T50, whatever the certificate.
	 */
	@Override
	public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
		return PinEncoder.ENCODER_T50;
	}

	@Override
	public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
		return -1;
	}

	@Override
	public final int getMinPINLength(OCFCertificateInfo info) {
		return 6;
	}

	@Override
	public final int getMaxPINLength(OCFCertificateInfo info) {
		return 12;
	}

	/**
	 * Encryption certificates get an empty list; any other usage gets SHA384, SHA512 and SHA256,
	 * in that order. _info must not be null, since getUsage is called on it.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(
			OCFCertificateInfo _info) {
		List<String> c = new ArrayList<>();
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			c.add("SHA384");
			c.add("SHA512");
			c.add("SHA256");
		}
		return c;
	}

	/**
	 * Only SE_SIGN_HASH is handled here, and every other type goes to the superclass. For signing,
	 * se starts at 4 and is replaced by the algorithm ID from the
	 * CardExecutionSignAuthenticateParameterSpec when that ID is exactly one byte. An ID of {0x0a}
	 * gives 0x0a, while a null, empty or two-byte ID keeps 4. se is then passed with MSE_P1_RESET
	 * to APDUCommands.
	 */
	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
					ResponseCodeException {
		switch (_type) {
		case SE_SIGN_HASH:
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(-124);
				data.write(_info.getKeyID().getID().length);
				data.write(_info.getKeyID().getID());
				byte se = 4;
				try {
					CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters
							.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);

					byte[] algorithmID = parameterSpec.getAlgorithmID();

					if ((algorithmID != null) && (algorithmID.length == 1))
						se = algorithmID[0];
				} catch (InvalidParameterSpecException e) {
					LOG.debug(e);
				}
				
				return APDUCommands
						.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se,
								null);
			} catch (IOException ex) {
				LOG.debug(ex);
				throw new ResponseCodeException(27270, "MSE failed");
			}
		}
		return super.createMSECommand(_channel, _info, _type, _hashAlgorithm,
				algorithmParameters);
	}

	// Extended-length PSO: COMPUTE DIGITAL SIGNATURE for input of 256 bytes or more
	protected final CommandAPDU createAuthentifyCommand2(byte[] _hashValue) {
		// In this class it is called only from createSignHashCommand, which passes inputs of at
		// least 256 bytes, and it copies the input into the data field unchanged.
		int blockSize = _hashValue.length;
		// The buffer is the 7-byte header, the input bytes and the 2-byte Le, so for 256 bytes it
		// is 7 + 256 + 2 = 265. The input fills the data field exactly, so the 0xFF fill never
		// reaches the card.
		byte[] store = new byte[7 + blockSize + 2];
		Arrays.fill(store, (byte) -1);
		int i = 0;
		// The four header bytes are 0x00 0x2A 0x9E 0x9A, the hex form of 0, 42, -98 and -102.
		store[(i++)] = 0;
		store[(i++)] = 42;
		store[(i++)] = -98;
		store[(i++)] = -102;
		// This zero byte marks the ISO 7816-4 extended length form, in which Lc takes two more
		// bytes and Le takes two bytes at the end.
		store[(i++)] = 0;
		// Lc is written big-endian over two bytes: 256 gives 0x01 0x00. It is the length of the
		// copied input.
		store[(i++)] = (byte) (blockSize >> 8 & 0xFF);
		store[(i++)] = (byte) (blockSize >> 0 & 0xFF);
		System.arraycopy(_hashValue, 0, store, i, _hashValue.length);
		i += _hashValue.length;
		int resultLength = blockSize;
		// Le asks for as many response bytes as the input has, in the same two-byte form as Lc.
		store[(i++)] = (byte) (resultLength >> 8 & 0xFF);
		store[(i++)] = (byte) (resultLength >> 0 & 0xFF);

		return new CommandAPDU(store);
	}

	/**
	 * Inputs of 256 bytes or more, such as a 2048-bit RSA block, take the extended form. A null or
	 * shorter input, such as a 32-byte SHA256 hash, goes to the superclass.
	 */
	@Override
	protected final CommandAPDU createSignHashCommand(byte[] _hashValue,
			AlgorithmParameters algorithmParameters) {
		if ((_hashValue != null) && (_hashValue.length >= 256))
			return createAuthentifyCommand2(_hashValue);
		return super.createSignHashCommand(_hashValue, algorithmParameters);
	}

}
