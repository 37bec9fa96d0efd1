/*
 * Models one smart-card variant for a card service. It recognizes the card by an issuer constant
 * or an image id, and it describes the card's layout as a fixed tree of applications, PINs, files
 * and keys for the base class to use. After the base class initializes, a probe of a record in the
 * QES application decides whether the instance switches to multi-sign mode. That switch changes
 * the display name, card type and staple and multi-sign flags that later calls read. Signing goes
 * through the base class or, for staple or multi-sign setups enabled in provider settings, through
 * a local path that checks and raises a signature counter and retries once after re-verifying the
 * PIN. The other overrides supply PIN rules, retry-counter parsing and the byte layout of decrypt,
 * MSE and sign commands.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Instance state starts from the DEFAULT_* constants and can change only once, in initialize, so
 * the getters below reflect the multi-sign probe only after initialization has run.
 */
public class StarCOS34BA extends StarCOS34 {

    /**
     * Hex aid of the eSign application; createESignApp uses it both as the select-by-name
     * directory reference for all eSign files and as the application's name.
     */
    private static final String AID_ESIGN = "a0000002455369676e";

    /**
     * Status word that getPinState can return for a PIN still in delivery state; isKeyInitialized
     * maps it to false and getRetryCount to NotYetInitializedException.
     */
    public static final int TRANSPORT_STATE = 0x62C1;

    private static final Log LOG = LogFactory.getLog(StarCOS34BA.class);
    /**
     * initialize replaces this with DISPLAY_NAME_MULTISIGN, and createCardInt prefixes every card
     * name with it, so a card built before initialize keeps the default label.
     */
    private String displayName = DEFAULT_DISPLAY_NAME;
    /**
     * Set to ISSUER_CONSTANT in the constructor and returned by getIssuerConstant, the same string
     * readIssuerFromATR returns when only the image id matches.
     */
    private final String tokenLabel;
    /**
     * True only after a positive multi-sign probe; while true, getStapleSignCounter reports 100
     * instead of the base class limit.
     */
    private boolean stapleSign;
    private boolean multiSign;
    /**
     * createCardInt reads this as the type of each new card, so it must be settled by initialize
     * before cards are created.
     */
    private Card.CardTypeEnum cardType;
    public static final String DEFAULT_DISPLAY_NAME = "BA";
    public static final String DISPLAY_NAME_MULTISIGN = "BA (MultiSign)";
    public static final String ISSUER_CONSTANT = "5a 0d d2 76 90 04 02";
    public static final boolean DEFAULT_STAPLE_SIGN = false;
    public static final boolean DEFAULT_MULTI_SIGN = false;
    public static final Card.CardTypeEnum DEFAULT_CARD_TYPE
            = Card.CardTypeEnum.BA_VERSION2;
    public static final Card.CardTypeEnum CARD_TYPE_MULTISIGN
            = Card.CardTypeEnum.BA_MULTISIGN_VERSION2;
    /**
     * Image ids that MAP_IMAGE_ID lists, letting readIssuerFromATR accept a card whose ATR issuer
     * does not match ISSUER_CONSTANT.
     */
    private static final String IMAGE_ID_SINGLE = "01830414";
    private static final String IMAGE_ID_MULTI = "01830415";
    public static final Map<String, String> MAP_IMAGE_ID;

    static {
        // The LinkedHashMap keeps the multi-sign id first, and the unmodifiable wrapper keeps the
        // shared static map from being changed, because a changed map would widen or narrow
        // recognition for every instance.
        Map<String, String> tmp = new LinkedHashMap<>();
        tmp.put(IMAGE_ID_MULTI, "Version Multisignaturkarte");
        tmp.put(IMAGE_ID_SINGLE, "Version Einzelsignaturkarte");
        MAP_IMAGE_ID = Collections.unmodifiableMap(tmp);
    }

    /**
     * Prefix of the CIA application AIDs
     */
    public final static String AID_CIA_PREFIX = "E8 28 BD 08 0F ";

    /**
     * Built by plain concatenation onto the prefix, so the result keeps the spaced hex style of
     * the prefix, unlike the unspaced AID_ESIGN.
     */
    public final static String AID_CIA_QES
            = AID_CIA_PREFIX + "D2 76 00 00 66 01";

    public final static String AID_CIA_ESIGN
            = AID_CIA_PREFIX + "A0 00 00 02 45 53 69 67 6E";

