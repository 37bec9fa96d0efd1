/*
 * Models a MultiSign signature card as a SuisseID variant: it builds an object tree, answers
 * card-recognition queries, builds the signing security-environment command and resets the card.
 * createCardInt allocates a card ID and calls createDecAutApp for a signature application that
 * holds one certificate file, one PIN and one key. It then wraps that application in an MF
 * application and the card object. All objects share the card ID, terminal ID and slot, and are
 * linked to one another through fixed numeric IDs. PIN and key state queries answer with constants
 * and never touch the card.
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

public class MultiSignBTCQuoVadis extends SuisseID {

    protected static final Log LOG = LogFactory.getLog(
            MultiSignBTCQuoVadis.class);

    public MultiSignBTCQuoVadis() {
        super(true, null, null);
    }

    // historical bytes
    private static final byte[] HISTORICALS = HexUtil.parse("c8 0d");

    // issuer name reported for this card
    private static final String ISSUER_CONSTANT = "BTC - QuoVadis";

    /**
     * Absolute path of the signature certificate, used both by the certificate file in the object
     * model and by createCertificateInfos, so changing it moves both to the same new file.
     */
    private static final String SIG_CERT_FID = "501543044301";


    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Each call draws a fresh card ID from the registry, while the application, file, PIN and
        // key IDs below are constants, so every card built here reuses the same object IDs under a
        // different card ID.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // this value has to be determined from the card file entry
        long idOfMFApplication = 1000000;
        // The master file 3f00 is selected with the master-file P1, and the FileEntry uses this
        // one reference as both directory and file.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // The signature application is built first so it can be put into the MF manager before the
        // MF application that owns that manager is constructed.
        CardApplication applicationSIGN
                = createDecAutApp(
                        terminal,
                        slotID,
                        idOfCard,
                        idOfMFApplication);
        CardObjectManager mfManager = new CardObjectManagerImpl(
                idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        // The MF application passes idOfMFApplication both as its own ID and as the parent ID, so
        // it is the root of the application tree.
        CardApplication mfApplication = new CardApplicationImpl("MF",
                idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF,
                mfManager,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance());

        // The card name is the display name plus the card ID, e.g. "MultiSign EIDV - BTC-7" for
        // card ID 7.
        Card card = new CardImpl(
                getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard,
                Card.CardTypeEnum.QUOVADIS_BTC.getType(),
                super.getCard(),
                mfApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Links the objects by ID: the certificate info names PIN, file and key; the file names the
     * key; the key names the certificate info, file and PIN; and the PIN lists key ID 4000001, the
     * same value as idOfKey01, written as a literal. If idOfKey01 changes, that literal must
     * change with it.
     */
    private CardApplication createDecAutApp(
            Terminal terminal,
            int slotID,
            long idOfCard,
            long idOfMFApplication) {
        long idOfApplication = 1000001;
        long idOfFile01 = 3000001;
        long idOfKey01 = 4000001;
        long idOfPin01 = 2000002;
        byte pinID = (byte) 0x81; // Symbolic ID for UI (retry counter below);
        // This model key uses reference 01, while createCertificateInfos configures 02;
        // createMSECommand sends whichever KeyID the passed certificate info carries.
        KeyID k01 = new KeyID("01");

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
                "501550724B01");

        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
                SIG_CERT_FID);
        // This one entry, which pairs the application directory with the certificate file, is
        // given to the file, the PIN, the key and the application alike.
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        // Zertifikate und Schlüssel
        OCFCertificateInfo info01 = new OCFCertificateInfo(
                idOfCard,
                idOfPin01,
                idOfFile01,
                idOfKey01,
                OCFCertificateInfo.ChainEntry.USER,
                null,
                null
        );

        // Transparent file holding the signature certificate, tied to the key through idOfKey01.
        CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerSig1",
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

        // PINS
        CardPin pin01 = new CardPinImpl(
                Disposeable.NO_LOCK,
                "Signatur-PIN",
                idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{4000001L} // muss vor der Einbindung ins Backend noch überprüft werden
        );

        // KEYS

        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "SignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                fileEntry01, // TODO: prüfen
                idOfCard,
                idOfApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPin01,
                k01); // TODO: testen mit id als Integer

        CardObjectManager managerApp =
                new CardObjectManagerImpl(idOfApplication);

        // The parent ID idOfMFApplication hangs this application under the MF application that
        // createCardInt builds with the same ID.
        CardApplication applicationApp = new CardApplicationImpl("signApp",
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
                fileEntry01,
                managerApp,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance());

        // The file, PIN and key must be registered here, or the application returned to
        // createCardInt holds none of them.
        applicationApp.putFile(file01);

        applicationApp.putPin(pin01);
        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Returns a single certificate entry, whose master file is selected by absolute path, unlike
     * the master-file select used in createCardInt.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        // Configure certificates stored in card (will be read upon request)
        return new OCFCertificateInfo[]{new OCFCertificateInfo(
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "3f00") // Master File
        ,
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        SIG_CERT_FID),
                new KeyID(
                        "02"), // TODO: Check if on card and in data models differ
                (byte) 1,
                OCFCertificateInfo.ChainEntry.USER)};
    }

    /**
     * Ignores the type, hash algorithm and algorithm parameters and only encodes the key reference
     * as tag 0x83, length, key bytes; e.g. KeyID "02" gives data 83 01 02. That data goes with the
     * values 1 and 0xB6 to the shared APDU builder.
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info,
            int _type,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters) throws
            InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {
        byte[] keyID = _info.getKeyID().getID();
        byte[] data = new byte[2 + keyID.length];
        data[0] = (byte) 0x83;
        // The length is one byte, so the encoding holds only for key IDs up to 255 bytes.
        data[1] = (byte) (keyID.length & 0xff);
        System.arraycopy(keyID, 0, data, 2, keyID.length);
        return APDUCommands.createManageSecurityEnvironmentCommand(
                (byte) 1,
                (byte) (0xb6 & 0xff),
                data);
    }

    @Override
    protected byte[] getHistoricals() {
        // Returns the shared static array itself, not a copy.
        return HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // Length and every byte must match the two historical bytes exactly; a null argument
        // yields false.
        return Arrays.equals(getHistoricals(), _historicals);
    }

    @Override
    public synchronized boolean isKeyInitialized(OCFCertificateInfo _info)
            throws ResponseCodeException, CardTerminalException {
        // Reports every key as initialized without any card access.
        return true;
    }

    @Override
    public final synchronized int getRetryCount(CardPin _pin) throws
            NotYetInitializedException, RetryCounterExpiredException {
        // Gives -1 for every PIN without reading the card; being final, subclasses cannot change
        // it.
        return -1; //TOTO: return 3?  Signaturkartentoken stellt das im PIN-Dialog dar
    }

    @Override
    public final synchronized int getRetryCount(OCFCertificateInfo _info) throws
            NotYetInitializedException, RetryCounterExpiredException {
        return -1;
    }

    @Override
    protected synchronized boolean isInitialized(
            CardChannel _channel,
            CardPin _pin) throws RetryCounterExpiredException,
            ResponseCodeException, CardTerminalException,
            InvalidCardChannelException {
        // Treats every PIN as initialized and sends nothing over the channel.
        return true;
    }

    @Override
    protected synchronized boolean isKeyInitialized(
            CardChannel _channel,
            OCFCertificateInfo _info) throws
            RetryCounterExpiredException, ResponseCodeException,
            CardTerminalException, InvalidCardChannelException {
        // Like the public variant, reports every key as initialized regardless of channel or info.
        return true;
    }

    @Override
    protected final int getRetryCount(CardChannel _channel, CardPin pin) throws
            RetryCounterExpiredException,
            NotYetInitializedException, InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {
        // Channel-based variant also answers -1 for every PIN and sends no command.
        return -1; //TOTO: return 3?
    }

    @Override
    protected final int getRetryCount(CardChannel _channel,
            OCFCertificateInfo _info) throws
            RetryCounterExpiredException, NotYetInitializedException,
            InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        // Gives -1 for every certificate info; the channel is not used.
        return -1;
    }

    /**
     * Despite the name, it does not parse the ATR: it reads PKCS#15 token info and returns the
     * fixed issuer if any was found, otherwise an empty string. MF selection before and after
     * leaves the card at the master file whatever the read did.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        try {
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
     * Swallows every exception, so a failed select neither aborts the issuer read nor, from the
     * finally block, replaces its result or exception.
     */
    private void forceSelectMF(CardChannel _channel) {
        try {
            super.selectMasterFile(_channel);
        } catch (Exception ex) {
            //nothing to do
        }
    }

    @Override
    public String getDisplayName() {
        return "MultiSign EIDV - BTC";
    }

    @Override
    public void reset() {
        // Without a card there is nothing to reset, and no channel is opened.
        if (!super.isCardPresent()) {
            return;
        }

        // The manager owns the channel; destroy runs in finally so the channel is released even if
        // the reset throws.
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel cardChannel = cardChannelManager.init(this);
            resetInt(cardChannel);
        } finally {
            cardChannelManager.destroy();
        }
    }

    private void resetInt(CardChannel channel) {
        // The cached channel state is cleared before the card command is sent.
        super.resetChannelState(channel);
        resetCard(channel);
    }

    /**
     * Selects the MF and sends the command 80 EA 00 00, whose response is only logged, never
     * checked, then zeroes the channel's sign count. Any Throwable is logged at debug level and
     * dropped, so if the select or the send fails, the sign count stays unchanged and the caller
     * sees no error.
     */
    @Override
    protected void resetCard(CardChannel channel) {
        try {
            LOG.debug("reset of card");
            selectMasterFile(channel);
            CommandAPDU c = new CommandAPDU(HexUtil.parse("80ea0000"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");
            //reset sign count
            ChannelState channelState = getChannelState(channel);
            // The channel may have no state yet, in which case there is no counter to reset.
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Throwable t) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
            // ignore
        }
    }
}
