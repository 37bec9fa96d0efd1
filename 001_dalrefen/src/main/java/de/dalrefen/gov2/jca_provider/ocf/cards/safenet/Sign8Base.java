/*
 * Provides the card service for a token that is reached through one fixed application AID. The
 * service models that token as one RSA signing key, one certificate file and two PINs, and signs
 * by first storing the hash on the card, then running the inherited signing step and collecting
 * chained response data. initialize fills the pinRefs and keySigAlgRefs tables and sets the
 * certificate file ID, then builds the card model through createCardInt, which caches it. The PIN
 * and key query methods look up those tables by name, so they depend on initialize having run
 * first. Certificates are read block by block through readBinaryFile.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.safenet;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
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

import jakarta.xml.bind.annotation.adapters.HexBinaryAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Card service whose PIN and key state comes from fixed tables filled in initialize rather than
 * from card queries, while signing, retry counting and certificate reading talk to the card
 * through the shared channel helpers at the end of the class.
 */
class Sign8Base extends GovCS {
    /**
     * Block size for READ BINARY, also reported through getMaximumChunkSize; readBinaryFile splits
     * file offsets into P1 and P2 with division and modulo by this value.
     */
    private static final int MAXIMUM_CHUNK_SIZE = 256;

    /**
     * Describes one signature scheme of a card key. The lists digestAlgorithms, digestInfoUsages
     * and algorithmIDs are parallel: add appends one entry to each, so index i in all three
     * describes the same digest variant.
     */
    class KeySigAlgRef {
        List<String> algorithmIDs = new ArrayList<>();
        List<String> digestAlgorithms = new ArrayList<>();
        List<Boolean> digestInfoUsages = new ArrayList<>();
        String keyAlgorithm;
        KeyID keyID;
        String name;
        String type;
        List<UsageRelated.Usage> usageAlgorithms = new ArrayList<>();
        private boolean initialized;

        /**
         * usageAlgorithms is replaced by the given list; initialize passes the shared fixed-size
         * list from Arrays.asList, so adding to it would throw UnsupportedOperationException.
         */
        protected KeySigAlgRef(String name, String keyID, String keyAlgorithm, String type,
                               List<UsageRelated.Usage> usageAlgorithms, boolean initialized) {
            super();
            this.name = name;
            this.keyID = new KeyID(keyID);
            this.keyAlgorithm = keyAlgorithm;
            this.type = type;
            this.usageAlgorithms = usageAlgorithms;
            this.initialized = initialized;
        }

        /**
         * Returns this so that the variants of one scheme can be chained when the object is
         * constructed, as initialize does.
         */
        public KeySigAlgRef add(String digestAlgorithm, boolean digestInfoUsage, String algorithmID) {
            this.digestAlgorithms.add(digestAlgorithm);
            this.digestInfoUsages.add(digestInfoUsage);
            this.algorithmIDs.add(algorithmID);
            return this;
        }
    }

    /**
     * Length and identity data for one PIN. local false marks the PIN that createCardInt attaches
     * to the master file; local true marks the PIN that createIDPrimeApp attaches to the signing
     * application. lengthPadded is reported as the password block length.
     */
    class PinRef {
        int lengthPadded;
        boolean local;
        String name;
        byte pinId;
        private boolean initialized;
        private int lengthMax;
        private int lengthMin;

        protected PinRef(boolean local, String name, byte pinId, int lengthPadded, int lengthMin, int lengthMax,
                         boolean initialized) {
            super();
            this.local = local;
            this.name = name;
            this.pinId = pinId;
            this.lengthPadded = lengthPadded;
            this.lengthMin = lengthMin;
            this.lengthMax = lengthMax;
            this.initialized = initialized;
        }

    }

    /**
     * Spaces are removed once at class load; the select helpers strip spaces again, so either form
     * would work there.
     */
    private static final String AID_IDPRIME = "A0 00 00 00 18 80 00 00 00 06 62".replace(" ", "");
    /**
     * One-byte algorithm references given to the algorithm provider builder as hex strings, one
     * per digest and padding scheme; createMSECommand only accepts an algorithm ID of exactly one
     * byte.
     */
    private static final String ALGORITHMID_IDPRIME4_RSA_SHA256_PKCSV15 = "42";
    private static final String ALGORITHMID_IDPRIME4_RSA_SHA256_PSS = "45";
    private static final String ALGORITHMID_IDPRIME4_RSA_SHA384_PKCSV15 = "52";
    private static final String ALGORITHMID_IDPRIME4_RSA_SHA384_PSS = "55";
    private static final String ALGORITHMID_IDPRIME4_RSA_SHA512_PKCSV15 = "62";
    private static final String ALGORITHMID_IDPRIME4_RSA_SHA512_PSS = "65";

