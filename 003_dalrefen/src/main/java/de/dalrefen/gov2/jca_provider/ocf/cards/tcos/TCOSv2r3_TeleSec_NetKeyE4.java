/*
 * Describes the NetKey E4 card as a tree of objects and reroutes one certificate file to
 * authentication. createCardInt builds a master-file application that holds a shared PIN and two
 * child applications. df06 has its own signature PIN, one certificate file and one signature key.
 * df01 has four certificate files and four keys, all guarded by the shared PIN.
 * createCertificateInfos returns the same five key, file and PIN combinations as a flat list of
 * paths. For the file EXTRA_CERT_FILEID, createMSECommand forces SE_AUTHENTIFY and signHash calls
 * authentify, so a signing request for that key runs as an authentication.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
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

import java.security.AlgorithmParameters;
import java.util.Arrays;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

public class TCOSv2r3_TeleSec_NetKeyE4 extends TCOSv2r3 {

	/**
	 * Issuer constant handed to the base class through getIssuerConstant; the other TeleSec
	 * variants below use strings that differ only in the last byte.
	 */
	static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 72 30";

	/**
	 * File ID of the fourth certificate in df01. createMSECommand and signHash also test for it,
	 * so changing it here changes both the object tree and the redirect.
	 */
	static final String EXTRA_CERT_FILEID = "43b1";

	@Override
	protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	}

	@Override
	protected boolean usesASN1HeaderWithAuthentify() {
		return true;
	}

	/**
	 * Only the card ID comes from the registry; the application, PIN, file and key IDs are fixed
	 * numbers shared with the helper methods. The child applications are built first because the
	 * MF manager must hold them before the MF application wraps that manager.
	 */
	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		// ID of the shared MF PIN; createEncDecAutApp stores it as the PIN of every df01 key and
		// certificate info.
		long idOfPin01=2000001;
		long idOfMFApplication = 1000000;

		CardApplication application01 = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
		CardApplication application02 = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
		
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		
		// PIN reference byte 0x00, the same byte createCertificateInfos gives every df01 entry.
		byte pinID01 = 0x00;
		
		// The long array must stay equal to idOfKey01..idOfKey04 in createEncDecAutApp (4000002 to
		// 4000005). The PIN's file entry is the MF itself, with 3f00 as both directory and file.
		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, 
				idOfCard, idOfMFApplication, terminal.getID(), slotID, this, 
				CardObjectRegistryImpl.getInstance(), pinID01, new long[]{4000002, 4000003, 4000004, 4000005});
		
		
		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		mfManager.putApplication(application01);
		mfManager.putApplication(application02);
		mfManager.putPin(pin01);
		
		
		// As in the child applications, the eighth argument is the parent application ID, so the
		// MF passes its own ID there; its type is UNKNOWN.
		CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), 
				fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		
		// Card name is the display name, a dash and the registry ID; for example, ID 7 gives
		// "TeleSec NetKey E4 (6) <base name>-7".
		Card card = new CardImpl(this.getDisplayName()+"-"+String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.TELESEC_NETKEYE4.getType(), 
				super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		
		return card;
	}


	/**
	 * Builds the df06 signature application. It holds one PIN with reference byte 0x81 that guards
	 * key 4000001, the certificate file c000 in df06, and a key typed as default, advanced and
	 * plain signature key.
	 */
	private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplication = 1000001;
		long idOfPin01 = 2000002;
		long idOfFile01 = 3000001;
		long idOfKey01 = 4000001;

		KeyID k01 = new KeyID("5331");

		byte pinID01 = (byte) 0x81;

		FileReference dirRef = new FileReference(SELECT_P1_CHILD_DIRECTORY, "df06");
		FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");

		FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);

		// Ties card, PIN 2000002, file 3000001 and key 4000001 into one USER certificate entry;
		// the two trailing arguments are left null.
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);


		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-Pin", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);

		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

		
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntry01, idOfCard, idOfApplication, 
				terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01);

		CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

		CardApplication application = new CardApplicationImpl("df06", idOfApplication, 
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), 
				fileEntry01, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID,  this, CardObjectRegistryImpl.getInstance());

		application.putPin(pin01);

		application.putFile(file01);

		application.putKey(key01);

		return application;
	}
	/**
	 * Builds the df01 application for encryption, decryption and authentication. It has four
	 * transparent certificate files (c000, c200, c100 and EXTRA_CERT_FILEID), each linked to one
	 * key. Every key and certificate info is guarded by idOfPinCH, the shared MF PIN, rather than
	 * by a PIN of its own.
	 */
	private CardApplication createEncDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplication = 1000002;
		long idOfFile01 = 3000002;
		long idOfFile02 = 3000003;
		long idOfFile03 = 3000004;
		long idOfFile04 = 3000005;
		
		long idOfKey01 = 4000002;
		long idOfKey02 = 4000003;
		long idOfKey03 = 4000004;
		long idOfKey04 = 4000005;
		

		// k02 and k04 hold the same ID "81"; createCertificateInfos repeats this for c200 and
		// EXTRA_CERT_FILEID.
		KeyID k01 = new KeyID("5331");
		KeyID k02 = new KeyID("81");
		KeyID k03 = new KeyID("82");
		KeyID k04 = new KeyID("81");

		// All four files sit in df01; each FileEntry pairs that directory with one file reference.
		FileReference dirRef = new FileReference(SELECT_P1_CHILD_DIRECTORY, "df01");
		FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);
		FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
		FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);
		FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c100");
		FileEntry fileEntry03 = new FileEntry(dirRef, fileRef03);
		FileReference fileRef04 = new FileReference(SELECT_P1_CHILD_FILE, EXTRA_CERT_FILEID);
		FileEntry fileEntry04 = new FileEntry(dirRef, fileRef04);

		// Every info uses idOfPinCH (2000001 from createCardInt) and marks its certificate as a
		// USER chain entry.
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
		OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
		OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);
		OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04, OCFCertificateInfo.ChainEntry.USER, null, null);

		
		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "e4cerEnc1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
		CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "e4cerEnc2", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
		CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "e4cerAut", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey03);
		CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "e4cerEncAut", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, 
				idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey04);

		
		// Only this key carries the DEFAULT_ENCRYPTION and DEFAULT_DECRYPTION bits; key02 has just
		// the plain encryption and decryption types.
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "E4DecryptionKey/E4DecryptionKey(1)", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
				CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
				CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
				CardKey.CardKeyTypeEnum.DECRYPTION.getType()}), fileEntry01, idOfCard, idOfApplication, 
				terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

		CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "E4DecryptionKey/E4DecryptionKey(2)", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
				CardKey.CardKeyTypeEnum.DECRYPTION.getType()}), fileEntry01, idOfCard, idOfApplication, 
				terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);

		// The only key with DEFAULT_AUTHENTICATION, linked to file c100 (file03).
		CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "E4AuthenticationKey", idOfKey03, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
				CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
				CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}), fileEntry03, idOfCard, idOfApplication, 
				terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, k03);

		// The key for EXTRA_CERT_FILEID combines encryption, decryption and both authentication
		// types; signHash below sends signing with it through authentify.
		CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "E4EncryptionKey/E4DecryptionKey/E4AuthenticationKey", idOfKey04, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
				CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
				CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
				CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}), fileEntry04, idOfCard, idOfApplication, 
				terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k04);
		
		CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

		CardApplication application = new CardApplicationImpl("df01", idOfApplication, 
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
						CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
						CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), 
						fileEntry01, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID,  this, CardObjectRegistryImpl.getInstance());

		application.putFile(file01);
		application.putFile(file02);
		application.putFile(file03);
		application.putFile(file04);
		
		application.putKey(key01);
		application.putKey(key02);
		application.putKey(key03);
		application.putKey(key04);

		return application;
	}


	/**
	 * Lists the five certificates by path and PIN byte instead of object ID, in the same order as
	 * the object tree. The df06 signature key with PIN byte 0x81 comes first, then the four df01
	 * keys with PIN byte 0x00. A new certificate must be added both here and in the object tree.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {
		return new OCFCertificateInfo[] { 
				new OCFCertificateInfo(new FileReference(SELECT_P1_CHILD_DIRECTORY, "df06"), new FileReference(SELECT_P1_CHILD_FILE, "c000"), new KeyID("5331"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(new FileReference(SELECT_P1_CHILD_DIRECTORY, "df01"), new FileReference(SELECT_P1_CHILD_FILE, "c000"), new KeyID("5331"), (byte) 0x00, OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(new FileReference(SELECT_P1_CHILD_DIRECTORY, "df01"), new FileReference(SELECT_P1_CHILD_FILE, "c200"), new KeyID("81"), (byte) 0x00, OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(new FileReference(SELECT_P1_CHILD_DIRECTORY, "df01"), new FileReference(SELECT_P1_CHILD_FILE, "c100"), new KeyID("82"), (byte) 0x00, OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(new FileReference(SELECT_P1_CHILD_DIRECTORY, "df01"), new FileReference(SELECT_P1_CHILD_FILE, EXTRA_CERT_FILEID), new KeyID("81"), (byte) 0x00, OCFCertificateInfo.ChainEntry.USER)				
		};
	}

	/**
	 * Prefixes the card label to the inherited TCOS name; createCardInt appends the card ID to
	 * this result.
	 */
	@Override
	public String getDisplayName() {
		return "TeleSec NetKey E4 (6) " + super.getDisplayName();
	}
	
	/**
	 * For the EXTRA_CERT_FILEID certificate the caller's _type is ignored and SE_AUTHENTIFY is
	 * always used. Matching is by file reference bytes only, not by directory.
	 */
	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, final int _type, String algorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		
		// parseHexString turns "43b1" into the two bytes 0x43 0xB1, and Arrays.equals matches only
		// a reference of exactly those two bytes, whatever directory the file sits in.
		if (Arrays.equals(_info.getFile().reference, HexString.parseHexString(EXTRA_CERT_FILEID))) {
			return super.createMSECommand(_channel, _info, SE_AUTHENTIFY, algorithm, algorithmParameters);
		}

		return super.createMSECommand(_channel, _info, _type, algorithm, algorithmParameters);
	}

	/**
	 * Synchronized on this card object, so one signing or authentication runs through it at a
	 * time. For EXTRA_CERT_FILEID the hash goes to authentify instead of the signature path, the
	 * same choice createMSECommand makes when it builds the security-environment command.
	 */
	@Override
	public final synchronized GovCS.ResultObject signHash(final OCFCertificateInfo _info, final byte[] _hash, final char[] _pin, String algorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
		if (Arrays.equals(_info.getFile().reference, HexString.parseHexString(EXTRA_CERT_FILEID))) 
			return super.authentify(_info, _hash, _pin, algorithm, algorithmParameters);
		return super.signHash(_info, _hash, _pin, algorithm, algorithmParameters);
	}
}
