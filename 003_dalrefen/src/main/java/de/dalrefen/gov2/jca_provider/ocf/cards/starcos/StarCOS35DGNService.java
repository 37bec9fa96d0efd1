/*
 * Card service for StarCOS 3.5 cards of the DGN kind: it recognises a card, derives a card
 * identification string, and builds the in-memory object tree of applications, PINs, keys and
 * certificate files. initialize probes algorithm support through two analyzers and reads the image
 * ID. readIssuerFromATR combines the EF.GDO value from the superclass with the SSEC of PIN.QES1,
 * falling back on the image ID when no SSEC is set. createCardInt builds an MF holding PIN.CH plus
 * two applications from createQESApp and createEAApp, whose PINs, keys, files and certificate
 * infos refer to each other through fixed numeric IDs. The remaining overrides fix PIN formats,
 * hash lists, the MSE data and the raw authentication APDU.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardHelper;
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

import java.io.ByteArrayOutputStream;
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
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service für StarCOS 3.5 DGN Karten.
 */
public class StarCOS35DGNService extends StarCOS35 {

    /**
     * Image IDs are compared as strings against HexUtil.hexify of the READ IMAGE ID response data,
     * so their spelling must match that output exactly.
     */
    private static final String IMAGE_ID_SINGLE = "0200000b";
    private static final String IMAGE_ID_SINGLE_TEST = "00c09b0b";
    private static final String IMAGE_ID_STAPLE = "0200000c";
    private static final String IMAGE_ID_STAPLE_TEST = "00c09b0c";
    /**
     * These two lists split the image IDs into single and staple variants; readIssuerFromATR uses
     * them to choose the suffix when PIN.QES1 carries no SSEC.
     */
    protected static final List<String> IMAGE_IDS_SINGLE = Collections.unmodifiableList(Arrays.asList(IMAGE_ID_SINGLE, IMAGE_ID_SINGLE_TEST));
    protected static final List<String> IMAGE_IDS_STAPLE = Collections.unmodifiableList(Arrays.asList(IMAGE_ID_STAPLE, IMAGE_ID_STAPLE_TEST));
    /**
     * Keys are image IDs and values are display labels. The map is filled in the static block,
     * marks a card as known in readIssuerFromATR, and is handed to getImageID in initialize.
     */
    public static final Map<String, String> MAP_IMAGE_ID;
    /**
     * The password identifier of PIN.CH.
     */
    private static final byte PINID_CH = (byte) 0x06;
    /**
     * Name given to the qualified signature key built in createQESApp.
     */
    private static final String NAME_QES_SIGNATURE_KEY = "QESSignatureKey";
    /**
     * Password identifier searched for in EF.KEYD of the DF selected by name, and also the pinID
     * of the Signatur-PIN in createQESApp.
     */
    private static final byte PINID_QES1 = (byte) 0x81;

    /**
     * createEAApp uses this AID both as the name for SELECT and as the application name.
     */
    private static final String AID_EA = "a000000167455349474e";
    /**
     * Returned as both the minimum and the maximum initial PIN length, so an initial PIN must have
     * exactly 4 characters.
     */
    private static final Integer INIT_LENGTH = 4;
    private static final Log LOG = LogFactory.getLog(StarCOS35DGNService.class);
    /**
     * Prefix of the card name built in createCardInt.
     */
    protected String displayName;
    /**
     * Used only by readIssuerFromATR2 as the exact EF.GDO value that triggers the EF.KEYD read.
     * The constructor replaces a null or empty argument with ISSUER_CONSTANT.
     */
    private final String issuerConstant;

    /**
     * Holds the cardIssuerConstant argument and is returned by getIssuerConstant. Unlike
     * issuerConstant it gets no default, so it can be null.
     */
    private final String tokenLabel;
    /**
     * When set, this flag also makes getStapleSignCounter return stapleSignCounter instead of the
     * maximum constant.
     */
    protected boolean stapleSign;
    protected boolean multiSign;
    private final boolean issuerReadRequired;

