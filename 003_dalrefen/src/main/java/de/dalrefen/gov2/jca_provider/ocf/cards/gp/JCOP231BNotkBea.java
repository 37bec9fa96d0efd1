/*
 * Adapts the JCOP231 card driver to a card whose signing application is reached by selecting a
 * fixed AID. The card is recognised from its ATR plus a trial select, and it is modelled as a
 * master-file application that holds one application with one PIN, one certificate file and one
 * RSA key. PIN state, signing and decryption go through proprietary APDUs. RSA padding is built
 * and removed on the host, chosen by bit fields of the algorithm ID. Signing uses either the
 * inherited path or a server path that opens its own channel, re-verifies the PIN when the card
 * asks for it, and keeps the signature counter up to date.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.terminal.ISOCommandAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * Card profile whose behaviour partly depends on whether the inserted card is contactless, which
 * it works out from the ATR on every call rather than caching.
 */
public class JCOP231BNotkBea extends JCOP231 {

    private static final Log LOG = LogFactory.getLog(JCOP231BNotkBea.class);

    /**
     * Base display name. For a contactless card, getDisplayName appends a suffix to it.
     */
    private final String displayName;
    /**
     * Returned as the issuer constant that the issuer check compares against. It is also the label
     * of the card object built from it.
     */
    private final String tokenLabel;
    /**
     * When true, getStapleSignCounter returns 100 and isStapleSign returns true without consulting
     * GovCS.
     */
    private final boolean stapleSign;
    /**
     * Together with the server-environment setting, this routes signHash to the server variant.
     */
    private final boolean multiSign;
    /**
     * Type code stored on the Card built by createCardInt.
     */
    private final Card.CardTypeEnum cardType;

    /**
     * Has the same text as ISSUER_CONSTANT, so the default name and token label coincide.
     */
    public static final String DEFAULT_DISPLAY_NAME = "beA Mitarbeiterkarte BNotK v2";
    /**
     * the label of the predefined bea Card Applicaton.
     */
    public static final String ISSUER_CONSTANT = "beA Mitarbeiterkarte BNotK v2";
    /**
     * the staple sign setting.
     */
    public static final boolean DEFAULT_STAPLE_SIGN = true;
    /**
     * the multi sign setting.
     */
    public static final boolean DEFAULT_MULTI_SIGN = false;
    /**
     * the card type set by default.
     */
    public static final Card.CardTypeEnum DEFAULT_CARD_TYPE = Card.CardTypeEnum.BNOTK_BEA_MA_V2;
    /**
     * the default aid.
     */
    public static final String AID_BEA = "E8 2B 06 01 04 01 81 C3 1F 02 01";

    /**
     * Builds the default profile from the public constants. Subclasses pass their own values
     * through the protected constructor.
     */
    public JCOP231BNotkBea() {
        this.displayName = DEFAULT_DISPLAY_NAME;
        this.tokenLabel = ISSUER_CONSTANT;
        this.stapleSign = DEFAULT_STAPLE_SIGN;
        this.multiSign = DEFAULT_MULTI_SIGN;
        this.cardType = DEFAULT_CARD_TYPE;
    }

    /**
     * Lets subclasses reuse this driver with another label, signing policy and card type. The
     * values are stored as given, without checks.
     */
    protected JCOP231BNotkBea(String displayName, String tokenLabel, boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType) {
        this.displayName = displayName;
        this.tokenLabel = tokenLabel;
        this.stapleSign = stapleSign;
        this.multiSign = multiSign;
        this.cardType = cardType;
    }

    /**
     * A contactless card ignores this setter, so a value set while such a card is present is not
     * stored in the superclass.
     */
    @Override
    public void setKeyboardAllowed(boolean value) {
        if (this.isContactLess()) {
            //contactless cards keep their own setting
            return;
        }
        super.setKeyboardAllowed(value);
    }

    /**
     * Same contactless guard as setKeyboardAllowed. A value set while a contactless card is
     * present is dropped, not deferred.
     */
    @Override
    public void setHasPinPad(boolean value) {
        if (this.isContactLess()) {
            //contactless cards keep their own setting
            return;
        }
        super.setHasPinPad(value);
    }

