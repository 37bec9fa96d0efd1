/*
 * Handles a card whose getOSName reports CardOS 4.4: it builds an object model of the card, lists
 * the certificate files, and builds the card-specific MSE and authenticate APDUs. The model is a
 * master file application that holds one PIN and one application selected by AID, which in turn
 * holds two certificate files and two keys. Numeric IDs link the model objects: the PIN lists both
 * key IDs, and each key names its file and the PIN. Minimum and maximum PIN lengths come from
 * PKCS#15 PIN data that analizeCardTerminal loads, falling back to the superclass values when none
 * is available.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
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

public class Siemensv44EALight extends GovCS {
    private static final Log log = LogFactory.getLog(Siemensv44EALight.class);

    private static final byte[] HISTORICALS = HexString.parseHexString("c8 0d");
    private static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 80 27 60 01 08";

    /**
     * Bound to this card instance; it is filled by analizeCardTerminal and queried by the PIN
     * length getters.
     */
    private final PKCS15PinDataUtil pinDataUtil = new PKCS15PinDataUtil(this);

    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // Recognition requires an exact byte-for-byte match with HISTORICALS.
        return Arrays.equals(this.getHistoricals(), _historicals);
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {

        // Only the card ID comes from the registry; the IDs of the PIN, applications, files and
        // keys are fixed numbers that must agree with those used in createESignApp.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfPinCH = 2000001L;
        long idOfMFApplication = 1000000L;

        CardApplication applicationESIGN = createESignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);

        // PIN reference 0x81 for the single PIN object; the mask leaves the value unchanged.
        final byte pinID01 = (byte) (0xff & 0x81);
        // MF
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        // The master file serves as both directory and file reference for the PIN and the MF
        // application.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // The key IDs listed here, 4000002 and 4000003, are the idOfKey01 and idOfKey02 values in
        // createESignApp, so both places must change together.
        CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPinCH,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(),
                slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[] { 4000002L, 4000003L });

        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationESIGN);
        mfManager.putPin(pinCH);

        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // The card's name is the display name, a hyphen and the registry card ID, for example
        // "eArztausweis Light (AK Nordrhein)-7" when the ID is 7.
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
                Card.CardTypeEnum.EA_LIGHT_PRE.getType(), super.getCard(), mfApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance());

        return card;
    }

    private CardApplication createESignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication,
            long idOfPinCH) {

        // Fixed IDs for the AID-selected application, its two certificate files and its two keys;
        // the key IDs also appear in the PIN object built in createCardInt.
        long idOfApplicationESIGN = 1000001L;

        long idOfFile01 = 3000005L;
        long idOfFile02 = 3000006L;

        long idOfKey01 = 4000002L;
        long idOfKey02 = 4000003L;

        // On-card key references: key 02 is paired with certificate file c500 and key 03 with file
        // c200, and createCertificateInfos repeats these pairs.
        KeyID k01 = new KeyID("02");
        KeyID k02 = new KeyID("03");

        // Both files are selected as children of the application, which is itself selected by AID.
        FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);

        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationESIGN,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // The authentication key also carries decryption and encryption types, so it can serve
        // those operations as well, but only the other key carries the default decryption and
        // encryption types.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType(),
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }),
                fileEntry01, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplicationESIGN,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);

        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry02, idOfCard,
                idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02,
                idOfFile02, idOfPinCH, k02);

        CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);
        // The application starts with an empty manager of its own and gets its files and keys
        // through putFile and putKey below; its parent ID is the MF application, and its file
        // entry is that of the first certificate.
        CardApplication applicationESIGN = new CardApplicationImpl("a000000167455349474e", idOfApplicationESIGN,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[] { CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), }),
                fileEntry01, managerESIGN, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());

        applicationESIGN.putFile(file01);
        applicationESIGN.putFile(file02);
        applicationESIGN.putKey(key01);
        applicationESIGN.putKey(key02);

        return applicationESIGN;
    }

    /**
     * Certificate infos for the two certificate files of the AID 'a000000167455349474e'.
     */
    @Override
    protected final OCFCertificateInfo[] createCertificateInfos() {
        // Lists the same two certificate files and key references as createESignApp, c500 with key
        // 02 and c200 with key 03, both under one AID.
        List<OCFCertificateInfo> infos = new ArrayList<OCFCertificateInfo>();
        infos.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                new FileReference(SELECT_P1_CHILD_FILE, "c500"), new KeyID("02"), (byte) 0x01,
                OCFCertificateInfo.ChainEntry.USER));
        infos.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                new FileReference(SELECT_P1_CHILD_FILE, "c200"), new KeyID("03"), (byte) 0x01,
                OCFCertificateInfo.ChainEntry.USER));
        return infos.toArray(new OCFCertificateInfo[infos.size()]);
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
            throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {

        // Resolves the PIN name and PIN reference from the certificate info and delegates to the
        // overload below.
        return getRetryCount(getPinNameForInfo(_info), _channel, _info.getPinID());

    }

    protected int getRetryCount(String pinName, CardChannel _channel, byte pinID)
            throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {

        // The status word of this query encodes the result: 6985 means not yet initialized,
        // PASSWORD_COUNTER_EXPIRED and 63C0 mean no tries left, and 63Cx gives x remaining tries,
        // e.g. 0x63C3 returns 3.
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);

        log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (null == res)
            throw new ResponseCodeException(resources.getString("no_response"));

        log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
        String message = APDUCommands.getVerifyErrorMsg(res.sw());

        if ((res.sw() & 0xFFF0) != 0x63C0) {
            log.debug("RC RESULT : " + message);
        }

        int errorCode = res.sw();

        if (errorCode == 0x6985)
            throw new NotYetInitializedException(pinName, errorCode, message);
        if (errorCode == PASSWORD_COUNTER_EXPIRED)
            throw new RetryCounterExpiredException(pinName, errorCode, message);

        if (errorCode != NO_ERROR && (errorCode & 0xfff0) == 0x63c0) {
            int retryCounter = errorCode - 0x63c0;
            if (retryCounter == 0)
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            return retryCounter;
        }

        // Statuses outside the cases above, including success, give -1.
        return -1;

    }

    @Override
    public final List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // The same seven names are returned for every certificate, whatever its usage.
        List<String> names = new ArrayList<String>();
        names.add("SHA1");
        names.add("RIPEMD160");
        names.add("SHA224");
        names.add("SHA384");
        names.add("SHA512");
        names.add("WHIRLPOOL");
        names.add("SHA256");

        return names;
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
            String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {
        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        // RESET of the security environment
        cmd = new CommandAPDU(HexString.parseHexString("00220301"));
        log.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (null == res)
            throw new ResponseCodeException(resources.getString("no_response"));
        log.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

        // key reference (tag 84) for the MSE command
        byte[] keyID = _info.getKeyID().getID();

        // Builds a tag-84 key reference, e.g. key ID 03 gives the bytes 84 01 03.
        byte[] data = new byte[2 + keyID.length];
        data[0] = (byte) 0x84;
        data[1] = (byte) keyID.length;
        System.arraycopy(keyID, 0, data, 2, keyID.length);

        // The MSE command is returned for the caller to send, not sent here; P1 and P2 are the
        // same for every _type and hash algorithm.
        return APDUCommands.createManageSecurityEnvironmentCommand((byte) 1, MSE_P2_ENCRYPTION_OPERATION, data);
    }

    @Override
    protected byte getPaddingIndicator() {
        // This value becomes the first byte of the data field built by createAuthentifyCommand.
        return 0x00;
    }

    /**
     * Left empty so that the result is returned exactly as the card sent it.
     */
    @Override
    protected void adjustForPaddingByte(ResultObject _ro) {
    }

    /**
     * This card uses an ASN.1 header with authentify.
     */
    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue,
            AlgorithmParameters algorithmParameters) {

        // Builds an extended-length APDU of 7 + 257 + 2 = 266 bytes: header 00 2A 80 86, a zero
        // byte and Lc 0x0101, then the padding indicator and a 256-byte PKCS#1 block type 1 (00 01
        // FF..FF 00 hash), and finally Le 0x0100.
        int blockSize = 257;
        int i = 0;
        byte[] store = new byte[7 + blockSize + 2];
        // Pre-filling with 0xFF produces the padding bytes, which the index skip below steps over
        // without writing.
        Arrays.fill(store, (byte) 0xff);

        // Auth

        store[i++] = 0;
        store[i++] = 0x2a;
        store[i++] = (byte) 0x80;
        store[i++] = (byte) 0x86; // Tag for padding indicator byte and
        // cryptograpic message
        store[i++] = 0;
        // the length (2 bytes)
        store[i++] = (byte) ((blockSize >> 8) & 0xff);
        store[i++] = (byte) ((blockSize >> 0) & 0xff);
        // the value field: Padding indicator byte ...(0x00)
        store[i++] = getPaddingIndicator();
        // block type 1: 00 01 FF .. FF 00, followed by the hash value

        store[i++] = 0;
        store[i++] = 1;
        // Moves i past the FF run so that the hash ends at the end of the block: with a 32-byte
        // hash, i goes from 10 to 231, byte 231 is the zero separator, the hash fills 232 to 263,
        // and Le lands at 264 and 265. The hash can be at most 253 bytes for this layout to fit.
        i += blockSize - 3 - _hashValue.length - 1;
        store[i++] = 0;
        System.arraycopy(_hashValue, 0, store, i, _hashValue.length);
        i += _hashValue.length;

        // The expected response length of 256 bytes matches the size of the block.
        int resultLength = 256;

        store[i++] = (byte) ((resultLength >> 8) & 0xff);
        store[i++] = (byte) ((resultLength >> 0) & 0xff);

        return new CommandAPDU(store);
    }

    @Override
    public String getDisplayName() {
        return "eArztausweis Light (AK Nordrhein)";
    }

    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.EA_LIGHT;
    }

    @Override
    public String getOSName() {
        return "(Siemens CardOS v.4.4)";
    }

    @Override
    public void reset() {
        // Without a card present, reset does nothing.
        if (!super.isCardPresent())
            return;
        // The channel manager is always destroyed in the finally block, even when resetInt throws.
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel cardChannel = cardChannelManager.init(this);
            resetInt(cardChannel);
        } finally {
            cardChannelManager.destroy();
        }
    }

    private void resetInt(CardChannel channel) {
        // Channel state is reset before the master file is selected; a failed select is only
        // logged, so it never makes reset fail.
        super.resetChannelState(channel);
        try {
            selectMasterFile(channel);
        } catch (Exception _ex) {
            log.debug("selecting master file failed", _ex);
        }
    }

    @Override
    public int getMinPINLength(OCFCertificateInfo _info) {
        // A length found in the PKCS#15 PIN data takes precedence; a null result falls back to the
        // superclass value.
        Integer min = pinDataUtil.getMinPINLength(_info);
        if (min != null)
            return min;
        return super.getMinPINLength(_info);
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
        Integer max = pinDataUtil.getMaxPINLength(_info);
        if (max != null)
            return max;
        return super.getMaxPINLength(_info);
    }

    @Override
    public void analizeCardTerminal(CardTerminal _ct, boolean _keyboardAllowed) throws CardTerminalException {
        // The superclass analyzes the terminal first, and then the PKCS#15 PIN data is loaded for
        // the PIN length getters to use.
        super.analizeCardTerminal(_ct, _keyboardAllowed);
        pinDataUtil.readPKCS15PinData();
    }

}