    /**
     * Certificate Holder Authorization Template - EF.GDO:<br>
     * 5A-0A-80 27 60 01 08<br>
     * further supported values:<br>
     * 5A-0A-92 76 01 01 11<br>
     * 5A-0A-92 76 00 35 32
     */
    public static final String ISSUER_CONSTANT = "5a 0a 80 27 60 01 08";
    /**
     * Alternative EF.GDO values that also mark a card as known, through SUPPORTED_EF_GDOS.
     */
    private static final String ISSUER_CONSTANT_W1 = "5a 0a 92 76 01 01 11";
    private static final String ISSUER_CONSTANT_W2 = "5a 0a 92 76 00 35 32";
    
    /**
     * Certificate Holder Authorization Template -
     * 5A-0A-92 76 00 35 31<br>
     *
     */
    protected static final String ISSUER_CONSTANT_W3 = "5a 0a 92 76 00 35 31";


    /**
     * The EF.GDO values of supported cards
     */
    private static final List<String> SUPPORTED_EF_GDOS;

    static {
        // A LinkedHashMap keeps insertion order, so iterating MAP_IMAGE_ID yields release single,
        // release staple, test single, test staple.
        Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put(IMAGE_ID_SINGLE, "Version Release V Einzelsignatur");
        tmp.put(IMAGE_ID_STAPLE, "Version Release V Stapelsignatur");
        tmp.put(IMAGE_ID_SINGLE_TEST, "Version Testkarte Einzelsignatur");
        tmp.put(IMAGE_ID_STAPLE_TEST, "Version Testkarte Stapelsignatur");
        MAP_IMAGE_ID = Collections.unmodifiableMap(tmp);
        // Matched with List.contains, so only an exact string equal to one of these four constants
        // counts as a supported EF.GDO.
        SUPPORTED_EF_GDOS = Collections.unmodifiableList(Arrays.asList(ISSUER_CONSTANT, ISSUER_CONSTANT_W1, ISSUER_CONSTANT_W2, ISSUER_CONSTANT_W3));

    }
    /**
     * Both analyzers stay null until initialize runs.
     */
    private CardHelper.CheckAlgAnalyzer siggAlgAnalyzer;
    private CardHelper.CheckAlgAnalyzer esignAlgAnalyzer;

    /**
     * Creates a new DGN card service with default settings
     *
     */
    protected StarCOS35DGNService() {
        // Both issuer constants are ISSUER_CONSTANT; staple and multi signing are off and the
        // issuer read is required.
        this("DGN", ISSUER_CONSTANT, ISSUER_CONSTANT, false, false, Card.CardTypeEnum.HPC_ZOD_DGN, true);
    }

    public StarCOS35DGNService(String displayName, String mainIssuerConstant, String cardIssuerConstant, boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        // The superclass receives this ATR pattern as the single entry of its array, together with
        // the card type.
        super(cardType, new String[]{"80 31 b8 73 86 01 e0 81 05"});
        // Example: passing null or "" stores ISSUER_CONSTANT, while any other string is kept as
        // given.
        this.issuerConstant = mainIssuerConstant != null && !mainIssuerConstant.isEmpty() ? mainIssuerConstant : ISSUER_CONSTANT;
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

    /**
     * @return true, wenn Multisignatur aktiviert ist
     */
    @Override
    public final boolean isMultiSign() {
        return multiSign;
    }

    /**
     * Vorraussetzung für Stapelsignatur
     *
     * @return true, wenn dieses Flag gesetzt ist oder GovCS.isStapleSign zutrifft
     */
    @Override
    public boolean isStapleSign() {
        // The flag short-circuits the check, so GovCS.isStapleSign is consulted only when
        // stapleSign is false.
        return stapleSign || GovCS.isStapleSign(this);
    }

    /**
     *
     * @return false wenn die Karte Issuer Constants nicht prüft
     */
    @Override
    protected final boolean isIssuerReadRequired() {
        return issuerReadRequired;
    }

    @Override
    protected String getIssuerConstant() {
        // Returns tokenLabel, the card issuer constant, not the defaulted issuerConstant field.
        return tokenLabel;
    }

    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
        // The superclass is initialised first, because the analyzers and getImageID that follow
        // send commands to the card.
        super.initialize(scheduler, smartcard, blocking);
        // The first analyzer works on the DF named D2 76 00 00 66 01, which is the same DF that
        // createQESApp addresses, and is queried with the value 1.
        siggAlgAnalyzer = new CardHelper.CheckAlgAnalyzer(this, "D2 76 00 00 66 01", MAP_SIG_ALGORITHM_PKCS1V15, MAP_SIG_ALGORITHM_PKCS1PSS, MAP_SIG_ALGORITHM_DINSIG, MAP_AUT_ALGORITHM, null, ASYMMETRIC_KEY_IDENTIFIER);
        siggAlgAnalyzer.checkAlgSuppport((byte) 1);
        // The second analyzer works on the DF whose name is AID_EA and is queried with the values
        // 1 and 5.
        esignAlgAnalyzer = new CardHelper.CheckAlgAnalyzer(this, "A0 00 00 01 67 45 53 49 47 4e", MAP_SIG_ALGORITHM_PKCS1V15, MAP_SIG_ALGORITHM_PKCS1PSS, MAP_SIG_ALGORITHM_DINSIG, MAP_AUT_ALGORITHM, null, ASYMMETRIC_KEY_IDENTIFIER);
        esignAlgAnalyzer.checkAlgSuppport((byte) 1, (byte) 5);
        // The value returned by getImageID is not used here.
        getImageID(this, MAP_IMAGE_ID);
        LOG.debug("signature key algorithms:");
        siggAlgAnalyzer.dumpAlgorithms();
        LOG.debug("authentication/decryption key algorithms:");
        esignAlgAnalyzer.dumpAlgorithms();
    }

