/*
 * Recognises one variant of a NetKey 3.0 smart card and models it as a tree of applications, PINs,
 * files and keys for the surrounding OpenCard-based provider. Detection probes several application
 * identifiers and reads one record over the card channel. Afterwards the master file is selected
 * again, whatever the outcome. createCardInt builds the object model from fixed numeric ids,
 * creating each key only when its switch in CardPerformanceSettings is on. createMSECommand
 * restores security environment 01 on the card and then returns a MANAGE SECURITY ENVIRONMENT
 * command naming the key, or null when no environment command is needed.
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
 * Implementation of a HessenPKI 3 Card.
 */
public class HessenPKINetKey30 extends NetKey30 {

    protected static final String TELESEC_HESSENPKI_NETKEY_30 = "HessenPKI";

    private static final Log LOG = LogFactory.getLog(HessenPKINetKey30.class);

    /**
     * Issuer value reported for a HessenPKI card.
     *
     * It is used when the first record of EF 5349 ends with at least one
     * non-zero byte in its last 14 bytes.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 73 30"; // Z..I.s0

    /**
     * PIN reference byte handed to the global PIN object in createCardInt; the signature PIN uses
     * its own reference, 0x81.
     */
    private static final byte GLOBAL_PINID = (byte) 0x00;
    /**
     * Fixed registry id of the global PIN rather than one taken from the registry, so
     * createEncDecAutApp can name it before the PIN object exists.
     */
    private static final long GLOBAL_PIN_ID = 2000001L;

    /**
     * @return the display name of this card type.
     */
    @Override
    public String getDisplayName() {
        // Prefixes the parent's display name, and createCardInt reuses the result in the card's
        // name.
        return "HessenPKI (38a) " + super.getDisplayName();
    }

