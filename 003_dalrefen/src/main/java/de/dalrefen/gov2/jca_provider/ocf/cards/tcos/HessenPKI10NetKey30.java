/*
 * Recognizes one card variant by probing its applications, and builds the object tree the provider
 * exposes for it. readIssuerFromATR selects two applications that must exist and one file that
 * must not. It then reads a record and returns a fixed issuer string when the record's last 14
 * bytes are not all zero. createCardInt assembles a master-file application that holds up to three
 * key applications and one PIN shared by all their keys, using fixed object IDs that must agree
 * between the PIN's key list and the application builders. createMSECommand and
 * getAvailableHashAlgorithmNames then tailor security-environment commands and hash choices to
 * each key ID.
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

/**
 * HessenPKI 1.0 variant of the Telesec NetKey 3.0 card.
 */
public class HessenPKI10NetKey30 extends NetKey30 {

    /**
     * Prepended to the parent's display name by getDisplayName; the trailing space separates the
     * two parts.
     */
    protected static final String TELESEC_HESSENPKI_NETKEY_30 = "HessenPKI (1.0) ";
    private static final Log LOG = LogFactory
	    .getLog(HessenPKI10NetKey30.class);

    /**
     * Issuer string returned by readIssuerFromATR when the GDO record's last 14 bytes are not all
     * zero; it is a fixed value, not one read from the card.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 73 30";

    /**
     * PIN reference passed to CardPinImpl for the one PIN this class creates.
     */
    private static final byte GLOBAL_PINID = 0x0;
    /**
     * Registry ID of that PIN; createCardInt passes it to every key builder as idOfPinCH, so every
     * key built here is bound to this same PIN.
     */
    private static final long GLOBAL_PIN_ID = 2000001;

