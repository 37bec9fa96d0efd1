/*
 * Describes one SuisseID card variant whose historical bytes are c8 08. It builds the card's
 * object tree: a master-file application holding one PIN and one signing application, which has
 * one certificate file and one key. It also declares the one certificate this card offers and
 * adapts APDU construction to the card. Initialization checks always answer true and retry counts
 * always answer -1, so none of these calls reach the card. Signing goes through
 * createSignHashCommand, which delegates to createAuthentifyCommand and its padded extended-length
 * block. reset opens its own channel, clears the channel state and sends a class-0x80 reset
 * command.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.ChannelState;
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
import java.util.Arrays;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiSignEIDVQuoVadis extends SuisseID {

    protected static final Log LOG = LogFactory.getLog(MultiSignEIDVQuoVadis.class);

    public MultiSignEIDVQuoVadis() {
        super(true, true, true);
    }

    /**
     * Compared byte for byte by historicalsEquals, so only historicals of exactly these two bytes
     * match.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("c8 08");

    private static final String ISSUER_CONSTANT = "QuoVadis - EIDV";

    /**
     * Absolute path of the signature certificate; createSignApp and createCertificateInfos both
     * use it, so the model file and the certificate info point at the same card file.
     */
    private static final String SIG_CERT_FID = "501543044301";

    /**
     * Builds the tree bottom up: the PIN and the signing application first, then the MF manager
     * that holds them, the MF application around it, and finally the Card. Only the card ID comes
     * from the registry; the other IDs are fixed constants, the same on every card of this type,
     * and told apart by idOfCard.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // id of the new card
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // mf
        long idOfMFApplication = 1000000;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // mf - pin
        long idOfPin = 2000001;
        byte pinID = 1;
        // The array {4000001} must stay equal to idOfKey01 in createSignApp; it is what binds this
        // PIN to the signature key.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID,
                new long[] { 4000001 });
        // mf/signature application
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putPin(pin);
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.QUOVADIS_EIDV.getType(),
                super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * The file and the key share fileEntry01 (application directory plus certificate path) and
     * refer to each other: the file by idOfKey01, the key by idOfFile01. The key also names the
     * PIN through idOfPinCH. The application is parented to the MF through idOfMFApplication.
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication,
            long idOfPinCH) {
        long idOfApplication = 1000001;
        long idOfFile01 = 3000001;
        long idOfKey01 = 4000001;
        KeyID k01 = new KeyID("01");
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01");
        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIG_CERT_FID);
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        // create Instance - File, Key, Pin/Puk, Application ...
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        // files
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        // keys
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);
        // manager
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // application
        CardApplication applicationApp = new CardApplicationImpl("signApp", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01,
                managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file01);
        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Returns a single user certificate entry with index 1; its key reference 01 matches k01 in
     * createSignApp.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        FileReference mfPath = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
        FileReference certPath = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIG_CERT_FID);
        KeyID keyID = new KeyID("01");
        byte index = 0x01;
        OCFCertificateInfo[] ret = new OCFCertificateInfo[] { new OCFCertificateInfo(mfPath, certPath, keyID, index,
                OCFCertificateInfo.ChainEntry.USER), };
        return ret;
    }

    /**
     * Data is a tag byte 0x84, a length byte and the key ID bytes; key ID 01 gives 84 01 01. The
     * type, hash algorithm and parameters are ignored, so every algorithm gets the same command.
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
            String _hashAlgorithm, AlgorithmParameters parameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        byte[] keyID = _info.getKeyID().getID();
        byte[] data = new byte[2 + keyID.length];
        data[0] = (byte) 0x84;
        data[1] = (byte) keyID.length;
        System.arraycopy(keyID, 0, data, 2, keyID.length);
        return APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01, MSE_P2_ENCRYPTION_OPERATION, data);
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    /**
     * Arrays.equals gives false for null or for any length other than two.
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(getHistoricals(), _historicals);
    }

    /**
     * Answers true without sending anything to the card.
     */
    @Override
    public synchronized boolean isKeyInitialized(OCFCertificateInfo _info) throws ResponseCodeException, CardTerminalException {
        return true;
    }

    /**
     * Always -1, without a card query; being final, subclasses cannot change this.
     */
    @Override
    public final synchronized int getRetryCount(CardPin _pin) throws NotYetInitializedException, RetryCounterExpiredException {
        return -1;
    }

    @Override
    public final synchronized int getRetryCount(OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException {
        return -1;
    }

    /**
     * Answers true without using the channel, so the PIN always counts as initialized.
     */
    @Override
    protected synchronized boolean isInitialized(CardChannel _channel, CardPin _pin) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        return true;
    }

    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        return true;
    }

    @Override
    protected final int getRetryCount(CardChannel _channel, CardPin pin) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        return -1;
    }

    @Override
    protected final int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        return -1;
    }

    /**
     * Returns ISSUER_CONSTANT when PKCS#15 token info can be read from the card, otherwise an
     * empty string; it never returns null.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        try {
            // Selecting the MF before the read gives the token-info read a known start point.
            // Selecting it again in finally leaves the card at the MF for later commands, whatever
            // happened in between.
            forceSelectMF(_channel);
            String issuer = "";
            String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
            if (pkcs15TokenInfo != null) {
                issuer = ISSUER_CONSTANT;
            }
            return issuer;
        } finally {
            forceSelectMF(_channel);
        }
    }

    /**
     * Errors are swallowed so a failed select neither hides readIssuerFromATR's result nor throws
     * out of its finally block.
     */
    private void forceSelectMF(CardChannel _channel) {
        try {
            super.selectMasterFile(_channel);
        } catch (Exception e) {
        }
    }

    @Override
    public String getDisplayName() {
        return "MultiSign EIDV - QuoVadis";
    }

    /**
     * The parameters are ignored; every hash is wrapped by createAuthentifyCommand.
     */
    @Override
    protected CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters parameters) {
        return createAuthentifyCommand(_hashValue);
    }

    /**
     * With no card present it does nothing. The channel manager is destroyed in finally even when
     * resetInt throws.
     */
    @Override
    public void reset() {
        if (!super.isCardPresent()) {
            return;
        }
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel cardChannel = cardChannelManager.init(this);
            resetInt(cardChannel);
        } finally {
            cardChannelManager.destroy();
        }
    }

    private void resetInt(CardChannel channel) {
        // The channel state is cleared before the reset command is sent to the card.
        super.resetChannelState(channel);
        resetCard(channel);
    }

    @Override
    protected void resetCard(CardChannel channel) {
        try {
            LOG.debug("reset of card");
            selectMasterFile(channel);
            // Class byte 0x80 marks a proprietary command; the MF was selected just before it.
            CommandAPDU c = new CommandAPDU(HexUtil.parse("80ea0000"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");
            // The sign count is cleared once the command is sent, whatever status word comes back,
            // because the response is only logged.
            ChannelState channelState = getChannelState(channel);
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Throwable t) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    /**
     * Builds a 266-byte extended APDU: a 7-byte header, 257 data bytes and a 2-byte Le. The data
     * holds the padding indicator, 00 01, 0xff fill, 00 and the hash. With a 32-byte hash:
     * indicator at 7, 00 01 at 8..9, 221 fill bytes at 10..230, 00 at 231, hash at 232..263 and Le
     * at 264..265. The layout only fits hashes of up to 253 bytes.
     */
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue) {
        // magic numbers for authentify command
        int blockSize = 257;
        int resultLength = 256;
        // padding indicator needs extra byte
        byte[] dummyStore = new byte[7 + blockSize + 2];
        Arrays.fill(dummyStore, (byte) 0xff);
        int i = 0;
        // Cls
        dummyStore[i++] = (byte) 0x00;
        // ins
        dummyStore[i++] = (byte) 0x2a;
        // p1
        dummyStore[i++] = (byte) 0x80;
        // p2
        dummyStore[i++] = (byte) 0x86;
        // extended length marker
        dummyStore[i++] = (byte) 0x00;
        // length
        dummyStore[i++] = (byte) ((blockSize >> 8) & 0x000000ff);
        // 257 splits into the Lc bytes 01 01.
        dummyStore[i++] = (byte) ((blockSize >> 0) & 0x000000ff);
        // start padding
        dummyStore[i++] = getPaddingIndicator();
        // block type
        dummyStore[i++] = (byte) 0x00;
        dummyStore[i++] = (byte) 0x01;
        // padding
        i += blockSize - 3 - _hashValue.length - 1;
        dummyStore[i++] = (byte) 0x00;
        // hash value
        System.arraycopy(_hashValue, 0, dummyStore, i, _hashValue.length);
        i += _hashValue.length;
        // result length
        dummyStore[i++] = (byte) ((resultLength >> 8) & 0x000000ff);
        dummyStore[i++] = (byte) ((resultLength >> 0) & 0x000000ff);
        return new CommandAPDU(dummyStore);
    }

    /**
     * Written as the first data byte of createAuthentifyCommand.
     */
    @Override
    protected byte getPaddingIndicator() {
        return 0x00;
    }
}