    /**
     * Reads the issuer and determine if current card is a HessenPKI card
     *
     * @param _channel the channel to the card
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {

        // first ask super implementation
        String issuer = super.simpleReadIssuerFromATR(_channel);

        // The outer try turns every failure into a null issuer, and its finally block still runs
        // on that early return.
        try {
            // now get the specific Telesec signature of the card.
            try {
                CommandAPDU cmd;
                ResponseAPDU res;

                // select d2 76 00 01 05 00 02
                cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, HexUtil.parse("d2760001050002"), GENERAL_LC_UNUSED);
                // Commands and responses are logged as hex at debug level only and do not affect
                // detection.
                LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));

                // A selectable AID here rules the card out, so this probe expects a non-success
                // status word.
                res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));

                // The CardTerminalException thrown here passes through the inner catch, which
                // rethrows it, and reaches the outer catch, where the method returns null.
                if (res.sw() == NO_ERROR) {
                    // if this application exists, it is no HessenPKI card
                    throw new CardTerminalException("no HessenPKI");
                }


                // select d2 76 00 01 05 00 01
                cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, HexUtil.parse("d2760001050001"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));

                // The next two AIDs and EF 4331 must all select with success; each failure ends
                // detection with null by the same route.
                if (res.sw() != NO_ERROR) {
                    // if this application does not exist, it is no HessenPKI card
                    throw new CardTerminalException("no HessenPKI");
                }

                // select d2 76 00 00 03 01 02
                cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, HexUtil.parse("d2760000030102"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));

                if (res.sw() != NO_ERROR) {
                    // if this application does not exist, it is no HessenPKI card
                    throw new CardTerminalException("no HessenPKI");
                }

                // select EF 4331
                cmd = APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("4331"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT CER CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT CER RESP : " + HexString.hexify(res.getBuffer(), false));

                if (res.sw() != NO_ERROR) {
                    // if this file does not exist, it is no HessenPKI card
                    throw new CardTerminalException("no HessenPKI");
                }
            } catch (CardTerminalException _ex) {
                // The rethrow keeps a deliberate rejection from being swallowed by the generic
                // catch below, which covers other exceptions from the probes.
                throw _ex;
            } catch (Exception e) {
                // ignore -> the record check below decides
            }

            // The application is selected by name and then EF 5349 as its child; readRecord
            // depends on both selects having run in this order.
            super.selectFile(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"));
            super.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "5349"));

            // Reads record number 1 of the currently selected file; the record's content alone now
            // decides the issuer.
            ResponseAPDU response = super.readRecord(_channel, 1);
            byte[] data = response.data();

            // Only the last 14 bytes of the record are tested. For example, a 20-byte record
            // copies bytes 6 to 19 into tail.
            if (response.sw() == NO_ERROR || data == null || data.length >= 14) {
                byte[] tail = new byte[14];
                System.arraycopy(data, data.length - 14, tail, 0, 14);
                // A freshly allocated byte array is all zero, so compare acts as the all-zero
                // reference for the 14-byte tail.
                byte[] compare = new byte[14];
                if (!Arrays.equals(tail, compare)) {
                    // At least one non-zero tail byte marks the card as this variant, and the
                    // constant issuer string is returned. The value from simpleReadIssuerFromATR
                    // is replaced on every path.
                    issuer = EF_GDO_ISSUER_CONSTANT;
                } else {
                    // A tail of 14 zero bytes means the card is not this variant.
                    issuer = null;
                }
            } else {
                issuer = null;
            }
        } catch (Exception _ee) {
            // Any exception in the probes or the record read ends with null; the finally block
            // still reselects the master file before the value is returned.
            issuer = null;
            return issuer;
        } finally {
            try {
                // The master file is reselected so later commands start from the root no matter
                // which files the probes left selected; errors here are ignored so they cannot
                // change the result.
                super.selectMasterFile(_channel);
            } catch (Exception ex) {
            }
        }
        return issuer;
    }

    @Override
    protected Card createCardInt(Terminal _terminal, int _slotID) {
        // Only the card id comes from the registry. Applications, PINs, files and keys use fixed
        // ids: 1000000 and up for applications, 2000000 and up for PINs, 3000000 and up for files,
        // 4000000 and up for keys.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfPin01 = GLOBAL_PIN_ID;

        long idOfMFApplication = 1000000L;

        // Either helper may return null when its keys are switched off in CardPerformanceSettings,
        // and the null checks below skip it.
        CardApplication application01 = createSignApp(_terminal, _slotID, idOfCard, idOfMFApplication, idOfPin01);
        CardApplication application02 = createEncDecAutApp(_terminal, _slotID, idOfCard, idOfMFApplication, idOfPin01);

        // Both halves of the FileEntry point at the master file 3F00, so the global PIN and the
        // root application are located at the root.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        byte pinID01 = GLOBAL_PINID;
        // The trailing array lists keys 4000002 to 4000006, the ids createEncDecAutApp gives its
        // five keys, which all refer to the global PIN as idOfPinCH.
        CardPinImpl pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Globale PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, _terminal.getID(), _slotID,
                this, CardObjectRegistryImpl.getInstance(), pinID01, new long[]{4000002, 4000003, 4000004, 4000005, 4000006});

        // The root manager holds the sub-applications and the global PIN; it is keyed by the root
        // application id 1000000.
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        if (application01 != null) {
            mfManager.putApplication(application01);
        }
        if (application02 != null) {
            mfManager.putApplication(application02);
        }

        // The global PIN is registered even when both sub-applications are null, so a card with
        // every key disabled still exposes this PIN.
        mfManager.putPin(pin01);

        // The root application passes its own id where the sub-applications pass idOfMFApplication
        // as their parent, which makes it the top of the tree.
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
                mfManager, idOfCard, idOfMFApplication, _terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());

        // The card name joins the display name and the registry-issued card id, for example
        // "...-7" for card id 7. super.getCard() is passed to the card object as well.
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication,
                _terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        // Reports the parent card type enum, so this variant shares the type value of the plain
        // NetKey 3.0 card.
        return Card.CardTypeEnum.TELESEC_NETKEY30;
    }

    /**
     * Creates a signature application
     * @param _terminal
     * @param _slotID
     * @param idOfCard
     * @param idOfMFApplication
     * @param idOfPinCH
     * @return the application, or null if the signature key is disabled
     */
    private CardApplication createSignApp(Terminal _terminal, int _slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        // When the setting is false the whole signature application is omitted, and createCardInt
        // skips the null.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKey") == false) {
            return null;
        }

        // Ids here are the first of each range: application 1000001, PIN 2000002, file 3000001,
        // key 4000001.
        long idOfApplication = 1000001L;
        long idOfPin01 = 2000002L;
        long idOfFile01 = 3000001L;
        long idOfKey01 = 4000001L;

        // The key reference 84 set here is the only one that createMSECommand's default branch
        // turns into a signature environment.
        KeyID k01 = new KeyID("84");

        // The signature application has its own PIN with reference 0x81, bound to key 4000001,
        // separate from the global PIN.
        byte pinID01 = (byte) 0x81;

