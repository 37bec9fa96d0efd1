/*
 * Adapts the generic GovCS card support to a MICARDO 2.1 card with a D-Trust layout. The card is
 * recognised by comparing its historical bytes and by the issuer constant. The class sets the PIN
 * and password block sizes and builds the Manage Security Environment and authenticate APDUs. It
 * reads PIN retry and usage counters from EF 0016 and builds the card object tree: an MF
 * application holding one PIN and a signature application that holds a second PIN, two certificate
 * files and two keys. Both counter readers select the MF, optionally the application, then EF
 * 0016, and finally reselect the application directory, so the channel is left inside the
 * application DF.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.micardo;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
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

public class MICARDOv21r1_DTrust extends GovCS {
    private static final Log log = LogFactory.getLog(MICARDOv21r1_DTrust.class);
    /**
     * Expected historical bytes; getHistoricals hands out this shared array itself, so any change
     * to its contents changes which cards match.
     */
    private static byte[] HISTORICALS = {
        0x00, 0x68,
        (byte) 0xD2, 0x76, 0x00, 0x00, 0x28, (byte) 0xFF,
        0x05, 0x1E, 0x31, (byte) 0x80, 0x00, (byte) 0x90, 0x00
    };
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d d2 76 00 00 00";
    private static final byte TAG_COUNTER_RETRY = (byte) 0x90;
    private static final byte TAG_COUNTER_USAGE = (byte) 0x91;
    /**
     * Written only by getRetryCount, which stores the usage counter from the last successful read;
     * it stays 0 until then.
     */
    private int usageCounter = 0;

    /*
     * card constructors and adjustments
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // Compares contents element by element, so a different array with the same bytes still
        // matches.
        return Arrays.equals(getHistoricals(), _historicals);
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public String getDisplayName() {
        // Prefixes the inherited name so this card variant can be told apart in lists.
        return "D-Trust (15) " + super.getDisplayName();
    }

    /*
     * general card methods
     */
    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    /**
     * Left empty, so the result object passes through unchanged for this card.
     */
    @Override
    protected void adjustForPaddingByte(ResultObject _ro) {
    }

    @Override
    public String getOSName() {
        return "(MICARDO v.2.1 r.1.0)";
    }

    @Override
    protected byte getPaddingIndicator() {
        return (byte) 0x00;
    }

    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
        return 8;
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
        return 8;
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Each supported operation type gets its own builder, and each builder receives the key ID
        // taken from the certificate info; any other type yields null.
        switch (_type) {
            case SE_SIGN_HASH:
                return createMSEforSignHash_DTrust(_info.getKeyID().getID());
            case SE_DECRYPT:
                return createMSEforDecryption_DTrust(_info.getKeyID().getID());
            case SE_AUTHENTIFY:
                return createMSEforAuthentification_DTrust(_info.getKeyID().getID());
            default:
                return null;
        }
    }

    /**
     * Control reference template: tag 0x83, a length byte, a 0x80 byte, then the key ID.
     */
    private static CommandAPDU createMSEforDecryption_DTrust(byte[] _keyID) {
        int i = 0;
        byte data[] = new byte[3 + _keyID.length];
        data[i++] = (byte) 0x83;
        // Java evaluates the index i++ before the right side, so i is already 2 here and the
        // length byte equals keyID.length + 1, covering the 0x80 byte and the key ID; for a 2-byte
        // key ID, data is 5 bytes and the length byte is 3.
        data[i++] = (byte) (data.length - i);
        data[i++] = (byte) 0x80;
        System.arraycopy(_keyID, 0, data, i, _keyID.length);

        // Same data layout as the other two builders; only P2 differs, selecting the encryption
        // operation.
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_PERFORM_SECURITY_OPERATION, MSE_P2_ENCRYPTION_OPERATION, data);
    }

    private static CommandAPDU createMSEforAuthentification_DTrust(byte[] _keyID) {
        int i = 0;
        byte data[] = new byte[3 + _keyID.length];
        data[i++] = (byte) 0x83;
        data[i++] = (byte) (data.length - i);
        data[i++] = (byte) 0x80;
        System.arraycopy(_keyID, 0, data, i, _keyID.length);

        // Same layout as the decryption builder, but P2 selects authentication.
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_PERFORM_SECURITY_OPERATION, MSE_P2_AUTHENTICATION, data);
    }

    private static CommandAPDU createMSEforSignHash_DTrust(byte[] _keyID) {

        int i = 0;
        byte data[] = new byte[3 + _keyID.length];
        data[i++] = (byte) 0x83;
        data[i++] = (byte) (data.length - i);
        data[i++] = (byte) 0x80;
        System.arraycopy(_keyID, 0, data, i, _keyID.length);

        // Same layout again, with P2 selecting digital signature computation.
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_PERFORM_SECURITY_OPERATION, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
    }

    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // Raw APDU of 6 + hash bytes: CLA, INS 0x88, P1, P2, one Lc byte with the hash length, the
        // hash itself, and a trailing Le of 0x00.
        byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;                /* first byte is class byte */
        store[1] = (byte) 0x88;
        store[2] = 0x00;
        store[3] = 0x00;
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        store[store.length - 1] = 0x00;
        return new CommandAPDU(store);
    }

    /**
     * Walks the record as tag-length-value entries (one tag byte, one length byte, then the value)
     * until the tag equals _wich, leaving i on the first value byte. Example: for data 90 01 03 91
     * 01 05 and tag 0x91, the 0x90 entry is skipped (i becomes 3), the 0x91 entry matches with i
     * at 5, and the method returns 5.
     */
    protected int getCounter(String pinName, byte[] data, byte _wich) throws RetryCounterExpiredException {
        int i = 0;
        while (i < data.length) {
            byte tagID = data[i++];
            int length = data[i++];
            if (tagID == _wich) {
                break;
            }
            i += length;
        }
        // Also taken when the matching tag is the last entry and carries no value byte.
        if (i >= data.length) {
            return -1;
        }
        // Bytes are signed in Java, so 0xFF reads as -1 and becomes 255 here.
        int result = data[i];
        if (result < 0) {
            result += 256;
        }
        // A counter of zero is reported as an expired counter with status 0x6983 instead of being
        // returned.
        if (result == 0x00) {
            throw new RetryCounterExpiredException(pinName, 0x6983,
                APDUCommands.getVerifyErrorMsg(0x6983));
        }
        return result;
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        CommandAPDU cmd;
        ResponseAPDU res;
        // Captured first so every exception raised below names the PIN being checked.
        String pinName = getPinNameForInfo(_info);
        // retry count is read from EF 0016
        selectMasterFile(_channel);
        // for Master File we are finished, for appliaction we have to select the apllication too
        if ((_info.getPinID() & 0xf0) == 0x80) {
            selectSubDirectory(_channel, _info.getDirectory());
        }
        selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0016"));
        // read record 1
        int recordIndex = 1;
        cmd = APDUCommands.createReadRecordCommand(recordIndex);
        log.debug("RR CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("RR RES : " + HexString.hexify(res.getBuffer(), false));
        // A two-byte response carries only a status word, so GET RESPONSE is sent to fetch the
        // record data; a longer response is used as it is.
        if (res.getBuffer().length == 2) {
            cmd = new CommandAPDU(HexString.parseHexString("00c0000000"));
            log.debug("GET CMD : " + HexString.hexify(cmd.getBuffer(), false));
            res = _channel.sendCommandAPDU(cmd);
        }
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("GET RES : " + HexString.hexify(res.getBuffer(), false));
        int resultCode = res.sw();
        if (resultCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, resultCode, APDUCommands.getVerifyErrorMsg(resultCode));
        }
        if (resultCode == 0x6985) {
            throw new NotYetInitializedException(pinName, resultCode, APDUCommands.getVerifyErrorMsg(resultCode));
        }
        // Remains -1 for any status other than the three handled here, and also when the retry tag
        // is absent from the record.
        int result = -1;
        if (resultCode == NO_ERROR) {
            try {
                // A zero usage counter throws; catching it here means the retry counter below is
                // still read and returned.
                usageCounter = getCounter(pinName, res.data(), TAG_COUNTER_USAGE);
                log.debug("usage counter : " + usageCounter);
            } catch (RetryCounterExpiredException ex) {
                log.fatal("TODO should inform the user to reset the usage counter by changing the password");
            }
            result = getCounter(pinName, res.data(), TAG_COUNTER_RETRY);
            log.debug("retry counter : " + result);
        }
        // Runs on every path that returns normally, so later commands are sent inside the
        // application directory whatever PIN was checked.
        selectSubDirectory(_channel, _info.getDirectory());
        return result;
    }

    /**
     * Synchronized on the card instance and follows the same select and read sequence as
     * getRetryCount.
     */
    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        CommandAPDU cmd;
        ResponseAPDU res;
        // counters are read from EF 0016
        selectMasterFile(_channel);
        // for Mstaer File we are finished, for appliaction we have to select the apllication too
        if ((_info.getPinID() & 0xf0) == 0x80) {
            selectSubDirectory(_channel, _info.getDirectory());
        }
        selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0016"));
        // read record 1
        int recordIndex = 1;
        cmd = APDUCommands.createReadRecordCommand(recordIndex);
        log.debug("RR CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("RR RES : " + HexString.hexify(res.getBuffer(), false));
        // Unlike getRetryCount, GET RESPONSE is sent whatever length the read-record response had.
        cmd = new CommandAPDU(HexString.parseHexString("00c0000000"));
        log.debug("GET CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("GET RES : " + HexString.hexify(res.getBuffer(), false));
        // The result is true for status 0x6985, true for 0x9000 unless a usage counter is 00, and
        // false for any other status.
        boolean result = false;
        if (res.sw() == 0x6985) {
            result = true;
        } else if (res.sw() == NO_ERROR) {
            result = true;
            byte[] data = res.data();
            int i = 0;
            while (i < data.length) {
                byte tagID = data[i++];
                int length = data[i++];
                if (tagID == TAG_COUNTER_USAGE) {
                    // Only the first value byte of a usage-counter entry is compared, and the walk
                    // then continues right after that byte.
                    if (data[i++] == (byte) 0x00) {
                        result = false;
                    }
                } else {
                    i += length;
                }
            }
        } else {
            result = false;
        }
        // Reselects the application directory so the channel ends in the same state as after
        // getRetryCount.
        selectSubDirectory(_channel, _info.getDirectory());
        return result;
    }

    /*
     * creation methods
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only the card ID comes from the registry; the application, PIN, file and key IDs below
        // are fixed numbers that the objects use to refer to one another.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        long idOfMFApplication = 1000000;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // This MF PIN ID is passed on to createSignApp as idOfPinCH, so the encryption, decryption
        // and authentication key there is guarded by this PIN; its key list names that key's ID,
        // 4000002.
        long idOfPin = 2000001;
        byte pinID = 0x01;
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
            "Authentisierungs-/Verschlüsselungs-PIN",
            idOfPin, CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
                pinID, new long[]{4000002});
        // The signature application is built before the MF manager, because it is stored in that
        // manager.
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        // create CardApplication
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putPin(pin);
        // The MF application owns mfManager, which holds the signature application and the MF PIN,
        // so the card reaches both through this one root.
        CardApplication mfApplication = new CardApplicationImpl("MF",
            idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // create Card
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
            idOfCard, Card.CardTypeEnum.DTRUST_11.getType(), super.getCard(), mfApplication, 
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Builds the application found by file name, with one signature key bound to the application
     * PIN 0x82 and one multi-purpose key bound to the MF PIN passed in. Each key is linked to its
     * certificate file and certificate info through the shared IDs.
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplication = 1000001;
        long idOfPin = 2000002;
        long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfKey01 = 4000001;
        long idOfKey02 = 4000002;
        KeyID k01 = new KeyID("5000");
        KeyID k02 = new KeyID("5100");
        byte pinID = (byte) 0x82;
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin,
                idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        // Uses the MF PIN ID rather than the application PIN, matching key02 and the PIN ID 1
        // given for the same certificate in createCertificateInfos.
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH,
                idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);

        // Stored with fileEntry01, so its directory reference is the application selected by file
        // name.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN",
            idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), slotID, 
                this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerEncDecAut", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey02);
        // The signature key is the only key here with signature types; its ID 4000001 is also the
        // one listed by the signature PIN.
        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "SignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
            CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
            CardKey.CardKeyTypeEnum.SIGNATURE.getType()
                    }),
                fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01,
                idOfFile01, idOfPin, k01);
        // One key covers encryption, decryption and authentication and is the default for each,
        // with authentication also marked as used by default.
        CardKey key02 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey/AuthenticationKey",
                idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
            CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType()
                    }),
                fileEntry02,
                idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02,
                idOfFile02, idOfPinCH, k02);
        // create CardApplication
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // Built with the MF application ID as its parent and fileEntry01 as its entry, so
        // selecting it goes through the application file name.
        CardApplication applicationApp = new CardApplicationImpl("d27600006601",
            idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
            CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
            CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
            CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
            CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()
            }), fileEntry01, managerApp, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // The PIN, files and keys are added through the application after construction rather than
        // into managerApp directly.
        applicationApp.putPin(pin);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        return applicationApp;
    }

    @Override
    public OCFCertificateInfo[] createCertificateInfos() {

        // Mirrors the object tree: (byte) -126 is 0x82, the signature PIN with key 5000 and
        // certificate C000, and 1 is the MF PIN with key 5100 and certificate C500, both in the
        // same application.
        return new OCFCertificateInfo[]{new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME,
                    "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c000"),
                new KeyID("5000"), (byte) -126,
                    OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME,
                    "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c500"),
                new KeyID("5100"), (byte) 1,
                    OCFCertificateInfo.ChainEntry.USER)};
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> names = new ArrayList<>();
        // Certificates with ENC usage get an empty list, and every other usage gets the same three
        // digest names.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            names.add("SHA1");
            names.add("RIPEMD160");
            names.add("SHA224");
        }
        return names;
    }
}
