/*
 * Extends a smart-card service for one card family, through the OpenCard framework, with card
 * recognition, an object model and PIN and signing rules. During initialization it probes two
 * on-card applications for supported algorithms and reads the image ID. readIssuerFromATR turns
 * ATR data, chip queries and the QES password record into an identification string, and always
 * reselects the master file afterwards. createCardInt builds a tree with the MF at the root,
 * holding PIN.CH and a QES and an ESIGN application, and wires PINs, files and keys together
 * through fixed numeric IDs. The remaining overrides fix the PIN format, PIN lengths, hash
 * algorithms and the authentication command layout.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GDCardHelper;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StarCOS37DGNService extends StarCOS37 {
    /**
     * Image IDs as hex strings in the form HexUtil.hexify produces; readIssuerFromATR compares the
     * chip's answer against these keys, so the case and spacing must match exactly.
     */
    private static final String IMAGE_ID_SINGLE = "0200000b";
    private static final String IMAGE_ID_SINGLE_TEST = "00c09b0b";
    private static final String IMAGE_ID_STAPLE = "0200000c";
    private static final String IMAGE_ID_STAPLE_TEST = "02800100";

    protected static final String ISSUER_CONSTANT_W3 = "5a 0a 92 76 00 35 31";

    /**
     * Groups the image IDs by signature mode; readIssuerFromATR uses them to pick a fallback
     * suffix when the QES password record carries no SSEC value.
     */
    protected static final List<String> IMAGE_IDS_SINGLE = Collections.unmodifiableList(Arrays.asList(IMAGE_ID_SINGLE, IMAGE_ID_SINGLE_TEST));
    protected static final List<String> IMAGE_IDS_STAPLE = Collections.unmodifiableList(Arrays.asList(IMAGE_ID_STAPLE, IMAGE_ID_STAPLE_TEST));

    /**
     * Image ID to readable label, in insertion order thanks to the LinkedHashMap, and unmodifiable
     * once built. readIssuerFromATR only checks its keys for membership, while initialize also
     * hands it to getImageID.
     */
    public static final java.util.Map<String, String> MAP_IMAGE_ID;
    static {
        java.util.Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put(IMAGE_ID_SINGLE, "Version Release V Einzelsignatur");
        tmp.put(IMAGE_ID_STAPLE, "Version Release V Stapelsignatur");

        tmp.put(IMAGE_ID_SINGLE_TEST, "Version Testkarte Einzelsignatur");
        tmp.put(IMAGE_ID_STAPLE_TEST, "Version Testkarte Stapelsignatur");

        MAP_IMAGE_ID = Collections.unmodifiableMap(tmp);
    }

    /**
     * Password ID searched for in the MF's record file 0013 to find the PIN.CH record.
     */
    private static final byte PINID_CH = (byte) 0x01;

    private static final String NAME_QES_SIGNATURE_KEY_RSA = "QESRSASignatureKey";
    private static final String NAME_QES_SIGNATURE_KEY_EC  = "QESECSignatureKey";

    /**
     * The local ID finds the QES password record inside the QES directory, while the 0x81 form is
     * the ID given to the Signatur-PIN object in createQESApp.
     */
    private static final byte PINID_QES1_LOCAL = (byte) 0x01;
    private static final byte PINID_QES1 = (byte) 0x81;
    private static final String AID_EA = "a000000167455349474e";


    /**
     * Both the minimum and the maximum initial PIN length come from this value, so an initial PIN
     * must be exactly 5 characters.
     */
    private static final Integer INIT_LENGTH = 5;

    private static final Log LOG = LogFactory.getLog(StarCOS37DGNService.class);

    /**
     * Only one issuer string counts as supported by the ATR alone; any other card must be
     * recognized by its image ID.
     */
    private static final List<String> SUPPORTED_EF_GDOS = Collections.unmodifiableList(Arrays.asList(ISSUER_CONSTANT_W3));

    protected String displayName;
    private final String issuerConstant;
    private final String tokenLabel;

    protected boolean stapleSign;
    protected boolean multiSign;
    private final boolean issuerReadRequired;

    private GDCardHelper.CheckAlgAnalyzer siggAlgAnalyzer;
    private GDCardHelper.CheckAlgAnalyzer esignAlgAnalyzer;
    /**
     * Checked only in readIssuerFromATR, where it replaces the result with the staple
     * identification when no QES password record is found; nothing in this class assigns it.
     */
    private boolean rfidMode;


    /**
     * Default setup: the same constant serves as both issuer values, staple and multi signing are
     * off, and the issuer must be read.
     */
    protected StarCOS37DGNService() {
        this("DGN", ISSUER_CONSTANT_W3, ISSUER_CONSTANT_W3, false, false, Card.CardTypeEnum.HPC_ZOD_DGN, true);
    }

    /**
     * mainIssuerConstant falls back to the fixed constant when null or empty and is compared by
     * readIssuerFromATR2. cardIssuerConstant is kept unchecked and returned by getIssuerConstant.
     */
    public StarCOS37DGNService(String displayName, String mainIssuerConstant, String cardIssuerConstant, boolean stapleSign,
                               boolean multiSign, Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        super(cardType, new String[] {"80 81 05"});
        this.issuerConstant = mainIssuerConstant != null && !mainIssuerConstant.isEmpty() ? mainIssuerConstant : ISSUER_CONSTANT_W3;
        this.displayName = displayName;
        this.tokenLabel = cardIssuerConstant;
        this.stapleSign = stapleSign;
        this.multiSign = multiSign;
        this.issuerReadRequired = issuerReadRequired;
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
        // True when the constructor flag is set, or otherwise when GovCS.isStapleSign reports it
        // for this service.
        return stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        return issuerReadRequired;
    }

    @Override
    protected String getIssuerConstant() {
        return tokenLabel;
    }

    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
        // The superclass must be initialized first, because both analyzers below receive this
        // service and query the card through it.
        super.initialize(scheduler, smartcard, blocking);

        // QES signing key
        siggAlgAnalyzer = new GDCardHelper.CheckAlgAnalyzer(this, "D2 76 00 00 66 01",
                MAP_SIG_ALGORITHM_PKCS1V15, MAP_SIG_ALGORITHM_PKCS1PSS,
                MAP_SIG_ALGORITHM_DINSIG, MAP_SIG_ALGORITHM_ECDSA, MAP_AUT_ALGORITHM,
                null, ASYMMETRIC_KEY_IDENTIFIER);
        // Probes the QES directory, chosen by the AID in the constructor call, for the given
        // indices; the ESIGN analyzer below probes its own directory for a different set of
        // indices.
        siggAlgAnalyzer.checkAlgSuppport((byte) 3);
        siggAlgAnalyzer.checkAlgSuppport((byte) 4);

        // ESIGN
        esignAlgAnalyzer = new GDCardHelper.CheckAlgAnalyzer(this, "A0 00 00 01 67 45 53 49 47 4e",
                MAP_SIG_ALGORITHM_PKCS1V15, MAP_SIG_ALGORITHM_PKCS1PSS,
                MAP_SIG_ALGORITHM_DINSIG, MAP_SIG_ALGORITHM_ECDSA, MAP_AUT_ALGORITHM,
                null, ASYMMETRIC_KEY_IDENTIFIER);
        esignAlgAnalyzer.checkAlgSuppport((byte) 1);
        esignAlgAnalyzer.checkAlgSuppport((byte) 2);
        esignAlgAnalyzer.checkAlgSuppport((byte) 3);
        esignAlgAnalyzer.checkAlgSuppport((byte) 5);

        // try get version of OS
        getImageID(this, MAP_IMAGE_ID);

        // Only logs the algorithm results; neither analyzer is used elsewhere in this class.
        LOG.debug("signature key algorithms:");
        siggAlgAnalyzer.dumpAlgorithms();
        LOG.debug("authentication/decryption key algorithms:");
        esignAlgAnalyzer.dumpAlgorithms();
    }

    @Override
    protected final String readIssuerFromATR(CardChannel channel) {
        // Starts from the superclass's issuer string, which later gains a suffix built from the
        // QES password's SSEC value. For example, the constant "5a 0a 92 76 00 35 31" becomes that
        // constant plus " fa" for a staple image ID without an SSEC value.
        String readIssuerFromATR = super.readIssuerFromATR(channel);
        boolean supported = false;
        LOG.debug("EF.GDO: " + readIssuerFromATR);

        String imageID = null;
        try {
            // A failing status on this first query returns null at once, skipping the later
            // checks; that early return sits outside the try block that reselects the MF.
            ResponseAPDU response = channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("a0 ca 9f 6b 08")));
            if (response.sw() != NO_ERROR) {
                return null;
            }
            LOG.debug("Chip: " + HexUtil.hexify(response.data()));
            // The status of this reply is not checked; its data is only logged.
            response = channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("a0 ca 9f 6a 05")));
            LOG.debug("OS version: " + HexUtil.hexify(response.data()));

            ResponseAPDU responseImageID = channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("a0 ca 9f 67 04")));
            LOG.debug("Image ID: " + HexUtil.hexify(responseImageID.data()));
            // A reply counts only with a success status and data; the hex string is then looked up
            // in MAP_IMAGE_ID, and an unknown ID leaves supported unchanged.
            if (responseImageID.sw() == NO_ERROR && responseImageID.data() != null) {
                imageID = HexUtil.hexify(responseImageID.data());
                if (MAP_IMAGE_ID.containsKey(imageID)) {
                    LOG.debug("card identified by image id");
                    supported = true;
                }
            }
        } catch (Exception e) {
            LOG.debug("failed to read card informations: " + e.getMessage(), e);
        }

        // The ATR-based issuer can mark the card supported even when the image ID query failed or
        // returned an unknown ID.
        supported |= SUPPORTED_EF_GDOS.contains(readIssuerFromATR);

        // check PIN life cycle as well
        if (supported) {
            try {
                // Reads the MF's PIN.CH record only to log its life cycle, then changes into the
                // QES directory by name and searches that directory's 0013 for the QES password
                // record.
                selectFile(channel, new FileReference(SELECT_P1_CHILD_FILE, "0013"));
                ASN1 mfPinCHRecord = findEFKEYDRecord(channel, new PwdRecordMatcher(PINID_CH), null);
                logLifeCycle("PIN.CH", "MF", mfPinCHRecord);
                selectSubDirectory(channel, new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01"));
                selectFile(channel, new FileReference(SELECT_P1_CHILD_FILE, "0013"));
                ASN1 dfPinQESRecord1 = findEFKEYDRecord(channel, new PwdRecordMatcher(PINID_QES1_LOCAL), null);

                // Without a QES password record the string gets no suffix and stays as the
                // superclass returned it.
                if (dfPinQESRecord1 != null) {
                    ASN1[] ssecChilds = dfPinQESRecord1.getChildElementsByTag((short) SSEC_PATH[0][0]);
                    logLifeCycle("PIN.QES1", "DF.EUserPKI", dfPinQESRecord1);
                    ASN1 ssec = null;
                    // With exactly two SSEC children the first is used and its content reached
                    // through SSEC_CONTENT_PATH; otherwise the standard SSEC_PATH is followed from
                    // the record itself.
                    if (ssecChilds.length == 2) {
                        // choose better SSEC value
                        ssec = ssecChilds[0];
                        ssec = getASN1Child(ssec, SSEC_CONTENT_PATH);
                    } else {
                        ssec = getASN1Child(dfPinQESRecord1, SSEC_PATH);
                    }
                    if (ssec != null) {
                        LOG.debug("SSEC for password of QES1:\n" + HexUtil.dump(ssec.getEncoded()));
                        // Appends the SSEC value as hex after a single space, in the same form as
                        // the fallback suffixes below.
                        readIssuerFromATR += " " + HexUtil.hexify(ssec.getValue());
                    } else if (IMAGE_IDS_SINGLE.contains(imageID)) {
                        LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                        readIssuerFromATR += " " + "01";
                    } else if (IMAGE_IDS_STAPLE.contains(imageID)) {
                        LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                        readIssuerFromATR += " " + "fa";
                    } else {
                        LOG.debug("card personalization - expected SSEC value not set, ImageID unknown, using default: ff");
                        readIssuerFromATR += " " + "ff";
                    }
                }
                // This return leaves through the finally block, so the MF is reselected even on
                // this path.
                if (rfidMode && dfPinQESRecord1 == null) {
                    // no QES password record in RFID mode: use the staple signature identification
                    return ISSUER_CONSTANT_W3 + " fa";
                }
            } catch (Exception e) {
                LOG.debug("failed reading EF.KEYD of MF/DF.QES for PIN.CH, PIN.QES1 and PIN.QES2: " + e.getMessage(), e);
            } finally {
                try {
                    selectMasterFile(channel);
                } catch (Exception e) {
                    LOG.debug("select MF failed: " + e.getMessage(), e);
                }
            }
        }
        LOG.debug("card identification: " + readIssuerFromATR);
        return readIssuerFromATR;
    }

    /**
     * A simpler variant of readIssuerFromATR: it runs the record checks only when the superclass's
     * issuer equals issuerConstant. It follows SSEC_PATH alone and falls back to "ff" when no SSEC
     * value is present.
     */
    protected final String readIssuerFromATR2(CardChannel _channel) {
        String readIssuerFromATR = super.readIssuerFromATR(_channel);

        if (issuerConstant.equals(readIssuerFromATR)) {
            // check PIN life cycle as well
            try {
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0013"));
                ASN1 mfPinCHRecord = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_CH), null);
                logLifeCycle("PIN.CH", "MF", mfPinCHRecord);
                selectSubDirectory(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01"));
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0013"));
                ASN1 dfPinQESRecord = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_QES1_LOCAL), null);
                if (dfPinQESRecord != null) {
                    logLifeCycle("PIN.CH", "DF.QES", dfPinQESRecord);
                    ASN1 ssec = getASN1Child(dfPinQESRecord, SSEC_PATH);
                    if (ssec != null) {
                        LOG.debug("SSEC for password of QES:\n" + HexUtil.dump(ssec.getEncoded()));
                        readIssuerFromATR += " " + HexUtil.hexify(ssec.getValue());
                    } else {
                        readIssuerFromATR += " " + "ff";
                    }
                }
            } catch (Exception e) {
                LOG.debug("failed reading EF.KEYD of MF/DF.QES for PIN.CH or PIN.QES: " + e.getMessage(), e);
            } finally {
                try {
                    selectMasterFile(_channel);
                } catch (Exception e) {
                    LOG.debug("select MF failed: " + e.getMessage(), e);
                }
            }
        }
        return readIssuerFromATR;
    }

    /**
     * Logs a password record and its life-cycle element (tag 0x8a); a null record is ignored. The
     * first value byte equal to 5 is reported as active, so the element needs at least one value
     * byte.
     */
    private static void logLifeCycle(String pinName, String dfName, ASN1 pwdRecord) {
        if (pwdRecord == null) {
            return;
        }
        LOG.debug("EF.KEYD of " + dfName + " for PINID of " + pinName + ":\n" + HexUtil.dump(pwdRecord.getEncoded()));
        ASN1 lifeCycle = getASN1Child(pwdRecord, (byte) 0x8a);
        if (lifeCycle != null) {
            byte[] lifeCycleValue = lifeCycle.getValue();
            LOG.debug("lifeCycle " + pinName + " (active: " + (5 == lifeCycleValue[0]) + "): " + HexUtil.hexify(lifeCycleValue));
        }
    }

    /**
     * Returned by getStapleSignCounter only when the stapleSign constructor flag is set; it is
     * mutable for subclasses.
     */
    protected Integer stapleSignCounter = 250;

    @Override
    public final Integer getStapleSignCounter() {
        // Flag set gives stapleSignCounter (250 unless changed). Otherwise, staple signing
        // reported through GovCS gives MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, and null means no
        // staple signing.
        return stapleSign ? stapleSignCounter : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }

    @Override
    protected final Card createCardInt(Terminal pTerminal, int pSlotID) {
        // Only the card ID comes from the registry. Every other object ID here and in the two
        // create methods is a fixed constant: 1000000 series for applications, 2000000 for PINs,
        // 3000000 for files and 4000000 for keys.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000L;
        long idOfPinCH = 2000001L;
        byte pinID = PINID_CH;

        // create MF
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // PIN.CH sits in the MF but guards the four ESIGN keys (4000003 to 4000006) built in
        // createESignApp; those IDs must stay in step with that method.
        CardPin pinCH = new CardPinImpl(
                Disposeable.NO_LOCK, "PIN.CH", idOfPinCH,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] {4000003L, 4000004L, 4000005L, 4000006L});

        // Both child applications take the MF application's ID as their parent; ESIGN also
        // receives PIN.CH's ID for its certificate infos and keys.
        CardApplication applicationQES = createQESApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);
        CardApplication applicationESIGN = createESignApp(pTerminal, pSlotID, idOfCard, idOfMFApplication, idOfPinCH);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationQES);
        mfManager.putApplication(applicationESIGN);
        mfManager.putPin(pinCH);

        CardApplication mfApplication = new CardApplicationImpl(
                "MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(), fileEntryMF, mfManager,
                idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // The card's name joins the display name and the registry card ID, for example "DGN-7" for
        // card ID 7 under the default constructor.
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard, cardType.getType(), super.getCard(), mfApplication, pTerminal.getID(),
                pSlotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Builds the ESIGN application with four certificate-and-key pairs (RSA and EC, each for
     * authentication and for decryption). Each key is tied to its certificate file and to PIN.CH
     * by ID.
     */
    protected CardApplication createESignApp(Terminal pTerminal, int pSlotID, long idOfCard, long idOfMFApplication,
                                             long idOfPinCH) {
        String aid = AID_EA;
        long idOfApplication = 1000002L;
        long idOfFile01 = 3000003L;
        long idOfFile02 = 3000004L;
        long idOfFile03 = 3000005L;
        long idOfFile04 = 3000006L;
        long idOfKey01 = 4000003L;
        long idOfKey02 = 4000004L;
        long idOfKey03 = 4000005L;
        long idOfKey04 = 4000006L;
        // Key references inside the ESIGN directory, matched by position with the certificate
        // files c500, c200, c506 and c205 below.
        KeyID k01 = new KeyID("82");
        KeyID k02 = new KeyID("83");
        KeyID k03 = new KeyID("86");
        KeyID k04 = new KeyID("85");

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c506");
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c205");

        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);

        // The usage slot is null in these infos, so getAvailableHashAlgorithmNames treats them as
        // non-ENC and offers SHA256 even for the decryption keys.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAutRSA", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncRSA", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerAutEC", idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncEC", idOfFile04,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey04);

        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKeyRSA", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()),
                fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                info01, idOfFile01, idOfPinCH, k01);
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "DecryptionKeyRSA", idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType()),
                fileEntry02, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                info02, idOfFile02, idOfPinCH, k02);
        // Only the EC authentication key carries DEFAULT_AUTHENTICATION, and only the EC
        // decryption key below carries DEFAULT_DECRYPTION, which picks the EC pair as the default
        // over RSA.
        CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKeyEC", idOfKey03,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()),
                fileEntry03, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                info03, idOfFile03, idOfPinCH, k03);
        CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "DecryptionKeyEC", idOfKey04,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType()),
                fileEntry04, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                info04, idOfFile04, idOfPinCH, k04);
        // The RSA key uses the RSA signature provider restricted to authentication usage, while
        // the EC key uses the EC provider with the same usage. Both decryption keys share the
        // default decryption provider type.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 =
                createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.AUTHENTICATION));
        key01.setAlgorithmProvider(algorithmProvider01);
        AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultAlgorithmProviderDecryption();
        key02.setAlgorithmProvider(algorithmProvider02);
        AlgorithmProvider<OCFPrivateKey> algorithmProvider03 =
                createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.AUTHENTICATION));
        key03.setAlgorithmProvider(algorithmProvider03);
        AlgorithmProvider<OCFPrivateKey> algorithmProvider04 = createDefaultAlgorithmProviderDecryption();
        key04.setAlgorithmProvider(algorithmProvider04);

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application's own file entry is the EC authentication certificate's entry, which
        // points at the same directory reference as the other three.
        CardApplication applicationApp = new CardApplicationImpl(
                aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
                CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()),
                fileEntry03, managerApp, idOfCard, idOfMFApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        applicationApp.putKey(key03);
        applicationApp.putKey(key04);
        return applicationApp;
    }


    /**
     * Builds the QES application with one Signatur-PIN guarding an RSA and an EC qualified
     * signature key, each paired with its certificate file. The EC key is marked as the default
     * signature key.
     */
    private CardApplication createQESApp(Terminal pTerminal, int pSlotID, long idOfCard, long idOfMFApplication) {
        String aid = "d27600006601";
        long idOfApplication = 1000001L;
        long idOfPin01 = 2000002L;
        long idOfFile01 = 3000001L;
        long idOfFile02 = 3000002L;
        long idOfKey01 = 4000001L;
        long idOfKey02 = 4000002L;
        KeyID k01 = new KeyID("84");
        KeyID k02 = new KeyID("86");
        byte pinID01 = PINID_QES1;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        FileReference cerRef01rsa = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileReference cerRef02ec = new FileReference(SELECT_P1_CHILD_FILE, "c006");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01rsa);
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02ec);

        // Usage SIG with an empty related-ID array, unlike the ESIGN infos, which pass null for
        // both.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new long[0]);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile02, idOfKey02,
                OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new long[0]);

        // The PIN lists both key IDs, and each key lists this PIN's ID back, so adding a key
        // requires updating both sides.
        CardPin pin01 = new CardPinImpl(
                Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[] {idOfKey01, idOfKey02});

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerQESrsa", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerQESec", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                idOfKey02);

        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY_RSA, idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()),
                fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                info01, new long[] {idOfFile01}, new long[0], new long[] {idOfPin01}, k01);
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY_EC, idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()),
                fileEntry02, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                info02, new long[] {idOfFile02}, new long[0], new long[] {idOfPin01}, k02);

        // Both keys get signature-only usage, so they are not offered for authentication the way
        // the ESIGN keys are.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
        key01.setAlgorithmProvider(algorithmProvider01);
        AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
        key02.setAlgorithmProvider(algorithmProvider02);

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl(
                aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
                CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()),
                fileEntry01, managerApp, idOfCard, idOfMFApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putPin(pin01);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        return applicationApp;
    }


    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        // Minimum and maximum share INIT_LENGTH, so an initial PIN must have exactly 5 characters,
        // while a regular PIN needs at least 6 (getMinPINLength).
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        return 8;
    }

    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char []_pin) {
        // Padding comes entirely from the format-2 PIN block encoder, so the block length and
        // filler reported below do not enter this path.
        return getPinEncoder(_info).encode(_pin);
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte) 0xff;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        return 6;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> algorithmNames = new ArrayList<String>();
        // Offers SHA256 for any usage other than ENC, including a null usage; ENC gives an empty
        // list. Each call returns a new mutable list.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            algorithmNames.add("SHA256");
        }
        return algorithmNames;
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return false;
    }

    @Override
    protected CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // Layout: four header bytes, one length byte, the hash, then one trailing zero byte. For a
        // 32-byte SHA-256 hash the array has 38 bytes: store[4] is 0x20, the hash fills indexes 5
        // to 36, and store[37] is 0. The hash must be at most 255 bytes to fit the single length
        // byte.
        byte[] store = new byte[6 + _hashValue.length];
        store[0] = (byte) 0x00;
        store[1] = (byte) 0x88;
        store[2] = (byte) 0x00;
        store[3] = (byte) 0x00;
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        store[store.length - 1] = (byte) 0x00;
        return new CommandAPDU(store);
    }
}