    /**
     * Identifies the card by its image ID or its EF.GDO. For supported cards
     * the SSEC of the password PIN.QES1 from the EF.KEYD of DF.QES is appended
     * to the EF.GDO value; if no SSEC is set, a value derived from the image ID
     * is appended instead.
     * 
     * PATH of the ssec:
     * 80 91 (80 entry of AppType Object)
     * 99 (Tag: FileCharacteristics Object)
     * 9F 40 (Tag: SSEC)
     * 
     * @param _channel
     * @return null if the chip identifier cannot be read, otherwise the card identification
     */
    @Override
    protected final String readIssuerFromATR(CardChannel _channel) {
        // The identification string starts as the superclass value, which the log labels EF.GDO,
        // and the steps below may append a space and a suffix to it.
        String id = super.readIssuerFromATR(_channel);
        LOG.debug("EF.GDO: " + id);
        boolean knownCard = false;
        String imageID = null;
        try {
            // If the chip data command does not answer NO_ERROR, the method returns null at once,
            // even when an EF.GDO value was read.
            ResponseAPDU chipIdentifier = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse(HEX_CMD_GET_PROTOCOL_DATA_CHIP)));
            if (chipIdentifier.sw() != NO_ERROR) {
                // this is not a starcos card
                return null;
            }
            LOG.debug("Chip: " + HexUtil.hexify(chipIdentifier.data()));
            // The OS version is only logged.
            LOG.debug("OS version: " + HexUtil.hexify(_channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse(HEX_CMD_GET_PROTOCOL_DATA_OS_VERSION))).data()));
            ResponseAPDU responseImageID = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse(HEX_CMD_READ_IMAGE_ID)));
            LOG.debug("Image ID: " + HexUtil.hexify(responseImageID.data()));
            // The card counts as known by image ID only when the status is NO_ERROR, data is
            // present, and its hex string is exactly a key of MAP_IMAGE_ID.
            if (responseImageID.sw() == NO_ERROR && responseImageID.data() != null) {
                imageID = HexUtil.hexify(responseImageID.data());
                if (MAP_IMAGE_ID.containsKey(imageID)) {
                    LOG.debug("card identified by image id");
                    knownCard = true;
                }
            }


        } catch (Exception e) {
            // Any exception in these probes is only logged. imageID may then stay null, and the
            // card can still be recognised through its EF.GDO below.
            LOG.debug("failed to read card informations: " + e.getMessage(), e);
        }
        // A card is known if either its image ID or its EF.GDO matched.
        knownCard |= SUPPORTED_EF_GDOS.contains(id);
        if (knownCard) {
            try {
                // Selects EF.KEYD as a child of the directory currently selected, which the log
                // treats as the MF.
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));
                // log PIN.CH of the MF, then append the SSEC of PIN.QES1 to the card id
                ASN1 mfPinCHRecord = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_CH), null);
                // Only logs the PIN.CH record; nothing from it reaches the identification string.
                logLifeCycle("PIN.CH", "MF", mfPinCHRecord);
                // Switches to the DF selected by name and then to its own EF.KEYD, so the next
                // lookup reads that DF's password records.
                selectSubDirectory(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01"));
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));
                ASN1 dfPinQESRecord1 = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_QES1), null);
                // If no PIN.QES1 record is found, id is returned without any suffix.
                if (dfPinQESRecord1 != null) {
                    logLifeCycle("PIN.QES1", "DF.EUserPKI", dfPinQESRecord1);
                    ASN1 ssec = getASN1Child(dfPinQESRecord1, SSEC_PATH);
                    if (ssec != null) {
                        LOG.debug("SSEC for password of QES1:\n" + HexUtil.dump(ssec.getEncoded()));
                        // Appends the hex of the SSEC value after a space. Example: an EF.GDO of
                        // "5a 0a 80 27 60 01 08" with a one-byte SSEC value 01 gives "5a 0a 80 27
                        // 60 01 08 01".
                        id += " " + HexUtil.hexify(ssec.getValue());
                    } else if (IMAGE_IDS_SINGLE.contains(imageID)) {
                        LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                        id += " " + "01";
                    } else if (IMAGE_IDS_STAPLE.contains(imageID)) {
                        LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                        id += " " + "64";
                    } else {
                        LOG.debug("card personalization - expected SSEC value not set, ImageID unknown, using default: ff");
                        id += " " + "ff";
                    }
                }
            } catch (Exception e) {
                // The suffix is the last step of the try block, so after any exception id carries
                // no suffix and is returned unchanged.
                LOG.debug("failed reading EF.KEYD of MF/DF.QES for PIN.CH, PIN.QES1 and PIN.QES2: " + e.getMessage(), e);
            } finally {
                try {
                    // The MF is reselected whatever step failed, so later commands start from the
                    // MF; a failure here is only logged.
                    selectMasterFile(_channel);
                } catch (Exception e) {
                    LOG.debug("select MF failed: " + e.getMessage(), e);
                }
            }
        }
        LOG.debug("card identification: " + id);
        return id;
    }

    /**
     * Variant identification that reads EF.KEYD only when the superclass value equals
     * issuerConstant exactly. It skips the chip and image ID probes and, when no SSEC is set,
     * always appends "ff".
     */
    protected final String readIssuerFromATR2(CardChannel _channel) {
        String id = super.readIssuerFromATR(_channel);
        if (issuerConstant.equals(id)) {
            try {
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));
                // log PIN.CH of the MF, then append the SSEC of PIN.QES1 to the card id
                ASN1 mfPinCHRecord = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_CH), null);
                logLifeCycle("PIN.CH", "MF", mfPinCHRecord);

                selectSubDirectory(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01"));
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));
                ASN1 dfPinQESRecord = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_QES1), null);
                if (dfPinQESRecord != null) {
                    logLifeCycle("PIN.CH", "DF.QES", dfPinQESRecord);
                    ASN1 ssec = getASN1Child(dfPinQESRecord, SSEC_PATH);
                    if (ssec != null) {
                        LOG.debug("SSEC for password of QES:\n" + HexUtil.dump(ssec.getEncoded()));
                        id += " " + HexUtil.hexify(ssec.getValue());
                    } else {
                        id += " " + "ff";
                    }
                }
            } catch (Exception e) {
                LOG.debug("failed reading EF.KEYD of MF/DF.QES for PIN.CH or PIN.QES: " + e.getMessage(), e);
            } finally {
                try {
                    // As in readIssuerFromATR, the MF is restored even after a failure.
                    selectMasterFile(_channel);
                } catch (Exception e) {
                    LOG.debug("select MF failed: " + e.getMessage(), e);
                }
            }
        }
        return id;
    }

    /**
     * A null record is skipped silently. Otherwise the whole record is dumped and, if a child with
     * tag 0x8a exists, the first byte of its value is compared with 0x05 for the logged active
     * flag.
     */
    private static void logLifeCycle(String pinName, String dfName, ASN1 pwdRecord) {
        if (pwdRecord == null) {
            return;
        }
        LOG.debug("EF.KEYD of " + dfName + " for PINID of " + pinName + ":\n" + HexUtil.dump(pwdRecord.getEncoded()));
        ASN1 lifeCycle = getASN1Child(pwdRecord, (byte) 0x8a);
        if (lifeCycle != null) {
            byte[] lifeCycleValue = lifeCycle.getValue();
            LOG.debug("lifeCycle " + pinName + " (active: " + ((byte) 0x05 == lifeCycleValue[0]) + "): " + HexUtil.hexify(lifeCycleValue));
        }
    }
    /**
     * The default of 254 is returned by getStapleSignCounter only when the stapleSign flag is set;
     * subclasses may change it.
     */
    protected Integer stapleSignCounter = 254;

    @Override
    public final Integer getStapleSignCounter() {
        // Three cases: flag set gives stapleSignCounter (254 by default); flag clear but GovCS
        // reports staple signing gives MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; otherwise null.
        return stapleSign ? stapleSignCounter : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }

    @Override
    protected final Card createCardInt(Terminal pTerminal, int pSlotID) {
        // Only the card ID comes from the registry. All other IDs are fixed per card: MF 1000000,
        // applications 1000001 and 1000002, PINs 2000001 and 2000002, files 3000001 to 3000013,
        // keys 4000001 to 4000003.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000;
        long idOfPinCH = 2000001;
        byte pinID = PINID_CH;

        // creating of MF

        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        // The MF reference serves as both the directory and the file of this entry.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        
        // 4000002 and 4000003 are the IDs that createEAApp gives to its ESIGN keys.
        CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000002, 4000003});

        // creating of DF.QES and the ESIGN application
        CardApplication applicationQES = createQESApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);
        // createEAApp receives the PIN.CH ID, so its keys and user certificate infos point back to
        // the PIN held at the MF.
        CardApplication applicationESIGN = createEAApp(pTerminal, pSlotID, idOfCard, idOfMFApplication, idOfPinCH);

        // put all applications to the card manager
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        // Both applications are registered under the MF manager, and PIN.CH is added as a global
        // object of the MF.
        mfManager.putApplication(applicationQES);
        mfManager.putApplication(applicationESIGN);
        
        // put all globals objects to the card manager
        mfManager.putPin(pinCH);

        //create the MF
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());


        // Example: display name "DGN" and card ID 7 give the card name "DGN-7".
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, cardType.getType(), super.getCard(), mfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds two keys, each with a user, CA and root certificate file in the DF named AID_EA.
     * Their file IDs 3000008 to 3000013 continue after the seven IDs used by createQESApp.
     */
    protected CardApplication createEAApp(Terminal pTerminal, int pSlotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        String aid = AID_EA;
        long idOfApplication = 1000002;
        long idOfFile01 = 3000008;
        long idOfFile02 = 3000009;
        long idOfFile03 = 3000010;
        long idOfFile04 = 3000011;
        long idOfFile05 = 3000012;
        long idOfFile06 = 3000013;
        long idOfKey01 = 4000002;
        long idOfKey02 = 4000003;

        // Key references sent in the MSE command; key01 uses 82 and key02 uses 83.
        KeyID k01 = new KeyID("82");
        KeyID k02 = new KeyID("83");

        // creating of DF.ESIGN
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        // The first three files hold the chain for key01, and files c200, c208 and c20e hold the
        // chain for key02.
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c508");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c50e");
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);

        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
        FileReference cerRef05 = new FileReference(SELECT_P1_CHILD_FILE, "c208");
        FileEntry fileEntry05 = new FileEntry(dirRefApp, cerRef05);
        FileReference cerRef06 = new FileReference(SELECT_P1_CHILD_FILE, "c20e");
        FileEntry fileEntry06 = new FileEntry(dirRefApp, cerRef06);

        // Only the user entries carry the PIN and key IDs; CA and root entries use -1L in place of
        // both.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);

        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, -1L, idOfFile05, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, -1L, idOfFile06, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);

        // User certificate files are tied to their key ID, while CA and root files get -1L and
        // their certificate info instead.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "caAut", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "rcaAut", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "caEnc", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info05);
        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "rcaEnc", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info06);

        // BIT.combineTypes merges the listed type flags, so key01 serves signature, advanced
        // signature and authentication, including the default authentication role.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[] {
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);
        // key02 is limited to decryption, including the default decryption role.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "DecryptionKey", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[] {
                    CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType()}), fileEntry04, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k02);

        // Each key gets its own default algorithm provider matching its role.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderAuthentication();
        key01.setAlgorithmProvider(algorithmProvider01);
        AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultAlgorithmProviderDecryption();
        key02.setAlgorithmProvider(algorithmProvider02);


        // put all applications additional objects to the app manager
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // put all applications additional objects to the app
        CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[] {
                    CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                    CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                    CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()}), fileEntry03, managerApp, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // Files and keys are put directly on the application; managerApp is passed to it empty.
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putFile(file05);
        applicationApp.putFile(file06);

        applicationApp.putKey(key01);
        applicationApp.putKey(key02);

        return applicationApp;
    }

    /**
     * Only SE_AUTHENTIFY is built here; other types go to the superclass. The data is tag 84 with
     * the key reference, then tag 80 with one algorithm byte. Example: key reference 82 gives 84
     * 01 82 80 01 05.
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        switch (_type) {
            case SE_AUTHENTIFY:
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(0x84);
                data.write(_info.getKeyID().getID().length);
                data.write(_info.getKeyID().getID(), 0, _info.getKeyID().getID().length);
                data.write(0x80);
                data.write(0x01);
                data.write(getHashAndCryptoID(_hashAlgorithm, _info));
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_AUTHENTICATION, data.toByteArray());
            default:
                return super.createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
        }
    }

    /**
     * Always returns 0x05, whatever the hash algorithm and certificate info.
     */
    private int getHashAndCryptoID(String _hashAlgorithm, OCFCertificateInfo _info) {
        return 0x05;
    }

    /**
     * Builds the qualified signature application: one key with a PIN of its own, a user, CA and
     * root chain, and attribute certificate files. The AID is the same DF that readIssuerFromATR
     * selects by name.
     */
    private CardApplication createQESApp(Terminal pTerminal, int pSlotID, long idOfCard, long idOfMFApplication) {
        String aid = "d2760000" + "6601";
        // create application
        long idOfApplication = 1000001;
        long idOfPin01 = 2000002;
        long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfFile03 = 3000003;
        long idOfFile04 = 3000004;
        long idOfFile05 = 3000005;
        long idOfFile06 = 3000006;
        long idOfFile07 = 3000007;
        long idOfKey01 = 4000001;

        // Key reference 84 for the QES key.
        KeyID k01 = new KeyID("84");

        byte pinID01 = PINID_QES1;

        // creating of DF.QES
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c008");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c00e");
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);

        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c100");
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
        // The attribute certificate files c001 to c003 are tied to the user certificate through
        // info01 and to the key through its second ID array.
        FileReference attrCerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        FileEntry fileEntry05 = new FileEntry(dirRefApp, attrCerRef01);
        FileReference attrCerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c002");
        FileEntry fileEntry06 = new FileEntry(dirRefApp, attrCerRef02);
        FileReference attrCerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c003");
        FileEntry fileEntry07 = new FileEntry(dirRefApp, attrCerRef03);

        // The user entry is marked for SIG usage and lists file IDs 3000005 to 3000007 as its
        // attribute certificates.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new long[]{idOfFile05, idOfFile06, idOfFile07});
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);

        // The Signatur-PIN protects key 4000001 only, while PIN.CH at the MF covers the two keys
        // of the other application.
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[]{idOfKey01});

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerQES", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "caQES", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "rcaQES", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
        // attrCer at c100 is tied to no key (-1L) and has no certificate info.
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, pTerminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
        CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer1", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication, pTerminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer2", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication, pTerminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer3", idOfFile07, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry07, idOfCard, idOfApplication, pTerminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // This constructor variant takes arrays: certificate file 3000001, attribute files 3000005
        // to 3000007, and PIN 2000002.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY, idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[] {
                    CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
                }), fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), info01, new long[]{idOfFile01}, new long[]{idOfFile05, idOfFile06, idOfFile07}, new long[]{idOfPin01}, k01);

        // The provider is restricted to the SIGNATURE usage.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Arrays.asList(UsageRelated.Usage.SIGNATURE));
        key01.setAlgorithmProvider(algorithmProvider01);

        // put all applications additional objects to the app manager
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // put all applications additional objects to the app
        CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[] {
                    CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
                }), fileEntry01, managerApp, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // This application holds its own PIN; the other application has none and relies on PIN.CH.
        applicationApp.putPin(pin01);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putFile(file05);
        applicationApp.putFile(file06);
        applicationApp.putFile(file07);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        // Block length, filler 0xFF and format-2 encoder together make up this card's password
        // block format.
        return 8;
    }

    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
        // The PIN is padded entirely by the format-2 encoder returned by getPinEncoder.
        return getPinEncoder(_info).encode(_pin);
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte) 0xFF;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        // Together with getMaxPINLength, a normal PIN may have 4 to 12 characters.
        return 4;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // A fresh list is built on each call. For ENC usage it stays empty; for any other usage,
        // null included, it lists SHA1, SHA224, SHA384, SHA512 and SHA256 in that order.
        List<String> c = new ArrayList<String>();

        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA1");
            c.add("SHA224");
            c.add("SHA384");
            c.add("SHA512");
            c.add("SHA256");
        }

        return c;
    }

    @Override
    protected GovCS.ResultObject authentify(CardChannel channel, OCFCertificateInfo info, byte[] hashValue, String hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
        // The hash is wrapped in a DigestInfo structure because usesASN1HeaderWithAuthentify
        // returns true. If the algorithm name cannot be resolved, the error is logged and the raw
        // hash is sent.
        if (hashValue != null && usesASN1HeaderWithAuthentify()) {
            LOG.debug("usesASN1HeaderWithAuthentify=" + usesASN1HeaderWithAuthentify());

            try {
                hashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm), hashValue).getEncoded();
                LOG.debug("pkcs#1=" + HexString.hexify(hashValue));
            } catch (Exception ex) {
                LOG.error("", ex);
            }
        }

        CommandAPDU cmd = createAuthentifyCommand(hashValue, algorithmParameters);

        LOG.debug("AUTH COMMAND : " + opencard.core.util.HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = channel.sendCommandAPDU(cmd);

        // A missing response becomes a ResponseCodeException with the localised no_response text.
        if (null == res) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }

        LOG.debug("AUTH RESULT  : " + (res.getBuffer().length - 2) + " bytes, " + opencard.core.util.HexString.hexify(res.getBuffer(), false));

        // Any status other than NO_ERROR raises an exception carrying that status and its text, so
        // the result below always has NO_ERROR.
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }


        GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        // authentifyAdjust may still post-process the response data using the algorithm
        // parameters.
        authentifyAdjust(ro, algorithmParameters);
        return ro;

    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        // Makes authentify wrap each non-null hash in a DigestInfo before sending.
        return true;
    }

    @Override
    protected CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // A case 4 APDU: CLA 00, INS 88 (INTERNAL AUTHENTICATE in ISO 7816-4), P1 and P2 00, Lc,
        // data, Le. Example: a 51-byte SHA-256 DigestInfo gives a 57-byte buffer with Lc 0x33.
        byte[] store = new byte[6 + _hashValue.length];

        store[0] = (byte) 0x00;
        store[1] = (byte) 0x88;
        store[2] = (byte) 0x00;
        store[3] = (byte) 0x00;
        store[4] = (byte) _hashValue.length;

        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);

        // Le 00 in a short APDU asks for up to 256 response bytes.
        store[store.length - 1] = (byte) 0x00;

        return new CommandAPDU(store);
    }
}
