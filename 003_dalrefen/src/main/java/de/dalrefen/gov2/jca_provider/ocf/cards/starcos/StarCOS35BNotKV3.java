/*
 * Models a StarCOS 3.5 card family as an abstract StarCOS35 card service that tells staple and
 * multi signature variants apart and exposes their keys, PINs and certificates. readIssuerFromATR
 * queries chip data and the image ID with APDUs, then appends the SSEC bytes of two QES password
 * records from EF.KEYD to a shared issuer constant, giving strings shaped like TOKEN_LABEL_STAPLE
 * or TOKEN_LABEL_MULTI. initialize adds a staple or multi suffix to the display name from the same
 * image ID, and createCardInt builds a fixed object tree: an MF with PIN.CH, an
 * authentication/decryption application and a two-key signature application. The remaining
 * overrides supply PIN length, padding and hash settings. postInitializeCard reads the certificate
 * of the already built authentication key and may switch the card type, which isMultiAuthenticate
 * then checks.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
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
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Base-Class for the Infinion StarCOS 3.5 smart card.
 * 
 * These cards are used by Bundesnotarkammer.
 * 
 * There are two sub versions: one for staple signing and one for multi signing.
 *
 * Therefore the class implementes extracting information from the ATR-file.
 *
 */
public abstract class StarCOS35BNotKV3 extends StarCOS35 {

    /**
     * Base display name; initialize appends a variant suffix to a copy held in displayName, and
     * postInitializeCard may replace it.
     */
    private static final String DEFAULT_DISPLAY_NAME_BUNDESNOTARKAMMER_V3 = "Bundesnotarkammer (V3)";

    /**
     * for logging facility
     */
    private static final Log LOG = LogFactory.getLog(StarCOS35BNotKV3.class);

    /**
     * Application identifier of the authentication/decryption application, selected by name
     * through SELECT_P1_VIA_FILENAME.
     */
    private static final String AID_SHORT_EUSERPKI = "a000000525655573657201";

    /**
     * Application identifier of the signature application; the spaces are stripped so it has the
     * same compact hex form as AID_SHORT_EUSERPKI.
     */
    private static final String AID_SHORT_ESIGN = "A0 00 00 01 67 45 53 49 47 4e".replaceAll(" ", "");

    /**
     * Mutable per instance because initialize and postInitializeCard both change it after
     * construction.
     */
    private String displayName = DEFAULT_DISPLAY_NAME_BUNDESNOTARKAMMER_V3;

    private final boolean issuerReadRequired;
    private final boolean stapleSign;
    private final boolean multiSign;
    /**
     * Returned by getIssuerConstant; it is the caller's label, not ISSUER_CONSTANT itself.
     */
    private final String tokenLabel;

    /**
     * Common issuer prefix for both variants; readIssuerFromATR appends two SSEC bytes to it only
     * when the detected issuer equals this value.
     */
    private static final String ISSUER_CONSTANT = "5a 0a 80 27 60 00 01";
    /**
     * Issuer values of W1 and W2 cards, which readIssuerFromATR maps to ISSUER_CONSTANT so that
     * they get the same SSEC suffix.
     */
    private static final String ISSUER_CONSTANT_W1 = "5a 0a 92 76 01 01 17";
    private static final String ISSUER_CONSTANT_W2 = "5a 0a 92 76 01 01 50";

    /**
     * Image IDs are compared with the hexified data of the image ID command, so they must match
     * HexUtil.hexify output exactly.
     */
    private static final String IMAGE_ID_STAPLE = "02000009";
    private static final String IMAGE_ID_MULTI = "02000008";

    /**
     * PIN IDs select password records in EF.KEYD and are passed on to CardPinImpl; the QES IDs
     * belong to the signature application, PINID_CH to the MF.
     */
    private static final byte PINID_QES1 = (byte) 0x81;
    private static final byte PINID_QES2 = (byte) 0x86;
    private static final byte PINID_CH = (byte) 0x06;