    /**
     * Fixed-size list shared by both key scheme entries created in initialize.
     */
    private static final List<UsageRelated.Usage> DEFAULT_LIST_KEYUSAGES = Arrays.asList(UsageRelated.Usage.SIGNATURE, UsageRelated.Usage.AUTHENTICATION);
    private static final String DIGEST_ALGORITHM_SHA256 = "SHA256";
    private static final String DIGEST_ALGORITHM_SHA384 = "SHA384";
    private static final String DIGEST_ALGORITHM_SHA512 = "SHA512";

    /**
     * Returned by getIssuerConstant and by readIssuerFromATR when the application select succeeds.
     */
    private static final String ISSUER_CONSTANT = "Sign8Token";

    public static final String KEY_ALGORITHM_RSA = "RSA";
    public static final String KEY_ALGORITHM_EC = "EC";
    /**
     * Both key scheme entries carry this name, so a lookup by name, as in isKeyInitialized, always
     * finds the first entry added, the PSS one.
     */
    private static final String KEYSIG_ALGREF_NAME_SIGNATURE_KEY = "QualifiedSignatureKey";
    private static final String KEYSIGALGREF_TYPE_PKCSV15 = "PKCS1";
    private static final String KEYSIGALGREF_TYPE_PSS = "PSS";
    private static final Log LOG = LogFactory.getLog(Sign8Base.class);
    private static final String MESSAGE_MISSING_PIN_INFORMATIONS = "missing pin informations";
    private static final String PIN_NAME_SU = "Admin-PIN";
    private static final String PIN_NAME_USER = "Token-PIN";

    /**
     * Gibt den Namen des zu dem Signaturzertifikat gehörigen Schlüssels zurück.
     *
     * @param info Objekt, welches die Informationen über den zum Signaturzertifikat gehörigen Schlüssel enthält.
     * @return Namen des Schlüssels oder "", falls kein Schlüssel mit Namen vorhanden ist. Niemals {@code null}.
     */
    public static String getKeyNameForInfo(OCFCertificateInfo info) {
        // An empty result matches no KeySigAlgRef name, so isKeyInitialized then throws
        // IllegalArgumentException.
        return (info != null && info.getKey() != null) ? info.getKey().getName() : "";
    }

    /**
     * Built once by createCardInt; later calls return this same instance even if they pass a
     * different terminal or slot.
     */
    private Card cachedCard = null;
    private String displayName;
    private String historicalsString;
    private Type cardType;
    /**
     * Must be set before createCardInt runs, because createIDPrimeApp builds the certificate file
     * reference from it.
     */
    private String fidCertificate; // file id of the QS certificate

