/*
 * Builds the in-memory model of one smart card and supplies its card-specific APDU handling on top
 * of GovCS. createCardInt assembles a fixed tree: a master-file application that holds one PIN and
 * five child applications (signature, decryption, authentication and two certificate-only ones).
 * Each child carries its files, keys and certificate infos, and all of them are linked by fixed
 * numeric IDs plus a fresh card ID. createCertificateInfos gives the directory paths, certificate
 * paths, key IDs and key references that readCertificate, selectFile and selectFileFile use to
 * reach data on the card. The remaining overrides shape signing, decryption and PIN verification.
 * Several checks are bypassed because isMultiSign returns true here, and the PIN-length getters
 * prefer values that pinDataUtil reads in analizeCardTerminal.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.PKCS15PinDataUtil;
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

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Kartenunterstuetzung fuer die BfA-Berlin-Karte auf Siemens CardOS v4.3.
 */
public class Siemensv43 extends GovCS {

	/**
	 * Shared logger for every instance; the APDU methods below write each command and response
	 * buffer to it at debug level.
	 */
	private static final Log log = LogFactory.getLog(Siemensv43.class);
	
	/**
	 * Historical bytes that identify this card type; they are parsed once, and getHistoricals
	 * hands out this same array instance.
	 */
	private static final byte[] HISTORICALS = HexString
			.parseHexString("c8 04");
	/**
	 * Package-visible so code in the same package can compare against it; getIssuerConstant
	 * returns it unchanged.
	 */
	static final String EF_GDO_ISSUER_CONSTANT = "5a 0e d2 76 42 66 41";

	/**
	 * Created with this instance so the helper can talk to the card through it; it holds PIN
	 * length data only after analizeCardTerminal calls readPKCS15PinData.
	 */
	private final PKCS15PinDataUtil pinDataUtil = new PKCS15PinDataUtil(this);