    @Override
    public String getDisplayName() {
        return TELESEC_HESSENPKI_NETKEY_30 + super.getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
	// Every path below reassigns issuer, so the method returns only EF_GDO_ISSUER_CONSTANT or
	// null.
	String issuer = super.simpleReadIssuerFromATR(_channel);
	// The CardTerminalExceptions thrown by the probes are not propagated: the outer catch turns
	// any failure into a null issuer, and finally reselects the master file so the channel is left
	// at the root whatever happened.
	try {
	    try {
		// SELECT Hessen PKI App 1
		CommandAPDU cmd = APDUCommands.createSelectCommand(
			SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY,
			HexUtil.parse("d2760001050001"), GENERAL_LC_UNUSED);
		LOG.debug("SELECT AID CMD : "
			+ HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		LOG.debug("SELECT AID RESP : "
			+ HexString.hexify(res.getBuffer(), false));
		// Any status other than NO_ERROR means the first application cannot be selected, so the
		// card is not this variant.
		if (res.sw() != NO_ERROR) {
		    throw new CardTerminalException("no HessenPKI 1.0");
		}
	    } catch (CardTerminalException e) {
		throw e;
	    } catch (Exception e) {
		// Other failures, such as an unchecked exception from the channel, are reported the same
		// way as a failed probe.
		throw new CardTerminalException("no HessenPKI 1.0");
	    }

	    try {
		// SELECT Hessen PKI App 2
		CommandAPDU cmd = APDUCommands.createSelectCommand(
			SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY,
			HexUtil.parse("d2760001050002"), GENERAL_LC_UNUSED);
		LOG.debug("SELECT AID CMD : "
			+ HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		LOG.debug("SELECT AID RESP : "
			+ HexString.hexify(res.getBuffer(), false));
		if (res.sw() != NO_ERROR) {
		    throw new CardTerminalException("no HessenPKI 1.0");
		}
		// Select CER3 file; it must not exist on a HessenPKI 1.0 card
		cmd = APDUCommands.createSelectCommand(
			SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY,
			HexUtil.parse("4353"), GENERAL_LC_UNUSED);
		LOG.debug("SELECT CER3 CMD : "
			+ HexString.hexify(cmd.getBuffer(), false));
		res = _channel.sendCommandAPDU(cmd);
		LOG.debug("SELECT CER3 RESP : "
			+ HexString.hexify(res.getBuffer(), false));
		// Here success disqualifies: the variant is recognised only when this child of the second
		// application cannot be selected.
		if (res.sw() == NO_ERROR) {
		    throw new CardTerminalException("no HessenPKI 1.0");
		}
		// SW != 0x9000 -> don't care for content, we don't get the
		// issuer here anyway...
	    } catch (CardTerminalException e) {
		throw e;
	    } catch (Exception e) {
		throw new CardTerminalException("no HessenPKI 1.0");
	    }

	    // Select Hessen PKI App
	    super.selectFile(_channel,
		    new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"));
	    // Select GDO file
	    super.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "5349"));
	    // The two file selections just above set the context for this read of record 1 of the GDO
	    // file.
	    ResponseAPDU response = super.readRecord(_channel, 1);
	    byte[] data = response.data();

	    // All three conditions must hold to take this branch; otherwise the else branch runs,
	    // where null data or data shorter than 14 bytes makes arraycopy throw and the outer catch
	    // yields null.
	    if (response.sw() != NO_ERROR && data != null
		    && data.length < 14) {
		// auslesen des EFs nicht möglich
		issuer = null;
	    } else {
		// 2 Bytes Header + 12 Bytes Daten
		byte[] tail = new byte[14];
		// Takes the last 14 bytes; for example, a 20-byte record copies bytes 6 to 19.
		System.arraycopy(data, data.length - 14, tail, 0, 14);
		// A new byte array is all zeros, so the comparison asks whether the tail contains any
		// non-zero byte.
		byte[] compare = new byte[14];
		if (!Arrays.equals(tail, compare)) {
		    issuer = EF_GDO_ISSUER_CONSTANT;
		} else {
		    issuer = null;
		}
	    }
	} catch (Exception e) {
	    // Something went wrong, issuer is someone else
	    issuer = null;
	} finally {
	    // Reselect the master file
	    try {
		// A failure while reselecting is swallowed, so it cannot replace the issuer already
		// computed.
		super.selectMasterFile(_channel);
	    } catch (Exception e) {
	    }
	}
	return issuer;
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
	// Any exception while building is logged as fatal and yields a null card, so callers must
	// handle null.
	try {
	    // Only the card ID comes from the registry; every other object ID in this tree is a fixed
	    // constant.
	    long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

	    long idOfPin01 = GLOBAL_PIN_ID;
	    long idOfMFApplication = 1000000;

	    // Returns null when the signature-key setting is off, hence the null checks before
	    // registration below.
	    CardApplication application02 = createEncDecAutApp(
		    terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);

	    // Both decryption applications are always built; they differ in AID and object IDs but use
	    // the same child file ID and key reference.
	    CardApplication application03 = createHessenPKIEncDecApp02(
		    terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
	    CardApplication application04 = createHessenPKIEncDecApp01(
		    terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);

	    FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
	    FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

	    byte pinID01 = GLOBAL_PINID;
	    // The last array holds the registry IDs of the keys bound to this PIN: 4000006 and 4000007
	    // from createEncDecAutApp, and 4000008 and 4000010 from the decryption builders. Changing
	    // a key ID there means changing it here.
	    CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK,
		    "Globale PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
		    fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(),
		    slotID, this, CardObjectRegistryImpl.getInstance(), pinID01,
		    new long[] { 4000006, 4000007, 4000008, 4000010 });

	    // The MF manager holds the child applications and the PIN; it is created with the MF
	    // application's ID and handed to that application below.
	    CardObjectManager mfManager = new CardObjectManagerImpl(
		    idOfMFApplication);

	    if (application02 != null) {
		mfManager.putApplication((application02));
	    }
	    if (application03 != null) {
		mfManager.putApplication((application03));
	    }
	    if (application04 != null) {
		mfManager.putApplication((application04));
	    }
	    mfManager.putPin(pin01);

	    // The MF application is given its own ID both as its ID and as its parent-application ID.
	    CardApplication mfApplication = new CardApplicationImpl("MF",
		    idOfMFApplication,
		    CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
		    mfManager, idOfCard, idOfMFApplication,
		    terminal.getID(), slotID, this,
		    CardObjectRegistryImpl.getInstance());

	    // The card name is the display name plus the card ID; for example, card ID 7 gives the
	    // display name followed by "-7".
	    Card card = new CardImpl(this.getDisplayName() + "-"
		    + String.valueOf(idOfCard), idOfCard, this.getCardTypeEnum()
		    .getType(), super.getCard(), mfApplication,
		    terminal.getID(), slotID, this,
		    CardObjectRegistryImpl.getInstance());

	    return card;

	} catch (Exception e) {
	    LOG.fatal("building card structure failed", e);
	}

	return null;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
	// Reuses the parent's card type rather than a type of its own.
	return Card.CardTypeEnum.TELESEC_NETKEY30;
    }

    /**
     * ENC_DEC_AUT
     */
    private CardApplication createEncDecAutApp(Terminal terminal, int slotID,
	    long idOfCard, long idOfMFApplication, long idOfPinCH) {
	// Fixed IDs; key IDs 4000006 and 4000007 also appear in the PIN's key list built by
	// createCardInt.
	long idOfApplication = 1000002;
	long idOfFile05 = 3000006;
	long idOfFile06 = 3000007;
	long idOfKey05 = 4000006;
	long idOfKey06 = 4000007;

	// When the setting is off, no application is created and createCardInt skips registering it.
	if (!CardPerformanceSettings.getInstance().getBooleanProperty(
		"TeleSecNetKey30HessenPKISignatureKey")) {
	    return null;
	}

	// Both certificate files below are children of this application, which is selected by name;
	// the application's own file entry points at child c000.
	FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");
	FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
	FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);

	CardObjectManager manager = new CardObjectManagerImpl(
		idOfApplication);
	CardApplication application = new CardApplicationImpl(
		"d2760000030102", idOfApplication,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
			CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
			CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
			CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
		fileEntry01, manager, idOfCard, idOfMFApplication,
		terminal.getID(), slotID, this,
		CardObjectRegistryImpl.getInstance());

	if (CardPerformanceSettings.getInstance().getBooleanProperty(
		"TeleSecNetKey30HessenPKISignatureKey")) {

	    // On-card key reference of the signature key; certificate file 4331 and this key share
	    // fileEntry05 and info05.
	    KeyID k05 = new KeyID("00");

	    FileReference fileRef05 = new FileReference(SELECT_P1_CHILD_FILE, "4331");
	    FileEntry fileEntry05 = new FileEntry(dirRef, fileRef05);
	    // The certificate info ties together the card, PIN, certificate file and key IDs; the same
	    // info object is passed to the matching key below.
	    OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard,
		    idOfPinCH, idOfFile05, idOfKey05,
		    OCFCertificateInfo.ChainEntry.USER, null, null);
	    // The file records idOfKey05 and the key records idOfFile05, linking certificate and key
	    // in both directions.
	    CardFile file05 = new CardFileImpl(
		    Disposeable.NO_LOCK,
		    "HessenPKI-Signatur-Zertifikat",
		    idOfFile05,
		    CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
		    fileEntry05, idOfCard, idOfApplication,
		    terminal.getID(), slotID, this,
		    CardObjectRegistryImpl.getInstance(), idOfKey05);

	    CardKey key05 = new CardKeyImpl(
		    Disposeable.NO_LOCK,
		    "HessenPKISignatureKey",
		    idOfKey05,
		    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			    CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
			    CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType() }),
		    fileEntry05, idOfCard, idOfApplication, terminal.getID(),
		    slotID, this, CardObjectRegistryImpl.getInstance(), info05,
		    idOfFile05, idOfPinCH, k05);

	    FileReference fileRef06 = new FileReference(SELECT_P1_CHILD_FILE, "43b1");
	    FileEntry fileEntry06 = new FileEntry(dirRef, fileRef06);
	    OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard,
		    idOfPinCH, idOfFile06, idOfKey06,
		    OCFCertificateInfo.ChainEntry.USER, null, null);
	    CardFile file06 = new CardFileImpl(
		    Disposeable.NO_LOCK,
		    "HessenPKI-Authentisierungs-Zertifikat",
		    idOfFile06,
		    CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
		    fileEntry06, idOfCard, idOfApplication,
		    terminal.getID(), slotID, this,
		    CardObjectRegistryImpl.getInstance(), idOfKey06);
	    // The authentication key has its own key reference; createMSECommand's SE_AUTHENTIFY
	    // branch places a key's reference after tag 84.
	    KeyID k06 = new KeyID("81");
	    CardKey key06 = new CardKeyImpl(
		    Disposeable.NO_LOCK,
		    "HessenPKIAuthenticationKey",
		    idOfKey06,
		    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			    CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()
			}), fileEntry06, idOfCard, idOfApplication,
		    terminal.getID(), slotID, this,
		    CardObjectRegistryImpl.getInstance(), info06, idOfFile06,
		    idOfPinCH, k06);

	    // Files and keys are registered only inside this branch; with the setting off, the method
	    // has already returned.
	    application.putFile(file05);
	    application.putFile(file06);
	    application.putKey(key05);
	    application.putKey(key06);
	}
	return application;
    }

    /**
     * Key reference shared by both decryption keys; getAvailableHashAlgorithmNames also compares
     * key IDs against it.
     */
    private final String HESSEN_PKI_KEYID = "83";

    private CardApplication createHessenPKIEncDecApp02(Terminal terminal,
	    int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
	// Key ID 4000008 also appears in the PIN's key list in createCardInt.
	long idOfApplication = 1000004;
	long idOfFile08 = 3000008;
	long idOfKey08 = 4000008;
	long idOfFile09 = 3000009;
	KeyID k09 = new KeyID(HESSEN_PKI_KEYID);

	// Child file 4352 is the same ID as in createHessenPKIEncDecApp01 but sits under a different
	// AID, so the two certificates are told apart only by the application selected first.
	FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760001050002");
	FileReference fileRef08 = new FileReference(SELECT_P1_CHILD_FILE, "4352");
	FileEntry fileEntry08 = new FileEntry(dirRef, fileRef08);

	CardObjectManager manager = new CardObjectManagerImpl(
		idOfApplication);
	// Unlike createEncDecAutApp, this builder has no setting check and always returns an
	// application.
	CardApplication application = new CardApplicationImpl(
		"d2760001050002", idOfApplication,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
			CardApplication.CardApplicationTypeEnum.DECRYPTION.getType() }),
		fileEntry08, manager, idOfCard, idOfMFApplication,
		terminal.getID(), slotID, this,
		CardObjectRegistryImpl.getInstance());

	OCFCertificateInfo info08 = new OCFCertificateInfo(idOfCard, idOfPinCH,
		idOfFile08, idOfKey08, OCFCertificateInfo.ChainEntry.USER,
		null, null);
	CardFile file08 = new CardFileImpl(
		Disposeable.NO_LOCK,
		"HessenPKI-Verschlüsselungs-Zertifikat2",
		idOfFile08,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
		fileEntry08, idOfCard, idOfApplication, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(),
		idOfKey08);

	// both share the same hessen PKI keyID
	CardKey key08 = new CardKeyImpl(
		Disposeable.NO_LOCK,
		"HessenPKIDecrpytionKey2",
		idOfKey08,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
			CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry08,
		idOfCard, idOfApplication, terminal.getID(), slotID, this,
		CardObjectRegistryImpl.getInstance(), info08, idOfFile08,
		idOfPinCH, k09);

	application.putFile(file08);
	application.putKey(key08);

	return application;
    }

    /**
     * createHessenPKIEncDecApp01
     */
    private CardApplication createHessenPKIEncDecApp01(Terminal terminal,
	    int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
	// Key ID 4000010 also appears in the PIN's key list in createCardInt.
	long idOfApplication = 1000005;
	long idOfFile10 = 3000010;
	long idOfKey10 = 4000010;
	KeyID k10 = new KeyID(HESSEN_PKI_KEYID);

	FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760001050001");
	FileReference fileRef10 = new FileReference(SELECT_P1_CHILD_FILE, "4352");
	FileEntry fileEntry10 = new FileEntry(dirRef, fileRef10);

	CardObjectManager manager = new CardObjectManagerImpl(
		idOfApplication);
	// Only the encryption and decryption types are combined here; the trailing comma in the array
	// initializer is legal Java and adds no element.
	CardApplication application = new CardApplicationImpl(
		"d2760001050001", idOfApplication,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
			CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), }),
		fileEntry10, manager, idOfCard, idOfMFApplication,
		terminal.getID(), slotID, this,
		CardObjectRegistryImpl.getInstance());

	OCFCertificateInfo info10 = new OCFCertificateInfo(idOfCard, idOfPinCH,
		idOfFile10, idOfKey10, OCFCertificateInfo.ChainEntry.USER,
		null, null);
	CardFile file10 = new CardFileImpl(
		Disposeable.NO_LOCK,
		"HessenPKI-Verschlüsselungs-Zertifikat1",
		idOfFile10,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
		fileEntry10, idOfCard, idOfApplication, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(),
		idOfKey10);

	// both share the same hessen PKI keyID
	CardKey key10 = new CardKeyImpl(
		Disposeable.NO_LOCK,
		"HessenPKIDecrpytionKey1",
		idOfKey10,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
			CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry10,
		idOfCard, idOfApplication, terminal.getID(), slotID, this,
		CardObjectRegistryImpl.getInstance(), info10, idOfFile10,
		idOfPinCH, k10);
	application.putFile(file10);
	application.putKey(key10);

	return application;
    }

    /**
     * Certificate infos are instead created per key in the application builders and passed to each
     * key and its file.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
	// We are a special case, we use infos from the apps
	return new OCFCertificateInfo[0];
    }

    /**
     * Builds MSE data as tag 80, length 1, algorithm byte 1d, then tag 84, key length and key
     * bytes; for example, key ID 83 gives 80 01 1d 84 01 83. The command is only built and
     * returned, not sent.
     */
    public static CommandAPDU createMSEforDecryptionInt(byte[] _keyID) {
	int index = 0;
	byte[] data = new byte[5 + _keyID.length];
	data[index++] = (byte) 0x80;
	data[index++] = 0x01;
	data[index++] = 0x1d;
	data[index++] = (byte) 0x84;
	data[index++] = (byte) _keyID.length;
	System.arraycopy(_keyID, 0, data, 5, _keyID.length);
	return APDUCommands.createManageSecurityEnvironmentCommand(
		MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
	    OCFCertificateInfo _info, int _type, String _hashAlgorithm,
	    AlgorithmParameters algorithmParameters)
	    throws InvalidCardChannelException, CardTerminalException,
	    ResponseCodeException {
	// SE_DECRYPT only builds a command. The other branches first send a reset on the channel
	// themselves and then return the SET command for the caller to send, so the reset always
	// precedes it.
	switch (_type) {
	case SE_DECRYPT:
	    return createMSEforDecryptionInt(_info.getKeyID().getID());
	case SE_AUTHENTIFY:
	    // Reset the security environment, then set key ID and algorithm ID
	    CommandAPDU cmd = null;
	    ResponseAPDU res = null;
	    cmd = new CommandAPDU(HexString
		    .parseHexString("0022f301"));
	    LOG.debug("RESET MSE CMD : "
		    + HexString.hexify(cmd.getBuffer(), false));
	    res = _channel.sendCommandAPDU(cmd);
	    // A missing response aborts with a localized message; the reset's status word itself is
	    // only logged.
	    if (res == null) {
		throw new ResponseCodeException(resources
			.getString("no_response"));
	    }
	    LOG.debug("RESET MSE RES : "
		    + HexString.hexify(res.getBuffer(), false));

	    byte[] keyID = _info.getKeyID().getID();
	    // The layout is tag 84, key length, key bytes, then tag 80, length 1, algorithm byte 0a,
	    // filling exactly 5 plus the key length bytes; for example, key 81 gives 84 01 81 80 01
	    // 0a.
	    byte[] data = new byte[5 + keyID.length];
	    int index = 0;
	    data[index++] = (byte) 0x84;
	    data[index++] = (byte) keyID.length;
	    System.arraycopy(keyID, 0, data, 2, keyID.length);
	    index += keyID.length;
	    data[index++] = (byte) 0x80;
	    data[index++] = 0x01;
	    data[index++] = (byte) 0x0a;

	    return APDUCommands.createManageSecurityEnvironmentCommand(
		    MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
	default:
	    // Only key reference 84 gets a command here; any other key ID yields null without sending
	    // anything.
	    if (!Arrays.equals(_info.getKeyID().id, HexString
		    .parseHexString("84"))) {
		return null;
	    }
	    cmd = null;
	    res = null;
	    cmd = new CommandAPDU(HexString
		    .parseHexString("0022f301"));
	    LOG.debug("RESET MSE CMD : "
		    + HexString.hexify(cmd.getBuffer(), false));
	    res = _channel.sendCommandAPDU(cmd);
	    if (res == null) {
		throw new ResponseCodeException(resources
			.getString("no_response"));
	    }
	    LOG.debug("RESET MSE RES : "
		    + HexString.hexify(res.getBuffer(), false));

	    keyID = _info.getKeyID().getID();
	    data = new byte[5 + keyID.length];
	    index = 0;
	    data[index++] = (byte) 0x84;
	    data[index++] = (byte) keyID.length;
	    System.arraycopy(keyID, 0, data, 2, keyID.length);
	    index += keyID.length;
	    data[index++] = (byte) 0x80;
	    data[index++] = 0x01;
	    // Differs from the SE_AUTHENTIFY branch only in the algorithm byte 02 and in using the
	    // digital-signature P2 value.
	    data[index++] = (byte) 0x02;
	    return APDUCommands.createManageSecurityEnvironmentCommand(
		    MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
	}
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
	List<String> c = new ArrayList<String>();

	// Keys carrying the shared decryption key reference get an empty list, so no hash algorithm is
	// offered for them; every other key gets the six names below in this order.
	if (HESSEN_PKI_KEYID.equals(HexString.hexify(_info.getKeyID().id))) {
	    return c;
	}
	c.add("SHA1");
	c.add("RIPEMD160");
	c.add("SHA224");
	c.add("SHA384");
	c.add("SHA512");
	c.add("SHA256");
	return c;
    }
}