    public StarCOS34BA() {
        super();
        // Every instance starts as a single-sign card; only initialize can change these four
        // values.
        tokenLabel = ISSUER_CONSTANT;
        stapleSign = DEFAULT_STAPLE_SIGN;
        multiSign = DEFAULT_MULTI_SIGN;
        cardType = DEFAULT_CARD_TYPE;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final boolean isMultiSign() {
        return multiSign;
    }

    @Override
    public boolean isStapleSign() {
        // True from either the multi-sign probe or the shared GovCS rule, so a single-sign card
        // can still report staple signing.
        return stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected String getIssuerConstant() {
        return tokenLabel;
    }

    /**
     * Extended BA recognition using the image id in an additionaly check.
     */
    @Override
    protected String readIssuerFromATR(final CardChannel _channel) {
        LOG.debug("extended BA recognition");
        // The ATR issuer is tried first, and getImageID is called only on a mismatch. For example,
        // an ATR that yields another issuer string but an image id of 01830415 still returns
        // ISSUER_CONSTANT, while an image id outside the map returns the ATR value unchanged.
        String readIssuerFromATR = super.readIssuerFromATR(_channel);
        if (!ISSUER_CONSTANT.equals(readIssuerFromATR)) {
            String imageID = StarCOS34.getImageID(_channel, MAP_IMAGE_ID);
            if (MAP_IMAGE_ID.containsKey(imageID)) {
                return ISSUER_CONSTANT;
            }
        }
        return readIssuerFromATR;
    }

    @Override
    public final Integer getStapleSignCounter() {
        // A multi-sign card (stapleSign true) gives 100. Otherwise isStapleSign reduces to the
        // GovCS check, because stapleSign is false on this branch: if that check is true the
        // result is MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, and if not, null means no counter.
        return stapleSign
                ? Integer.valueOf(100)
                : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES
                : null;
    }

    @Override
    protected void initialize(CardServiceScheduler scheduler,
            SmartCard smartcard, boolean blocking) throws CardServiceException {
        // The base initialization runs first so the scheduler and card are ready before
        // checkMultiSign allocates a channel; a false probe leaves displayName, cardType,
        // stapleSign and multiSign at their single-sign defaults.
        super.initialize(scheduler, smartcard, blocking);
        if (checkMultiSign(scheduler, smartcard)) {
            displayName = DISPLAY_NAME_MULTISIGN;
            cardType = CARD_TYPE_MULTISIGN;
            stapleSign = true;
            multiSign = true;
        }
    }

    /**
     * Answers true only if three fixed commands each return NO_ERROR and the record returned by
     * the last one both contains the hex text 9f2201 and ends in byte 0xFF. Any exception, from
     * channel allocation onward, is caught and counts as a single-sign card.
     */
    private boolean checkMultiSign(final CardServiceScheduler scheduler,
            SmartCard smartcard) {
        try {
            CardChannel channel
                    = scheduler.allocateCardChannel(this, false);
            try {
                // read the multisign info from the QES application
                ResponseAPDU resp = channel.sendCommandAPDU(new CommandAPDU(
                        HexUtil.parse("00a4040c06d27600006601")));
                // Each command must succeed before the next is sent; the first carries the same
                // identifier createQESApp uses as the QES aid, and any status other than NO_ERROR
                // ends the probe as single-sign.
                if (NO_ERROR != resp.sw()) {
                    return false;
                }
                resp = channel.sendCommandAPDU(new CommandAPDU(
                        HexUtil.parse("00a4020c020015")));
                if (NO_ERROR != resp.sw()) {
                    return false;
                }
                resp = channel.sendCommandAPDU(new CommandAPDU(
                        HexUtil.parse("00b2010400")));
                if (NO_ERROR != resp.sw()) {
                    return false;
                }
                // A missing or empty body counts as single-sign, which also keeps the last-byte
                // index below from becoming -1.
                byte[] data = resp.data();
                if (data == null || data.length == 0) {
                    return false;
                }
                // The test is a plain substring search on the hex text, so the marker may sit
                // anywhere in the record. For example, a record whose hex ends in 9f2201ff passes
                // both checks, while one ending in 9f220100 fails the last-byte check.
                String hexData = HexUtil.hexify(data);
                if (!hexData.contains("9f2201")) {
                    return false;
                }
                return data[data.length - 1] == (byte) 0xFF;
            } finally {
                // Runs on every exit, including the early returns, so the card is left at the
                // master file and the channel goes back to the scheduler before initialize
                // continues.
                super.selectMasterFile(channel);
                scheduler.releaseCardChannel(channel);
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected final Card createCardInt(final Terminal pTerminal,
            final int pSlotID) {
        // Only this id differs between cards; every structure id below is the same constant for
        // each card this method builds.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        /*
         * Vergabe der Card Structure IDs
         */
        long idOfMFApplication = 1000000;
        // The ids follow one scheme across this class: 1xxxxxx for applications, 2xxxxxx for PINs,
        // 3xxxxxx for files and 4xxxxxx for keys. createESignApp and createQESApp reuse the same
        // ranges, so a new object must take an unused number.
        long idOfPinCH = 2000001;
        byte pinID = 1;

        // The master file is selected by its file id, and its FileEntry uses the same reference as
        // both directory and file.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // The card-holder PIN is registered at the master file with pin id 1. It lists 4000002 and
        // 4000003, the ids createESignApp gives its authentication and decryption keys, so those
        // numbers must change together.
        CardPin pinCH = new CardPinImpl(
                Disposeable.NO_LOCK,
                "PIN.CH",
                idOfPinCH,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryMF,
                idOfCard,
                idOfMFApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{4000002, 4000003});

        //Card-Application-QES
        CardApplication applicationQES = createQESApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);
        // Card-Application-eSign
        CardApplication applicationESIGN = createESignApp(pTerminal, pSlotID, idOfCard, idOfMFApplication, idOfPinCH);

        /*
         * put applications on card-file-system
         */
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        // Both applications take idOfMFApplication as their parent id, which must equal the id of
        // this manager and of the MF application built below.
        mfManager.putApplication(applicationQES);
        mfManager.putApplication(applicationESIGN);
        mfManager.putPin(pinCH);

        // The MF application is its own parent: idOfMFApplication is passed as both its id and its
        // parent id.
        CardApplication mfApplication = new CardApplicationImpl(
                "MF",
                idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.MF.getType(),
                fileEntryMF,
                mfManager,
                idOfCard,
                idOfMFApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        // The card name joins the current display name and the registry id. For example, id 7
        // gives BA-7 on a single-sign card, or BA (MultiSign)-7 after a positive probe.
        Card card = new CardImpl(
                getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard,
                cardType.getType(),
                super.getCard(),
                mfApplication,
                pTerminal.getID(), 
                pSlotID, 
                this,
                CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Sets up {@link CardApplication} and belonging {@link CardFile}s
     * and {@link CardKey}s.
     *
     * @param pTerminal The {@link Terminal} of the card-verification-service.
     * @param pSlotID The slot-id of the card-verification-service.
     * @param idOfCard The id of the {@link Card}.
     * @param idOfMFApplication The id of the mf-{@link CardApplication}.
     * @param idOfPinCH The id of the card holder pin.
     * @return The eSign-{@link CardApplication}
     */
    private CardApplication createESignApp(
            final Terminal pTerminal,
            final int pSlotID,
            final long idOfCard,
            final long idOfMFApplication,
            final long idOfPinCH) {
        // eSign-Objekte
        String aid = AID_ESIGN;
        // File ids 3000003 to 3000006 and key ids 4000002 to 4000003 continue after those used by
        // createQESApp, so every structure id stays unique within a card.
        long idOfApplication = 1000002;
        long idOfFile01 = 3000003;
        long idOfFile02 = 3000004;
        long idOfFile03 = 3000005;
        long idOfFile04 = 3000006;
        long idOfKey01 = 4000002;
        long idOfKey02 = 4000003;

        // Key references that createMSECommand writes after tag 0x84; 81 belongs to the
        // authentication key and 83 to the decryption key.
        KeyID k01 = new KeyID("81");
        KeyID k02 = new KeyID("83");
        // eSign-FileEntries
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "43f1");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "43f0");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "4301");
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "4300");
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
        // eSign-KeyInfos
        OCFCertificateInfo info01 = new OCFCertificateInfo(
                idOfCard,
                idOfPinCH,
                idOfFile01,
                idOfKey01,
                OCFCertificateInfo.ChainEntry.USER,
                null, null);
        // Root certificate entries pass -1 for both PIN and key id, meaning no PIN or key is bound
        // to them; the user entries point to PIN.CH and to their own key.
        OCFCertificateInfo info02 = new OCFCertificateInfo(
                idOfCard,
                -1,
                idOfFile02,
                -1,
                OCFCertificateInfo.ChainEntry.ROOT,
                null, null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(
                idOfCard,
                idOfPinCH,
                idOfFile03,
                idOfKey02,
                OCFCertificateInfo.ChainEntry.USER,
                null, null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(
                idOfCard,
                -1,
                idOfFile04,
                -1,
                OCFCertificateInfo.ChainEntry.ROOT,
                null, null);

        /*
         * Card Files
         */
        CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerAut",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01);

        // User certificate files pass the id of their key, and root files pass -1 plus their
        // certificate info. cerAut pairs with key 4000002, cerEnc with 4000003, and rcaAut and
        // rcaEnc with none.
        CardFile file02 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "rcaAut",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                info02);

        CardFile file03 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerEnc",
                idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry03,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey02);

        CardFile file04 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "rcaEnc",
                idOfFile04,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry04,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                info04);

        /*
         * Card Keys
         */
        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "AuthenticationKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPinCH,
                k01);
        // The authentication key gets the four SHA-256 RSA entries tagged with both authentication
        // and signature usage, so the same entries serve both uses.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultSignatureAuthenticationAlgorithmProvider(
                Arrays.asList(UsageRelated.Usage.AUTHENTICATION, UsageRelated.Usage.SIGNATURE));
        key01.setAlgorithmProvider(algorithmProvider01);

        // Bound to cerEnc three times, through fileEntry03, info03 and idOfFile03; all three must
        // name the same file, or lookups by file and by key would disagree.
        CardKey key02 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "DecryptionKey",
                idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType()),
                fileEntry03,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info03,
                idOfFile03,
                idOfPinCH,
                k02);
        // Unlike the signing key, this key gets only the base class decryption provider, so no
        // signature algorithm is offered for it.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultAlgorithmProviderDecryption();
        key02.setAlgorithmProvider(algorithmProvider02);

        /*
         * Container
         */
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // Typed for signature, authentication and decryption together, the union of its two keys'
        // roles; its entry reuses cerEnc's, whose directory part is the eSign aid reference.
        CardApplication applicationApp = new CardApplicationImpl(
                aid,
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                        CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                        CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()),
                fileEntry03,// TODO: Check if there is a fileEntry with aid
                managerApp,
                idOfCard,
                idOfMFApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        // No PIN is registered in this application, because both of its keys are guarded by
        // PIN.CH, which createCardInt places in the master file.
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);

        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        return applicationApp;
    }

    /**
     * Sets up {@link CardApplication} and belonging {@link CardPin},
     * {@link CardFile}s and {@link CardKey}.
     *
     * @param pTerminal The {@link Terminal} of the card-verification-service.
     * @param pSlotID The slot-id of the card-verification-service.
     * @param idOfCard The id of the {@link Card}.
     * @param idOfMFApplication The id of the mf-{@link CardApplication}.
     * @return The qes-{@link CardApplication}
     */
    private CardApplication createQESApp(
            final Terminal pTerminal,
            final int pSlotID,
            final long idOfCard,
            final long idOfMFApplication) {
        // Objekte
        String aid = "d27600006601";
        // The QES ids take the first number in each range: application 1000001, PIN 2000002, files
        // 3000001 and 3000002, and key 4000001.
        long idOfApplication = 1000001;
        long idOfPin01 = 2000002;
        long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfKey01 = 4000001;

        // Key reference that createMSECommand writes after tag 0x84 when preparing a QES
        // signature.
        KeyID k01 = new KeyID("84");
        // -127 is the byte 0x81. selectForPin, getMaxPINLengthInit and getMinPINLengthInit test
        // for this value to tell the Signatur-PIN from PIN.CH, whose id is 1.
        byte pinID01 = -127;

        // FileEntries
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        // These are the same child ids as eSign's cerEnc and rcaEnc, but under the QES aid, so
        // only the directory reference decides which file is read.
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "4301");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "4300");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

        OCFCertificateInfo info01 = new OCFCertificateInfo(
                idOfCard,
                idOfPin01,
                idOfFile01,
                idOfKey01,
                OCFCertificateInfo.ChainEntry.USER,
                null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(
                idOfCard,
                -1,
                idOfFile02,
                -1,
                OCFCertificateInfo.ChainEntry.ROOT,
                null, null);

        // Unlike PIN.CH, this PIN belongs to the QES application itself and guards only key
        // 4000001.
        CardPin pin01 = new CardPinImpl(
                Disposeable.NO_LOCK,
                "Signatur-PIN",
                idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID01,
                new long[]{idOfKey01});

        /*
         * Card Files
         */
        CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerQES",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01);

        // The root certificate file passes -1 for its key and carries info02, matching the eSign
        // root files.
        CardFile file02 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "rcaQES",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                info02);

        /*
         * Card Keys
         */
        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "QESSignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                new long[]{idOfFile01, idOfFile02},
                new long[]{},
                new long[]{idOfPin01},
                k01);
        // The QES key gets signature usage only, unlike the eSign authentication key, which also
        // allows authentication.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01
                = createDefaultSignatureAlgorithmProvider();
        key01.setAlgorithmProvider(algorithmProvider01);

        /*
         * Container
         */
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // Typed only as a signature application; its entry is cerQES's, whose directory part is
        // the QES aid reference.
        CardApplication applicationApp = new CardApplicationImpl(
                aid,
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()),
                fileEntry01,// TODO: Check if there is a fileEntry with AID
                managerApp,
                idOfCard,
                idOfMFApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        // The PIN is registered inside this application, where key01's PIN list and selectForPin's
        // parent-application lookup expect to find it.
        applicationApp.putPin(pin01);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);

        applicationApp.putKey(key01);

        return applicationApp;
    }

    private AlgorithmProvider<OCFPrivateKey>
            createDefaultSignatureAlgorithmProvider() {
        // Same four algorithm entries as the combined provider, restricted to signature usage.
        return createDefaultSignatureAuthenticationAlgorithmProvider(
                Arrays.asList(UsageRelated.Usage.SIGNATURE));
    }

    private AlgorithmProvider<OCFPrivateKey>
            createDefaultSignatureAuthenticationAlgorithmProvider(
                    final List<UsageRelated.Usage> usageList01) {
        // Each entry is built in its own try, so if building one throws, only that entry is
        // dropped and logged at debug level while the others are still added. If all four fail, an
        // empty list reaches createAlgorithmProvider.
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
        try {
            // PSS entries append andMGF1 to the name and /PSS to the signature name and use the
            // PSS algorithm id. For example, SHA256withRSA yields SHA256withRSAandMGF1 and
            // SHA256withRSA/PSS.
            String name = "SHA256withRSA";
            listKeyAlgorithms01.add(new Algorithm(
                    "OCF",
                    usageList01,
                    name + "andMGF1",
                    name + "/PSS", // signature
                    new CardExecutionSignAuthenticateParameterSpec(
                            name + "andMGF1",
                            OCFDefaultAlgorithmFinder.getInstance()
                            .find(name + "andMGF1"), false,
                            HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PSS))));
        } catch (Exception e) {
            LOG.debug(e);
        }
        try {
            String name = "SHA256hashedWithRSA";
            // The spec name here is a literal, equal to name plus andMGF1, so renaming this entry
            // means changing it in two places.
            listKeyAlgorithms01.add(new Algorithm(
                    "OCF",
                    usageList01,
                    name + "andMGF1",
                    name + "/PSS", // signature
                    new CardExecutionSignAuthenticateParameterSpec(
                            "SHA256hashedWithRSAandMGF1",
                            OCFDefaultAlgorithmFinder.getInstance()
                            .find(name + "andMGF1"), false,
                            HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PSS))));
        } catch (Exception e) {
            LOG.debug(e);
        }
        try {
            String name = "SHA256withRSA";
            // PKCS1 entries keep the bare name, add a /PKCS1 suffix, use the PKCS1_5 algorithm id
            // and pass true where the PSS entries pass false.
            listKeyAlgorithms01.add(new Algorithm(
                    "OCF",
                    usageList01,
                    name,
                    name + "/PKCS1", // signature
                    new CardExecutionSignAuthenticateParameterSpec(
                            name,
                            OCFDefaultAlgorithmFinder.getInstance()
                            .find(name),
                            true, HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5))));
        } catch (Exception e) {
            LOG.debug(e);
        }
        try {
            String name = "SHA256hashedWithRSA";
            listKeyAlgorithms01.add(new Algorithm(
                    "OCF",
                    usageList01,
                    name,
                    name + "/PKCS1", // signature
                    new CardExecutionSignAuthenticateParameterSpec(
                            name,
                            OCFDefaultAlgorithmFinder.getInstance()
                            .find(name),
                            true, HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5))));
        } catch (Exception e) {
            LOG.debug(e);
        }
        // The list reaches the provider in the order built: the two PSS entries first, then the
        // two PKCS1 entries.
        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    private void selectForPin(OCFCertificateInfo _info, CardChannel cardChannel)
            throws ResponseCodeException, CardTerminalException {
        // For the Signatur-PIN (-127), selects the parent application of the PIN. For any other
        // pin id, selects the parent application of the certificate's key, which for PIN.CH is the
        // eSign application rather than the master file where the PIN is registered.
        if (_info.getPinID() == -127) {
            selectSubDirectory(cardChannel, _info.getPin().getParentApplication().getFileEntry().getDirectory());
        } else {
            selectSubDirectory(cardChannel, _info.getKey().getParentApplication().getFileEntry().getDirectory());
        }
    }

    @Override
    protected final synchronized boolean isKeyInitialized(
            final CardChannel _channel, final OCFCertificateInfo _info)
            throws RetryCounterExpiredException, ResponseCodeException,
            CardTerminalException, InvalidCardChannelException {
        // Only the transport status counts as uninitialized; every other status, including error
        // and retry-counter replies, reports the key as initialized.
        ResponseAPDU res = getPinState(_channel, _info);
        int errorCode = res.sw();
        if (errorCode == TRANSPORT_STATE) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected final int getRetryCount(CardChannel _channel,
            OCFCertificateInfo _info) throws RetryCounterExpiredException,
            NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // The application is selected here and again inside getPinState, so the retry query always
        // follows a select of the application chosen for this certificate.
        selectForPin(_info, _channel);

        String pinName = getPinNameForInfo(_info);

        ResponseAPDU res = getPinState(_channel, _info);

        String message = APDUCommands.getVerifyErrorMsg(res.sw());

        // Retry-counter replies from 0x63C0 to 0x63CF are not logged; every other status is logged
        // with its message.
        if ((res.sw() & 0xFFF0) != 0x63C0) {
            LOG.debug("RC RESULT : " + message);
        }

        // The low nibble of a 63Cx reply is the count: 0x63C3 returns 3 tries left, and 0x63C0
        // gives 0 and throws RetryCounterExpiredException. NO_ERROR and any unlisted status return
        // -1, meaning no count was read.
        int errorCode = res.sw();
        if (errorCode == TRANSPORT_STATE) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        } else if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        } else if (errorCode == NO_ERROR) {
            return -1;
        } else if ((errorCode & 0xFFF0) == 0x63C0) {
            int retryCounter = errorCode - 0x63C0;
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            } else {
                return retryCounter;
            }
        } else {
            return -1;
        }
    }

    private ResponseAPDU getPinState(final CardChannel cardChannel,
            final OCFCertificateInfo info)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        // Selects through selectForPin so the query runs inside the application chosen for this
        // certificate.
        selectForPin(info, cardChannel);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
        byte[] cb = cmd.getBytes();
        // The class byte is overwritten with 0x80, and the command is rebuilt from the edited
        // array so the sent command starts with 0x80 instead of the class byte APDUCommands
        // produced.
        cb[0] = (byte) 0x80;
        cmd = new CommandAPDU(cb);
        LOG.debug("PS CMD : " + HexString.hexify(
                cmd.getBuffer(), false));
        ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
        // A null response becomes ResponseCodeException, so callers reading sw() never get null.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        } else {
            LOG.debug("PS RESULT : " + HexString.hexify(res.getBuffer(), false));
        }
        return res;
    }

    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        // With getPaddedPIN below ignoring block length and filler, the PIN is sent as its raw
        // bytes rather than as a fixed-size block.
        return -1;
    }

    /**
     * Returns the PIN converted to byte-stream of the usual code of a byte.
     *
     * @param _pin the password value as character array
     *
     * @return value of pin converted to byte-stream
     */
    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
        // Converts the characters directly with ByteUtil.convert; the info argument is not used,
        // so both PINs are turned into bytes the same way.
        return ByteUtil.convert(_pin);
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return 0x00;
    }

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo info) {
        // Only the Signatur-PIN (-127) gets an init length, exactly 5 because the minimum and
        // maximum match; PIN.CH gets null from both methods.
        return info.getPinID() == -127 ? 5 : null;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo info) {
        return info.getPinID() == -127 ? 5 : null;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        // Regular entry allows 6 to 12 characters for either PIN. For example, a 5-digit value
        // passes the Signatur-PIN init check but fails the regular range.
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    @Override
    protected final GovCS.ResultObject authentify(final CardChannel _channel,
            final OCFCertificateInfo _info, final byte[] _hashValue,
            final String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException,
            CardTerminalException, ResponseCodeException, OperationCancelledException {
        // Authentication reuses the base class's channel-level sign path once the application for
        // this certificate is selected.
        selectForPin(_info, _channel);
        return super.signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
    }

    @Override
    public final synchronized GovCS.ResultObject signHash(
            final OCFCertificateInfo _info, final byte[] _hashValue,
            final char[] _pin, final String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException, 
            CardTerminalException, OperationCancelledException {
        // The local path is used when settings enable staple signatures and this card is
        // staple-capable, or when the server environment is active and the card is multi-sign. A
        // multi-sign card can pass the first test as well, because initialize also sets
        // stapleSign; every other case signs through the base class.
        if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign())
                || (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign())) {
            return signHashServer(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
        } else {
            return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
        }
    }

    private synchronized GovCS.ResultObject signHashServer(
            final OCFCertificateInfo _info, final byte[] _hashValue,
            final char[] _pin, final String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException, 
            CardTerminalException, OperationCancelledException {
        // An exact, case-sensitive match against the list for this certificate. For example,
        // SHA256 passes, sha256 and SHA1 fail with code 0xFFFF, and an ENC certificate rejects
        // every name because its list is empty.
        if (getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0) {
            throw new ResponseCodeException(0xFFFF,
                    "hash algorithm not supported by card: "
                    + _hashAlgorithm, new NoSuchAlgorithmException(
                            "OperationCancelledException"));
        }
        // The session is opened here but advanced and closed by signHashServerInt; the start
        // events go out only when a listener is registered.
        ProgressSession session
                = new ProgressSession(2);
        session.setStepCount(6);
        session.setProgressMessage("init sign hash operation");
        if (progressSessionListener != null) {
            progressSessionListener.progressSessionWillStart(session);
            progressSessionListener.progressSessionStarted(session);
        }
        CardChannelManager cm = new CardChannelManager();
        try {
            cm.init(this, true, false);
            // Read right after init, so both counter calls know whether this method started the
            // transaction.
            boolean localTransaction = cm.isTransactionLocallyStarted();
            try {
                // The counter is checked before any signing. At the limit, the card is reset on a
                // freshly allocated channel and the exception is rethrown, so no signature is
                // attempted.
                checkSignCounter(null, localTransaction);
            } catch (MaxSignatureCountReachedException e) {
                cm.allocate();
                // throw after reset cart to avoid clashes
                resetCard(cm.getCardChannel());
                throw e;
            }
            GovCS.ResultObject ro = new GovCS.ResultObject();

            // This ro is passed in so that, if signHashServerInt catches an unexpected exception
            // before it produces a result, the same object comes back with result code 0.
            ro = signHashServerInt(_info, _hashValue, _pin, _hashAlgorithm, session, ro, algorithmParameters);

            // Only a NO_ERROR result raises the counter. Reaching the limit at that point resets
            // the card but still returns the result, because the signature has already been made.
            if (ro.getResultCode() == NO_ERROR) {
                try {
                    increaseAndCheckSignCounter(null, localTransaction);
                } catch (MaxSignatureCountReachedException e) {
                    cm.allocate();
                    // we just signed a hash so we don't throw this exception here
                    resetCard(cm.getCardChannel());
                }
            }
            return ro;
        } finally {
            // Releases the channel manager on every exit, including the rethrow of
            // MaxSignatureCountReachedException above.
            cm.destroy();
        }
    }

    @Override
    protected final CommandAPDU createDecryptCommand(final byte[] _encryptedBytes,
            final byte _paddingIndicator, AlgorithmParameters algorithmParameters) {
        // Layout: four header bytes, a three-byte length field starting with 0x00, the padding
        // indicator, the ciphertext, the byte 0x01 and a final byte. The array size 10 + n counts
        // these exactly.
        int index = 0;
        byte[] store = new byte[10 + _encryptedBytes.length];

        store[index++] = 0x00;
        store[index++] = (byte) 0x2A;
        // P1/2
        store[index++] = (byte) 0x80;
        store[index++] = (byte) 0x86;
        // LC
        store[index++] = 0x00;
        // The length counts the padding indicator plus the ciphertext. For example, 256 ciphertext
        // bytes give 257, written high then low as 0x01 0x01.
        int len = _encryptedBytes.length + 1;
        store[index++] = (byte) ((len >> 8) & 0xFF);
        store[index++] = (byte) ((len >> 0) & 0xFF);
        //PI
        store[index++] = _paddingIndicator;
        // data
        System.arraycopy(_encryptedBytes, 0, store, index,
                _encryptedBytes.length);
        index += _encryptedBytes.length;

        // This byte follows the data and is not counted in len.
        store[index++] = 0x01;

        // LE
        store[index++] = 0x00;

        return new CommandAPDU(store);
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(
            final OCFCertificateInfo _info) {
        // A new list is built on each call. ENC certificates get none; others get RIPEMD160 and
        // SHA256, the only names signHashServer accepts.
        List<String> c = new ArrayList<>();
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("RIPEMD160");
            c.add("SHA256");
        }
        return c;
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        CommandAPDU cmd;
        switch (_type) {
            case SE_DECRYPT:
                // Decryption data is tag 0x84, the key id length and the key id bytes, sent with
                // the P1 constant named for signatures and the P2 constant for encryption.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(0x84); // tag
                data.write(_info.getKeyID().getID().length);
                data.write(_info.getKeyID().getID(), 0, _info.getKeyID().getID().length);
                cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                        MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());
                break;
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                try {
                    data = new java.io.ByteArrayOutputStream();
                    data.write(0x84); // tag
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    // Default algorithm id, kept when the parameters yield no
                    // CardExecutionSignAuthenticateParameterSpec; a spec that is found replaces it
                    // with its own id.
                    byte[] algoID = new byte[] {0x13, 0x33, 0x30};
                    try {
                        CardExecutionSignAuthenticateParameterSpec parameterSpec
                                = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                        algoID = parameterSpec.getAlgorithmID();
                    } catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
                    }
                	// For example, a one-byte key id k with the default id gives the data 84 01 k
                	// 89 03 13 33 30.
                	data.write(0x89); // tag algorithm
                	data.write(algoID.length);
                	data.write(algoID);
                    cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                            MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
                } catch (IOException ex) {
                    // ByteArrayOutputStream.write(byte[]) is declared to throw IOException; if it
                    // does, no command is returned.
                    LOG.debug(ex);
                    cmd = null;
                }
                break;
            default:
                // Any type other than decrypt, sign hash or authentify gets no command.
                cmd = null;
        }
        return cmd;
    }

    @Override
    protected final boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    @Override
    protected final boolean usesASN1HeaderWithSignHash() {
        return false;
    }

    private GovCS.ResultObject signHashServerInt(
            final OCFCertificateInfo _info, final byte[] _hashValue,
            final char[] _pin, final String _hashAlgorithm,
            ProgressSession session, GovCS.ResultObject ro, AlgorithmParameters algorithmParameters
    )
            throws WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException, ResponseCodeException, PinInputCancelledException,
            PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
            OperationCancelledException {
        // Uses its own channel manager, separate from the one in signHashServer, and destroys it
        // in the finally block.
        CardChannelManager cardChannelManager = new CardChannelManager();
        CardChannel channel = null;
        try {
            fireProgressEvent(session,
                    "get connection to the device");
            channel = cardChannelManager.init(this);
            fireProgressEvent(session, "select application on card");
            // execute select app-command only when channel state has changed
            if (!checkChannelState(channel, _info)) {
                selectForPin(_info, channel);
            }
            boolean loop = true;
            boolean reverified = false;
            fireProgressEvent(session, "install corresponding security environment");
            // The environment is set once before the loop, and a failure returns its status
            // without any sign attempt.
            ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
            if (ro.getResultCode() != NO_ERROR) {
                LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                return ro;
            }
            // The loop repeats once when the card answers 0x6982: it resets the channel
            // state, selects the file, verifies the PIN and sets the environment again. Any other
            // result code, or a second 0x6982, ends the loop and is returned.
            while (loop) {
                fireProgressEvent(session,
                        "sign the given hash value");
                // Calls the channel-level signHash from the base class, not the public overload in
                // this class, so no routing or counter check runs again.
                ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
                // if we have a 69 82 - error -> verify the pin and try it again
                if (ro.getResultCode() == 0x6982 && !reverified) {
                    reverified = true;
                    // 1. reset channel state, select and verify command have to repeat
                    resetChannelState(channel);
                    try {
                        // A reached limit during recovery is ignored, and signing continues.
                        checkSignCounter(channel, false);
                    } catch (MaxSignatureCountReachedException e) {
                        // ignored
                    }
                    // 2. select command
                    selectFile(channel, _info, false);
                    // 3. verify command
                    fireProgressEvent(session, "verify the corresponding password");
                    // The verify status replaces the result code; any status other than NO_ERROR
                    // ends the attempt without a second sign.
                    ro.setResultCode(verifyPassword(channel, _info, _pin));
                    if (ro.getResultCode() != NO_ERROR) {
                        LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
                        return ro;
                    }

                    fireProgressEvent(session,
                            "install corresponding security environment");
                    ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
                    if (ro.getResultCode() != NO_ERROR) {
                        LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    loop = true;
                } else {
                    fireProgressEvent(session, "operation finished!");
                    loop = false;
                }
            }
            return ro;
        } catch (WrongPinException e) {
            // Each listed exception is rethrown unchanged, so the Throwable handler below does not
            // turn it into a result code.
            throw e;
        } catch (RetryCounterExpiredException e) {
            throw e;
        } catch (NotYetInitializedException e) {
            throw e;
        } catch (PinInputTooShortException e) {
            throw e;
        } catch (PinInputTooLongException e) {
            throw e;
        } catch (PinInputTimeoutException e) {
            throw e;
        } catch (PinInputCancelledException e) {
            throw e;
        } catch (OperationCancelledException e) {
            throw e;
        } catch (ResponseCodeException e) {
            throw e;
        } catch (CardTerminalException ex) {
            // Terminal failures and any other Throwable are logged and reported as result code 0
            // instead of being thrown.
            LOG.debug("", ex);
            ro.setResultCode(0);
            return ro;
        } catch (Throwable ex) {
            LOG.debug("", ex);
            ro.setResultCode(0);
            return ro;
        } finally {
            cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // update progress session to 100 %.
                while (session.getCurrentStep() != session.getStepCount()) {
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                progressSessionListener.progressSessionWillStop(session);
                progressSessionListener.progressSessionStopped(session);
            }
        }
    }

    @Override
    protected CommandAPDU createSignHashCommand(final byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        try {
            CardExecutionSignAuthenticateParameterSpec parameterSpec
                    = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
            // Only a spec named with /ISO9796-2rnd gets the local command; any other name, or
            // parameters without such a spec, fall back to the base class.
            if (parameterSpec.getAlgorithmName().contains("/ISO9796-2rnd")) {
                // Size is 5 + 1 + n with a hash and 5 without. A 32-byte hash gives 38 bytes:
                // header, length 0x20 at index 4, hash at 5 to 36 and a final 0x00. With a null
                // hash the array has 5 bytes and index 4 holds the trailing 0x00.
                byte[] store = new byte[5 + (_hashValue == null ? 0 : 1 + _hashValue.length)];

                store[0] = 0x00;
                // INS
                store[1] = (byte) 0x2a;
                // P1/2
                store[2] = (byte) 0x9e;
                store[3] = (byte) 0xac;
                // LC
                // data
                if (_hashValue != null) {
                    store[4] = (byte) _hashValue.length;
                    System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
                }
                // LE
                store[store.length - 1] = 0x00;

                return new CommandAPDU(store);
            }
        } catch (InvalidParameterSpecException e) {
            LOG.debug(e);
        }
        return super.createSignHashCommand(_hashValue, algorithmParameters);
    }

}
