/*
 * Extends the NetKey30 card handler to recognise one card variant and build an object tree for it.
 * readIssuerFromATR probes the card with SELECT commands and a record read, returning
 * EF_GDO_ISSUER_CONSTANT only when the probes match, and then tries to select the master file
 * again. createCardInt builds a master-file application that holds a global PIN and up to two
 * child applications. Which keys, files and PINs exist depends on CardPerformanceSettings flags,
 * and fixed numeric object IDs tie them together. createMSECommand, getAvailableHashAlgorithmNames
 * and isSignatureRelatedKey choose card commands and hash algorithms by key reference.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardPerformanceSettings;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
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

import java.security.AlgorithmParameters;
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

public class NiedersachsenDOINetKey30 extends NetKey30 {

	/**
	 * Prefix that getDisplayName puts in front of the parent's display name; createCardInt also
	 * uses it in the card's name.
	 */
	protected static final String TELESEC_NDSDOI_NETKEY_30 = "Niedersachsen/DOI ";

	private static final Log LOG = LogFactory.getLog(NiedersachsenDOINetKey30.class);	

	/**
	 * The constant part of the inserted file for DOI
	 */
	static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 73 30";

	/**
	 * Card-side reference of the global PIN passed to CardPinImpl, unlike the per-object IDs
	 * below.
	 */
	private static final byte GLOBAL_PINID = 0;
	/**
	 * Object ID of the global PIN; createCardInt passes it to createEncDecAutApp, so every key
	 * there is bound to this PIN.
	 */
	private static final long GLOBAL_PIN_ID = 2000001;

	@Override
	public String getDisplayName() {
		// For example, if the parent returns some name N, the result is the prefix followed
		// directly by N; the prefix's trailing space separates them.
		return new StringBuilder().append(TELESEC_NDSDOI_NETKEY_30).append(super.getDisplayName()).toString();
	}

	/**
	 * Decides whether this variant is present and returns EF_GDO_ISSUER_CONSTANT if so, otherwise
	 * null. The card must answer each probe in order: two application SELECTs must fail, a third
	 * must succeed, and child file 4331 must exist. Record 1 of file 5349 in application
	 * d27600006601 is then read and its tail checked.
	 */
	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		String issuer = super.simpleReadIssuerFromATR(_channel);
		try {
			try {
				CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, 
						SELECT_P2_NONE_REPLY, HexUtil.parse("d2760001050002"), GENERAL_LC_UNUSED);
				LOG.debug(new StringBuilder("SELECT AID CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
				ResponseAPDU res = _channel.sendCommandAPDU(cmd);
				LOG.debug(new StringBuilder("SELECT AID RESP : ").append(HexString.hexify(res.getBuffer(), false)).toString());
				// A successful select of this application means the card is not this variant; the
				// exception reaches the outer catch, which sets the issuer to null.
				if (res.sw() == NO_ERROR) {
					throw new CardTerminalException("no Niedersachsen/DOI");
				}

				cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, 
						SELECT_P2_NONE_REPLY, HexUtil.parse("d2760001050001"), GENERAL_LC_UNUSED);
				LOG.debug(new StringBuilder("SELECT AID CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
				res = _channel.sendCommandAPDU(cmd);
				LOG.debug(new StringBuilder("SELECT AID RESP : ").append(HexString.hexify(res.getBuffer(), false)).toString());
				if (res.sw() == NO_ERROR) {
					throw new CardTerminalException("no Niedersachsen/DOI");
				}

				cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, 
						SELECT_P2_NONE_REPLY, HexUtil.parse("d2760000030102"), GENERAL_LC_UNUSED);
				LOG.debug(new StringBuilder("SELECT AID CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
				res = _channel.sendCommandAPDU(cmd);
				LOG.debug(new StringBuilder("SELECT AID RESP : ").append(HexString.hexify(res.getBuffer(), false)).toString());
				// Unlike the first two probes, this application must be present.
				if (res.sw() != NO_ERROR) {
					throw new CardTerminalException("no Niedersachsen/DOI");
				}

				cmd = APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, 
						SELECT_P2_NONE_REPLY, HexUtil.parse("4331"), GENERAL_LC_UNUSED);
				LOG.debug(new StringBuilder("SELECT CER CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
				res = _channel.sendCommandAPDU(cmd);
				LOG.debug(new StringBuilder("SELECT CER RESP : ").append(HexString.hexify(res.getBuffer(), false)).toString());
				// File 4331 is also the certificate file that createEncDecAutApp registers under
				// the HessenPKI flag.
				if (res.sw() != NO_ERROR) {
					throw new CardTerminalException("no Niedersachsen/DOI");
				}
			} catch (CardTerminalException e) {
				// A mismatch is rethrown so that the outer catch returns null. Any other exception
				// from the probes is swallowed, and the check goes on to the record read.
				throw e;
			} catch (Exception e) {
				// other errors are ignored
			}

			// This application and file are selected through the parent's helpers, so a failure
			// here also lands in the outer catch and yields null.
			super.selectFile(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"));
			super.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "5349"));
			ResponseAPDU response = super.readRecord(_channel, 1);
			byte[] data = response.data();
			if (response.sw() == NO_ERROR || data == null || data.length >= 14) {
				// the record is only a DOI record if its last 14 bytes are not all zero
				byte[] tail = new byte[14];
				// For example, a 20-byte record copies bytes 6 through 19 into tail, which is then
				// compared with 14 zero bytes.
				System.arraycopy(data, data.length - 14, tail, 0, 14);
				byte[] compare = new byte[14];
				if (!Arrays.equals(tail, compare)) {
					issuer = EF_GDO_ISSUER_CONSTANT;
				} else {
					issuer = null;
				}
			} else {
				issuer = null;
			}
		} catch (Exception e) {
			issuer = null;
		} finally {
			// The master file is selected again on every path, so later commands start from the
			// root. Errors here are ignored, so they cannot replace the returned issuer.
			try {
				super.selectMasterFile(_channel);
			} catch (Exception ee) {}
		}
		return issuer;
	}

	/**
	 * Builds the card tree. A master-file application (ID 1000000) holds the global PIN and the
	 * signature and encryption applications, each added only when it is not null. The IDs follow a
	 * scheme: applications 1xxxxxx, PINs 2xxxxxx, files 3xxxxxx, keys 4xxxxxx. Only the card ID is
	 * new on each call; all other IDs are fixed.
	 */
	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {
		// Each call takes a fresh card ID from the registry, so two inserted cards get different
		// IDs while sharing the same fixed child IDs.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

		long idOfPin01 = GLOBAL_PIN_ID;

		long idOfMFApplication = 1000000L;

		CardApplication application01 = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01); // QES
		CardApplication application02 = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01); 

		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		byte pinID01 = GLOBAL_PINID;
		// The global PIN lists key IDs 4000002 to 4000006, the same IDs createEncDecAutApp gives
		// its five optional keys, whether or not those keys were created.
		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Globale PIN", 
				idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, 
				idOfCard, idOfMFApplication, terminal.getID(), slotID, this, 
				CardObjectRegistryImpl.getInstance(), pinID01, 
				new long[] {
						4000002L,
						4000003L,
						4000004L,
						4000005L,
						4000006L
		});

		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);

		// createSignApp and createEncDecAutApp return null when their settings flags are off, so
		// the master file may hold no child application.
		if (application01 != null) {
			mfManager.putApplication(application01);
		}
		if (application02 != null) {
			mfManager.putApplication(application02);
		}

		mfManager.putPin(pin01);

		CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
				fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		// The name joins the display name and the card ID; with ID 7 it ends in "-7".
		Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, 
				getCardTypeEnum().getType(), super.getCard(), 
				mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		return card;
	}

	/**
	 * createCardInt passes this type to CardImpl.
	 */
	@Override
	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.DOI;
	}

	/**
	 * Returns null unless the TeleSecNetKey30SignatureKey flag is set. Otherwise it builds one
	 * application with its own PIN (ID 2000002), certificate file (3000001) and key (4000001,
	 * reference 84), all placed at file c000 of application d27600006601.
	 */
	private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
		if (!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKey")) {
			return null;
		}

		long idOfApplication = 1000001L;
		
		long idOfPin01 = 2000002L;

		long idOfFile01 = 3000001L;
		long idOfKey01 = 4000001L;

		KeyID k01 = new KeyID("84");

		// Card-side reference of the signature PIN, separate from the global PIN's reference 0.
		byte pinID01 = (byte) 0x81;

		FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");

		FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		// The PIN, file and key below all share this one entry.
		FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);

		// Links the key to its PIN, file and key IDs. The X509 certificate and usage that
		// isSignatureRelatedKey checks are not set here.
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, 
				idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", 
				idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, 
				CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
		CardFile file01 = new CardFileImpl( 
				Disposeable.NO_LOCK, 
				"cerSig", 
				idOfFile01, 
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
				fileEntry01, 
				idOfCard, 
				idOfApplication, 
				terminal.getID(), 
				slotID, 
				this, 
				CardObjectRegistryImpl.getInstance(), 
				idOfKey01);
		CardKey key01 = new CardKeyImpl(
				Disposeable.NO_LOCK, 
				"SignatureKey", 
				idOfKey01, 
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.SIGNATURE.getType()
				}), 
				fileEntry01, 
				idOfCard, 
				idOfApplication, 
				terminal.getID(), 
				slotID, 
				this, 
				CardObjectRegistryImpl.getInstance(), 
				info01, 
				idOfFile01, 
				idOfPin01, 
				k01);

		CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

		CardApplication application = new CardApplicationImpl("d27600006601", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
		}), 
		fileEntry01, manager, 
				idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		// Unlike the master file, the objects are added through the application rather than its
		// manager.
		application.putPin(pin01);
		application.putFile(file01);

		application.putKey(key01);

		return application;
	}

	/**
	 * Builds application d2760000030102. Each of five settings flags adds one certificate file and
	 * key, all bound to idOfPinCH, the global PIN from createCardInt.
	 */
	private CardApplication createEncDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplication = 1000002L;

		long idOfFile01 = 3000002L;
		long idOfFile02 = 3000003L;
		long idOfFile03 = 3000004L;
		long idOfFile04 = 3000005L;
		long idOfFile05 = 3000006L;

		long idOfKey01 = 4000002L;
		long idOfKey02 = 4000003L;
		long idOfKey03 = 4000004L;
		long idOfKey04 = 4000005L;
		long idOfKey05 = 4000006L;


		// Returns null only when all five flags are off; if any one is on, the application is
		// created and receives only the enabled pairs.
		if (
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AdvancedSignatureKey") &&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30EncryptionKeyE4DecryptionKey") &&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AuthenticationKey") &&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKeyE4EncryptionKeyE4DecryptionKeyE4AuthenticationKey") &&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")
				) {
			return null;
		}

		FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");

		FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);

		CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

		// ENCRYPTION/DECRYPTION/AUTHENTICATION/SIGNATURE
		CardApplication application = new CardApplicationImpl("d2760000030102", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), 
				CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), 
				fileEntry01, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		// Key reference 80 with its certificate at c000 of this application.
		if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AdvancedSignatureKey")) {
			KeyID 				k01 	= new KeyID("80");
			OCFCertificateInfo	info01	= new OCFCertificateInfo(idOfCard, idOfPinCH,
					idOfFile01, idOfKey01, 
					OCFCertificateInfo.ChainEntry.USER, null, null);	
			CardFile file01 = new CardFileImpl(
					Disposeable.NO_LOCK,
					"cerSig", 	
					idOfFile01,
					CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
					fileEntry01,
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
			CardKey key01 = new CardKeyImpl(
					Disposeable.NO_LOCK, 
					"AdvancedSignatureKey", 
					idOfKey01, 
					TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), 
					fileEntry01, 
					idOfCard, 
					idOfApplication, 
					terminal.getID(), 
					slotID, 
					this, 
					CardObjectRegistryImpl.getInstance(),
					info01, 
					idOfFile01, 
					idOfPinCH, 
					k01);

			application.putFile(file01);
			application.putKey(key01);
		}

		// Key reference 81. getAvailableHashAlgorithmNames returns no hash algorithms for this
		// reference.
		if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30EncryptionKeyE4DecryptionKey")) {
			KeyID 				k02 	= new KeyID("81");

			FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");	
			FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);

			OCFCertificateInfo	info02	= new OCFCertificateInfo(idOfCard, idOfPinCH,
					idOfFile02, idOfKey02, 
					OCFCertificateInfo.ChainEntry.USER, null, null);
			CardFile file02 = new CardFileImpl( 
					Disposeable.NO_LOCK, 
					"cerEnc", 
					idOfFile02,
					CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
					fileEntry02, 
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);		
			CardKey key02 = new CardKeyImpl(
					Disposeable.NO_LOCK, 
					"EncryptionKey/E4DecryptionKey", 
					idOfKey02, 
					TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
							CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
							CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
							CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
							CardKey.CardKeyTypeEnum.DECRYPTION.getType()
					}), 
					fileEntry01, 
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
					info02, idOfFile02, idOfPinCH, k02);

			application.putFile(file02);
			application.putKey(key02);
		}

		// Key reference 82, certificate at c500.
		if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AuthenticationKey")) {
			KeyID 				k03 = new KeyID("82");	

			FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
			FileEntry fileEntry03 = new FileEntry(dirRef, fileRef03);

			OCFCertificateInfo	info03	= new OCFCertificateInfo(idOfCard, idOfPinCH,
					idOfFile03, idOfKey03, 
					OCFCertificateInfo.ChainEntry.USER, null, null);
			CardFile file03 = new CardFileImpl(
					Disposeable.NO_LOCK, 
					"cerAut", 
					idOfFile03,
					CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
					fileEntry03,
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey03);
			CardKey key03 = new CardKeyImpl(
					Disposeable.NO_LOCK, 
					"AuthenticationKey", 
					idOfKey03, 
					TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
							CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
							CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
							CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()
					}), 
					fileEntry03, 
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
					info03, idOfFile03, idOfPinCH, k03);

			application.putFile(file03);
			application.putKey(key03);
		}

		// Certificate at c201; the key is registered under reference 82.
		if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKeyE4EncryptionKeyE4DecryptionKeyE4AuthenticationKey")) {
			KeyID 				k04 	= new KeyID("82");

			FileReference fileRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c201");	
			FileEntry fileEntry04 = new FileEntry(dirRef, fileRef04);

			OCFCertificateInfo	info04	= new OCFCertificateInfo(idOfCard, idOfPinCH,
					idOfFile04, idOfKey04, 
					OCFCertificateInfo.ChainEntry.USER, null, null);
			CardFile file04 = new CardFileImpl( 
					Disposeable.NO_LOCK, 
					"cerEncSigAut", 
					idOfFile04,
					CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
					fileEntry04, 
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey04);		
			CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, 
					"SignatureKey/E4EncryptionKey/E4DecryptionKey/E4AuthenticationKey", 
					idOfKey04, 
					TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
							CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
							CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
							CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
							CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
							CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
							CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()
					}), 
					fileEntry04, 
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
					info04, idOfFile04, idOfPinCH, k04);

			application.putFile(file04);
			application.putKey(key04);
		}

		// Key reference 00 with its certificate at 4331, the file readIssuerFromATR checks for.
		if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")) {
			KeyID 				k05 	= new KeyID("00");

			FileReference fileRef05 = new FileReference(SELECT_P1_CHILD_FILE,"4331");	
			FileEntry fileEntry05 = new FileEntry(dirRef, fileRef05);

			OCFCertificateInfo	info05	= new OCFCertificateInfo(idOfCard, idOfPinCH,
					idOfFile05, idOfKey05, 
					OCFCertificateInfo.ChainEntry.USER, null, null);
			CardFile file05 = new CardFileImpl(
					Disposeable.NO_LOCK, 
					"cerSigHessenPKI", 
					idOfFile05,
					CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
					fileEntry05,
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey05);
			CardKey key05 = new CardKeyImpl(
					Disposeable.NO_LOCK, 
					"HessenPKISignatureKey", 
					idOfKey05, 
					TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
							CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
							CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
					}), 
					fileEntry05, 
					idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
					info05, idOfFile05, idOfPinCH, k05);

			application.putFile(file05);
			application.putKey(key05);
		}

		return application;
	}

	/**
	 * Returns an empty array, so the only certificate infos are those built per key in the
	 * create...App methods.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {
		//no static keys
		return new OCFCertificateInfo[0];
	}

	/**
	 * Returns the MSE SET command for the caller to send, or null. For authentication and for
	 * signing with key 84, it first sends MSE 0022f301 on the channel itself. It checks only that
	 * a response arrived, not its status word.
	 */
	@Override
	protected final CommandAPDU createMSECommand(
			final CardChannel _channel,
			final OCFCertificateInfo _info, 
			final int _type,
			final String _hashAlgorithm,
			final AlgorithmParameters algorithmParameters)
	throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		switch (_type) {
		case SE_DECRYPT:
			// Decryption gets no MSE command from this method.
			return null;
		case SE_AUTHENTIFY:{ // decipher
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
			LOG.debug(new StringBuilder("RESET MSE CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
			res = _channel.sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(resources.getString("no_response"));
			} else {
				LOG.debug(new StringBuilder("RESET MSE RES : ").append(HexString.hexify(res.getBuffer(), false)).toString());
			}
			byte[] keyID = _info.getKeyID().getID();
			// The data holds tag 84 with the key reference, then tag 80 with a one-byte algorithm
			// value. For a one-byte key ID 80 it is 84 01 80 80 01 0A, six bytes.
			byte[] data = new byte[5+keyID.length];
			int index = 0;
			data[index++]=(byte)0x84;
			data[index++]=(byte)keyID.length;
			System.arraycopy(keyID, 0, data, 2, keyID.length);
			index +=keyID.length;
			data[index++]=(byte)0x80;
			data[index++]=(byte)0x01;
			data[index++]=(byte)0x0A;
			// MSE Set CT Kommando
			return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
		}
		default:{ // SIGN_MSE:
			// Only key reference 84, the signature application's key, gets a signing environment;
			// every other key gets null here.
			if (Arrays.equals(_info.getKeyID().id, HexString.parseHexString("84"))) {
				CommandAPDU cmd = null;
				ResponseAPDU res = null;
				cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
				LOG.debug(new StringBuilder("RESET MSE CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				} else {
					LOG.debug(new StringBuilder("RESET MSE RES : ").append(HexString.hexify(res.getBuffer(), false)).toString());
				}
				byte[] keyID = _info.getKeyID().getID();
				byte[] data = new byte[5+keyID.length];
				int index = 0;
				data[index++]=(byte)0x84;
				data[index++]=(byte)keyID.length;
				System.arraycopy(keyID, 0, data, 2, keyID.length);
				index +=keyID.length;
				data[index++]=(byte)0x80;
				data[index++]=(byte)0x01;
				// Same layout as the authentication case; only the algorithm byte and P2 differ.
				data[index++]=(byte)0x02;	
				
				// MSE Set DST Kommando
				return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
			} else {
				return null;
			}
		}
		}
	}

	/**
	 * Returns an empty list for key reference 81, the six listed algorithms for signature-related
	 * keys, and an empty list otherwise.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		List<String> c = new ArrayList<String>();
		if ("81".equals(HexString.hexify(_info.getKeyID().id))) {
			return c;
		} else {
			if (isSignatureRelatedKey(_info)) {
				c.add("SHA1");
				c.add("RIPEMD160");
				c.add("SHA224");
				c.add("SHA384");
				c.add("SHA512");
				c.add("SHA256");
			}
		}
		return c;
	}

	/**
	 * Any key reference other than 84 counts as signature-related. Key 84 qualifies only if its
	 * certificate has keyUsage digitalSignature (index 0) or nonRepudiation (index 1), and its
	 * usage is SIG, AUT, AEN or ASC.
	 */
	public boolean isSignatureRelatedKey(OCFCertificateInfo _info) {
		if (!"84".equals(HexString.hexify(_info.getKeyID().id))) {
			return true;
		} else if (_info.getX509Certificate() != null && 
				_info.getX509Certificate().getKeyUsage() != null &&
				(_info.getX509Certificate().getKeyUsage()[0] || _info.getX509Certificate().getKeyUsage()[1]) &&
				(
						_info.getUsage() == OCFCertificateInfo.Usage.SIG || 
						_info.getUsage() == OCFCertificateInfo.Usage.AUT || 
						_info.getUsage() == OCFCertificateInfo.Usage.AEN || 
						_info.getUsage() == OCFCertificateInfo.Usage.ASC)) {
			return true;

		}
		return false;
	}
}