    private ArrayList<KeySigAlgRef> keySigAlgRefs; // this is used to completely fill the card model
    private ArrayList<PinRef> pinRefs; // this is used to completely fill the card model

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        // The same three digests are offered for every certificate, matching the three variants
        // added to each key scheme entry.
        return List.of(DIGEST_ALGORITHM_SHA256, DIGEST_ALGORITHM_SHA384, DIGEST_ALGORITHM_SHA512);
    }

    @Override
    public char[] getInitPin(OCFCertificateInfo info) {
        return new char[] {};
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo info) {
        // Finds the PinRef whose name equals the PIN name for this certificate and returns its
        // maximum length; with the values from initialize this is 16 for both PINs. Throws
        // IllegalArgumentException when no entry matches, and fails if initialize has not yet
        // filled pinRefs.
        return pinRefs.stream().filter(p -> p.name.equals(getPinNameForInfo(info))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(MESSAGE_MISSING_PIN_INFORMATIONS)).lengthMax;
    }

    @Override
    public Integer getMaxPINLengthInit(OCFCertificateInfo info) {
        // -1 is returned for every certificate, independent of the PIN tables.
        return -1;
    }

    @Override
    public int getMinPINLength(OCFCertificateInfo info) {
        // Same name lookup as getMaxPINLength; both PINs set up in initialize have a minimum of 6.
        return pinRefs.stream().filter(p -> p.name.equals(getPinNameForInfo(info))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(MESSAGE_MISSING_PIN_INFORMATIONS)).lengthMin;
    }

    @Override
    public int getPasswordBlockLength(OCFCertificateInfo info) {
        // Returns the padded length of the matching PIN, 16 for both PINs from initialize.
        return pinRefs.stream().filter(p -> p.name.equals(getPinNameForInfo(info))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(MESSAGE_MISSING_PIN_INFORMATIONS)).lengthPadded;
    }

    @Override
    public synchronized boolean isInitialized(CardPin pin) throws ResponseCodeException, CardTerminalException {
        // Answers from the table filled in initialize, not from the card; both PINs are set up as
        // initialized, so a known name yields true and an unknown one throws
        // IllegalArgumentException.
        return pinRefs.stream().filter(p -> p.name.equals(pin.getName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(MESSAGE_MISSING_PIN_INFORMATIONS)).initialized;
    }

    @Override
    public boolean isMultiSign() {
        return false;
    }

    @Override
    public boolean isStapleSign() {
        return false;
    }

    @Override
    public boolean isInitialized(OCFCertificateInfo info) throws CardTerminalException, ResponseCodeException {
        // Delegates to the PIN based check, so the answer depends only on the PIN name of the
        // certificate.
        return isInitialized(info.getPin());
    }

    @Override
    public boolean hasPinPad() {
        return false;
    }

    @Override
    protected boolean useKeyboard() {
        return true;
    }

    @Override
    public boolean isKeybordAllowed() {
        return true;
    }

    @Override
    public boolean isCyberJack() {
        return false;
    }

    @Override
    public boolean isPinpadUsableInitCaseForT50PinOfVariableLength() {
        return false;
    }

    @Override
    public boolean isMultiAuthenticate(OCFCertificateInfo info) {
        return false;
    }

    @Override
    public boolean isPinpadUsableChangeCaseForT50PinOfVariableLength() {
        return false;
    }

    @Override
    protected int getMaximumChunkSize() {
        return MAXIMUM_CHUNK_SIZE;
    }

    @Override
    public synchronized boolean isKeyInitialized(OCFCertificateInfo info) throws ResponseCodeException, CardTerminalException {
        // Both key entries share one name, so the flag of the first entry added, the PSS one,
        // decides; a certificate without a key name gives an empty name and throws.
        return keySigAlgRefs.stream().filter(k -> k.name.equals(getKeyNameForInfo(info))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("missing key informations")).initialized;
    }

    /**
     * Builds the card object model once and caches it. Requires pinRefs, keySigAlgRefs and
     * fidCertificate to be set, which initialize does before calling this method.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {

        if (cachedCard == null) {
            // Only the card ID comes from the registry; all other object IDs in the model are
            // fixed numbers.
            long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
            long idOfPinCard1 = 2000001L;
            long idOfMFApplication = 1000001L;

            // The master file is addressed by the same AID as the signing application, so
            // selecting either one sends the same SELECT.
            FileReference dirRefMF = new FileReference(SELECT_P1_VIA_FILENAME, AID_IDPRIME);
            FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

            // Built first so that it can be registered in the master file manager below.
            CardApplication applicationIDPrime = createIDPrimeApp(terminal, slotID, idOfCard, idOfMFApplication);

            // each card has a global pin object
            PinRef pinRef = pinRefs.stream().filter(p -> !p.local).findFirst().orElseThrow(() -> new IllegalArgumentException("no global pin defined"));
            // Takes the first non-local PIN; in the table from initialize this is the Admin-PIN.
            byte pinID01 = pinRef.pinId;
            // The global PIN is placed at the master file entry and given a list of four key
            // object IDs.
            CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, pinRef.name, idOfPinCard1, CardPin.CardPinTypeEnum.PIN
                    .getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl
                            .getInstance(), pinID01, new long[] { 4000001L, 4000002L, 4000003L, 4000004L });

            // Master File objects
            CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
            // The master file manager holds the signing application and the global PIN, which
            // makes both reachable from the card root.
            mfManager.putApplication(applicationIDPrime);
            mfManager.putPin(pin01);

            // The resulting application becomes the root application passed to the card object.
            CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN
                    .getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(),
                    slotID, this, CardObjectRegistryImpl.getInstance());

            // The card name is the display name followed by a hyphen and the registry card ID, for
            // example a display name X and ID 7 give "X-7".
            cachedCard = new CardImpl(getDisplayName() + "-" + idOfCard, idOfCard, this.cardType, super.getCard(), mfApplication, terminal
                    .getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        }

        return cachedCard;
    }

    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        // this is not needed because the card model is already filled in createCardInt
        return new OCFCertificateInfo[] {};
    }

    /**
     * Builds the MANAGE SECURITY ENVIRONMENT command for signing and authentication. The payload
     * is two TLVs, tag 80 with the algorithm ID and tag 84 with the key ID, so an algorithm byte a
     * and a one-byte key ID k give 80 01 a 84 01 k. Any other operation type is rejected.
     */
    @Override
    protected CommandAPDU createMSECommand(
            CardChannel channel,
            OCFCertificateInfo info,
            int type,
            String hashAlgorithm,
            AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {

        switch (type) {
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                // Any exception here, for example missing or unsuitable algorithm parameters, is
                // logged at debug level and ends in the IllegalArgumentException below.
                try {
                    CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);

                    byte[] algorithmID = parameterSpec.getAlgorithmID();
                    // A null or multi-byte algorithm ID also falls through to the same exception.
                    if (algorithmID != null && algorithmID.length == 1) {
                        byte[] data;
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                            baos.write((byte) 0x80);
                            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so
                            // each length is written as a single byte.
                            baos.write(algorithmID.length);
                            baos.write(algorithmID);
                            baos.write((byte) 0x84);
                            baos.write(info.getKeyID().getID().length);
                            baos.write(info.getKeyID().getID());
                            data = baos.toByteArray();
                        }
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
                    }
                } catch (Exception e) {
                    LOG.debug(e);
                }
                // Reached both after a caught exception and when the algorithm ID check fails.
                throw new IllegalArgumentException("failed to create mse command");
            default:
                throw new IllegalArgumentException(
                        "not supported decipher or other operations");
        }
    }

    @Override
    protected CommandAPDU createSelectMasterFile() {
        // select application with AID_IDPRIME
        return new GISOCommandAPDU(false, Byte.valueOf((byte) 0x00), Byte.valueOf((byte) 0xA4), Byte.valueOf((byte) 0x04), Byte.valueOf((byte) 0x0C), HexUtil.parse(AID_IDPRIME
                .replace(" ", "")));
    }

    @Override
    protected CommandAPDU createSelectMasterFile1() {
        // Every master file select variant sends the same application select.
        return createSelectMasterFile();
    }

    @Override
    protected CommandAPDU createSelectMasterFile2() {
        return createSelectMasterFile();
    }

    @Override
    protected char[] getInitPIN() {
        return new char[] {};
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    @Override
    protected int getRetryCount(CardChannel channel, CardPin pin) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException, PinDeactivatedException {
        // Uses the PIN name for exception messages and the PIN ID to address the card.
        return getRetryCount(pin.getName(), channel, pin.getPinID());
    }

    @Override
    protected int getRetryCount(CardChannel channel, OCFCertificateInfo info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException, PinDeactivatedException {
        return getRetryCount(channel, info.getPin());
    }

    /**
     * Reads the retry counter of one PIN from the status word. 6985 means not initialized,
     * PASSWORD_COUNTER_EXPIRED and 63C0 mean expired, and 63Cx returns x, for example 63C3 gives
     * 3. Any other status, including 9000, returns -1.
     */
    protected int getRetryCount(String pinName, CardChannel channel, byte pinID) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);
        LOG.debug("RC CMD : " + HexUtil.hexify(cmd.getBuffer()));
        // No description is passed, so sendCommand does not log; this method logs the command and
        // response itself.
        ResponseAPDU res = sendCommand(channel, null, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }
        LOG.debug("RC RESULT : " + HexUtil.hexify(res.getBuffer()));
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // The decoded message is logged only for statuses outside the 63Cx range.
        if (0x63C0 != (res.sw() & 0xFFF0)) {
            LOG.debug("RC RESULT : " + message);
        }

        int errorCode = res.sw();
        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        }
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName,
                    errorCode, message);
        }
        if (errorCode != NO_ERROR && 0x63C0 == (errorCode & 0xFFF0)) {
            // The low nibble of 63Cx is the number of remaining attempts.
            int retryCounter = errorCode - 0x63C0;
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName,
                        errorCode, message);
            }
            return retryCounter;
        }

        return -1;
    }

    /**
     * Sets the card-specific tables and builds the card model before handing over to the base
     * initialization; createCardInt reads fidCertificate, pinRefs and keySigAlgRefs, so these
     * assignments must come first.
     */
    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
        // set the id (short FID) of file that contains the QS certificate
        this.fidCertificate = "0209";

        // create pin objects and init states
        byte suPinID = 0x11;
        byte suPinPaddedLength = (byte) 16;
        int suPinLengthMin = 6;
        int suPinLengthMax = suPinPaddedLength;
        boolean suPinInitialized = true;
        byte userPinID = (byte) 0x83;
        byte userPinPaddedLength = (byte) 16;
        int userPinLengthMin = 6;
        // The user maximum is taken from suPinPaddedLength; both paddings are 16, so each PIN
        // allows 6 to 16 characters.
        int userPinLengthMax = suPinPaddedLength;
        boolean userPinInitialized = true;

        String keySigKeyID = "52";
        boolean keySigInitialized = true;

        // each card has admin pin and user pin objects
        pinRefs = new ArrayList<>();
        // The Admin-PIN is the global PIN of the master file, the Token-PIN the local PIN of the
        // signing application.
        pinRefs.add(new PinRef(false, PIN_NAME_SU, suPinID, suPinPaddedLength, suPinLengthMin, suPinLengthMax, suPinInitialized));
        pinRefs.add(new PinRef(true, PIN_NAME_USER, userPinID, userPinPaddedLength, userPinLengthMin, userPinLengthMax, userPinInitialized));

        // create key objects and init states
        keySigAlgRefs = new ArrayList<>();
        // Order matters: createIDPrimeApp takes the key name and ID from entry 0, and name lookups
        // find the first entry, so the PSS entry comes first. Both entries describe the same key
        // ID.
        keySigAlgRefs.add(new KeySigAlgRef(KEYSIG_ALGREF_NAME_SIGNATURE_KEY, keySigKeyID, KEY_ALGORITHM_RSA,
                KEYSIGALGREF_TYPE_PSS, DEFAULT_LIST_KEYUSAGES, keySigInitialized)
                .add(DIGEST_ALGORITHM_SHA256, false, ALGORITHMID_IDPRIME4_RSA_SHA256_PSS)
                .add(DIGEST_ALGORITHM_SHA384, false, ALGORITHMID_IDPRIME4_RSA_SHA384_PSS)
                .add(DIGEST_ALGORITHM_SHA512, false, ALGORITHMID_IDPRIME4_RSA_SHA512_PSS));
        // PKCS#1 v1.5 variants of the same key; the algorithm provider built later offers both
        // schemes on one key object.
        keySigAlgRefs.add(new KeySigAlgRef(KEYSIG_ALGREF_NAME_SIGNATURE_KEY, keySigKeyID, KEY_ALGORITHM_RSA,
                KEYSIGALGREF_TYPE_PKCSV15, DEFAULT_LIST_KEYUSAGES, keySigInitialized)
                .add(DIGEST_ALGORITHM_SHA256, false, ALGORITHMID_IDPRIME4_RSA_SHA256_PKCSV15)
                .add(DIGEST_ALGORITHM_SHA384, false, ALGORITHMID_IDPRIME4_RSA_SHA384_PKCSV15)
                .add(DIGEST_ALGORITHM_SHA512, false, ALGORITHMID_IDPRIME4_RSA_SHA512_PKCSV15));

        // Terminal and slot of the model are taken from the scheduler's slot channel.
        SlotChannel slotChannel = scheduler.getSlotChannel();
        Terminal terminal = CardObjectRegistryImpl.getInstance().getTerminal(slotChannel.getCardTerminal());
        int slotID = slotChannel.getSlotNumber();
        // initialize the card model, the objects will be put into the card object registry
        createCardInt(terminal, slotID);

        // Base initialization runs only after the card model has been registered.
        super.initialize(scheduler, smartcard, blocking);
    }

    @Override
    protected synchronized boolean isInitialized(CardChannel channel, CardPin pin) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        // this is already implemented in this subclass
        return true;
    }

    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected synchronized boolean isKeyInitialized(CardChannel channel, OCFCertificateInfo info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        // this is already implemented in this subclass
        return true;
    }

    /**
     * Reads one certificate by selecting its directory and file, then reading the whole file. The
     * result code is always NO_ERROR, so a failed or empty read yields a possibly empty byte array
     * rather than an error.
     */
    @Override
    protected GovCS.ResultObject readCertificate(
            CardChannel channel,
            OCFCertificateInfo info) throws ResponseCodeException, CardTerminalException, InvalidCardChannelException {

        // no previous MF selection needed here because all files are located in the IDPrime application

        // select DF under MF
        selectSubDirectory(channel, info.getDirectory());
        // select EF under DF
        selectFile(channel, info.getFile());

        // read certificate file
        GovCS.ResultObject ro = new ResultObject();
        // With no length given, reading stops at the first block shorter than 256 bytes or at the
        // first failed read.
        ro.setResultData(readBinaryFile(channel, null));
        ro.setResultCode(NO_ERROR);

        return ro;
    }

    @Override
    protected String readIssuerFromATR(CardChannel channel) {
        // Stays null unless the AID select answers 0x9000. Any exception is logged and also leaves
        // null.
        String result = null;

        try {
            // P2 0C makes selectFile send the command without Le.
            ResponseAPDU r = selectFile(channel, (byte) 0x04, (byte) 0x0C, AID_IDPRIME);
            if (NO_ERROR == r.sw()) {
                result = ISSUER_CONSTANT;
            }
        } catch (Exception ex) {
            LOG.debug("reading the issuer failed", toCardTerminalException(ex));
        }

        return result;
    }

    @Override
    protected void selectMasterFile(CardChannel channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        // Like createSelectMasterFile, the master file is selected through the application AID.
        selectFile(channel, (byte) 0x04, (byte) 0x0C, AID_IDPRIME);
    }

    /**
     * Signs in two steps. A PERFORM SECURITY OPERATION (00 2A 90 A0) first stores the hash on the
     * card, then the inherited signing step runs without a hash, and any 61xx status is followed
     * by GET RESPONSE calls whose data are concatenated into the signature.
     */
    @Override
    protected final GovCS.ResultObject signHash(
            CardChannel channel,
            OCFCertificateInfo info,
            byte[] hashValue,
            String hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException, OperationCancelledException {

        // prepare hash
        ResponseAPDU res = null;
        CommandAPDU cmd = null;
        /* Hash Computation */
        byte[] buffer = new byte[8 + hashValue.length];
        buffer[0] = 0x00; // CLA
        buffer[1] = 0x2A; // INS
        buffer[2] = (byte) 0x90; // P1
        buffer[3] = (byte) 0xA0; // P2
        buffer[4] = (byte) (hashValue.length + 2); // Lc
        buffer[5] = (byte) 0x90; // Tag (hash enter/Compute)
        buffer[6] = (byte) hashValue.length; // length
        System.arraycopy(hashValue, 0, buffer, 7, hashValue.length);
        buffer[8 + hashValue.length - 1] = (byte) hashValue.length; // Le
        cmd = new CommandAPDU(buffer);
        LOG.debug("PUT HASH CMD : "
                + HexString.hexify(cmd.getBuffer(), false));

        // Sent directly on the channel, so the debug lines below are this method's own logging.
        res = channel.sendCommandAPDU(cmd);

        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        LOG.debug("PUT HASH RES  : "
                + HexString.hexify(res.getBuffer(), false));

        // Both 9000 and any 61xx status are accepted; every other status ends signing with an
        // exception.
        if (res.sw() != NO_ERROR && (res.sw() & 0xFF00) != 0x6100) {
            throw new ResponseCodeException("PUT HASH returned status " + Integer.toHexString(res.sw()));
        }

        // sign hash
        GovCS.ResultObject ro = super.signHash(channel, info, null, hashAlgorithm, algorithmParameters);

        // A null result from the base class starts the collection with an empty array.
        byte[] completeData = ro.getResultData() != null ? (byte[]) ro.getResultData() : new byte[0];
        // Loops while the status word is a 0x61xx "more data" status; 0x9000 and error statuses
        // end it. Each pass appends the data to what was collected so far.
        while ((ro.getResultCode() & 0xFF00) == 0x6100) {
            // Case 2 command with Le 00, which asks for up to 256 bytes of the pending response
            // data.
            cmd = new CommandAPDU(HexUtil.parse("00 c0 00 00 00"));
            LOG.debug("GET DATA CMD : "
                    + HexString.hexify(cmd.getBuffer(), false));
            res = channel.sendCommandAPDU(cmd);

            // The new ResultObject carries all data collected so far and the latest status word,
            // which the loop condition tests next.
            completeData = ByteUtil.combine(completeData, res.data());
            ro = new ResultObject();
            ro.setResultData(completeData);
            ro.setResultCode(res.sw());
        }
        LOG.debug("signature:\n" + HexUtil.dump(
                completeData));

        // If no 61xx status occurred, this is the base class result unchanged.
        return ro;
    }

    /**
     * Erzeugt den {@link AlgorithmProvider} mit den RSA-PSS- bzw. RSA-PKCS#1-Signaturalgorithmen
     * der übergebenen KeySigAlgRef-Objekte.
     *
     * @param keySigAlgRefs List of KeySigAlgRef Objects
     * @return AlgorithmProvider Algorithmen für eine Liste des KeySigAlgRef Objekts
     */
    private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignature(List<KeySigAlgRef> keySigAlgRefs) {
        Iterator<KeySigAlgRef> iterator = keySigAlgRefs.iterator();
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

        while (iterator.hasNext()) {
            KeySigAlgRef keySigAlgRef = iterator.next();

            try {
                if (KEYSIGALGREF_TYPE_PSS.equals(keySigAlgRef.type)) {

                    listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
                            keySigAlgRef.digestAlgorithms, keySigAlgRef.digestInfoUsages, keySigAlgRef.algorithmIDs, keySigAlgRef.usageAlgorithms));
                } else {

                    listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
                            keySigAlgRef.digestAlgorithms, keySigAlgRef.digestInfoUsages, keySigAlgRef.algorithmIDs, keySigAlgRef.usageAlgorithms));
                }
            } catch (Exception e) {
                LOG.debug(e);
            }
        }

        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    /**
     * Builds the signing application with its certificate file, signing key and local PIN. The
     * object IDs are fixed and cross-referenced, so the certificate info, file, key and PIN must
     * all use the same idOfFile01, idOfKey01 and idOfPin01.
     */
    private CardApplication createIDPrimeApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication) {
        long idOfApplicationIDPrime = 1000001L;

        long idOfFile01 = 3000001L;

        long idOfKey01 = 4000001L;
        long idOfPin01 = 2000002L;

        // application IDPrime objects
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, AID_IDPRIME);
        FileEntry fileEntryIDPrime = new FileEntry(dirRef, dirRef);

        // create certificate objects
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, fidCertificate);
        // The certificate file is a child of the application entry, selected by short file ID
        // under the application AID.
        FileEntry fileEntry01 = new FileEntry(dirRef, cerRef01);
        // Links the certificate to its card, PIN, file and key by the IDs declared above, as a
        // user signature certificate.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, null);
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerQES", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT
                .getType(), fileEntry01, idOfCard, idOfApplicationIDPrime, terminal.getID(), slotID, this, CardObjectRegistryImpl
                        .getInstance(), idOfKey01);

        // create key objects
        KeySigAlgRef keySigAlgRef = keySigAlgRefs.get(0);
        // Key type flags are combined bitwise from four signature types.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, keySigAlgRef.name, idOfKey01,
                TypedType.TypedTypeEnum.BIT
                        .combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE
                                .getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE
                                        .getType() }),
                fileEntry01, idOfCard, idOfApplicationIDPrime, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
                info01, idOfFile01, idOfPin01, keySigAlgRef.keyID);

        // create signature pin objects
        PinRef pinRef = pinRefs.stream().filter(p -> p.local).findFirst().orElseThrow(() -> new IllegalArgumentException("no signature pin defined"));
        // Takes the first local PIN, the Token-PIN in the table from initialize.
        byte pinID01 = pinRef.pinId;
        // The local PIN protects exactly one key, the signing key.
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, pinRef.name,
                idOfPin01, CardPin.CardPinTypeEnum.PIN
                        .getType(),
                fileEntryIDPrime, idOfCard, idOfApplicationIDPrime, terminal.getID(), slotID, this, CardObjectRegistryImpl
                        .getInstance(),
                pinID01, new long[] { idOfKey01 });

        // IDPrime objects
        CardObjectManager managerIDPrime = new CardObjectManagerImpl(idOfApplicationIDPrime);

        // The application has its own ID and the master file application as parent.
        CardApplication applicationIDPrime = new CardApplicationImpl("IDPrime", idOfApplicationIDPrime, TypedType.TypedTypeEnum.BIT
                .combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.QUALIFIED_SIGNATURE
                        .getType() }), fileEntryIDPrime, managerIDPrime, idOfCard, idOfMFApplication, terminal
                                .getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // The provider is built from every key scheme entry, so the one key object offers both PSS
        // and PKCS#1 variants.
        key01.setAlgorithmProvider(createDefaultAlgorithmProviderSignature(keySigAlgRefs));

        applicationIDPrime.putFile(file01);
        applicationIDPrime.putKey(key01);
        applicationIDPrime.putPin(pin01);
        return applicationIDPrime;
    }

    /**
     * Reads a transparent file in 256-byte blocks, putting the offset high byte in P1 and the low
     * byte in P2. For a length of 600, full blocks are read at offsets 0 and 256 with Le 0, then a
     * final read at offset 512 (P1 02, P2 00) with Le 88.
     */
    private byte[] readBinaryFile(CardChannel channel, Integer length) throws InvalidCardChannelException, CardTerminalException {
        CommandAPDU readBinaryCmd;
        int offset = 0;
        // Without a length, Integer.MAX_VALUE is used, so the loop runs until a block comes back
        // shorter than 256 bytes or a read fails.
        int bytesToRead = Objects.nonNull(length) ? length.intValue() : Integer.MAX_VALUE;

        boolean readContinue = true;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            // read complete blocks
            while (offset < bytesToRead - (bytesToRead % MAXIMUM_CHUNK_SIZE)) {
                readBinaryCmd = new GISOCommandAPDU(false, Byte.valueOf((byte) 0x00), Byte
                        .valueOf((byte) 0xB0), Byte.valueOf((byte) (offset / MAXIMUM_CHUNK_SIZE)), Byte
                                .valueOf((byte) (offset % MAXIMUM_CHUNK_SIZE)), Integer.valueOf(0));
                ResponseAPDU readBinaryResponse = sendCommand(channel, "READ BINARY", readBinaryCmd);
                // The offset moves on before the response is checked; on a failure the loop exits
                // anyway.
                offset += MAXIMUM_CHUNK_SIZE;

                // Any status other than 9000, or an empty response, stops reading without an
                // error; the bytes read so far are returned.
                if (NO_ERROR == readBinaryResponse.sw() && readBinaryResponse.data() != null && readBinaryResponse.data().length > 0) {
                    byte[] chunk = readBinaryResponse.data();
                    baos.write(chunk);
                    // A short block marks the end of the file, so no final read is sent.
                    if (chunk.length != MAXIMUM_CHUNK_SIZE) {
                        readContinue = false;
                        break;
                    }
                } else {
                    readContinue = false;
                    break;
                }
            }

            // read final block
            if (readContinue) {
                // Le is bytesToRead % 256. When the length is a multiple of 256 this is 0, which under
                // short encoding asks for up to 256 more bytes.
                readBinaryCmd = new GISOCommandAPDU(false, Byte.valueOf((byte) 0x00), Byte
                        .valueOf((byte) 0xB0), Byte.valueOf((byte) (offset / MAXIMUM_CHUNK_SIZE)), Byte
                                .valueOf((byte) (offset % MAXIMUM_CHUNK_SIZE)), Integer.valueOf(bytesToRead % MAXIMUM_CHUNK_SIZE));
                ResponseAPDU readBinaryResponse = sendCommand(channel, "READ BINARY", readBinaryCmd);
                // A failed final read is ignored and the data from the full blocks is still
                // returned.
                if (NO_ERROR == readBinaryResponse.sw() && readBinaryResponse.data() != null && readBinaryResponse.data().length > 0) {
                    baos.write(readBinaryResponse.data());
                }
            }

            byte[] result = baos.toByteArray();
            LOG.debug("read bytes: " + result.length);
            return result;
        } catch (IOException e) {
            // IOExceptions from the byte stream are rethrown as CardTerminalException with the
            // original as cause.
            throw toCardTerminalException(e);
        }
    }

    /**
     * Sends a SELECT with the given P1 and P2. With P2 0C no Le is sent; any other P2 adds Le 0 so
     * the card may return file control information. Spaces in the identifier are removed before
     * parsing.
     */
    private ResponseAPDU selectFile(
            CardChannel channel,
            byte p1,
            byte p2,
            String hexFIDorAID)
            throws InvalidCardChannelException, CardTerminalException {
        CommandAPDU selectCmd = new GISOCommandAPDU(false, Byte.valueOf((byte) 0x00), Byte.valueOf((byte) 0xA4), Byte
                .valueOf(p1), Byte.valueOf(p2), HexUtil.parse(hexFIDorAID.replace(" ", "")),
                0x0C == p2 ? null : Integer.valueOf(0));
        return sendCommand(channel, "SELECT", selectCmd);
    }

    private ResponseAPDU sendCommand(CardChannel channel, String desc, CommandAPDU cmd) throws CardTerminalException {
        // Logging happens only for a non-blank description; callers passing null handle their own
        // logging.
        boolean doLog = Objects.nonNull(desc) && !desc.isBlank();
        if (doLog) {
            LOG.debug(desc + " CMD: " + HexUtil.hexify(cmd
                .getBytes()) + "\n");
        }
        ResponseAPDU resp = channel.sendCommandAPDU(cmd);
        if (doLog) {
            LOG.debug(desc + " RSP:\n" + HexUtil.dump(resp
                .getBytes()) + "\n");
        }
        return resp;
    }

    /**
     * transforms an exception into a card terminal exception
     *
     * @param e exception
     *
     * @return transformed exception
     */
    private CardTerminalException toCardTerminalException(Exception e) {
        // The message and the original exception as cause are both kept.
        CardTerminalException cte = new CardTerminalException(e.getMessage());
        cte.initCause(e);
        return cte;
    }

    @Override
    protected boolean historicalsEquals(byte[] historicals) {
        // Null historicals never match; otherwise the bytes must equal the decoded
        // historicalsString exactly.
        return Objects.nonNull(historicals) && Arrays.equals(historicals, getHistoricals());
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    protected byte[] getHistoricals() {
        // decode hex string to byte array
        return (new HexBinaryAdapter()).unmarshal(this.historicalsString);
    }

    /**
     * Only the type, display name and historicals are fixed here; the PIN and key tables stay null
     * until initialize runs.
     */
    protected Sign8Base(Card.CardTypeEnum cardType, String displayName, String historicalsString) {
        this.cardType = cardType.getType();
        this.displayName = displayName;
        this.historicalsString = historicalsString;
    }

}
