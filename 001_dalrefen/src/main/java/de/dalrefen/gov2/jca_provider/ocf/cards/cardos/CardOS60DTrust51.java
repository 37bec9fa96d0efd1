/*
 * Models one CardOS 6.0 card profile for the provider and adapts how signing, PIN handling and
 * card reset behave for it. createCardInt builds a fixed object tree for each inserted card: a
 * master-file application holding one PIN and three applications, one with certificate-chain
 * files, one qualified-signature application and one authentication application, each with its own
 * certificate, PIN and key. Objects find each other through hard-coded numeric ids, such as the
 * PIN-to-key arrays and the pin, file and key ids in OCFCertificateInfo, so these ids must stay
 * consistent. Constructor flags drive the staple-sign, multi-sign and issuer-read answers. The
 * command overrides build the APDUs that the inherited signing flow sends, and the two reset
 * methods send the same fixed four-byte command.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.ChannelState;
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

import java.security.AlgorithmParameters;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardOS60DTrust51 extends CardOS60 {

    /**
     * Minimum and maximum PIN length at initialisation share this value, so an initial PIN must be
     * exactly six characters long.
     */
    private static final Integer INIT_LENGTH = 6;
    
    private final static Log LOG = LogFactory.getLog(CardOS60DTrust51.class);

    private final String displayName;
    
    /**
     * Holds the constructor's issuerConstant argument and is returned by getIssuerConstant.
     */
    private final String tokenLabel;
    
    /**
     * When true, getStapleSignCounter reports a fixed 100 instead of the shared maximum.
     */
    private final boolean stapleSign;

    private final boolean multiSign;
    
    private final boolean issuerReadRequired;

    /**
     * Delegates with isRsa set to false, so this profile uses the EC algorithm providers and the
     * EC branches of the hash-list and decrypt logic.
     */
    public CardOS60DTrust51(String displayName, String issuerConstant, boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        this(displayName, issuerConstant, stapleSign, multiSign, cardType, issuerReadRequired, false);
    }
    
    public CardOS60DTrust51(String displayName, String issuerConstant, boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType, boolean issuerReadRequired, boolean isRsa) {
        super(cardType, isRsa);
        this.displayName = displayName;
        this.tokenLabel = issuerConstant;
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
        // Staple signing is on if the constructor enabled it or if GovCS reports it for this card,
        // so it can be true even when the stapleSign field is false.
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

    /**
     * Three cases: with stapleSign true the result is 100. With the flag false but GovCS enabling
     * staple signing, it is MAXIMUM_COUNT_OF_STAPLE_SIGNATURES. Otherwise it is null, meaning no
     * staple-sign counter.
     */
    @Override
    public final Integer getStapleSignCounter() {
        final Integer result;
        if (stapleSign) {
            result = 100;
        } else if (isStapleSign()) {
            result = MAXIMUM_COUNT_OF_STAPLE_SIGNATURES;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    protected Card createCardInt(final Terminal terminal, final int pSlotID) {
        // Only the card id comes from the registry and is new on each call. All application, PIN,
        // file and key ids below are the same constants for every card built here.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // Create File MF
        long idOfMFApplication = 1000000;
        // The MF entry uses the same reference for both FileEntry arguments, and the global PIN
        // and the MF application share this entry.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // Create Pin
        long idOfPin = 2000001;
        byte pinID = 2;
        // The global PIN lists key id 4000002, which createESignApp assigns to the authentication
        // key, so this PIN unlocks that key as well as the application's own PIN.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
            idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000002});

        // Create App Certs
        CardApplication applicationCerts = createCertsApp(terminal, pSlotID, idOfCard, idOfMFApplication);

        // Create App QSign
        CardApplication applicationQSign = createQSignApp(terminal, pSlotID, idOfCard, idOfMFApplication);

        // Create App ESign
        CardApplication applicationESign = createESignApp(terminal, pSlotID, idOfCard, idOfMFApplication);

        // Put Appliations AND Pin into MFObjectManager
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationCerts);
        mfManager.putApplication(applicationQSign);
        mfManager.putApplication(applicationESign);
        // Applications and the global PIN are registered in the MF manager before the MF
        // application wraps it, so the tree is complete once the card object is created.
        mfManager.putPin(pin);

        // create MFApplication with dedicated ObjectManager
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
            fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // The card label joins the display name and the new id, for example a display name "Card"
        // and id 7 give "Card-7".
        Card card = new CardImpl(getDisplayName() + "-" + idOfCard, idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication, terminal.getID(),
            pSlotID, this, CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds an application that holds four transparent certificate files, a root and a CA
     * certificate for the signature chain and the same pair for the authentication chain. None of
     * them is bound to a PIN or key, since their pin and key ids are -1.
     */
    private CardApplication createCertsApp(final Terminal terminal, final int pSlotID, final long idOfCard, final long idOfMFApplication) {
        // Create certs App
        long idOfApplication = 1000001;
        long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfFile03 = 3000003;
        long idOfFile04 = 3000004;

        FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030203");
        FileReference refSigCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030202");
        FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA, refSigCerRCA);
        FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA, refSigCerCA);
        // ROOT and CA mark the chain position. Each info records only its own file id, which must
        // match the id given to the CardFileImpl below.
        OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard, -1, idOfFile01, -1, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard, -1, idOfFile02, -1, OCFCertificateInfo.ChainEntry.CA, null, null);
        CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigRCA", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntrySigCerRCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoSigCerRCA);
        CardFile fileSigCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntrySigCerCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoSigCerCA);
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // This application reuses the signature root certificate's file entry as its own entry,
        // because it has no separate directory reference.
        CardApplication applicationApp = new CardApplicationImpl("0103", idOfApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
            fileEntrySigCerRCA, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileSigCerRCA);
        applicationApp.putFile(fileSigCerCA);

        FileReference refAutCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030206");
        FileReference refAutCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030205");
        FileEntry fileEntryAutCerRCA = new FileEntry(refAutCerRCA, refAutCerRCA);
        FileEntry fileEntryAutCerCA = new FileEntry(refAutCerCA, refAutCerCA);
        OCFCertificateInfo infoAutCerRCA = new OCFCertificateInfo(idOfCard, -1, idOfFile03, -1, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo infoAutCerCA = new OCFCertificateInfo(idOfCard, -1, idOfFile04, -1, OCFCertificateInfo.ChainEntry.CA, null, null);
        CardFile fileAutCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerAutRCA", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntryAutCerRCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoAutCerRCA);
        CardFile fileAutCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerAutCA", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntryAutCerCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoAutCerCA);

        applicationApp.putFile(fileAutCerRCA);
        applicationApp.putFile(fileAutCerCA);
        return applicationApp;
    }

    /**
     * Builds the qualified-signature application. Its application directory is selected by name,
     * and its certificate file is selected by absolute path. The certificate info ties together
     * PIN 2000002, file 3000005 and key 4000001, so the file, PIN and key built here all point at
     * each other.
     */
    protected CardApplication createQSignApp(final Terminal terminal, final int pSlotID, final long idOfCard, final long idOfMFApplication) {
        // Create Sign App
        long idOfApplication = 1000002;
        long idOfFile01 = 3000005;
        long idOfPin01 = 2000002;
        long idOfKey01 = 4000001;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030201");

        // The entry pairs the application's name reference with the certificate path, and the
        // certificate, PIN and key all share it.
        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        // Cert File
        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer,
            idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);

        // Pin
        byte pinID = (byte) 0x87;
        // The PIN lists only the signature key's id, so verifying it authorises that key and not
        // the authentication key.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "QES Signature PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryCer, idOfCard,
            idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});

        // Key
        KeyID k01 = new KeyID("0c");
        // The key combines four type bits, so it serves as the default signature key, a signature
        // key, and the default qualified and European qualified signature key.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "QES SignatureKey", idOfKey01,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                // Stelle zum setzen des Default QES Key
                CardKey.CardKeyTypeEnum.DEFAULT_QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType()}),
            fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPin01,
            k01);

        // isRsa picks the algorithm provider. The EC branch passes SHA384 and a fixed parameter,
        // and the same pair appears for the authentication key.
        if (isRsa) {
            key01.setAlgorithmProvider(CardOS60Util.createDefaultRSAAlgorithmProviderSignature());
        } else {
            key01.setAlgorithmProvider(CardOS60Util.createDefaultECAlgorithmProviderSignature("SHA384", "22"));
        }

        // Application
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("0101", idOfApplication,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntryCer, managerApp, idOfCard,
            idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    /**
     * Builds the authentication application in the same shape as the signature one, with PIN
     * 2000003, file 3000006 and key 4000002. Key 4000002 is also listed by the global MF PIN.
     */
    protected CardApplication createESignApp(final Terminal terminal, final int pSlotID, final long idOfCard, final long idOfMFApplication) {
        // Create ESign App
        long idOfApplication = 1000003;
        long idOfFile01 = 3000006;
        long idOfPin01 = 2000003;
        long idOfKey01 = 4000002;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "A0 00 00 01 67 45 53 49 47 4e");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030204");

        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        // Cert File
        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);

        // Pin
        byte pinID = (byte) 0x91;
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentication PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});

        // Key
        KeyID k01 = new KeyID("0c");
        // Despite its label, this key has decryption, encryption and authentication types, both
        // default and plain, and no signature type.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}),
                fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPin01,
            k01);

        if (isRsa) {
            key01.setAlgorithmProvider(CardOS60Util.createDefaultRSAAlgorithmProviderDecryptionEncryptionAuthentication());
        } else {
            key01.setAlgorithmProvider(CardOS60Util.createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication("SHA384", "22"));
        }

        // Application
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("0102", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntryCer, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo info) {
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo info) {
        return INIT_LENGTH;
    }

    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo info) {
        return -1;
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo info) {
        return -1;
    }

    /**
     * Regular PIN length is allowed from 6 up to 12, while initialisation allows only 6.
     */
    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    /**
     * Builds a new list on each call with SHA384 first. RSA cards get three names (SHA384, SHA256,
     * SHA512), and EC cards get two (SHA384, SHA3-384).
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        List<String> c = new ArrayList<>();
        c.add("SHA384");
        if (isRsa) {
            c.add("SHA256");
            c.add("SHA512");
        } else {
            c.add("SHA3-384");
        }
        return c;
    }

    @Override
    protected final CommandAPDU createMSECommand(final CardChannel channel, final OCFCertificateInfo info, final int type, final String hashAlgorithm, final AlgorithmParameters algorithmParameters) throws CardTerminalException, ResponseCodeException {
        // Default security environment byte, used whenever no usable one-byte algorithm id is
        // found.
        byte se = HexUtil.parse("01")[0];
        switch (type) {
            // Sign and authenticate share one path, and both take the algorithm id from the
            // sign/authenticate parameter spec.
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                try {
                    CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                    byte[] algorithmID = parameterSpec.getAlgorithmID();
                    // Only an id of exactly one byte replaces the default. For example {0x13}
                    // gives a command with 0x13, while null or a two-byte id keeps 0x01.
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    }
                } catch (InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            case SE_DECRYPT:
                try {
                    byte[] algorithmID = null;
                    // RSA decryption reads the id from the RSA decrypt spec, with a null check on
                    // the spec. EC decryption always uses the fixed byte 39, so the spec is not
                    // read.
                    if (isRsa) {
                        CardExecutionDecryptRSAParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
                        if(parameterSpec != null){
                            algorithmID = parameterSpec.getAlgorithmID();
                        }
                    } else {
                        algorithmID = HexUtil.parse("39");
                    }
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    }
                } catch (InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            default:
                // Any other environment type falls back to the parent CardOS 6.0 behaviour.
                return super.createMSECommand(channel, info, type, hashAlgorithm, algorithmParameters);
        }
    }

    @Override
    protected final CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
        // The hash must be present and at least 20 bytes. A 48-byte SHA-384 hash gives the fixed
        // command with the hash as data, while null or a 16-byte value throws
        // UnsupportedOperationException.
        if (hashValue != null && hashValue.length >= 20) {
            return new GISOCommandAPDU(true, Byte.valueOf((byte) 0x00), Byte.valueOf((byte) 0x2a), Byte.valueOf((byte) 0x9e), Byte.valueOf((byte) 0x9a), hashValue, Integer.valueOf(384));
        } else {
            throw new UnsupportedOperationException("something went wrong");
        }
    }

    @Override
    protected final GovCS.ResultObject authentify(CardChannel channel, OCFCertificateInfo info, byte[] hashValue, String hashAlgorithm, final AlgorithmParameters algorithmParameters) throws CardTerminalException, ResponseCodeException, OperationCancelledException {
        // Authentication on this profile runs the same path as signing, including the
        // security-environment step for SE_AUTHENTIFY above.
        return signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
    }

    /**
     * Works on a channel the caller already holds. It selects the master file first, then sends
     * the fixed command and logs both the command and the response in hex.
     */
    @Override
    protected void resetCard(CardChannel channel) {
        try {
            LOG.debug("reset of card");
            selectMasterFile(channel);
            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            ResponseAPDU r = sendCommandAPDU(channel, c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");
            // The sign counter is reset only if the channel has state, so later signatures on this
            // channel count from the reset.
            ChannelState channelState = getChannelState(channel);
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Exception t) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }    
    }

    /**
     * Resets the card over a newly obtained channel.
     */
    @Override
    public synchronized void reset() {
        // With no card present nothing is sent and no channel is opened.
        if (!super.isCardPresent()) {
            return;
        }
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            // A fresh channel is obtained here rather than reusing a caller's channel, and
            // synchronized stops two resets on this object from overlapping.
            CardChannel channel = cardChannelManager.init(this);
            sendCommandAPDU(channel, new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
            // Clears the channel's state after the command. Unlike resetCard, this path does not
            // select the master file first.
            channel.setState(null);
        } catch (Exception e) {
            LOG.debug("reset failed: " + e.getMessage());
        } finally {
            // The manager is destroyed in finally, so the channel is released even when init or
            // sending fails.
            cardChannelManager.destroy();
        }
    }

}