        // signature application
        FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        // The certificate file C000 is selected as a child of the application AID, and the PIN,
        // the file and the key all share this one FileEntry.
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);

        // Links card, PIN, file and key ids so that a key can find its certificate file and the
        // PIN that guards it.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        CardPinImpl pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, _terminal.getID(),
                _slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
        CardFileImpl file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        // The key type is the bitwise combination of five signature type flags, so lookups by any
        // one of these types can match this key.
        CardKeyImpl key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
                CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                fileEntry01, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01);

        CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

        // The AID string also serves as the application's name, and its parent id is the root
        // application 1000000.
        CardApplicationImpl application = new CardApplicationImpl("d27600006601", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
                fileEntry01, manager, idOfCard, idOfMFApplication, _terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());
        // PIN, file and key are added after the application is built; the manager passed to the
        // constructor is presumably the store these calls fill.
        application.putPin(pin01);
        application.putFile(file01);
        application.putKey(key01);

        // The application is returned with one PIN, one file and one key.
        return application;
    }

    /**
     * Creates an encryption decryption application
     * @param _terminal
     * @param _slotID
     * @param idOfCard
     * @param idOfMFApplication
     * @param idOfPinCH
     * @return the application, or null if all its keys are disabled
     */
    private CardApplication createEncDecAutApp(Terminal _terminal, int _slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {

        // Ids 3000002 to 3000006 and 4000002 to 4000006 are reserved in advance; the matching
        // objects are created only for keys whose setting is on.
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

        // Null is returned only when all five switches are off; if any one is on, the application
        // is built, with only the enabled keys.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AdvancedSignatureKey") == false &&
                CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30EncryptionKeyE4DecryptionKey") == false &&
                CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AuthenticationKey") == false &&
                CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKeyE4EncryptionKeyE4DecryptionKeyE4AuthenticationKey") == false &&
                CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey") == false) {
            return null;
        }

        // application for all key other then signature Key
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");
        // Every certificate file of this application is a child of AID D2760000030102; this first
        // entry, for C000, is also used by the advanced signature key.
        FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);

        // Unlike the signature application, this one gets no PIN of its own; all its keys refer to
        // the global PIN id passed in as idOfPinCH.
        CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
        // The application type combines the encryption, decryption, authentication and signature
        // flags, whichever keys end up enabled.
        CardApplicationImpl application = new CardApplicationImpl("d2760000030102", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
            CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
            CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
        }), fileEntry01, manager, idOfCard, idOfMFApplication, _terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());

        // Key reference 80 uses certificate C000 and is typed for advanced and plain signatures;
        // the default branch of createMSECommand returns null for it.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AdvancedSignatureKey")) {
            KeyID k01 = new KeyID("80");

            OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFileImpl file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), idOfKey01);
            CardKeyImpl key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AdvancedSignatureKey", idOfKey01,
                    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                    fileEntry01, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

            application.putFile(file01);
            application.putKey(key01);
        }

        // Key reference 81 uses certificate file C200 for its file object; the key itself is built
        // with fileEntry01, the C000 entry.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30EncryptionKeyE4DecryptionKey")) {
            KeyID k02 = new KeyID("81");

            // Each later key gets its own FileEntry below the same application directory,
            // differing only in the child file id.
            FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
            FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);
            OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFileImpl file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                    fileEntry02, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), idOfKey02);
            CardKeyImpl key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/E4DecryptionKey", idOfKey02,
                    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType()}),
                    fileEntry01, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);

            application.putFile(file02);
            application.putKey(key02);
        }

        // Key reference 82 pairs with certificate C500 and carries the three authentication type
        // flags.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AuthenticationKey")) {
            KeyID k03 = new KeyID("82");

            FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
            FileEntry fileEntry03 = new FileEntry(dirRef, fileRef03);

            OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFileImpl file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), idOfKey03);
            CardKeyImpl key03 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey03,
                    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}),
                    fileEntry03, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, k03);

            application.putFile(file03);
            application.putKey(key03);
        }

        // The combined-purpose key also uses reference 82, with certificate file C201 and six type
        // flags covering signature, encryption, decryption and authentication.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKeyE4EncryptionKeyE4DecryptionKeyE4AuthenticationKey")) {
            KeyID k04 = new KeyID("82");

            FileReference fileRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c201");
            FileEntry fileEntry04 = new FileEntry(dirRef, fileRef04);

            OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFileImpl file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncSigAut", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), idOfKey04);
            CardKeyImpl key04 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey/E4EncryptionKey/E4DecryptionKey/E4AuthenticationKey", idOfKey04, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}),
                    fileEntry04, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k04);

            application.putFile(file04);
            application.putKey(key04);
        }

        // This key uses EF 4331, the same file readIssuerFromATR requires during detection.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")) {
            // Key reference 00 is built from the hex string "00" like the others.
            KeyID k05 = new KeyID("00");

            FileReference fileRef05 = new FileReference(SELECT_P1_CHILD_FILE, "4331");
            FileEntry fileEntry05 = new FileEntry(dirRef, fileRef05);

            OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile05, idOfKey05, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFileImpl file05 = new CardFileImpl(Disposeable.NO_LOCK, "cerSigHessenPKI", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), idOfKey05);
            CardKeyImpl key05 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKISignatureKey", idOfKey05,
                    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()}),
                    fileEntry05, idOfCard, idOfApplication, _terminal.getID(), _slotID,
                    this, CardObjectRegistryImpl.getInstance(), info05, idOfFile05, idOfPinCH, k05);

            application.putFile(file05);
            application.putKey(key05);
        }

        // May return an application with no keys at all only if the settings change between the
        // guard above and these checks.
        return application;
    }

    /**
     * Create a list of {@link OCFCertificateInfo} that represents the info on the certificate on the card.
     *
     * @return the table with the certificate infos.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        // Returns an empty array, so this method itself reports no certificate infos; the key
        // objects built in createCardInt carry their own OCFCertificateInfo.
        return new OCFCertificateInfo[0];
    }

    /**
     * Creates the MANAGE SECURITY ENVIRONMENT command for the key of '_info'.
     *
     * @param _channel
     * @param _info
     * @param _type
     * @param _hashAlgorithm
     * @return the command, or null if no command is needed
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters params) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Decryption needs no environment command; authentication and every other type send a
        // restore and build a command with the key reference.
        switch (_type) {
            case SE_DECRYPT:
                // A null result means the caller sends no MANAGE SECURITY ENVIRONMENT command for
                // decryption.
                return null;
            case SE_AUTHENTIFY:
                // confidentiality template
            {

                CommandAPDU cmd = null;
                ResponseAPDU res = null;

                // APDU 00 22 F3 01 is an ISO 7816-4 MANAGE SECURITY ENVIRONMENT RESTORE of
                // environment 01; it is sent here, as a side effect, before the SET command is
                // returned.
                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                LOG.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));

                // Only a missing response raises an error; the status word of the restore is
                // logged but not checked.
                res = _channel.sendCommandAPDU(cmd);
                if (res == null) {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }
                LOG.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

                byte[] keyID = _info.getKeyID().getID();
                // Five extra bytes hold two tag and length pairs plus one algorithm byte. For a
                // one-byte key 82 the data is 84 01 82 80 01 0A, six bytes.
                byte[] data = new byte[5 + keyID.length];
                int index = 0;
                data[index++] = (byte) 0x84;
                data[index++] = (byte) keyID.length;
                // arraycopy writes from fixed offset 2, right after tag 84 and its length, and the
                // next line advances index by hand because arraycopy does not move it.
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                index += keyID.length;
                data[index++] = (byte) 0x80;
                data[index++] = 1;
                // Tag 80 with length 1 carries the algorithm reference byte, 0x0A for
                // authentication and 0x02 in the signature branch below.
                data[index++] = (byte) 0x0a;

                // The returned SET command is not sent here; the caller transmits it after the
                // restore above has already been sent.
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
            }
            // Every type other than decrypt and authenticate arrives here, and a byte-wise
            // comparison with 84 selects the key that gets a signature environment.
            default:
                // only the key 84 gets a signature environment
                if (!Arrays.equals(_info.getKeyID().getID(), HexString.parseHexString("84"))) {
                    return null;
                }

                CommandAPDU cmd = null;
                ResponseAPDU res = null;

                // The same restore of environment 01 is repeated here, so each call to this branch
                // sends one APDU to the card before returning.
                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                LOG.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                if (res == null) {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }
                LOG.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

                // The data layout matches the authentication branch. For key 84 it is 84 01 84 80
                // 01 02.
                byte[] keyID = _info.getKeyID().getID();
                byte[] data = new byte[5 + keyID.length];
                int index = 0;
                data[index++] = (byte) 0x84;
                data[index++] = (byte) keyID.length;
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                index += keyID.length;
                data[index++] = (byte) 0x80;
                data[index++] = 1;
                data[index++] = (byte) 0x02;

                // The P2 constant here differs from the authentication branch, which pairs the
                // same P1 with the encryption-operation P2.
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
        }
    }

    /**
     * No hash algorithms are offered for any key of this card.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // The key-id test below changes nothing, because both return statements hand back the same
        // empty list.
        List<String> c = new ArrayList<String>();
        if (!"84".equals(HexString.hexify(_info.getKeyID().getID()))
                && !"81".equals(HexString.hexify(_info.getKeyID().getID()))) {
            return c;
        }
        // Callers always receive a new, empty, modifiable list for every key.
        return c;
    }
}
