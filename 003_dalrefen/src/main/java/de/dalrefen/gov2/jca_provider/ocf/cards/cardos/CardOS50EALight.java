/*
 * Card driver for the card shown as "eArztausweis Light", built on GovCS. It supplies the data
 * used to recognise the card: historical bytes and an issuer constant. It encodes PINs as 8-byte
 * format-2 blocks padded with 0xFF, and builds an object model with an MF application holding one
 * PIN and an ESIGN application holding two certificate files and two keys. It also builds the
 * card-specific APDUs for the retry counter, the key state, MANAGE SECURITY ENVIRONMENT and
 * internal authenticate. PIN length limits come from PKCS#15 data that pinDataUtil reads at the
 * end of analizeCardTerminal, so those lookups only find values after that call.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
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

import java.math.BigInteger;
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

public class CardOS50EALight extends GovCS {

    private static final Log log = LogFactory.getLog(CardOS50EALight.class);
    /**
     * Matched by historicalsEquals with exact byte equality, so extra or missing bytes in the
     * card's historicals mean no match.
     */
    private static final byte[] HISTORICALS = HexString.parseHexString("c9 01");
    /**
     * Returned by getIssuerConstant; isIssuerReadRequired returns true, so the base class is told
     * that an issuer read is needed for this card.
     */
    private static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 80 27 60 01 08";
    /**
     * Holds the PKCS#15 PIN data for this card. It is filled by readPKCS15PinData in
     * analizeCardTerminal and queried by getMinPINLength and getMaxPINLength, which fall back to
     * the superclass whenever it returns null.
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
        return Arrays.equals(getHistoricals(), _historicals);
    }

    /**
     * Builds a format-2 PIN block. Byte 0 is 0x20 ORed with the PIN length, the digits follow
     * packed two per byte, and the rest is filler. Example: "1234" gives 24 12 34 FF FF FF FF FF.
     * "12345" gives 25 12 34 5F FF FF FF FF. A null PIN gives 2F followed by seven FF bytes. Only
     * the low nibble of each char is used, which maps '0'..'9' to 0..9.
     */
    protected final byte[] get2BlockPin(OCFCertificateInfo _info, char[] _pin) {

        byte[] result = new byte[getPasswordBlockLength(_info)];
        // Initialisiert den Pin mit der Filler Byte
        Arrays.fill(result, getPasswordBlockFiller(_info));

        // control nibble 2, followed by the PIN length
        result[0] = (byte) (0x20 | (_pin == null ? 15 : _pin.length));

        if (_pin != null) {
            // Works on a private copy so the wipe at the end clears only this copy; the caller's
            // array is not changed here.
            char[] pin = new char[_pin.length];
            System.arraycopy(_pin, 0, pin, 0, pin.length);
            int j = 0;
            // The loop stops at the end of the 8-byte block, so at most 7 bytes, or 14 digits, are
            // written and any further digits are dropped.
            for (int i = 1; i < result.length && j < pin.length; i++) {
                result[i] = (byte) ((pin[j++] & 0x0f) << 4);
                if (j < pin.length) {
                    result[i] |= (byte) (pin[j++] & 0x0f);
                } else {
                    // odd PIN length: pad the low nibble
                    result[i] |= 0x0f;
                }
            }
            // Clears the temporary digit copy once the block is built.
            Arrays.fill(pin, '\0');
        }

        return result;
    }

    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        // Fixed 8-byte block: one control/length byte plus seven bytes of packed digits, as
        // get2BlockPin fills it.
        return 8;
    }

    @Override
    protected final byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
        return get2BlockPin(_info, _pin);
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        // Names the same format-2 block encoding that get2BlockPin produces by hand, so both PIN
        // paths describe one layout.
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte) 0xff;
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {

        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfPinCH = 2000001L;

        long idOfMFApplication = 1000000L;

        CardApplication applicationESIGN = createESignApp(terminal, slotID,
                idOfCard, idOfMFApplication, idOfPinCH);

        byte pinID01 = 1;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // The PIN uses reference 1 under the MF, and its key ID list {4000002, 4000003} must equal
        // idOfKey01 and idOfKey02 in createESignApp, otherwise the PIN and its keys are not
        // linked.
        CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPinCH, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[]{4000002L, 4000003L});

        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationESIGN);

        mfManager.putPin(pinCH);

        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.EA_LIGHT.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Creates the ESIGN application, selected by AID. It holds two transparent certificate files,
     * c500 ("cerAut") and c200 ("cerEnc"). Each file is paired with a key, with key references
     * "82" and "83". Each key carries an OCFCertificateInfo tied to the same PIN ID passed in from
     * createCardInt.
     */
    private CardApplication createESignApp(Terminal terminal, int slotID,
                                           long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplicationESIGN = 1000001L;

        long idOfFile01 = 3000005L;
        long idOfFile02 = 3000006L;

        long idOfKey01 = 4000002L;
        long idOfKey02 = 4000003L;

        KeyID k01 = new KeyID("82");
        KeyID k02 = new KeyID("83");

        FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);

        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        // The authentication key's type is a bit-combination of five key roles, including default
        // authentication as well as decryption and encryption.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry01, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
        // Unlike key01, this key has no authentication roles; it is flagged as the default key for
        // both decryption and encryption.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry02, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);

        CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);
        CardApplication applicationESIGN = new CardApplicationImpl("a000000167455349474e", idOfApplicationESIGN, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntry01, managerESIGN, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        applicationESIGN.putFile(file01);
        applicationESIGN.putFile(file02);
        applicationESIGN.putKey(key01);
        applicationESIGN.putKey(key02);
        return applicationESIGN;
    }

    @Override
    protected final OCFCertificateInfo[] createCertificateInfos() {
        List<OCFCertificateInfo> l = new ArrayList<OCFCertificateInfo>();
        l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                new FileReference(SELECT_P1_CHILD_FILE, "c500"),
                new KeyID("02"),
                (byte) 1, OCFCertificateInfo.ChainEntry.USER));
        l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                new FileReference(SELECT_P1_CHILD_FILE, "c200"),
                new KeyID("03"),
                (byte) 1, OCFCertificateInfo.ChainEntry.USER));
        return l.toArray(new OCFCertificateInfo[l.size()]);
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Looks up the display name and the PIN reference from the certificate info and passes
        // them to the byte-based overload.
        return getRetryCount(getPinNameForInfo(_info), _channel, _info.getPinID());
    }

    /**
     * Sends GET RETRY COUNTER for the PIN reference and reads the counter from the status word.
     * 0x63C2 returns 2. 0x63C0 means no tries are left and throws RetryCounterExpiredException.
     * 0x6985 throws NotYetInitializedException, and PASSWORD_COUNTER_EXPIRED throws
     * RetryCounterExpiredException. NO_ERROR and any other status word fall through to return -1,
     * meaning no count was reported.
     */
    protected int getRetryCount(String pinName, CardChannel _channel, byte pinID) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {

        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);
        log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // 63Cx is the normal counter answer, so the decoded message is logged only for other
        // status words.
        if ((res.sw() & 0xfff0) != 0x63c0) {
            log.debug("RC RESULT : " + message);
        }

        int errorCode = res.sw();

        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        } else if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        }

        if (errorCode == NO_ERROR) {
        } else if ((errorCode & 0xfff0) == 0x63c0) {

            int retryCounter = (errorCode - 0x63c0);
            if (retryCounter == 0)
                throw new RetryCounterExpiredException(pinName, errorCode, message);

            return retryCounter;
        }

        return -1;
    }

    @Override
    public final List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo _info) {
        final List<String> c = new ArrayList<String>();

        c.add("SHA1");
        c.add("RIPEMD160");
        c.add("SHA224");
        c.add("SHA384");
        c.add("SHA512");
        c.add("WHIRLPOOL");
        c.add("SHA256");

        return c;
    }

    @Override
    protected boolean usesNullPIN() {
        return false;
    }

    /**
     * Selects the MF and sends a READ RECORD command, which must return data. It then selects the
     * certificate's directory again, so commands sent after this call reach the application and
     * not the MF. The result is the lowest bit of the returned bytes read as an unsigned number:
     * data 01 gives true and data 02 gives false.
     */
    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {

        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        super.selectMasterFile(_channel);

        cmd = new CommandAPDU(HexString.parseHexString("00b200a800"));
        log.debug("READ PIN STATE CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        if (res.data() == null || res.data().length == 0) {
            throw new ResponseCodeException(resources.getString("no_response data"));
        }
        log.debug("READ PIN STATE RES : " + HexString.hexify(res.getBuffer(), false));

        selectFile(_channel, _info.getDirectory());

        // the lowest bit of the returned state marks the key as initialized
        return (new BigInteger(1, res.data()).intValue() & 0x0001) == 0x0001;
    }

    /**
     * Builds the MANAGE SECURITY ENVIRONMENT command for the requested operation. SE_SIGN_HASH
     * leaves cmd null. Decrypt and authenticate both send the key reference under tag 84 plus tag
     * 95 with value 40; they differ only in P2. Every other type sends tag 84 alone with P1 0x01.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
                                                 OCFCertificateInfo _info, int _type, String _hashAlgorithm, final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {

        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        byte[] keyID = _info.getKeyID().getID();

        switch (_type) {
            case SE_SIGN_HASH:
                break;
            case SE_DECRYPT:
                // Layout: 2 bytes for tag 84 and its length, the key ID, then 3 bytes for 95 01
                // 40. Example: key ID {0x02} gives 84 01 02 95 01 40.
                byte[] algorithm = new byte[2 + keyID.length + 3];
                algorithm[0] = (byte) 0x84;
                algorithm[1] = (byte) keyID.length;
                System.arraycopy(keyID, 0, algorithm, 2, keyID.length);
                algorithm[2 + keyID.length + 0] = (byte) 0x95;
                algorithm[2 + keyID.length + 1] = (byte) 0x01;
                algorithm[2 + keyID.length + 2] = (byte) 0x40;
                cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, algorithm);
                break;

            case SE_AUTHENTIFY:
                byte[] algorithm_aut = new byte[2 + keyID.length + 3];
                algorithm_aut[0] = (byte) 0x84;
                algorithm_aut[1] = (byte) keyID.length;
                System.arraycopy(keyID, 0, algorithm_aut, 2, keyID.length);
                algorithm_aut[2 + keyID.length + 0] = (byte) 0x95;
                algorithm_aut[2 + keyID.length + 1] = (byte) 0x01;
                algorithm_aut[2 + keyID.length + 2] = (byte) 0x40;
                cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_AUTHENTICATION, algorithm_aut);
                break;
            default:
                // The default case has only the tag 84 key reference, so the array is just the two
                // header bytes plus the key ID.
                byte[] data = new byte[2 + keyID.length];
                data[0] = (byte) 0x84;
                data[1] = (byte) keyID.length;
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                cmd = APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01, MSE_P2_ENCRYPTION_OPERATION, data);
                break;
        }
        return cmd;
    }

    @Override
    protected byte getPaddingIndicator() {
        return (byte) 0x00;
    }

    /**
     * Nothing to adjust here because getPaddingIndicator returns 0x00.
     */
    @Override
    protected void adjustForPaddingByte(ResultObject _ro) {
        // nothing to do
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, final AlgorithmParameters algorithmParameters) {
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

    /**
     * Returns at once if no card is present. Otherwise it opens a channel for this card and resets
     * it; the finally block destroys the channel manager even when resetInt throws.
     */
    @Override
    public void reset() {
        if (!super.isCardPresent()) {
            return;
        }
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel cardChannel = cardChannelManager.init(this);
            this.resetInt(cardChannel);
        } finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Resets the channel state, then selects the MF. A failed select is only logged at debug
     * level, so reset does not fail because of it.
     */
    private void resetInt(CardChannel channel) {
        super.resetChannelState(channel);
        try {
            selectMasterFile(channel);
        } catch (Exception e) {
            log.debug("selecting master file failed", e);
        }
    }

    @Override
    public int getMinPINLength(final OCFCertificateInfo _info) {
        final Integer min = pinDataUtil.getMinPINLength(_info);
        if (min != null) {
            return min;
        }
        return super.getMinPINLength(_info);
    }

    @Override
    public int getMaxPINLength(final OCFCertificateInfo _info) {
        // Same lookup as getMinPINLength, but for the maximum; it falls back to the superclass
        // value when the PKCS#15 data gives none.
        final Integer max = pinDataUtil.getMaxPINLength(_info);
        if (max != null) {
            return max;
        }
        return super.getMaxPINLength(_info);
    }

    @Override
    public void analizeCardTerminal(final CardTerminal _ct, final boolean _keyboardAllowed)
            throws CardTerminalException {
        // The base analysis runs first, and the PKCS#15 PIN data is read afterwards so the min and
        // max length lookups have values from then on.
        super.analizeCardTerminal(_ct, _keyboardAllowed);

        pinDataUtil.readPKCS15PinData();
    }
}