    /**
     * issuer constant followed by the SSEC values of PIN.QES1 and PIN.QES2
     */
    protected static final String TOKEN_LABEL_STAPLE = ISSUER_CONSTANT + " 64 64";
    /**
     * ISSUER_CONSTANT plus " 64 64" or " ff ff" is what readIssuerFromATR produces for a staple or
     * a multi card, including its fallbacks.
     */
    protected static final String TOKEN_LABEL_MULTI = ISSUER_CONSTANT + " ff ff";

    /**
     * Counter reported by getStapleSignCounter when the constructor flag marks the card as staple.
     */
    private static final Integer DEFAULT_STAPLE_SIGN_COUNTER = 100;

    private static final String NAME_QES_SIGNATURE_KEY = "QESSignatureKey";
    private static final String KEY_NAME_AUTHENTICATION_DECRYPTION = "AuthenticationDecryptionKey";

    /**
     * Used as both minimum and maximum initial PIN length, so an initial PIN must have exactly 5
     * characters.
     */
    private static final Integer INIT_LENGTH = 5;

    /**
     * Image ID to description table handed to getImageID during initialize.
     */
    public static final Map<String, String> MAP_IMAGE_ID;

    static {
        // LinkedHashMap keeps the multi entry before the staple entry; the wrapped map can't be
        // modified by callers.
        Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put(IMAGE_ID_MULTI, "Version Multisignaturkarte");
        tmp.put(IMAGE_ID_STAPLE, "Version Stapelsignatur");
        MAP_IMAGE_ID = Collections.unmodifiableMap(tmp);
    }

    /**
     * Creates a new object of type {@code StarCOS35BNotKV3} instance.
     * 
     * @param cardType card type
     * @param tokenLabel token label returned as issuer constant
     * @param _stapleSign is this type of card a staple signature card
     * @param _multiSign is this type of card a multi signature card
     * @param issuerReadRequired issuer read required (maybe required for reading certificates from card)
     */
    public StarCOS35BNotKV3(Card.CardTypeEnum cardType, String tokenLabel, boolean _stapleSign, boolean _multiSign,
            boolean issuerReadRequired) {
        // ATR byte patterns passed to StarCOS35 for recognising these cards.
        super(cardType, new String[] {
                "80 5b 44 45 2e 42 4e 4f 54 4b 31 30 30 81 05", // Token Label for getATR:
                                                                // DE.BNOTK100
                "80 5b 44 45 2e 42 4e 4f 54 4b 31 31 31 81 05", // Token Label for getATR:
                                                                // DE.BNOTK111
        });
        this.tokenLabel = tokenLabel;
        this.stapleSign = _stapleSign;
        this.multiSign = _multiSign;
        this.issuerReadRequired = issuerReadRequired;
    }

