/*
 * Identifies a smart card family of the SECCOS kind and builds the object model and command APDUs
 * that the shared SECCOS base class sends for signing, decryption and authentication.
 * Identification runs through readIssuerFromATR or initialize, which both call checkMultiSign;
 * that method reads an initialization-table identifier from the card and sets the shared multiSign
 * flag. getDisplayName, isMultiSign and createCardInt read that flag afterwards, so detection has
 * to run before the card model is built. createCardInt places one fixed application, with its
 * PINs, certificate files and two keys, under the master file. createCertificateInfos describes
 * the same files and keys without building card objects.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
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
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class STrust extends SECCOS {

	private static final Log log = LogFactory.getLog(STrust.class);

	/**
	 * Offset in the GET DATA response data where the 8-byte initialization-table identifier
	 * begins; 0x0070 is 112, so the identifier fills bytes 112 to 119.
	 */
	private static int GET_DATA_SIGNIFICANT_INDEX = 0x0070;
	private static int GET_DATA_SIGNIFICANT_BYTES = 8;

	/**
	 * Identifiers whose presence marks a multi-signature card. Both entries also appear in the
	 * full list, and they have to, because checkMultiSign only checks this list after the
	 * identifier has matched the full list.
	 */
	private static final List<String> INITIALISATION_TABLE_MULTISIGN_IDENTIFIER_LIST_SHORT = Arrays
			.asList("SSI3P3M6", "SSS0PC50");
	
	/**
	 * Every initialization-table identifier that checkMultiSign accepts as this card family. Only
	 * membership is tested, so the repeated entries have no effect.
	 */
	private static final List<String> INITIALISATION_TABLE_IDENTIFIER_LIST_SHORT = Arrays
			.asList("SSS0PC50", 
					
					"SSS0PC51",
					
					"SDS0PC01",
					"SDI3PA81",
					"SWI1P070",
					"SDI1P080",
					"SDI1G280",
					"SWI1G270",
					"SDP2G330",
					"SWP2G370",
					"SDP2G3F0",
					"SWP2G3H0",
					
					"SDI2G4G0",
					"SWI2G4H0",
					
					"SDI3G6G0",
					"SWI3G6H0",
					
					"SDI3P3G0",
					"SWI3P3H0",
					
					"SDI3G6G0",
					"SSI3G6M0",
					"SWI3G6H0",
					
					"SDI3P3G0",
					"SWI3P3H0",
					
					"SDR0O1G0",
					"SWR0O1H0",

					"SSI3P3M6",
					"SDP4G801",
					"SWP4G821",
					"SSP4G851",
					
					"SDI3P801",
					"SWI3P821",
					
					"SDI4G901",
					"SWI4G921",
					
					"SWI4G921",
					"SDI3P881",

					"SDR0O1G0",
					"SDR0O1G0",
					"SDR0O1G0",
					"SWR0O1H0",
					"SDR0O1G0",
					"SWR0O1H0",
					"SDR0O1G0",
					"SWR0O1H0",
					"SWI1P070",
					"SDI1P080",
					"SDI1G280",
					"SWI1G270",
					"SDP2G330",
					"SWP2G370",
					"SDP2G3F0",
					"SWP2G3H0",
					"SDI2G4G0",
					"SWI2G4H0",
					"SDI3P3G0",
					"SWI3P3H0",
					"SDI3P3G0",
					"SWI3P3HO",
					"SDI3G6G0",
					"SWI3G6H0",
					"SDI3G6G0",
					"SWI3G6H0",
					
					"SWP3G5J0",
					"SSI3P3M6",
						
					"SDR0O1G0",
					"SDR0O0G0",
					"BSP3G5ZE",
					"BSP3G5ZE",
					
					"SDP4G801",
					"SSP4G851",
					"SWP4G821",
					
					"SDP4G801",
					"SSP4G851",
					"SWP4G821",
					"SDI4G901",
					"SDI4G901",
					"SWI4G921",
					"SWI4G921",
					
					"SDP4G801",
					"SSP4G851",
					"SWP4G821",
						
					"SDI3P801",
					"SWI3P821",
					
					
					"SDI3P881",

					"SDA1OB01",
					"SWA1OB21",
					"SDI3PA01",
					"SWI3PA21",

					"SWS0PC21"
					);
	
	/**
	 * Display names returned by getDisplayName; they also become the prefix of the card name that
	 * createCardInt builds.
	 */
	private static final String SINGLE_SIGN_CARD = "STrust (24, 28, 29, 31, 32, 34, 34a, 35, 35a, 36, 101 - Einzelsignaturkarte)";
	private static final String MULTI_SIGN_CARD = "STrust (39 - Massensignaturkarte)";

	/** Issuer Part of the Historical Bytes within the ATR */
	private static final String PRE_ISSUER_CONSTANT_STRUST_CARD = "STrust";

	/**
	 * Historical-byte patterns offered to the base class through getHistoricals. historicalsEquals
	 * accepts any value, so these bytes do not decide whether a card is recognized.
	 */
	private static final byte[][] HISTORICALS = {
			HexString
					.parseHexString("65 63 11 06 40 02 50 00 10 00 00 00 00 05 00"),
			HexString
					.parseHexString("65 63 11 06 62 02 80 00 11 00 00 00 00 06 13"),
			HexString
					.parseHexString("65 63 0d 07 63 07 64 00 0d 00 00 00 00 06 15"),
			HexString
					.parseHexString("65 63 11 07 64 02 80 00 11 00 00 00 00 06 19"),
			HexString
					.parseHexString("65 63 11 08 43 02 50 00 10 00 00 00 00 05 30"),
			HexString
					.parseHexString("65 63 11 08 66 02 80 00 11 00 00 00 00 06 20"),
			HexString
					.parseHexString("65 63 0d 08 65 07 64 00 0d 00 00 00 00 06 16"),
			HexString
					.parseHexString("65 63 19 01 50 02 80 00 0f 00 00 00 00 50 12"),
			HexString
					.parseHexString("65 63 11 08 66 01 56 00 11 00 00 00 00 06 20"),
			HexString
					.parseHexString("65 63 11 08 43 02 50 00 10 52 30 02 07 05 30"),
	};
	/**
	 * Selects the HISTORICALS entry returned by getHistoricals; nothing in this class changes it
	 * from 0.
	 */
	private int historicalsIndex = 0;
	/**
	 * Tri-state result of card detection: null until readIssuerFromATR or checkMultiSign has run,
	 * FALSE for a single-signature card, TRUE for a multi-signature card.
	 */
	private Boolean multiSign = null;

	private final Boolean sha256Supported = null;
	 
	@Override
	protected String getIssuerConstant() {
		return PRE_ISSUER_CONSTANT_STRUST_CARD;
	}

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS[historicalsIndex];
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Accepting every ATR moves recognition to readIssuerFromATR, which asks the card for its
		// initialization-table identifier.
		return true; // ignore
	}

	@Override
	public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
		// The same filler byte 0xFF is used for every certificate, whatever _info holds.
		return (byte) 0xFF;
	}

	@Override
	public String getDisplayName() {
		// A null flag, meaning detection has not run, gives the single-signature name.
		if (multiSign != null && multiSign.booleanValue()) {
			return MULTI_SIGN_CARD;
		} else {
			return SINGLE_SIGN_CARD;
		}
	}

	@Override
	protected boolean usesASN1HeaderWithAuthentify() {
		return true;
	}

	@Override
	protected final CommandAPDU createDecryptCommand( byte[] _encryptedBytes, byte _paddingIndicator ,
			AlgorithmParameters algorithmParameters
			)
	{
		// Cryptograms of 256 bytes or more do not fit a short length byte, so this branch builds
		// an extended-length APDU by hand. Shorter or null input goes to the base class. Layout:
		// four header bytes, a zero byte opening the three-byte extended length, two length bytes,
		// the padding indicator, the cryptogram, and a two-byte trailer.
		if(_encryptedBytes != null && _encryptedBytes.length >= 256) {
			int index = 0;
			byte[] store = new byte[10 + _encryptedBytes.length];
			store[index++] = 0x00;
			store[index++] = 0x2a;
			store[index++] = (byte) 0x80;
			store[index++] = (byte) 0x86;
			store[index++] = 0x00;
			// The length counts the cryptogram plus the padding indicator byte. For a 256-byte
			// cryptogram it is 257 (0x01 0x01), and the array is 10 + 256 = 266 bytes long.
			store[index++] = (byte) (((_encryptedBytes.length + 1) >> 8) & 0xFF);
			store[index++] = (byte) ((_encryptedBytes.length + 1) & 0xFF);
			store[index++] = _paddingIndicator;
			System.arraycopy(_encryptedBytes, 0, store, index, _encryptedBytes.length);
			index += _encryptedBytes.length;
			store[index++] = (byte) 0x01;
			store[index++] = 0x00;
			return new CommandAPDU(store);
		} else {
			return super.createDecryptCommand(_encryptedBytes, _paddingIndicator, algorithmParameters);
		}
	}
	
	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		// Resets the flag before each probe so that a failed probe leaves the card marked as
		// single-signature instead of keeping an old value.
		multiSign = Boolean.FALSE;
		String result = null;
		try {
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			int err = NO_ERROR;
			boolean tryGetData = false;

			// select MF
			cmd = createSelectMasterFile();
			// A failed master-file select does not end detection. It only sets tryGetData, which
			// lets checkMultiSign fall back to its second GET DATA form.
			if (cmd != null) {
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					tryGetData = true;
				}
				err = res.sw();
				if (err != NO_ERROR) {
					tryGetData = true;
				}
			}
			result = checkMultiSign(_channel, result, tryGetData);
		} catch (final Throwable ex) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the issuer constant when the card reports a known initialization-table identifier;
	 * otherwise it returns the result argument unchanged (null from readIssuerFromATR, "" from
	 * initialize). As a side effect it sets multiSign. Changes to tryGetData stay local to this
	 * call.
	 */
	private String checkMultiSign(CardChannel _channel, String result,
			boolean tryGetData) throws CardTerminalException,
			ResponseCodeException {
		int err;
		// get data
		ResponseAPDU res = _channel.sendCommandAPDU(new CommandAPDU(
				HexString.parseHexString("00 ca df 20 00")));
		if (res == null) {
			tryGetData = true;
		}
		if (res != null && res.sw() != NO_ERROR) {
			tryGetData = true;
		}

		// The alternative GET DATA is sent only when the first reply has no data and the caller or
		// the first reply asked for it. Failure of this second command ends detection with a
		// ResponseCodeException instead of returning the unchanged result.
		if ((res == null || res.data() == null) && tryGetData) {
			// error - try alternative get data
			CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00 ca 01 80 00"));
			res = _channel.sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(
						resources.getString("no_response"));
			}
			err = res.sw();
			if (err != NO_ERROR) {
				throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
			}
		}
		// The data must be at least 112 + 8 + 1 = 121 bytes long, one byte more than the
		// identifier slice needs. Shorter replies leave result and multiSign as they were.
		if (res.sw() == NO_ERROR && res != null
				&& res.data() != null
				&& res.data().length >= GET_DATA_SIGNIFICANT_INDEX
						+ GET_DATA_SIGNIFICANT_BYTES + 1) {
			log.debug("Complete initialization table:\n" + HexUtil.dump(res.data()));
			// The identifier bytes are decoded with the platform default charset and compared
			// exactly, case included, with the list entries.
			String initializationTableId = new String(res.data(),
					GET_DATA_SIGNIFICANT_INDEX, GET_DATA_SIGNIFICANT_BYTES);
			log.debug("Used initialization table id: " + initializationTableId);
			if (INITIALISATION_TABLE_IDENTIFIER_LIST_SHORT
					.contains(initializationTableId)) {
				// known initialization table: this is a STrust card
				multiSign = INITIALISATION_TABLE_MULTISIGN_IDENTIFIER_LIST_SHORT
						.contains(new String(res.data(),
								GET_DATA_SIGNIFICANT_INDEX,
								GET_DATA_SIGNIFICANT_BYTES));
				result = PRE_ISSUER_CONSTANT_STRUST_CARD;
			}
			
		}
		return result;
	}

	
	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {
		// Every model object gets a fixed numeric ID except the card, whose ID comes from the
		// registry. The IDs link the objects: the PIN created here lists 4000002, the ID that
		// createSignApp gives to the encryption and authentication key.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

		long idOfMFApplication = 1000000;
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		
		long idOfPin = 2000001;
		// On-card reference of the authentication and encryption PIN. createCertificateInfos uses
		// the same value 0x03 for the certificate in file c500.
		byte pinID = 3;
		
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
				"Authentisierungs-/Verschluesselungs-PIN", idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
				idOfMFApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID, new long[] { 4000002 });

		// The application receives idOfPin so that its second key and certificate info point to
		// this master-file PIN rather than to the application's own signature PIN.
		CardApplication applicationSIGN = 
				createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
		
		CardObjectManager mfManager = new CardObjectManagerImpl(
				idOfMFApplication);
		mfManager.putApplication(applicationSIGN);
		mfManager.putPin(pin);

		CardApplication mfApplication = new CardApplicationImpl("MF",
				idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
				mfManager, idOfCard, idOfMFApplication, terminal.getID(),
				slotID, this, CardObjectRegistryImpl.getInstance());

		// The name includes getDisplayName, so it only reflects the multi-signature state if
		// detection has already run.
		Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
									Card.CardTypeEnum.DSV_40.getType(), super.getCard(), mfApplication, terminal
											.getID(), slotID, this,
									CardObjectRegistryImpl.getInstance());

		return card;
	}


	/**
	 * Builds the single application, selected by name, with one signature PIN, four transparent
	 * certificate files and two keys. Files 01 and 02 hold the user certificates of key01 and
	 * key02; files 03 and 04 hold CA certificates that have no key and no PIN (-1). Keys, files
	 * and certificate infos refer to each other by the numeric IDs declared at the top, so any ID
	 * change has to be made in every place that uses it.
	 */
	private CardApplication createSignApp(Terminal terminal, int slotID,
			long idOfCard, long idOfMFApplication, long idOfPinCH)
	{
		long idOfApplication = 1000001;
		long idOfPin = 2000002;
		long idOfFile01 = 3000001;
		long idOfFile02 = 3000002;
		long idOfFile03 = 3000003;
		long idOfFile04 = 3000004;
		long idOfKey01 = 4000001;
		long idOfKey02 = 4000002;
		KeyID k01 = new KeyID("0400");
		KeyID k02 = new KeyID("0200");
		// On-card reference of the signature PIN; createCertificateInfos repeats it as 0x81 for
		// file c000.
		byte pinID = (byte) 0x81;

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");

		FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
		FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
		FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c608");
		FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
		FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c708");
		FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);

		// info01 pairs the signature key with the application's own PIN. info02 pairs the second
		// key with the master-file PIN passed in as idOfPinCH.
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin,
				idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
		OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard,
				idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
		OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1,
				idOfFile03, -1, OCFCertificateInfo.ChainEntry.CA, null, null);
		OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, -1,
				idOfFile04, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN",
				idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID, new long[] { idOfKey01 });

		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig",
				idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), idOfKey01);
		CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
				"cerEncDecAut", idOfFile02,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), idOfKey02);
		CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK,
				"cerSigCA", idOfFile03,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), -1, info03);
		CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK,
				"cerEncDecAutCA", idOfFile04,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), -1, info04);

		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey",
				idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin, k01);
		CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK,
				"EncryptionKey/DecryptionKey/AuthenticationKey", idOfKey02,
				 TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
						CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
						CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
						CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
						CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType()
				}), fileEntry02, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);

		// Only the signature key is given an explicit algorithm provider; key02 keeps whatever
		// CardKeyImpl sets up by default.
		AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = 
				createDefaultAlgorithmProviderSignature();
		key01.setAlgorithmProvider(algorithmProvider01);
		
		CardObjectManager managerApp = new CardObjectManagerImpl(
				idOfApplication);
		// The application is linked to the master file by idOfMFApplication and uses fileEntry01,
		// the signature certificate entry, as its own file entry.
		CardApplication applicationApp = new CardApplicationImpl(
				"d27600006601", idOfApplication,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
						CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
						CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
						CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }),
				fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal
						.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		applicationApp.putPin(pin);
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		applicationApp.putFile(file03);
		applicationApp.putFile(file04);
		applicationApp.putKey(key01);
		applicationApp.putKey(key02);

		return applicationApp;
	}

	
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {
		// Mirrors createSignApp without building objects: the same application name, the same four
		// files in the same order, key IDs 0400 and 0200, and PIN references 0x81 and 0x03. CA
		// entries have no key and PIN reference 0x00. Changes to either method must be made in the
		// other as well.
		return new OCFCertificateInfo[] {
				new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
						new FileReference(SELECT_P1_CHILD_FILE, "c000"),
						new KeyID("0400"),
						(byte) 0x81, OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
						new FileReference(SELECT_P1_CHILD_FILE, "c500"),
						new KeyID("0200"),
						(byte) 0x03, OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
						new FileReference(SELECT_P1_CHILD_FILE, "c608"),
						null,
						(byte) 0x00, OCFCertificateInfo.ChainEntry.CA),
				new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
						new FileReference(SELECT_P1_CHILD_FILE, "c708"),
						null,
						(byte) 0x00, OCFCertificateInfo.ChainEntry.CA),
				};
	}


	/**
	 * Builds the data as two TLV-style items: a key reference whose single value byte is the first
	 * key-ID byte with the top bit set, then a fixed one-byte algorithm reference. Only _keyID[0]
	 * is read, so an empty array throws. Example: key ID 0x02 gives the reference byte 0x82.
	 */
	public static CommandAPDU createMSEforDecryption(byte[] _keyID)
	{
		int index = 0;
		byte[] data = new byte[6];
		data[index++] = (byte) 0x84;
		data[index++] = (byte) 0x01;
		data[index++] = (byte) (_keyID[0] | (byte) 0x80);
		data[index++] = (byte) 0x80;
		data[index++] = (byte) 0x01;
		data[index] = (byte) 0x1A;
		return
				APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, 
						MSE_P2_ENCRYPTION_OPERATION, data);
	}


	/**
	 * Same key-reference item as for decryption, with the top bit forced on (0x02 becomes 0x82),
	 * but without an algorithm item and sent with the authentication P2.
	 */
	public static CommandAPDU createMSEforAuthentication(byte[] _keyID)
	{
		int index = 0;
		byte[] data = new byte[3];
		data[index++] = (byte) 0x84;
		data[index++] = (byte) 0x01;
		data[index++] = (byte) (_keyID[0] | (byte) 0x80);
		
		return
				APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, 
						MSE_P2_AUTHENTICATION, data);
	}

	
	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters
			) throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		// An algorithm ID is taken only from a parameter spec whose algorithm name ends in
		// "andMGF1". When present it overrides the hash-name branches below.
		byte[] algorithmID = null;
		if (algorithmParameters != null) {
			try {
				CardExecutionSignAuthenticateParameterSpec spec = algorithmParameters
						.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
				if (spec != null && spec.getAlgorithmName().endsWith("andMGF1")) {
					algorithmID = spec.getAlgorithmID();
				}
			} catch (InvalidParameterSpecException e) {
				log.debug("no parameters found");
			}
		}
		switch (_type) {
		case SE_SIGN_HASH: // signature
			if (algorithmID != null) {
				// Data is tag 0x89, the ID length in one byte, then the ID bytes. The length is
				// written as a single byte, so IDs must be shorter than 256 bytes.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x89); // Algorithm-ID reference
				data.write(algorithmID.length); // Length of following data
				try {
					data.write(algorithmID);
				} catch (IOException e) {
					throw new ResponseCodeException(
							"prepare select of algorithm failed: "
									+ e.getMessage());
				}
				return
						APDUCommands
								.createManageSecurityEnvironmentCommand(
										MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
										data.toByteArray());
			} else if ("SHA1".equals(_hashAlgorithm)) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x10);
				CommandAPDU cmd = 
						APDUCommands.createManageSecurityEnvironmentCommand(
								MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
				ResponseAPDU res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					// Any missing or non-success reply to the hash selection ends signing with an
					// exception before a signature MSE is built.
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				if (res.sw() != NO_ERROR) {
					throw new ResponseCodeException(res.sw(),
							"selecting of hash algorithm failed");
				}
				data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x12);
				return APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
			} else if ("SHA256".equals(_hashAlgorithm)) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x40);
				CommandAPDU cmd = 
						APDUCommands.createManageSecurityEnvironmentCommand(
								MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
				ResponseAPDU res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				if (res.sw() != NO_ERROR) {
					throw new ResponseCodeException(res.sw(),
							"selecting of hash algorithm failed");
				}
				data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x42);
				return APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
			} else if ("SHA384".equals(_hashAlgorithm)) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x50);
				CommandAPDU cmd = 
						APDUCommands.createManageSecurityEnvironmentCommand(
								MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
				ResponseAPDU res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				if (res.sw() != NO_ERROR) {
					throw new ResponseCodeException(res.sw(),
							"selecting of hash algorithm failed");
				}
				data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x52);
				return APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
			} else if ("SHA512".equals(_hashAlgorithm)) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x60);
				CommandAPDU cmd = APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
				ResponseAPDU res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				if (res.sw() != NO_ERROR) {
					throw new ResponseCodeException(res.sw(),
							"selecting of hash algorithm failed");
				}
				data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x62);
				return APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
			} else if ("RIPEMD160".equals(_hashAlgorithm)) {
				// RIPEMD160 differs from the other hashes: its hash-algorithm MSE is returned to
				// the caller without being sent, and no separate signature MSE follows.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0x80);
				data.write(1);
				data.write(0x20);
				return APDUCommands.createManageSecurityEnvironmentCommand(
						MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
			} else {
				// A hash name not listed here, including a null name, yields null and no command.
				return null;
			}
		case SE_DECRYPT: // decryption
			// Both key-based branches read _info.getKeyID(), so they need certificate infos that
			// carry a key ID; the CA entries from createCertificateInfos have none.
			return createMSEforDecryption(_info.getKeyID().getID());
		case SE_AUTHENTIFY: // authentication
			return createMSEforAuthentication(_info.getKeyID().getID());
		default:
			return null;
		}

	}

	@Override
	protected void adjustForPaddingByte(GovCS.ResultObject _ro) {
		// nothing to do
	}


	@Override
	protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters
			algorithmParameters) {
		// Short-length APDU: four header bytes, a one-byte Lc equal to the hash length, the hash,
		// then a single 0x00 as Le. Hash values up to 255 bytes are encoded correctly; longer ones
		// overflow the Lc byte. Example: a 20-byte value gives a 26-byte APDU with Lc 0x14.
		byte[] store = new byte[6 + _hashValue.length];
		store[0] = 0x00;
		store[1] = (byte) 0x88;
		store[2] = 0x00;
		store[3] = 0x00;
		store[4] = (byte) _hashValue.length;
		System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
		store[store.length - 1] = 0x00;
		return new CommandAPDU(store);
	}

	/**
	 * After the base class is set up, opens its own channel to detect multi-signature support and
	 * probe signature algorithms. Every exception is swallowed, so a card that fails these probes
	 * still initializes. The finally block selects the master file again and releases the channel,
	 * leaving the card in a known state for later commands.
	 */
	@Override
	protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
		super.initialize(scheduler, smartcard, blocking); 				
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(this);
			String issuerConstant = "";
			// Passing true forces the alternative GET DATA whenever the first one returns no data;
			// the returned issuer value is not used further.
			issuerConstant = checkMultiSign(channel, issuerConstant, true);
			// Probes algorithm numbers 1 to 9 in order and stops at the first unsupported one, so
			// later numbers are not probed after a gap. The last argument is true only on the
			// first probe.
			for (int i = 1; i < 0x0a; i++) {
				if (!siggAnalyzer.checkAlgSuppport(channel, (byte)i, true, i == 1)) {
					break;
				} 
			}
			// These hashes are removed from the PSS signature list after probing, whatever the
			// probe reported for them. This relies on the returned list being the analyzer's own
			// modifiable list.
			List<String> listAlgSigPKCS1PSS = siggAnalyzer.getListAlgSigPKCS1PSS();
			listAlgSigPKCS1PSS.remove("SHA384");
			listAlgSigPKCS1PSS.remove("SHA512");
			listAlgSigPKCS1PSS.remove("SHA224");
			siggAnalyzer.dumpAlgorithms();
		} catch (Exception e) {
			// ignore
		} finally {
			if (cardChannelManager.getCardChannel() != null) {
				try {
					selectMasterFile(cardChannelManager.getCardChannel());
				} catch (Exception ex) {
					// ignore
				}
			}
			cardChannelManager.destroy();
		}
	}

	/**
	 * @return True wenn Karte Multisignfaehig (Signaturkarte Massensignatur)
	 */
	@Override
	public boolean isMultiSign() {
		// Before detection has run, the card is treated as single-signature.
		return multiSign != null ? multiSign.booleanValue() : false;
	}

	@Override
	public synchronized GovCS.ResultObject decrypt(OCFCertificateInfo _info,
			byte[] bytes, char[] _pin, AlgorithmParameters algorithmParameters) throws ResponseCodeException,
			WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, OperationCancelledException {
		// After decryption, terminals whose name contains either of two listed substrings
		// (ignoring case) and that are PC/SC terminals have slot 0 reset. A failed reset is
		// ignored, and the decryption result is returned either way.
		GovCS.ResultObject ro = super.decrypt(_info, bytes, _pin, algorithmParameters);
		if (ctReference.getName().toLowerCase().contains("omnikey") ||
				ctReference.getName().toLowerCase().contains("xx44")) {
			if (PCSCCardTerminal.class.isInstance(ctReference)) { 
				try {
					((PCSCCardTerminal) ctReference).resetSlot(0);
				} catch (CardTerminalException e) {
					// ignore
				}
			} 
		}
		return ro;
	}

	@Override
	public boolean isStapleSign() {
		return SECCOS.isStapleSign(this);
	}
	
	@Override
	public Integer getStapleSignCounter() {
		// Staple-signature cards report the maximum count from the base class; all others report
		// null instead of zero.
		return isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
	}
}