    /**
     * The contactless answer is forced and does not depend on any earlier setter call.
     */
    @Override
    public boolean isKeybordAllowed() {
        if (this.isContactLess()) {
            //contactless cards always allow the keyboard
            return true;
        }
        return super.isKeybordAllowed();
    }

    @Override
    public boolean hasPinPad() {
        if (this.isContactLess()) {
            //contactless cards are never used with a pinpad
            return false;
        }
        return super.hasPinPad();
    }

    /**
     * Reads the ATR of the current card on each call. With no card, no card ID, no ATR or an ATR
     * of at most two bytes, the card counts as contact-based. For example, an ATR starting 3B 8E
     * counts as contactless.
     */
    private boolean isContactLess() {
        if (super.getCard() != null && super.getCard().getCardID() != null
                && super.getCard().getCardID().getATR() != null && super.getCard().getCardID().getATR().length > 2) {
            //the second ATR byte 0x8E marks a contactless card
            return super.getCard().getCardID().getATR()[1] == (byte) 0x8E;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getDisplayName() {
        // Example: a contactless card with the default name yields "beA Mitarbeiterkarte BNotK v2
        // (kontaktlos)". That string also prefixes the card name in createCardInt.
        return this.displayName + (this.isContactLess() ? " (kontaktlos)" : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isMultiSign() {
        // Read by signHash, together with the server-environment setting, to choose the server
        // signing path.
        return this.multiSign;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStapleSign() {
        // Every card type built sets stapleSign to DEFAULT_STAPLE_SIGN (true), so this returns
        // true. GovCS is consulted only when the field is false.
        return this.stapleSign || GovCS.isStapleSign(this);
    }

    /**
     * Forces the issuer check, so readIssuerFromATR and getIssuerConstant decide whether this
     * profile accepts the card.
     */
    @Override
    protected final boolean isIssuerReadRequired() {
        return true;
    }

    /**
     * The issuer read from the card is compared with this label, so a subclass with another
     * tokenLabel must also return a matching issuer.
     */
    @Override
    protected String getIssuerConstant() {
        return this.tokenLabel;
    }

    /**
     * Narrows a generic GlobalPlatform 2.3.1 result to this card by trying to select the
     * application AID. Every other issuer value from the superclass is passed through unchanged.
     */
    @Override
    protected String readIssuerFromATR(CardChannel channel) {
        String issuer = super.readIssuerFromATR(channel);
        if ("GLOBAL_PLATFORM_CARD_2_3_1".equals(issuer)) {
            try {
                // The issuer is cleared first, so a failed select or any exception from the
                // channel leaves null and the card is not recognised as this profile.
                issuer = null;
                // Only a select answered with NO_ERROR marks the card. The constant is returned
                // even when a subclass uses another tokenLabel.
                if (NO_ERROR == channel.sendCommandAPDU(createSelectAID(AID_BEA)).sw()) {
                    issuer = ISSUER_CONSTANT;
                }
            } catch (Exception e) {
            }
        }
        return issuer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Integer getStapleSignCounter() {
        // With the default settings this branch is taken and the counter is a fixed 100. The other
        // branch returns MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, or null when GovCS also declines
        // staple signing.
        if (this.stapleSign) {
            return 100;
        } else {
            return (this.isStapleSign()) ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Card createCardInt(Terminal pTerminal, int pSlotID) {
        // Builds a tree of card, then MF application, then application manager, then the signing
        // application. Each node gets the same card ID, terminal ID and slot, so the registry can
        // resolve objects across levels.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // Fixed ID that matches the MF manager below and the parent ID passed into createBEAApp.
        // Changing it on one side breaks the parent link.
        final long idOfMFApplication = 1000000l;
        // Both the directory and file entries point to the MF at 3f00, selected with the
        // master-file P1.
        final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        final CardApplication appBEA = createBEAApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);
        final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(appBEA);
        final CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(),
                fileEntryMF, mfManager, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        // The card name joins the display name and the registry ID. For example, card 7 on a
        // contact card becomes "beA Mitarbeiterkarte BNotK v2-7".
        return new CardImpl(getDisplayName() + "-" + idOfCard, idOfCard, this.cardType.getType(), super.getCard(), mfApplication,
                pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CommandAPDU createSelectMasterFile() {
        // The cast picks the byte-array overload of createSelectAID, so the master file is a
        // select with a null AID rather than a select of 3f00.
        return createSelectAID((byte[])null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CommandAPDU createSelectMasterFile1() {
        // Returns null, like createSelectMasterFile2, so only createSelectMasterFile supplies a
        // master-file select.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CommandAPDU createSelectMasterFile2() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void selectSubDirectory(CardChannel channel, FileReference directory) throws ResponseCodeException,
            CardTerminalException {
        // Directories of this card are applications, so a sub-directory is entered by selecting
        // its reference as an AID.
        final CommandAPDU cmd = createSelectAID(directory.reference);
        LOG.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
        final ResponseAPDU res = channel.sendCommandAPDU(cmd);
        // A missing response becomes a ResponseCodeException with no status word. Any status other
        // than NO_ERROR becomes one carrying the status and the select error text.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
        final int err = res.sw();
        if (err != NO_ERROR) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void selectFile(CardChannel channel, FileReference file) throws ResponseCodeException,
            CardTerminalException {
        // A null reference counts as already selected and sends nothing.
        if (file == null) {
            return;
        }
        // Selects the reference with P1 0x01, unlike selectSubDirectory, which selects by AID.
        // Errors are mapped the same way as in selectSubDirectory.
        final CommandAPDU cmd = createSelectCommand(file.reference, 0x01);
        LOG.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBytes(), false));
        final ResponseAPDU res = channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }

        LOG.debug("SELECT FILE RES : " + HexString.hexify(res.getBuffer(), false));
        final int err = res.sw();
        if (err != NO_ERROR) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    /**
     * create the BEA-APP.
     *
     * @param pTerminal
     * @param pSlotID
     * @param idOfMFCard
     * @param idOfMFApplication
     * @return the BEA-APP as application
     */
    private CardApplication createBEAApp(Terminal pTerminal, int pSlotID, long idOfMFCard, long idOfMFApplication) {
        // The spaced hex constant is stripped of blanks so it can serve as both application name
        // and select reference.
        final String aid = AID_BEA.replaceAll(" ", "");
        // Each of these IDs must be unique in the registry. The pin, file and key refer to each
        // other only through them, so the values below must stay consistent.
        final long idOfApplication = 1000001l;
        final long idOfPin01 = 2000002l;
        final long idOfFile01 = 3000001l;
        final long idOfKey01 = 4000001l;

        // PIN reference 0x81, which selectForPin and the PIN-length getters test for to identify
        // this Card-PIN.
        final byte pinID01 = (byte) 0x81;
        // Key reference 01. Its first byte becomes P1 of the sign and decrypt commands.
        final KeyID k01 = new KeyID("01");

        // The application directory is selected by file name, the AID, and becomes the directory
        // that selectForPin selects.
        final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);

        // Certificate file ce01, selected as a child of the application.
        final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "ce01");

        final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

        // Links the user certificate to the card, PIN, file and key IDs. The trailing chain
        // entries are left null.
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfMFCard, idOfPin01, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        //create the pin
        final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Card-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN
                .getType(), fileEntry01, idOfMFCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                pinID01, new long[]{idOfKey01});

        //create the file
        final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cer", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT
                .getType(), fileEntry01, idOfMFCard, idOfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        //create the key
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "CardKey", idOfKey01, TypedType.TypedTypeEnum.BIT
                .combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.DECRYPTION.getType()}), fileEntry01, idOfMFCard, idOfApplication, pTerminal.getID(),
                pSlotID, this, CardObjectRegistryImpl.getInstance(), info01, new long[]{idOfFile01}, new long[0], new long[]{idOfPin01}, k01);
        // Only algorithms listed by JCOPAlgorithmHelper for this card are offered through the key.
        // Their algorithm IDs are what createSignHashCommand and decrypt decode.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createAlgorithmProvider(JCOPAlgorithmHelper.getBeaSupportedAlgorithms());
        key01.setAlgorithmProvider(algorithmProvider01);

        // The application's own manager is keyed by the application ID, just as the MF manager is
        // keyed by the MF ID.
        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // The application is flagged for both signature and decryption, matching the single key
        // that carries all four key roles.
        final CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT
                .combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                    CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()}), fileEntry01, managerApp, idOfMFCard,
                idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // The PIN, file and key all share one file entry, so any of them leads to the same
        // application directory and certificate file.
        applicationApp.putPin(pin01);
        applicationApp.putFile(file01);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    /**
     * For PIN 0x81 the PIN's application directory is selected, and for any other PIN the key's
     * application directory. In the model built here both lead to the same AID.
     */
    private void selectForPin(OCFCertificateInfo info, CardChannel cardChannel) throws ResponseCodeException, CardTerminalException {
        if (info.getPinID() == (byte) 0x81) {
            selectSubDirectory(cardChannel, info.getPin().getParentApplication().getFileEntry().getDirectory());
        } else {
            selectSubDirectory(cardChannel, info.getKey().getParentApplication().getFileEntry().getDirectory());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final synchronized boolean isKeyInitialized(CardChannel channel, OCFCertificateInfo info)
            throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException {
        // Reads the PIN state without verifying. Only status 0x6985 counts as not initialised, so
        // any other status, including errors, reports the key as initialised.
        final ResponseAPDU res = getPinState(channel, info);
        final int errorCode = res.sw();
        return errorCode != 0x6985;
    }

    @Override
    protected final int getRetryCount(CardChannel channel, OCFCertificateInfo info)
            throws RetryCounterExpiredException, NotYetInitializedException, CardTerminalException,
            ResponseCodeException {
        // The application is selected here and again inside getPinState, so the query always runs
        // against a fresh selection.
        selectForPin(info, channel);
        String pinName = getPinNameForInfo(info);
        ResponseAPDU res = getPinState(channel, info);
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // Statuses of the form 0x63Cx are frequent during normal PIN entry and are not logged.
        // Other statuses are logged at debug level.
        if ((res.sw() & 0xFFF0) != 0x63C0) {
            LOG.debug("RC RESULT : " + message);
        }
        // 0x6985 and PASSWORD_COUNTER_EXPIRED are checked first, before the 0x63Cx family.
        int errorCode = res.sw();
        // if the pin were not initalized on card
        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        }
        // if the retrycounter expired
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        }
        if ((errorCode != NO_ERROR) && ((errorCode & 0xFFF0) == 0x63C0)) {
            // The low nibble is the number of tries left. For example, 0x63C3 gives 3, while
            // 0x63C0 gives 0 and throws as expired.
            final int retryCounter = errorCode - 0x63C0;
            // If the retries were exeeded. Than the PIN is revoked.
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            }
            return retryCounter;
        }
        // Returned for NO_ERROR and for any status not handled above, so callers must treat -1 as
        // unknown rather than as a count.
        return -1; // do not know the retryCounter
    }

    private ResponseAPDU getPinState(CardChannel cardChannel, OCFCertificateInfo info)
            throws CardTerminalException, ResponseCodeException {
        selectForPin(info, cardChannel);
        // The retry-counter command is built from the PIN reference only. The directory selected
        // just before decides which PIN the card reports on.
        final CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
        LOG.debug("PS CMD : " + HexString.hexify(cmd.getBuffer(), false));
        final ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
        // A null response throws. Otherwise the raw response is returned, with every status word
        // left for the caller to judge.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("PS RESULT : " + HexString.hexify(res.getBuffer(), false));
        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo info) {
        // -1 signals that PINs are not packed into a fixed-length block. This goes with the
        // unpadded bytes from getPaddedPIN.
        return -1;
    }

    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo info, char[] pin) {
        // The PIN characters are converted as they are, with no padding or filler. For example, a
        // 6-digit PIN yields 6 bytes.
        return ByteUtil.convert(pin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo info) {
        return PinEncoder.ENCODER_T50;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo info) {
        return (byte) 0x00;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo info) {
        // Only the Card-PIN 0x81 has a fixed length of 5 during initialisation. For other PINs,
        // null leaves the limit open.
        return (info.getPinID() == (byte) 0x81) ? Integer.valueOf(5) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo info) {
        return (info.getPinID() == (byte) 0x81) ? Integer.valueOf(5) : null;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        // For ordinary PIN entry, lengths from 6 to 12 are accepted for every PIN, unlike the
        // initialisation limit of 5.
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters,
            OCFCertificateInfo info) {
        // The algorithm ID is split into nibbles. Bits 0xF00 give the function, 0xF0 the padding
        // and 0xF the digest. For example, 0x112 means sign (0x100) with PKCS#1 v1.5 (0x10) over
        // SHA-256 (0x02), and 0x124 means sign with PSS over SHA-384.
        final CardExecutionSignAuthenticateParameterSpec parameterSpec;

        try {
            parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            LOG.debug(e);
            throw new IllegalArgumentException("failed to get spec with informations", e);
        }
        // The ID bytes are read as an unsigned big-endian number, so a leading byte of 0x01 still
        // gives 0x1xx.
        final int algorithmID = new BigInteger(1, parameterSpec.getAlgorithmID()).intValue();
        final int functionID = algorithmID & 0xF00;
        final int digestID = algorithmID & 0xF;
        final int paddingID = algorithmID & 0xF0;
        // Only the sign function is accepted here. A decryption ID such as 0x21x is refused before
        // any card access.
        if (functionID != 0x100) {
            throw new IllegalArgumentException("wrong function at algorithmID");
        }
        // The key size comes from the certificate's public key. It sets both the padded input
        // length and the expected response length.
        final int keySize = RSAHelper.getKeySize(info.getCertificateBag().getCertificate().getPublicKey());
        final byte[] signatureInput;
        // The digest is only used by PSS, but it is chosen for every padding, so an unknown digest
        // nibble is refused even for PKCS#1 v1.5.
        try {
            final Digest digest;
            switch (digestID) {
                case 0x02:
                    digest = new SHA256Digest();
                    break;
                case 0x04:
                    digest = new SHA384Digest();
                    break;
                case 0x08:
                    digest = new SHA512Digest();
                    break;
                default:
                    throw new IllegalArgumentException("wrong digest at algorithmID");
            }
            switch (paddingID) {
                case 0x10:
                    signatureInput = RSAHelper.buildSignatureInputPKCS1v15(hashValue, keySize);
                    break;
                case 0x20:
                    signatureInput = RSAHelper.buildSignatureInputPKCS1pss(hashValue, digest, keySize);
                    break;
                default:
                    throw new IllegalArgumentException("wrong padding at algorithmID");
            }
        } catch (Exception e) {
            // This also catches the IllegalArgumentExceptions thrown above, so a bad digest
            // reaches the caller as "failed to create sign input: wrong digest at algorithmID".
            throw new IllegalArgumentException("failed to create sign input: " + e.getMessage(), e);
        }
        // The fully padded block is sent with CLA 0x80, INS 0x68, P1 set to the key reference and
        // P2 0x20. Le is the key length in bytes, for example 256 for a 2048-bit key.
        return new ISOCommandAPDU((byte) 0x80, (byte) 0x68, info.getKeyID().id[0], (byte) 0x20, signatureInput, keySize / 8);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final GovCS.ResultObject authentify(CardChannel channel, OCFCertificateInfo info, byte[] hashValue,
            String hashAlgorithm, AlgorithmParameters algorithmParameters) throws CardTerminalException, ResponseCodeException, OperationCancelledException {
        //authentification uses the sign hash operation of the superclass
        return super.signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
    }

    /**
     * Both this method and the server variant are synchronized on the card object, so signatures
     * through one instance run one at a time.
     */
    @Override
    public final synchronized GovCS.ResultObject signHash(OCFCertificateInfo info, byte[] hashValue, char[] pin,
            String hashAlgorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException, CardTerminalException, OperationCancelledException {
        //staple signatures and multi signs in a server environment use the server variant
        if (((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && this.isStapleSign())
                || (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && this.isMultiSign()))) {
            // Example: with staple signing enabled in the settings, the default profile, whose
            // isStapleSign is true, always takes this path.
            return this.signHashServer(info, hashValue, pin, hashAlgorithm, algorithmParameters);
        } else {
            //invoke the standard signHash method
            return super.signHash(info, hashValue, pin, hashAlgorithm, algorithmParameters);
        }
    }

    /**
     * signs the hash within one card channel, verifying the password again whenever the card requires it, and keeps
     * the signature counter up to date.
     *
     * @throws ResponseCodeException
     * @throws WrongPinException
     * @throws RetryCounterExpiredException
     * @throws NotYetInitializedException
     * @throws OperationCancelledException
     */
    private synchronized GovCS.ResultObject signHashServer(OCFCertificateInfo info, byte[] hashValue, char[] pin,
            String hashAlgorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, OperationCancelledException {
        //check if the hash algorithm is supported by the card!
        if (this.getAvailableHashAlgorithmNames(info).indexOf(hashAlgorithm) < 0) {
            // The card is not contacted for an unsupported hash. For an encryption certificate the
            // list is empty, so every hash ends here with code 0xffff.
            throw new ResponseCodeException(0xffff, "hash algorithm not supported by card: " + hashAlgorithm,
                    new NoSuchAlgorithmException("OperationCancelledException"));
        }

        // The session is set to six steps for the events fired in signHashServerInt. Its finally
        // block advances it to completion.
        final ProgressSession session = new ProgressSession(2);
        session.setStepCount(6);
        session.setProgressMessage("init sign hash operation");
        // The listener is optional. Without one, progress events are not forwarded here.
        if (this.progressSessionListener != null) {
            this.progressSessionListener.progressSessionWillStart(session);
            this.progressSessionListener.progressSessionStarted(session);
        }
        // This outer manager keeps a card context open across counter check, signing and counter
        // update. signHashServerInt opens its own channel inside it.
        final CardChannelManager cm = new CardChannelManager();
        try {
            cm.init(this, true, false);
            // Passed to the counter calls so they know whether this call started the transaction.
            final boolean localTransaction = cm.isTransactionLocallyStarted();

            //check counter, count can be increased if the channel is corrupted!
            try {
                // The counter is checked before signing. When the limit is reached, a channel is
                // allocated so the card can be reset, and then the exception is thrown.
                this.checkSignCounter(null, localTransaction);
            } catch (MaxSignatureCountReachedException e) {
                cm.allocate();
                this.resetCard(cm.getCardChannel());
                throw e;
            }

            GovCS.ResultObject ro = new GovCS.ResultObject();

            // The result object created just above is passed in but replaced by the one
            // signHashServerInt returns.
            ro = this.signHashServerInt(info, hashValue, pin, hashAlgorithm, session, ro, algorithmParameters);

            // The counter rises only on a successful signature, so failed or cancelled attempts do
            // not count.
            if (ro.getResultCode() == NO_ERROR) {
                //increase signature counter if signature was fine!
                try {
                    // Reaching the limit here resets the card but does not throw, so the signature
                    // just made is still returned.
                    this.increaseAndCheckSignCounter(null, localTransaction);
                } catch (final MaxSignatureCountReachedException e) {
                    cm.allocate();
                    this.resetCard(cm.getCardChannel());
                }
            }
            return ro;
        } finally {
            // Runs on every exit path, including the rethrow of MaxSignatureCountReachedException.
            cm.destroy();
        }
    }

    /**
     * The same algorithm-ID layout as signing is used, but only the decrypt function 0x200 is
     * accepted. The padding nibble picks the host-side unpadding.
     */
    @Override
    protected GovCS.ResultObject decrypt(CardChannel channel, OCFCertificateInfo info, byte[] encryptedBytes,
            AlgorithmParameters algorithmParameters)
            throws CardTerminalException, ResponseCodeException, OperationCancelledException {
        final CardExecutionDecryptRSAParameterSpec parameterSpec;
        try {
            parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
        } catch (final Exception e) {
            LOG.debug(e);
            throw new IllegalArgumentException("failed to get spec with informations", e);
        }
        // Example: 0x210 means decrypt with PKCS#1 v1.5, and 0x220 means OAEP.
        final int algorithmID = new BigInteger(1, parameterSpec.getAlgorithmID()).intValue();
        final int functionID = algorithmID & 0xF00;
        final int paddingID = algorithmID & 0xF0;
        if (functionID != 0x200) {
            throw new IllegalArgumentException("wrong function at algorithmID");
        }
        switch (paddingID) {
            case 0x10:
            case 0x20:
                //the card returns padded data, so the padding is removed here
                final GovCS.ResultObject paddedResultObject = super.decrypt(channel, info, encryptedBytes, algorithmParameters);
                // Failed card results are returned unchanged with their status. Only a NO_ERROR
                // result is unpadded.
                if (paddedResultObject.getResultCode() == NO_ERROR) {
                    try {
                        final byte[] paddedData = (byte[]) paddedResultObject.getResultData();
                        switch (paddingID) {
                            case 0x10:
                                //cut off everything up to and including the zero byte that ends the padding
                                paddedResultObject.setResultData(ByteUtil.subbytes(paddedData, ByteUtil.indexOf(paddedData, new byte[]{0x00}, 2) + 1));
                                break;
                            case 0x20:
                                // OAEP unpadding is fixed to SHA-256, whatever digest nibble the
                                // algorithm ID carries.
                                paddedResultObject.setResultData(RSAHelper.unpadOAEP("SHA256", paddedData));
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Any unpadding failure, such as a missing separator or an OAEP check
                        // error, becomes a ResponseCodeException carrying the cause's message.
                        throw new ResponseCodeException("unpadding failed: " + e.getMessage());
                    }
                }
                return paddedResultObject;
            default:
                throw new IllegalArgumentException("wrong padding at algorithmID");
        }
    }

    @Override
    protected final CommandAPDU createDecryptCommand(byte[] encryptedBytes, byte paddingIndicator,
            AlgorithmParameters algorithmParameters, OCFCertificateInfo info) {
        // Sends the ciphertext with CLA 0x80, INS 0x62 and P2 0x21, addressed by the key
        // reference. Le is the modulus length in bytes, so the card returns the full padded block
        // that decrypt unpads.
        return new ISOCommandAPDU((byte) 0x80, (byte) 0x62, info.getKeyID().id[0], (byte) 0x21,
                encryptedBytes, RSAHelper.getKeySize(info.getCertificateBag().getCertificate().getPublicKey()) / 8);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        // A new list is built on each call, so callers may change it freely.
        final List<String> c = new ArrayList<>();
        // Signing hashes are offered for every usage except ENC. An encryption certificate gets an
        // empty list.
        if (info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA256");
            c.add("SHA384");
            c.add("SHA512");
        }
        return c;
    }

    /**
     * Both flags are false because the padded signing input, including any header, is built in
     * createSignHashCommand from the certificate's key size.
     */
    @Override
    protected final boolean usesASN1HeaderWithAuthentify() {
        return false;
    }

    @Override
    protected final boolean usesASN1HeaderWithSignHash() {
        return false;
    }

    /**
     * Opens its own channel, installs the signing security environment, signs, and on a first
     * 0x6982 re-verifies the PIN and tries once more. The progress session is always closed in the
     * finally block.
     */
    private GovCS.ResultObject signHashServerInt(OCFCertificateInfo info, byte[] hashValue, char[] pin,
            String hashAlgorithm, ProgressSession session, GovCS.ResultObject notUsedRO, AlgorithmParameters algorithmParameters)
            throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, OperationCancelledException {
        GovCS.ResultObject ro = null;

        // This manager is separate from the one in signHashServer and is destroyed in this
        // method's finally block.
        final CardChannelManager cardChannelManager = new CardChannelManager();
        CardChannel channel = null;

        try {
            fireProgressEvent(session, "get connection to the device");
            channel = cardChannelManager.init(this);

            fireProgressEvent(session, "select application on card");
            // Selection is skipped when checkChannelState reports the channel already usable for
            // this certificate.
            if (!checkChannelState(channel, info)) {
                selectForPin(info, channel);
            }
            boolean loop = true;
            boolean reverified = false;
            fireProgressEvent(session, "install corresponding security environment");
            // A failing security environment returns its result at once, without signing.
            ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
            if (ro.getResultCode() != NO_ERROR) {
                LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                return ro;
            }
            // The loop repeats once when the card answers 0x6982: it resets the channel
            // state, selects the file, verifies the PIN, installs the security environment again
            // and signs again. A failed verify or environment step ends the loop by returning its
            // status; a second 0x6982 is returned like any other status.
            while (loop) {
                fireProgressEvent(session, "sign the given hash value");
                ro = signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
                // The reverified flag allows only one repeat, so a second 0x6982 ends the loop.
                if (ro.getResultCode() == 0x6982 && !reverified) {
                    reverified = true;
                    // the security status is not satisfied
                    // so we have to verify the password again
                    resetChannelState(channel);

                    //check counter, count can be increased if the channel is corrupted!
                    try {
                        // Here a reached limit is only logged, so the retry goes on. The limit is
                        // checked again by increaseAndCheckSignCounter after success.
                        this.checkSignCounter(channel, false);
                    } catch (final MaxSignatureCountReachedException e) {
                        LOG.debug("maximum signature count reached, ignored");
                    }

                    // The final false is passed on to the inherited selectFile overload. That
                    // overload, not the two-argument one above, runs here.
                    selectFile(channel, info, false);
                    //verify password and check the result
                    fireProgressEvent(session, "verify the corresponding password");
                    // Only the status of the verification is kept in the result. A wrong PIN may
                    // also reach the caller as one of the rethrown exceptions.
                    ro.setResultCode(verifyPassword(channel, info, pin));
                    if (ro.getResultCode() != NO_ERROR) {
                        LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    fireProgressEvent(session, "install corresponding security environment");
                    ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
                    if (ro.getResultCode() != NO_ERROR) {
                        LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    // we have to sign again
                    loop = true;
                } else {
                    fireProgressEvent(session, "operation finished!");
                    loop = false;
                }
            }
            return ro;
        } catch (WrongPinException | RetryCounterExpiredException | NotYetInitializedException | OperationCancelledException | ResponseCodeException t) {
            throw t;
        } catch (CardTerminalException ex) {
            LOG.debug("", ex);
            if (ro == null) {
                ro = new GovCS.ResultObject();
            }
            ro.setResultCode(0);
            return ro;
        } catch (Throwable ex) {
            LOG.debug("", ex);
            if (ro == null) {
                ro = new GovCS.ResultObject();
            }
            ro.setResultCode(0);
            return ro;
        } finally {
            // The channel is released before the progress session is closed, on every exit path.
            cardChannelManager.destroy();
            if (this.progressSessionListener != null) {
                // Steps the session up to its configured count, so listeners see a finished
                // session even after an early return or exception.
                while (session.getCurrentStep() != session.getStepCount()) {
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                this.progressSessionListener.progressSessionWillStop(session);
                this.progressSessionListener.progressSessionStopped(session);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
        //the card needs more informations from the used certificate, not only the keyid,
        //so the variant with the certificate info is used instead
        return null;
    }

    /**
     * Only authentication-type certificates (AUT and AEN) allow repeated authentication. All other
     * usages return false.
     */
    @Override
    public boolean isMultiAuthenticate(OCFCertificateInfo info) {
        final OCFCertificateInfo.Usage u = info.getUsage();
        return (u == OCFCertificateInfo.Usage.AUT) || (u == OCFCertificateInfo.Usage.AEN);
    }

}