    /**
     * Runs the base initialisation first, then appends " - staple" or " - multi" to the display
     * name based on the image ID; an unknown image ID keeps the plain name.
     */
    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking)
            throws CardServiceException {
        // The base initialisation must come first because getImageID works on this card service.
        super.initialize(scheduler, smartcard, blocking);

        String imageID = getImageID(this, MAP_IMAGE_ID);
        if (IMAGE_ID_STAPLE.equals(imageID)) {
            displayName += " - staple";
            LOG.debug("kind of card: staple");
        } else if (IMAGE_ID_MULTI.equals(imageID)) {
            displayName += " - multi";
            LOG.debug("kind of card: multi");
        } else {
            LOG.debug("no image description defined for card");
        }

    }

    /**
     * Returns whatever name initialize and postInitializeCard last set, so its value depends on
     * when it is called.
     */
    @Override
    public final String getDisplayName() {
        return this.displayName;
    }

    @Override
    public final boolean isMultiSign() {
        return this.multiSign;
    }

    /**
     * True when the constructor flag is set or GovCS.isStapleSign reports the card as staple, so a
     * card built with the flag false can still count as staple.
     */
    @Override
    public boolean isStapleSign() {
        return stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        // Returns the constructor flag unchanged.
        return this.issuerReadRequired;
    }

    @Override
    protected String getIssuerConstant() {
        return this.tokenLabel;
    }

    /**
     * Starts from the base issuer, identifies the card by image ID, maps W1/W2 issuers, and for
     * ISSUER_CONSTANT appends one SSEC byte per QES password record.
     */
    @Override
    protected final String readIssuerFromATR(CardChannel _channel) {

        // used to detect staple sign vs multi sign cards
        String rc = super.readIssuerFromATR(_channel);

        // Stays null when the image ID command fails or throws, which later selects the "ff"
        // fallback for a missing SSEC.
        String imageID = null;
        // read Infineon specific file system values
        try {

            // Only this first query's status word is checked; a failure makes the whole method
            // return null, skipping the image ID and SSEC steps.
            CommandAPDU queryChipType = new CommandAPDU(HexUtil.parse(HEX_CMD_GET_PROTOCOL_DATA_CHIP));
            ResponseAPDU response = _channel.sendCommandAPDU(queryChipType);

            if (response.sw() != NO_ERROR) {
                return null;
            }

            // Chip data and OS version are only logged; the version response status is not
            // checked.
            LOG.debug("Chip: " + HexUtil.hexify(response.data()));

            CommandAPDU queryVersion = new CommandAPDU(HexUtil.parse(HEX_CMD_GET_PROTOCOL_DATA_OS_VERSION));
            response = _channel.sendCommandAPDU(queryVersion);

            LOG.debug("OS version: " + HexUtil.hexify(response.data()));

            CommandAPDU queryImageID = new CommandAPDU(HexUtil.parse(HEX_CMD_READ_IMAGE_ID));
            ResponseAPDU responseImageID = _channel.sendCommandAPDU(queryImageID);

            LOG.debug("Image ID: " + HexUtil.hexify(responseImageID.data()));

            // A matching image ID replaces the base issuer with ISSUER_CONSTANT, so a card
            // recognised this way gets the SSEC suffix even if its ATR gave another issuer.
            if (responseImageID.sw() == NO_ERROR && responseImageID.data() != null) {
                imageID = HexUtil.hexify(responseImageID.data());

                if (IMAGE_ID_STAPLE.equals(imageID) || IMAGE_ID_MULTI.equals(imageID)) {
                    LOG.debug("card identified by image id");
                    // for both variants the first part of the token is the same
                    rc = ISSUER_CONSTANT;
                }

            }
        } catch (Exception e) {
            // Any failure here is logged and ignored; rc keeps the base issuer and imageID may
            // still be null.
            LOG.debug("failed to read card informations: " + e.getMessage(), e);
        }

        // issuer of W1/W2 cards is mapped to the issuer constant
        if (ISSUER_CONSTANT_W1.equals(rc) || ISSUER_CONSTANT_W2.equals(rc)) {
            // Example: an issuer equal to ISSUER_CONSTANT_W2 becomes ISSUER_CONSTANT, so the block
            // below runs for it.
            rc = ISSUER_CONSTANT;
        }

        // The card's current directory changes from here on; the finally block returns to the MF
        // whatever happens.
        if (ISSUER_CONSTANT.equals(rc)) {
            // add SSEC of PIN.QES1 and PIN.QES2

            try {

                // The MF's PIN.CH record is read only for the life-cycle log and does not change
                // rc.
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD)); // select EF.KEYD of MF

                ASN1 mfPinCHRecord = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_CH), null);
                logLifeCycle("PIN.CH", "MF", mfPinCHRecord);

                // The QES password records live in the EF.KEYD of the signature application, so
                // that application is selected by name before its EF.KEYD.
                selectSubDirectory(_channel, new FileReference(SELECT_P1_VIA_FILENAME, AID_SHORT_ESIGN));
                selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD)); // select EF.KEYD of DF

                ASN1 dfPinQESRecord1 = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_QES1), null);
                if (dfPinQESRecord1 != null) {
                    logLifeCycle("PIN.QES1", "DF.EUserPKI", dfPinQESRecord1);

                    // The SSEC child found under SSEC_PATH supplies the appended byte; for a
                    // staple card with SSEC value 64 this yields ISSUER_CONSTANT + " 64".
                    ASN1 ssec = getASN1Child(dfPinQESRecord1, SSEC_PATH);
                    if (ssec != null) {
                        LOG.debug("SSEC for password of QES1:\n" + HexUtil.dump(ssec.getEncoded()));

                        rc += " " + HexUtil.hexify(ssec.getValue());
                    } else {
                        // Without an SSEC the image ID decides: staple appends " 64", while multi
                        // and unknown append " ff", so an unidentified card is treated like a
                        // multi card.
                        if (IMAGE_ID_STAPLE.equals(imageID)) { // could we verify which type of card we got (stapel or multi sign)?
                            LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                            rc += " 64";
                        } else if (IMAGE_ID_MULTI.equals(imageID)) { // could we verify the type of card (stapel or multi sign)?
                            LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                            rc += " ff";
                        } else {

                            LOG.debug("card personalization - expected SSEC value not set, ImageID unknown, using default: ff");
                            rc += " ff";
                        }

                    }
                }

                // Same lookup for PIN.QES2; if either record is missing nothing is appended for it
                // and rc is shorter than both token labels.
                ASN1 dfPinQESRecord2 = findEFKEYDRecord(_channel, new PwdRecordMatcher(PINID_QES2), null);
                if (dfPinQESRecord2 != null) {
                    logLifeCycle("PIN.QES2", "DF.EUserPKI", dfPinQESRecord2);

                    ASN1 ssec = getASN1Child(dfPinQESRecord2, SSEC_PATH);
                    if (ssec != null) {
                        LOG.debug("SSEC for password of QES2:\n" + HexUtil.dump(ssec.getEncoded()));

                        rc += " " + HexUtil.hexify(ssec.getValue());
                    } else {
                        if (IMAGE_ID_STAPLE.equals(imageID)) { // could we verify which type of card we got (stapel or multi sign)?
                            LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                            rc += " 64";
                        } else if (IMAGE_ID_MULTI.equals(imageID)) { // could we verify the type of card (stapel or multi sign)?
                            LOG.debug("card personalization - expected SSEC value not set, using ImageID");
                            rc += " ff";
                        } else {
                            LOG.debug("card personalization - expected SSEC value not set, ImageID unknown, using default: ff");
                            rc += " ff";
                        }

                    }
                }
            } catch (Exception e) {
                // An exception part way through leaves rc with whatever suffix was already
                // appended, for example only one SSEC byte.
                LOG.debug("failed reading EF.KEYD of MF/DF.QES for PIN.CH, PIN.QES1 and PIN.QES2: " + e.getMessage(), e);
            } finally {
                // Selecting the MF again puts later commands back at the root; a failure here is
                // only logged.
                try {
                    selectMasterFile(_channel);
                } catch (Exception e) {
                    // that is ok
                    LOG.debug("select MF failed: " + e.getMessage(), e);
                }
            }

        }

        return rc;

    }

    /**
     * Reads the selected file, parses it as an X.509 certificate and returns its encoding with the
     * status word, or END_OF_FILE with no data when parsing fails.
     */
    @Override
    protected GovCS.ResultObject readBase64BinaryCerFile(CardChannel _channel) throws InvalidCardChannelException,
            CardTerminalException {
        /*
         * StarCOS 3.5 cards may answer the first read with 0x6F00; in that case the file is read once more.
         */

        ResponseAPDU res = readSelectedFileChunked(_channel);

        // Only one retry; a second UNKNOWN_ERROR is returned to the caller as is.
        if (res.sw() == UNKNOWN_ERROR) {
            res = readSelectedFileChunked(_channel);
        }

        GovCS.ResultObject result = new GovCS.ResultObject();

        // Starts as the card's status word; the parse branch below may replace it.
        result.setResultCode(res.sw());

        // An empty read with success status takes the else branch, so the result keeps NO_ERROR
        // but carries no data.
        byte[] data = res.data();
        if ((res.sw() == NO_ERROR) && (data != null) && (data.length > 0)) {

            try {

                // The standard X.509 CertificateFactory accepts DER as well as Base64/PEM input,
                // and getEncoded stores the DER form, so callers get DER in both cases.
                Certificate cer =
                        CertificateFactory.getInstance("X.509", "BC").generateCertificate(
                                new ByteArrayInputStream(data));

                result.setResultData(cer.getEncoded());
            } catch (Exception e) {
                LOG.debug("error creating certifcate from base 64 binary data: " + e.getMessage());

                // A parse failure is reported as END_OF_FILE with null data, so the caller sees no
                // certificate rather than the raw bytes.
                result.setResultCode(END_OF_FILE);

                result.setResultData(null);

            }

        } else {
            // Logs the result code, which here is still the card's status word.
            LOG.debug("error reading base 64 binary data: " + HexUtil.hexify(result.getResultCode()));
        }

        return result;

    }

    /**
     * Only logs; a null record is ignored, and the child with tag 0x8A gives the life-cycle value
     * whose first byte is checked.
     */
    private static void logLifeCycle(String pinName, String dfName, ASN1 pwdRecord) {
        if (pwdRecord == null) {
            return;
        }
        LOG.debug("EF.KEYD of " + dfName + " for PINID of " + pinName + ":\n"
                + HexUtil.dump(pwdRecord.getEncoded()));

        ASN1 lifeCycle = getASN1Child(pwdRecord, (byte) 0x8A);
        if (lifeCycle != null) {
            byte[] lifeCycleValue = lifeCycle.getValue();
            // life cycle state 5 means active
            LOG.debug("lifeCycle " + pinName + " (active: " + (5 == lifeCycleValue[0]) + "): "
                    + HexUtil.hexify(lifeCycleValue));
        }
    }

    /**
     * Flag set gives 100; otherwise a card that GovCS counts as staple gives
     * MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; a non-staple card gives null.
     */
    @Override
    public final Integer getStapleSignCounter() {
        return stapleSign ? DEFAULT_STAPLE_SIGN_COUNTER
                : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }

    /**
     * Builds the card model: PIN.CH and the two applications hang under the MF application, which
     * becomes the root of the returned card.
     */
    @Override
    protected final Card createCardInt(Terminal pTerminal, int pSlotID) {

        // Only the card ID comes from the registry; every other ID in this tree is fixed, so two
        // cards differ in idOfCard alone.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        // Fixed IDs follow ranges by kind: 1000xxx applications, 2000xxx PINs, 3000xxx files,
        // 4000xxx keys.
        final long idOfMFApplication = 1000000;
        final long idOfPinCH = 2000001;
        final byte pinID = PINID_CH;

        /*
         * starting point
         */

        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00"); // AID-Short

        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // PIN.CH protects key 4000001, the key ID used in createEUserPKIApp; changing either one
        // means changing both.
        CardPin pinCH =
                new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH, CardPin.CardPinTypeEnum.PIN.getType(),
                        fileEntryMF, idOfCard,
                        idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                        pinID, new long[]{4000001});

        /*
         * Application "EUserPKI"
         */

        CardApplication applicationEUserPKI = createEUserPKIApp(
                pTerminal,
                pSlotID,
                idOfCard,
                idOfMFApplication,
                idOfPinCH);

        /*
         * Application eSign
         */

        CardApplication applicationESIGN = createESignApp(
                pTerminal,
                pSlotID,
                idOfCard,
                idOfMFApplication,
                idOfPinCH);

        /*
         * CMManager for MFApplication
         */

        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        // Both applications and PIN.CH go into the MF's manager, while the signature PINs are
        // added inside their own application.
        mfManager.putApplication(applicationEUserPKI);
        mfManager.putApplication(applicationESIGN);

        mfManager.putPin(pinCH);

        /*
         * finish MF
         */

        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.MF.getType(), fileEntryMF,
                mfManager, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());

        // Name is the current display name plus "-" and the card ID, e.g. card ID 7 gives
        // "<display name>-7", so it carries any suffix initialize already added.
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard, cardType.getType(), super.getCard(), mfApplication, pTerminal.getID(),
                pSlotID, this, CardObjectRegistryImpl.getInstance());
        return card;

    }

    // CHECKSTYLE:OFF
    protected CardApplication createESignApp(Terminal pTerminal, int pSlotID,
            final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        // Application and object IDs stay distinct from those in createCardInt and
        // createEUserPKIApp because the model links objects by these numbers.
        final long idOfApplication = 1000002;

        final long idOfFile01 = 3000005;
        final long idOfFile02 = 3000006;
        final long idOfFile03 = 3000007;
        final long idOfFile04 = 3000008;
        final long idOfFile05 = 3000009;
        final long idOfFile06 = 3000010;
        final long idOfFile07 = 3000011;
        final long idOfFile08 = 3000012;

        final long idOfPin02 = 2000003;
        final long idOfPin03 = 2000004;

        final long idOfKey01 = 4000002;
        final long idOfKey02 = 4000003;

        // Key reference that the card uses for the first signature key.
        final KeyID keyID01 = new KeyID("84");

        final byte pinID02 = PINID_QES1;

        /*
         * Application 1 of the three
         */

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, AID_SHORT_ESIGN);

        // Files c001, c011, c013 and c014 belong to the first key, c002, c012, c015 and c016 to
        // the second; all are selected relative to this application.
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c011");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c013");
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c014");
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);

        final KeyID keyID02 = new KeyID("85");

        final byte pinID03 = PINID_QES2;

        FileReference cerRef05 = new FileReference(SELECT_P1_CHILD_FILE, "c002");
        FileEntry fileEntry05 = new FileEntry(dirRefApp, cerRef05);
        FileReference cerRef06 = new FileReference(SELECT_P1_CHILD_FILE, "c012");
        FileEntry fileEntry06 = new FileEntry(dirRefApp, cerRef06);
        FileReference cerRef07 = new FileReference(SELECT_P1_CHILD_FILE, "c015");
        FileEntry fileEntry07 = new FileEntry(dirRefApp, cerRef07);
        FileReference cerRef08 = new FileReference(SELECT_P1_CHILD_FILE, "c016");
        FileEntry fileEntry08 = new FileEntry(dirRefApp, cerRef08);

        /*
         * CertificateInfo1
         */

        OCFCertificateInfo info01 =
                new OCFCertificateInfo(idOfCard, idOfPin02, idOfFile01, idOfKey01,
                        OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG,
                        new long[]{idOfFile03, idOfFile04});

        // CA entries pass -1 for PIN and key and null for usage and attribute files, unlike info01
        // and info03, which tie a PIN, a key and two attribute files to a user certificate.
        OCFCertificateInfo info02 =
                new OCFCertificateInfo(idOfCard, -1, idOfFile02, -1,
                        OCFCertificateInfo.ChainEntry.CA, null, null);

        /*
         * CertificateInfo2
         */

        OCFCertificateInfo info03 =
                new OCFCertificateInfo(idOfCard, idOfPin03, idOfFile05, idOfKey02,
                        OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG,
                        new long[]{idOfFile07, idOfFile08});

        // CA entry for the second key's chain, with the same -1 markers as info02.
        OCFCertificateInfo info04 =
                new OCFCertificateInfo(idOfCard, -1, idOfFile06, -1,
                        OCFCertificateInfo.ChainEntry.CA, null, null);

        /*
         * first is pin1
         */

        CardPin pin02 =
                new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN1", idOfPin02,
                        CardPin.CardPinTypeEnum.PIN.getType(),
                        fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this,
                        CardObjectRegistryImpl.getInstance(), pinID02, new long[]{idOfKey01});

        /*
         * second is pin2
         */

        CardPin pin03 =
                new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN2", idOfPin03,
                        CardPin.CardPinTypeEnum.PIN.getType(),
                        fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this,
                        CardObjectRegistryImpl.getInstance(), pinID03, new long[]{idOfKey02});

        /*
         * cer1
         */

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cer1", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);

        /*
         * ca1
         */

        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "ca1", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, info02);

        /*
         * attrCer1.1
         */

        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer1.1", idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry03, idOfCard, idOfApplication, pTerminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);

        /*
         * attrCer1.2
         */

        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer1.2", idOfFile04,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry04, idOfCard, idOfApplication, pTerminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);

        /*
         * cer2
         */

        CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "cer2", idOfFile05,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry05, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);

        /*
         * ca2
         */

        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "ca2", idOfFile06,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry06, idOfCard, idOfApplication, pTerminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info04);

        /*
         * attrCer2.1
         */

        CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer2.1", idOfFile07,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry07, idOfCard, idOfApplication, pTerminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);

        /*
         * attrCer2.2
         */

        CardFile file08 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer2.2", idOfFile08,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry08, idOfCard, idOfApplication, pTerminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);

        // Only this key carries the QUALIFIED_SIGNATURE and DEFAULT_SIGNATURE bits, so lookups for
        // the default or qualified signature key find it rather than key02.
        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                NAME_QES_SIGNATURE_KEY,
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType()),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPin02,
                keyID01);

        // Second key has only the SIGNATURE bit; it uses info03, the cer2 file and PIN.QES2.
        CardKey key02 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "SignatureKey2",
                idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType()),
                fileEntry04,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info03,
                idOfFile05,
                idOfPin03,
                keyID02);

        // One provider limited to signature usage is shared by both keys.
        final AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Arrays
                .asList(UsageRelated.Usage.SIGNATURE));

        key01.setAlgorithmProvider(algorithmProvider01);
        key02.setAlgorithmProvider(algorithmProvider01);

        /*
         * CMManager for this application
         */

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        /*
         * and finally the application itself
         */

        CardApplication applicationApp = new CardApplicationImpl(AID_SHORT_ESIGN,
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()),
                fileEntry03, managerApp,
                idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());

        /*
         * start putting things together
         */

        applicationApp.putFile(file01);
        // Every file is registered with the application so it can be found by its ID.
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putFile(file05);
        applicationApp.putFile(file06);
        applicationApp.putFile(file07);
        applicationApp.putFile(file08);

        // Both signature PINs are held by this application, not by the MF manager.
        applicationApp.putPin(pin02);
        applicationApp.putPin(pin03);

        applicationApp.putKey(key01);
        applicationApp.putKey(key02);

        // createCardInt registers the returned application with the MF manager.
        return applicationApp;

    }

    // CHECKSTYLE:ON

    // CHECKSTYLE:OFF
    private CardApplication createEUserPKIApp(Terminal pTerminal, int pSlotID,
            final long idOfCard, final long idOfMFApplication,
            final long idOfPinCH) {
        // Key ID 4000001 must stay equal to the key that PIN.CH names in createCardInt.
        final long idOfApplication = 1000001;

        final long idOfFile01 = 3000001;
        final long idOfFile02 = 3000002;

        final long idOfKey01 = 4000001;

        // Key reference for the combined authentication and decryption key.
        final KeyID keyID01 = new KeyID("82");

        /*
         * Application 2 of the three
         */

        FileReference dirRefApp =
                new FileReference(SELECT_P1_VIA_FILENAME, AID_SHORT_EUSERPKI);

        // c003 holds the user certificate and c001 the CA certificate; c001 also appears in the
        // signature application, but each is selected inside its own application.
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c003");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

        /*
         * CertificateInfo
         */

        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
                idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null,
                null);

        // CA entry without PIN or key, marked by -1.
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard,
                -1, idOfFile02, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

        /*
         * cer1
         */

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerUserPKI",
                idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication, pTerminal.getID(), pSlotID,
                this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        /*
         * ca1
         */

        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "caUserPKI",
                idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02, idOfCard, idOfApplication, pTerminal.getID(), pSlotID,
                this, CardObjectRegistryImpl.getInstance(), -1, info02);

        /*
         * combinedKey1
         */

        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                KEY_NAME_AUTHENTICATION_DECRYPTION,
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType()),
                fileEntry01,
                idOfCard,
                idOfApplication,
                pTerminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                new long[]{
                        idOfFile01
                },
                null,
                new long[]{
                        idOfPinCH
                },
                keyID01);

        // Collects the signature/authentication algorithms and the decryption algorithms into one
        // list for a single provider.
        List<Algorithm<OCFPrivateKey, ?>> algorithms;

        final AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Arrays
                .asList(UsageRelated.Usage.AUTHENTICATION,
                        UsageRelated.Usage.SIGNATURE));

        final AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultAlgorithmProviderDecryption();

        algorithms = new ArrayList<>();

        algorithms.addAll(algorithmProvider01.getAlgorithms());
        algorithms.addAll(algorithmProvider02.getAlgorithms());

        // If the combined provider can't be built the key keeps only signature and authentication,
        // so decryption is unavailable for it, but the card is still built.
        try {
            key01.setAlgorithmProvider(
                    DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(algorithms));
        } catch (Exception e) {
            key01.setAlgorithmProvider(algorithmProvider01);
            LOG.debug("failed creating complete algorithm provider with signature/authentication/decryption");
        }

        /*
         * CMManager for this application
         */

        CardObjectManager managerApp =
                new CardObjectManagerImpl(idOfApplication);

        /*
         * and finally the application itself
         */

        CardApplication applicationApp =
                new CardApplicationImpl(AID_SHORT_EUSERPKI, idOfApplication,
                        TypedType.TypedTypeEnum.BIT.combineTypes(
                                CardApplication.CardApplicationTypeEnum.AUTHENTICATION
                                        .getType(),
                                CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()),
                        fileEntry01, managerApp, idOfCard,
                        idOfMFApplication, pTerminal.getID(), pSlotID, this,
                        CardObjectRegistryImpl.getInstance());

        /*
         * start putting things together
         */

        applicationApp.putFile(file01);
        // The user certificate, CA certificate and combined key are the only objects in this
        // application; PIN.CH lives in the MF.
        applicationApp.putFile(file02);
        applicationApp.putKey(key01);
        return applicationApp;

    }

    // CHECKSTYLE:ON

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        // Same value as the minimum, so an initial PIN must be exactly INIT_LENGTH long.
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        // PIN blocks are 8 bytes for every certificate info.
        return 8;
    }

    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
        // Padding is delegated to the format-2 encoder; block length and filler byte are reported
        // by the methods around it.
        return getPinEncoder(_info).encode(_pin);
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        // In the standard format-2 layout a control nibble and a length nibble precede the digits,
        // so 8 bytes hold at most 14 digits; the 6 to 12 limits fit inside that.
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte) 0xFF;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        // Normal PINs allow 6 to 12 characters, unlike the fixed 5 for initial PINs.
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> names = new ArrayList<String>();
        // A certificate info with ENC usage gets an empty list; any other usage, including null,
        // gets all five names in this order.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            names.add("SHA1");
            names.add("SHA224");
            names.add("SHA384");
            names.add("SHA512");
            names.add("SHA256");
        }

        return names;
    }

    @Override
    public void postInitializeCard() {
        // Only staple cards are checked: any UID attribute in the authentication certificate's
        // subject turns the card into BNOTK3_BEA_STAPLE, which isMultiAuthenticate relies on.
        if (isStapleSign()) {
            // a UID in the subject of the authentication certificate marks a bea card
            try {
                // Needs the card model built by createCardInt; the key is found by the name set in
                // createEUserPKIApp.
                CardKey keyByName = this.getCardObject().getKeyByName(KEY_NAME_AUTHENTICATION_DECRYPTION, 1);
                if (keyByName != null && keyByName.getInfo() != null) {
                    X509Certificate x509Certificate = keyByName.getInfo().getX509Certificate();
                    X500Name subject = X500Name.getInstance(x509Certificate.getSubjectX500Principal().getEncoded());

                    for (RDN rdn : subject.getRDNs()) {
                        System.out.println(rdn.getTypesAndValues()[0].getType().getId());
                    }

                    // Any UID value counts; its content is not examined.
                    RDN[] rdns = subject.getRDNs(BCStyle.UID);

                    if (rdns != null && rdns.length > 0) {
                        // Replaces the whole display name, so the suffix added in initialize is
                        // dropped.
                        this.displayName = DEFAULT_DISPLAY_NAME_BUNDESNOTARKAMMER_V3 + "- bea Basis, staple -";

                        this.cardType = Card.CardTypeEnum.BNOTK3_BEA_STAPLE;
                    }
                }
            } catch (Exception e) {
                // errors are ignored, the card keeps its previous type
            }
        }
    }

    /**
     * Multi authentication is used for authentication keys of bea staple cards.
     */
    @Override
    public boolean isMultiAuthenticate(OCFCertificateInfo info) {
        // True only for AUT or AEN usage on a BNOTK3_BEA_STAPLE card, so it stays false until
        // postInitializeCard has changed the type.
        OCFCertificateInfo.Usage usage = info.getUsage();
        final boolean result = (usage == OCFCertificateInfo.Usage.AUT || usage == OCFCertificateInfo.Usage.AEN)
                && this.cardType == Card.CardTypeEnum.BNOTK3_BEA_STAPLE ? true
                        : false;
        return result;
    }

}