	/**
	 * Overrides the GovCS hook so the base class checks the issuer against this card's constant.
	 */
	@Override
	protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	}

	/**
	 * Returns the shared array itself, not a copy.
	 */
	protected byte[] getHistoricals() {
		return HISTORICALS;
	}

	/**
	 * Arrays.equals treats two null arrays as equal and a single null as unequal, so a null
	 * argument here yields false because HISTORICALS is not null.
	 */
	protected boolean historicalsEquals(byte[] _historicals) {
		return Arrays.equals(getHistoricals(), _historicals);
	}

	
	/**
	 * Builds the object tree bottom-up: PIN and child applications first, then the MF manager that
	 * holds them, then the MF application, then the card. Only the card ID comes from the
	 * registry; every other ID is a constant, so two cards share object IDs and are told apart by
	 * idOfCard.
	 */
	protected Card createCardInt(Terminal t, int slotId) {

		// A new ID is drawn on every call, so calling this twice for the same slot yields two
		// distinct card objects.
		final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		// Serves both as the MF application's own ID and as the parent ID passed to every child
		// application.
		final long idOfMFApplication = 1000000;

		// fuer MF ---
		final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		// The MF uses the same reference as both directory and file entry, because the PIN it
		// holds lives directly in the master file.
		final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		
// MF-Appl. ---------------------------------------------
		final long idOfPin = 2000001;
		// Reference 0x01 matches the key reference that createCertificateInfos gives the
		// decryption and authentication entries, while the signature PIN uses 0x81.
		final byte pinID = 0x01;
		// MF App enthält nur eine PIN
		CardPin pin = new CardPinImpl(
				Disposeable.NO_LOCK, 
				"Authentisierungs-/Verschlüsselungs-PIN",
				idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntryMF, idOfCard,
				idOfMFApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance(),
				pinID,
				new long[]{4000003} // Verschluesselungs-Schlüssel
		);
	
// SIGN-Appl ---------------------------------------------
		final CardApplication applicationSIGN;
		// Each create method receives the MF PIN ID 2000001. The decryption and authentication
		// keys link to it, whereas the signature application builds its own PIN 2000002.
		applicationSIGN = createSignApp(t, slotId, idOfCard, idOfMFApplication, idOfPin);

// ENC-Appl ---------------------------------------------
		CardApplication applicationENC;
		// The returned application holds no PIN object of its own; its key refers to the MF PIN by
		// ID.
		applicationENC = createEncDecApp(t, slotId, idOfCard, idOfMFApplication, idOfPin);
		
// Auth-Appl ----------------
		CardApplication applicationAUT;
		// Like the decryption application, this one relies on the MF PIN for access to its key.
		applicationAUT = createAutApp(t, slotId, idOfCard, idOfMFApplication, idOfPin);
		
// Data-Appl ----------------
		CardApplication applicationData;
		// Certificate-only application: its files carry CA certificate infos and no key or PIN.
		applicationData = createDataApp(t, slotId, idOfCard, idOfMFApplication, idOfPin);
		
// DrvData-Appl ----------------
		CardApplication drvApplicationData;
		// Built the same way as the data application, but over a second pair of certificate files.
		drvApplicationData = createDrvDataApp(t, slotId, idOfCard, idOfMFApplication, idOfPin);
		
// Setze die Apps in den MF ein
		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		
		// Child applications are registered under the MF manager, whose ID is the MF application
		// ID, so lookups by parent find them there.
		mfManager.putApplication(applicationSIGN);
		mfManager.putApplication(applicationENC);
		mfManager.putApplication(applicationAUT);
		mfManager.putApplication(applicationData);
		mfManager.putApplication(drvApplicationData);
		
		// Setze die MF-Pin ein
		mfManager.putPin(pin);
		
		// Both the application ID and its parent ID are idOfMFApplication, which marks this as the
		// root of the tree.
		final CardApplication mfApplication = new CardApplicationImpl(
				"MF", idOfMFApplication, 
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), 
				fileEntryMF, mfManager, idOfCard, idOfMFApplication, t.getID(),
				slotId, this, CardObjectRegistryImpl.getInstance());
		// Now create the card
		final Card c = new CardImpl(this.getDisplayName()+"-"+String.valueOf(idOfCard),
				idOfCard,
				getCardTypeEnum().getType(),
				super.getCard(),
				mfApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance());

		// The card name is the display name plus "-" and the card ID, for example a display name
		// followed by "-7" for card ID 7.
		return c;
	}

	/**
	 * Signaturapplikation 1FFF mit zwei Signaturschlüsseln und eigener Signatur-PIN.
	 */
	private CardApplication createSignApp(Terminal t, int slotId, final long idOfCard,
			final long idOfMFApplication, long idOfPinCH) {
		// IDs here are fixed constants that must stay unique across all create methods; the PIN,
		// file and key ranges start at 2000000, 3000000 and 4000000.
		final long idOfApplication = 1000001;
		// The signature PIN gets its own ID instead of idOfPinCH, and both keys below point to it.
		final long idOfPin = 2000002;
		final long idOfFile01 = 3000001;
		final long idOfFile02 = 3000002;
		final long idOfKey01 = 4000001;
		final long idOfKey02 = 4000002;
		// Key ID 02 goes with the first key and certificate path ending 4303; key ID 01 goes with
		// the second, ending 43f1. This pairing matches the first two entries of
		// createCertificateInfos.
		final KeyID k01 = new KeyID("02");
		final KeyID k02 = new KeyID("01");
		// Key reference 0x81 matches the value given to both signature entries in
		// createCertificateInfos.
		final byte pinID = (byte) 0x81;

		// Both certificate entries share this application directory, so selecting either key
		// context selects the same directory.
		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff");
		final FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303");
		FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		final FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "5015430443f1");
		FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

     //EF_C_01
		OCFCertificateInfo info01 = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				idOfPin,
				idOfFile01, // ID Ref Signatur.
				idOfKey01, // ID von Sig.Key
				OCFCertificateInfo.ChainEntry.USER, 
				null, // GDO
				null); // Card Object Manager
		// Second user certificate info, identical to info01 except for the file and key it links.
		OCFCertificateInfo info02 = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				idOfPin,
				idOfFile02, // ID Ref Signatur.
				idOfKey02, // ID von Sig.Key
				OCFCertificateInfo.ChainEntry.USER, 
				null, // GDO
				null); // Card Object Manager
		// A transparent EF whose last argument links it to the key that owns the certificate.
		CardFile file01 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerSig1", // Dateien im
							// PKCS#15-Sinne
				idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry01, // CAO
				idOfCard, idOfApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey01 // ID von Sig.Key
		);
		CardFile file02 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerSig2", // Dateien im
							// PKCS#15-Sinne
				idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry02, // CAO
				idOfCard, idOfApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey02 // ID von Sig.Key
		);
		
        // The PIN is anchored on the first file entry and lists both signature keys, so verifying
        // it unlocks either key.
        CardPin pin = new CardPinImpl(
				Disposeable.NO_LOCK, 
				"Signatur-PIN",
				idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntry01, idOfCard,
				idOfApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance(),
				pinID, // PIN Ref
				new long[] { idOfKey01, idOfKey02 } 
		);
		// 1. Key
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
				"SignatureKey1", idOfKey01, TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] {
								CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
								CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
				fileEntry01, idOfCard, idOfApplication, t.getID(), slotId,
				this, CardObjectRegistryImpl.getInstance(),
				info01,
				idOfFile01,	// CardFile-ID
				idOfPin, k01);
		// Unlike key01, this key has only the plain SIGNATURE type, so lookups for the default
		// signature key find key01.
		CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK,
				"SignatureKey2", idOfKey02, TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[]{
								CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
				fileEntry02, idOfCard, idOfApplication, t.getID(), slotId,
				this,
				CardObjectRegistryImpl.getInstance(),
				info02,
				idOfFile02,	// CardFile-ID
				idOfPin, k02);
		
		// Each application gets its own manager keyed by its own ID; the put calls below fill it
		// through the application.
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

		// Anchored on fileEntry01 and parented to the MF application ID.
		CardApplication applicationApp = new CardApplicationImpl(
				"1fff", 
				idOfApplication, 
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
						}), 
				fileEntry01, 
				managerApp, 
				idOfCard,
				idOfMFApplication, 
				t.getID(),
				slotId, 
				this, 
				CardObjectRegistryImpl.getInstance());

		// Files, PIN and keys are only registered here; none of these calls reads from the card.
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		
		applicationApp.putPin(pin);

		applicationApp.putKey(key01);
		applicationApp.putKey(key02);

		// Returned to createCardInt, which places it under the MF manager.
		return applicationApp;
	}

	/**
	 * Builds the decryption/encryption application: one certificate file and one key with ID 02.
	 * The key is guarded by the MF PIN passed in as idOfPinCH, and that PIN in turn lists this
	 * key's ID 4000003.
	 */
	private CardApplication createEncDecApp(Terminal t, int slotId, final long idOfCard,
			final long idOfMFApplication, long idOfPinCH) {
		// ID 1000002 follows the signature application's 1000001; changing it would break the key
		// list of the MF PIN only if idOfKey changed too.
		final long idOfApplication = 1000002;
		final long idOfFile = 3000003;
		final long idOfKey = 4000003;
		// Same key ID as the first signature key but in a different directory, so the directory in
		// fileEntry tells the two apart.
		final KeyID k = new KeyID("02");
		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B02");
		final FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044302");
		// The directory and certificate paths here match the third entry of
		// createCertificateInfos.
		FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);

		// EF_C_02
		OCFCertificateInfo info = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				idOfPinCH,
				idOfFile, // ID Ref Signatur.
				idOfKey, // ID von Sig.Key
				OCFCertificateInfo.ChainEntry.USER, 
				null, // GDO
				null); // Card Object Manager

		// Transparent certificate file linked to the key below through idOfKey.
		CardFile file = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerEncDec", // Dateien im PKCS#15-Sinne
				idOfFile, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry, // CAO
				idOfCard, idOfApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey
		);

		// 1. Key
		CardKey key = new CardKeyImpl(Disposeable.NO_LOCK,
				"EncryptionKey/DecryptionKey",
				idOfKey,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), 
						CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }),
				fileEntry, 
				idOfCard, 
				idOfApplication, 
				t.getID(),
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance(),
				info,
				idOfFile,
				idOfPinCH, 
				k);

		// Per-application manager, as in createSignApp.
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

		// The application name repeats the directory path, and its type combines the decryption
		// and encryption flags with the same BIT combination used for the key.
		CardApplication applicationApp = new CardApplicationImpl(
				"501550724B02", 
				idOfApplication, 
				TypedType.TypedTypeEnum.BIT
					.combineTypes(new Type[] {
							CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
							CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
							}), 
				fileEntry, 
				managerApp, 
				idOfCard,
				idOfMFApplication, 
				t.getID(), 
				slotId, 
				this, 
				CardObjectRegistryImpl.getInstance());

		// No PIN is put here, so PIN lookups for this key go through the ID idOfPinCH given to the
		// key.
		applicationApp.putFile(file);

		applicationApp.putKey(key);
				
		return applicationApp;
	}

	/**
	 * Builds the authentication application: one certificate file and key ID 01, guarded by the MF
	 * PIN ID passed in. Its paths match the fourth entry of createCertificateInfos.
	 */
	private CardApplication createAutApp(Terminal t, int slotId, final long idOfCard,
			final long idOfMFApplication, long idOfPinCH) {
		// Next free application ID after the decryption application.
		final long idOfApplication = 1000003;
		final long idOfFile = 3000004;
		final long idOfKey = 4000004;
		final KeyID k = new KeyID("01");
		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01");
		final FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
		// The directory differs from the decryption application's directory only in the last byte,
		// and the key ID differs the same way (01 instead of 02).
		FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);

     //EF_C_01
		OCFCertificateInfo info = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				idOfPinCH,
				idOfFile, // ID Ref Signatur.
				idOfKey, // ID von Sig.Key
				OCFCertificateInfo.ChainEntry.USER, 
				null, // GDO
				null); // Card Object Manager

		// Certificate file for the authentication key, linked through idOfKey.
		CardFile file = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerAut", // Dateien im PKCS#15-Sinne
				idOfFile, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry, // CAO
				idOfCard, idOfApplication, t.getID(), slotId, this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey
		);
		
		// The key carries both AUTHENTICATION and AUTHENTICATION_BY_DECRYPTION, so lookups for
		// either usage find it.
		CardKey key = new CardKeyImpl(Disposeable.NO_LOCK,
				"AuthenticationKey",
				idOfKey,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), 
						CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), 
						CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()
						}),
				fileEntry, 
				idOfCard, 
				idOfApplication, 
				t.getID(),
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance(),
				info,
				idOfFile,
				idOfPinCH,
				k);

		// Per-application manager for the authentication objects.
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

		// The type holds only the AUTHENTICATION flag, even though the key carries three usage
		// types.
		CardApplication applicationApp = new CardApplicationImpl(
				"501550724B01", 
				idOfApplication, 
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), 
						}), 
				fileEntry, 
				managerApp, 
				idOfCard, 
				idOfMFApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance());

		// File and key are registered with no PIN object; the key refers to the MF PIN by ID.
		applicationApp.putFile(file);
		
		applicationApp.putKey(key);
		return applicationApp;
	}
	
	/**
	 * Builds a certificate-only application holding two CA certificate files; no key or PIN is
	 * created. The paths match the last two entries of createCertificateInfos.
	 */
	private CardApplication createDataApp(Terminal t, int slotId, final long idOfCard,
			final long idOfMFApplication, long idOfPinCH) {
		
		// Application ID 1000004; its files take 3000005 and 3000006.
		final long idOfApplication = 1000004;
		final long idOfFile01 = 3000005;
		final long idOfFile02 = 3000006;
		
		final FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057401");
		// With no separate key directory, the certificate path doubles as the directory in each
		// FileEntry.
		FileEntry fileEntry01 = new FileEntry(cerRef01, cerRef01);
		final FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057402");
		FileEntry fileEntry02 = new FileEntry(cerRef02, cerRef02);

     //EF_C_CA01, EF_C_CA02
		OCFCertificateInfo info01 = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				-1L,
				idOfFile01, // ID Ref Signatur.
				-1L, // ID von Sig.Key, keine ID
				OCFCertificateInfo.ChainEntry.CA, 
				null, // GDO
				null); // Card Object Manager
		// Same as info01, for the second CA file.
		OCFCertificateInfo info02 = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				-1L,
				idOfFile02, // ID Ref Signatur.
				-1L, // ID von Sig.Key, keine ID
				OCFCertificateInfo.ChainEntry.CA, 
				null, // GDO
				null); // Card Object Manager

		// This constructor form passes -1 for the key link and takes the certificate info
		// directly, because no CardKey holds it.
		CardFile file01 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerCA1", // Dateien im PKCS#15-Sinne
				idOfFile01, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry01, // CAO
				idOfCard, 
				idOfApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info01
		);
		// Second CA file, built the same way as the first.
		CardFile file02 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerCA2", // Dateien im PKCS#15-Sinne
				idOfFile02, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry02, // CAO
				idOfCard, 
				idOfApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info02
		);

		// Per-application manager for the two CA files.
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

		// The name is the shared path prefix of both files, and the application is anchored on the
		// first file's entry.
		CardApplication applicationApp = new CardApplicationImpl(
				"50154305", 
				idOfApplication, 
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
				fileEntry01, 
				managerApp, 
				idOfCard, 
				idOfMFApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance());

		// Only files are registered; there is no PIN or key in this application.
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);

		// Returned for placement under the MF.
		return applicationApp;
	}
	/**
	 * Drivers Entry
	 */
	private CardApplication createDrvDataApp(Terminal t, int slotId, final long idOfCard,
			final long idOfMFApplication, long idOfPinCH) {
		// Same structure as createDataApp over a different pair of CA certificate paths;
		// createCertificateInfos has no entries for these two paths.
		final long idOfApplication = 1000005;
		// File IDs 3000007 and 3000008 continue the file range after the data application.
		final long idOfFile01 = 3000007;
		final long idOfFile02 = 3000008;
		
		final FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044305");
		// The directory equals the file path, as in createDataApp.
		FileEntry fileEntry01 = new FileEntry(cerRef01, cerRef01);
		final FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044304");
		FileEntry fileEntry02 = new FileEntry(cerRef02, cerRef02);

     //EF_C_CA01, EF_C_CA02
		OCFCertificateInfo info01 = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				-1L,
				idOfFile01, // ID Ref Signatur.
				-1L, // ID von Sig.Key, keine ID
				OCFCertificateInfo.ChainEntry.CA, 
				null, // GDO
				null); // Card Object Manager
		// Second CA certificate info of this application.
		OCFCertificateInfo info02 = new OCFCertificateInfo(
				idOfCard,
				// PIN ID in certificate info:
				-1L,
				idOfFile02, // ID Ref Signatur.
				-1L, // ID von Sig.Key, keine ID
				OCFCertificateInfo.ChainEntry.CA, 
				null, // GDO
				null); // Card Object Manager

		// Certificate file without a key link, carrying its info directly.
		CardFile file01 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"drvCerCA1", // Dateien im PKCS#15-Sinne
				idOfFile01, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry01, // CAO
				idOfCard, 
				idOfApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info01
		);
		// Second certificate file, built like the first.
		CardFile file02 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"drvCerCA2", // Dateien im PKCS#15-Sinne
				idOfFile02, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry02, // CAO
				idOfCard, 
				idOfApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance(),
				-1L,
				info02
		);

		// Per-application manager for these files.
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

		// The name is the shared path prefix of both certificate paths.
		CardApplication applicationApp = new CardApplicationImpl(
				"50154304", 
				idOfApplication, 
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
				fileEntry01, 
				managerApp, 
				idOfCard, 
				idOfMFApplication, 
				t.getID(), 
				slotId, 
				this,
				CardObjectRegistryImpl.getInstance());

		// Both files are registered, and the first one anchors the application.
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);

		// Returned to createCardInt as the fifth child of the MF.
		return applicationApp;
	}
	/**
	 * Returns six entries in a fixed order: two signature certificates (key reference 0x81), the
	 * decryption and authentication certificates (0x01), then two CA certificates with no key ID
	 * and reference 0x00, whose directory equals the certificate path. A new array is built on
	 * each call.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {
		return new OCFCertificateInfo[] { 
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"), // EF for key Reference
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303"), // EF for certificate
						new KeyID("02"), 
						(byte)0x81, // KeyRef 
						OCFCertificateInfo.ChainEntry.USER), 
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"), // EF for key Reference
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "5015430443f1"), // EF for certificate
							new KeyID("01"), 
							(byte)0x81, // KeyRef 
							OCFCertificateInfo.ChainEntry.USER), 
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B02"), // EF for key Reference
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044302"), // EF for certificate
						new KeyID("02"), 
						(byte)0x01, 
						OCFCertificateInfo.ChainEntry.USER), 
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01"), // EF for key Reference
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301"), // EF for certificate
						new KeyID("01"), 
						(byte)0x01, 
						OCFCertificateInfo.ChainEntry.USER), 
				new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057401"), // EF for key Reference
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057401"), // EF for certificate
						null,
						(byte)0x00, 
						OCFCertificateInfo.ChainEntry.CA), 
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057402"),
						new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057402"),
						null, 
						(byte)0x00, 
						OCFCertificateInfo.ChainEntry.CA)

		};
	}

	/**
	 * Selects the certificate EF by its full path, then reads the whole selected file from offset
	 * 0.
	 */
	protected ResultObject readCertificate(CardChannel _channel,	OCFCertificateInfo _info)
			throws ResponseCodeException, CardTerminalException,
			InvalidCardChannelException 
	{
		// This must run first because readSelectedFile reads whatever file is currently selected
		// on the channel.
		selectFileFile(_channel, _info);
		// The result object carries the certificate bytes as read; no parsing happens here.
		return readSelectedFile(_channel, 0, GENERAL_READ_FULLY);
	}

	
	/**
	 * Selects the application by a fixed application ID, then selects the key directory from _info
	 * by absolute path, and finally records that state on the channel. The _selectFile argument
	 * does not change what is sent.
	 */
	protected void selectFile(CardChannel _channel, OCFCertificateInfo _info, boolean _selectFile)
			throws ResponseCodeException, CardTerminalException,
			InvalidCardChannelException 
	{
		// With isMultiSign returning true in this class, the skip depends only on the server
		// setting and on checkChannelState.
		if(isMultiSign())
		{
			if(OCFProvider.Settings.getInstance().isServerEnvironmentActive() )
			{
				// If the channel already records this info's state, both SELECTs are skipped.
				if(checkChannelState(_channel, _info))
					return;
			}
		}
		// Fixed application-selection APDU; only a missing response is checked here, not its
		// status word.
		CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00A4040C0CA000000063504B43532D3135"));
		log.debug("CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null)
			throw new ResponseCodeException(resources.getString("no_response"));
		log.debug("RES : " + HexString.hexify(res.getBuffer(), false));
		
		// The second SELECT goes by absolute path to the directory of _info, and its status word
		// must equal NO_ERROR.
		cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE, 
				SELECT_P2_NONE_REPLY, _info.getDirectory().reference,GENERAL_LC_UNUSED);
		log.debug("SELECT CMD : " + HexString.hexify(cmd.getBuffer(), false));
		res = _channel.sendCommandAPDU(cmd);
		if (res == null)
			throw new ResponseCodeException(resources.getString("no_response"));
		log.debug("SELECT RES : " + HexString.hexify(res.getBuffer(), false));
		
		// Any status other than NO_ERROR aborts the selection with the card's code and a matching
		// message, before the channel state is recorded.
		int err = res.sw();
		if (err != NO_ERROR)
			throw new ResponseCodeException(err, APDUCommands
					.getSelectErrorMsg(err));

		// Records the selection only after success, so a failed select leaves the previous
		// recorded state in place.
		super.setChannelState(_channel, _info);
	}

	
	/**
	 * Builds a SELECT-by-path APDU for the certificate file of _info. For the six-byte path
	 * 501543044303 the command is 11 bytes: 00 a4 08 0c 06 plus the path.
	 */
	protected void selectFileFile(CardChannel _channel, OCFCertificateInfo _info)
			throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		// The path is taken from the file reference, not the directory used by selectFile.
		byte[] path=_info.getFile().reference;
		// The array holds five header bytes plus the path; Lc is a single byte, so the path must
		// not exceed 255 bytes.
		byte[] store = new byte[5 + path.length];
		// Class-byte
		store[0] = (byte)0x00;
		// instruction: SELECT
		store[1] = (byte)0xa4;
		// P1: select by path
		store[2] = (byte)0x08;
		// With no response data requested, only the status word is checked below.
		store[3] = (byte)0x0c; // P2: no response data
		// length
		store[4] = (byte) path.length;
		// The path bytes start right after the Lc byte at index 5.
		System.arraycopy(path, 0, store, 5, path.length);

		// The APDU is sent as built, with no Le byte.
		CommandAPDU cmd = new CommandAPDU(store);
		
		log.debug("SELECT CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null)
			throw new ResponseCodeException(resources.getString("no_response"));
		log.debug("SELECT RES : " + HexString.hexify(res.getBuffer(), false));
		
		// Any status other than NO_ERROR throws before the channel state is updated.
		int err = res.sw();
		if (err != NO_ERROR)
			throw new ResponseCodeException(err, APDUCommands
					.getSelectErrorMsg(err));

		// Records the file selection on the channel just as selectFile does, so later
		// checkChannelState calls see it.
		super.setChannelState(_channel, _info);
	}
	
	/**
	 * Returns true at once because isMultiSign is true in this class. Otherwise it reads up to 127
	 * bytes from a fixed EF and takes a status text whose offset depends on the certificate's key
	 * usage. It then restores the key context with selectFile and compares the text with "EX".
	 */
	protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info)
			throws RetryCounterExpiredException, ResponseCodeException,
			CardTerminalException, InvalidCardChannelException 
	{
		// With this class's isMultiSign, no APDU below is sent.
		if(isMultiSign())
			return true;
		CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE,
				SELECT_P2_NONE_REPLY, HexString.parseHexString("50157470"), GENERAL_LC_UNUSED);
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null)
			throw new ResponseCodeException(resources.getString("no_response"));

		// Reads from offset 0, 127 bytes. Only a missing response is checked, not the status word.
		cmd = APDUCommands.createReadBinaryCommand(0, 127);
		res = _channel.sendCommandAPDU(cmd);
		if (res == null)
			throw new ResponseCodeException(resources.getString("no_response"));

		// By default five bytes from index 1; for a certificate with none of the first four key
		// usage bits, these five bytes are what gets compared.
		String s = new String(res.getBuffer(), 1, 5);
		// X509Certificate.getKeyUsage indices are 0 digitalSignature, 1 nonRepudiation, 2
		// keyEncipherment and 3 dataEncipherment.
		boolean[] ku = _info.getX509Certificate().getKeyUsage();
		// For signature or encipherment usage the two bytes at index 1 are used; for
		// nonRepudiation alone, the two bytes at index 3.
		if (ku[0] || ku[2] || ku[3])
			s = new String(res.getBuffer(), 1, 2);
		else if (ku[1])
			s = new String(res.getBuffer(), 3, 2);

		// The fixed EF select above changed the current directory, so the key directory is
		// selected again before the caller continues.
		selectFile(_channel, _info, true);

		return "EX".equals(s);
	}

	/**
	 * Die mFIN hat keine Zählerfunktion!
	 */
	protected int getRetryCount(CardChannel _channel,OCFCertificateInfo _info) 	throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// No APDU is sent; -1 tells callers that no retry count is available.
		return -1;
	}

	/**
	 * Reports every PIN as initialized without card access while isMultiSign returns true, which
	 * it does in this class.
	 */
	protected synchronized boolean isInitialized(CardChannel _channel,
			CardPin _pin) throws RetryCounterExpiredException,
			ResponseCodeException, CardTerminalException,
			InvalidCardChannelException {
		if(isMultiSign())
			return true;
		return super.isInitialized(_channel, _pin);
	}

	/**
	 * Im Gegensatz zur allgemeinen Implementierung wird die Retry-Anzahl
	 * hier nicht ausgewertet
	 */
	protected int evaluateVerifyPasswordResultCode(
			String pinName , int retry, int _resultcode)			
			throws WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, OperationCancelledException
	{
		// The base class checks the code first and may throw on its own; only if it returns does
		// the check below run.
		super.evaluateVerifyPasswordResultCode(pinName , retry, _resultcode);

        // A code of exactly 0x6300 becomes a WrongPinException whose message states that the
        // remaining tries are unknown; other non-zero codes are returned to the caller.
        if (_resultcode != NO_ERROR) {
        	String errorMessage = ("Verifikation fehlgeschlagen. Die Anzahl der verbleibenden Versuche kann nicht ermittelt werden.");
            if ((_resultcode) == 0x6300)
                throw new WrongPinException(pinName , _resultcode, errorMessage);
        }
        return _resultcode;
	}

	/* Der Hash wird ohne ASN.1-DigestInfo-Header signiert */
	@Override
	protected boolean usesASN1HeaderWithSignHash() {
		// The hash bytes are signed as they are, with no DigestInfo prefix added.
		return false;
	}

	/**
	 * Returns a new list on each call: ["SHA1"] for any usage except ENC, and an empty list for
	 * ENC.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		List<String> c = new ArrayList<String>();
		if(_info.getUsage()!=OCFCertificateInfo.Usage.ENC)
			c.add("SHA1");
		return c;
	}
	
	/**
	 * Sends an MSE reset APDU first, then returns, unsent, an MSE SET command whose data is tag
	 * 0x84, the key ID length and the key ID. For a one-byte key ID 02 the data is 84 01 02.
	 * _type, the hash name and the parameters do not change the result.
	 */
	@Override
	protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
		throws InvalidCardChannelException,
		CardTerminalException, ResponseCodeException
	{
		CommandAPDU cmd = null;
		ResponseAPDU res = null;
			// Only a missing response aborts here; a non-success status word from the reset is
			// logged and ignored.
			cmd = new CommandAPDU(HexString.parseHexString("00220301"));
			log.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
			res = _channel.sendCommandAPDU(cmd);
			if (res == null)
				throw new ResponseCodeException(resources.getString("no_response"));
			log.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));
			
			// KeyID comes from _info, so the key chosen is the one from the certificate info's key
			// ID (02 or 01 in createCertificateInfos).
			byte[] keyID = _info.getKeyID().getID();
			byte[] data = new byte[2 + keyID.length];
			data[0] = (byte) 0x84;
			data[1] = (byte) keyID.length;
			System.arraycopy(keyID, 0, data, 2, keyID.length);
			// P1 0x01 and the encryption-operation P2 are fixed, whatever the requested operation.
			return APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01, MSE_P2_ENCRYPTION_OPERATION, data);
	}

	/**
	 * This padding indicator is handed to callers such as createDecryptCommand as a single byte.
	 */
	protected byte getPaddingIndicator() {
		return (byte) 0x00;
	}

	/**
	 * The result is passed on unchanged.
	 */
	@Override
	protected void adjustForPaddingByte(ResultObject _ro) {
		// keine Anpassung noetig
	}


	/**
	 * Unlike signing, authentication hashes are sent with the ASN.1 DigestInfo header.
	 */
	@Override
	protected boolean usesASN1HeaderWithAuthentify() {
		return true;
	}

	/**
	 * getDisplayName in this class returns exactly the prefixed base name, so the comparison is
	 * equal and the 1024-bit short command is chosen. Only a subclass that changes getDisplayName
	 * reaches the 2048-bit extended command; the method is final so the choice cannot be
	 * overridden.
	 */
	@Override
	protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
		if(!("BfA Berlin " + super.getDisplayName()).equals(getDisplayName()))
			return createPKCS1v15SignExtendedCommand2048(_hashValue);
		else
			return createPKCS1v15SignShortCommand1024(_hashValue);
	}

	/**
	 * Used in createCardInt to name the card and in createAuthentifyCommand to pick the command
	 * format.
	 */
	public String getDisplayName() {
		return "BfA Berlin " + super.getDisplayName();
	}
	
	/**
	 * Gives createCardInt the type stored on the card object.
	 */
	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.BFA;
	}
	/**
	 * Fixed operating-system label.
	 */
	public String getOSName() {
		return "(Siemens CardOS v.4.3)";
	}
	/**
	 * Returning true makes selectFile consult the channel state and makes isKeyInitialized and
	 * isInitialized return true without card access.
	 */
	@Override
	public boolean isMultiSign() {
		return true;
	}
	
	/**
	 * Does nothing when no card is present; otherwise it opens a channel, runs resetInt and always
	 * releases the manager in finally, even if resetInt throws.
	 */
	@Override
	public void reset() {
		if(!super.isCardPresent())
			return;
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			// The channel is owned by cardChannelManager and is invalid once destroy runs.
			CardChannel cardChannel = cardChannelManager.init(this);
			resetInt(cardChannel);
		} finally {
			cardChannelManager.destroy();
		}
	}

	/**
	 * Clears the recorded channel state before selecting the master file, so a later selectFile
	 * cannot skip its SELECTs based on a selection made before the reset.
	 */
	private void resetInt(CardChannel channel) {
		super.resetChannelState(channel);
		try{
			// A failed master-file select is only logged at debug level, so reset does not throw
			// from that step.
			selectMasterFile(channel);
		} catch(Exception e){
			log.debug("selecting master file failed", e);
		}
	}
	
	/**
	 * A minimum taken from PKCS#15 PIN data wins; when the helper returns null, the GovCS value is
	 * used.
	 */
	@Override
	public int getMinPINLength(OCFCertificateInfo _info) {
		Integer min = pinDataUtil.getMinPINLength(_info);
		if(min != null)
			return min.intValue();
		return super.getMinPINLength(_info);
	}
	/**
	 * Same rule as getMinPINLength for the maximum.
	 */
	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		Integer max = pinDataUtil.getMaxPINLength(_info);
		if(max != null)
			return max.intValue();
		return super.getMaxPINLength(_info);
	}

	/**
	 * PIN data is read only after the base analysis, so the helper can use the card that analysis
	 * established.
	 */
	@Override
	public void analizeCardTerminal(CardTerminal _ct, boolean _keyboardAllowed) throws CardTerminalException {
		super.analizeCardTerminal(_ct, _keyboardAllowed);
		pinDataUtil.readPKCS15PinData();
	}
	
	
	/**
	 * Delegates to the static GovCS check with this instance.
	 */
	@Override
	public boolean isStapleSign() {
		return GovCS.isStapleSign(this);
	}
	/**
	 * null means the card does not support staple signing; otherwise the shared maximum count is
	 * returned.
	 */
	@Override
	public Integer getStapleSignCounter() {
		return isStapleSign()?MAXIMUM_COUNT_OF_STAPLE_SIGNATURES:null;
	}
	
	@Override
	protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters) {
		// Inputs of 256 bytes or more get an extended-length PSO DECIPHER; shorter ones use the
		// inherited command. The buffer is sized to the input: 4 header bytes, 3 Lc bytes, the
		// padding indicator, the data bytes and 2 Le bytes, 266 for 256 data bytes.
		if(_encryptedBytes.length>=256) // 2048 Bit command
		{
			// Lc counts the padding indicator plus the cipher bytes, so 256 bytes give 00 01 01.
			int blockSize = _encryptedBytes.length + 1;
			// For 256 input bytes this is 7 + 257 + 2 = 266 bytes, and every byte is written
			// below.
			byte[] store = new byte[7 + blockSize + 2];
			// PSO - DECIPHER
			Arrays.fill(store, (byte)0xff);
			// i is the write position and moves past each field in turn.
			int i=0;
			store[i++] = (byte) 0x00; // class
			store[i++] = (byte) 0x2a; // INS=PSO
			store[i++] = (byte) 0x80; // P1
			store[i++] = (byte) 0x86; // P2
			// extended length Lc
			store[i++] = (byte) 0x00;
			// Only two Lc bytes follow the leading 00, so inputs longer than 65534 bytes would not
			// fit in Lc.
			store[i++] = (byte) ((blockSize >> 8) & 0xff);
			store[i++] = (byte) ((blockSize >> 0) & 0xff);
			store[i++] = _paddingIndicator; // indicate
		    // padding-content
			System.arraycopy(_encryptedBytes, 0, store, i,
					_encryptedBytes.length);
			// After the copy i points at the two Le bytes.
			i+=_encryptedBytes.length;
			// Le: erwartete Antwortlaenge
			int resultLength = 256;
			
			// Le of 256 is written as 01 00, in two bytes because the extended Lc form requires an
			// extended Le.
			store[i++] = (byte) ((resultLength >> 8) & 0xff);
			store[i++] = (byte) ((resultLength >> 0) & 0xff);
			// The CommandAPDU wraps the finished buffer and is returned unsent.
			return new CommandAPDU(store);
		}
		// Inputs shorter than 256 bytes use the GovCS command format.
		return super.createDecryptCommand(_encryptedBytes, _paddingIndicator, algorithmParameters);
	}

}
