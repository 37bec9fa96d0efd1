/*
 * Models a specific signature card for the provider. It builds the card's object tree, supplies
 * its PIN rules and hash list, and builds the commands it needs for signing, authentication and
 * decryption. createCardInt assembles a master-file application that holds one card-level PIN and
 * three child applications: certificate storage, qualified signature, and
 * authentication/decryption. All objects are tied together by fixed numeric IDs. The inherited
 * isRsa flag selects the RSA or EC algorithm providers, the offered hash names and the decrypt
 * algorithm ID. resetCard and reset send the same four-byte command, and both methods swallow
 * every failure.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ByteUtil;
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
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardOS54DTrust41 extends CardOS54 {

    /**
     * Serves as both the minimum and the maximum initial PIN length, so an initial PIN must be
     * exactly 6 digits long.
     */
    private static final Integer INIT_LENGTH = 6;

    private static final Log LOG = LogFactory
            .getLog(de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS54DTrust41.class);

    /**
     * Used as the prefix of every card name built in createCardInt, for example "name-17" for card
     * ID 17.
     */
    private final String displayName;
    /**
     * Holds the issuerConstant constructor argument and is returned by getIssuerConstant.
     */
    private final String tokenLabel;
    /**
     * When true, staple signing is forced on and the staple counter is fixed at 100, whatever
     * GovCS reports.
     */
    private final boolean stapleSign;
    private final boolean multiSign;
    private final boolean issuerReadRequired;

    public CardOS54DTrust41(final String displayName, final String issuerConstant,
                            final boolean stapleSign, final boolean multiSign, final Card.CardTypeEnum cardType,
                            final boolean issuerReadRequired) {
        // Delegates with isRsa set to false, so cards built this way get EC algorithm providers,
        // EC hash names and the fixed EC decrypt algorithm ID.
        this(displayName, issuerConstant, stapleSign, multiSign, cardType, issuerReadRequired, false);
    }

    public CardOS54DTrust41(final String displayName, final String issuerConstant,
                            final boolean stapleSign, final boolean multiSign, final Card.CardTypeEnum cardType,
                            final boolean issuerReadRequired, final boolean isRsa) {
        super(cardType, isRsa);
        this.displayName = displayName;
        this.tokenLabel = issuerConstant;
        this.stapleSign = stapleSign;
        this.multiSign = multiSign;
        this.issuerReadRequired = issuerReadRequired;
    }

    @Override
    public final String getDisplayName() {
        return this.displayName;
    }

    @Override
    public final boolean isMultiSign() {
        return this.multiSign;
    }

    @Override
    public boolean isStapleSign() {
        // True if the constructor flag is set; otherwise GovCS decides for this card.
        return this.stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        return this.issuerReadRequired;
    }

    @Override
    protected String getIssuerConstant() {
        return this.tokenLabel;
    }

    @Override
    public final Integer getStapleSignCounter() {
        // With the flag set, the result is always 100. Otherwise the flag is false, so the
        // card-side check reduces to GovCS alone: it yields MAXIMUM_COUNT_OF_STAPLE_SIGNATURES or
        // null.
        return this.stapleSign ? Integer.valueOf(100) :
                getStapleSignCounterCard();
    }

    private final Integer getStapleSignCounterCard() {
        // Returns null when staple signing is off, so callers of getStapleSignCounter must handle
        // a null counter.
        return isStapleSign() ?
                MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }

    @Override
    protected Card createCardInt(final Terminal terminal, final int pSlotID) {
        // Only the card ID comes from the registry. Every other ID in the tree is a fixed
        // constant: applications 1000000–1000003, PINs 2000001–2000002, files 3000001–3000006 and
        // keys 4000001–4000002. These IDs are unique within one card only.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        final long idOfMFApplication = 1000000;
        final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // This PIN ID is also passed to createESignApp as the cardholder PIN. That makes it the
        // PIN guarding the authentication key and certificate there.
        final long idOfPin = 2000001;

        final byte pinID = 3;
        // Lists key 4000002 as the only key it unlocks. That is the key created in createESignApp,
        // so the two literals must change together.
        final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] {4000002});

        final CardApplication applicationCerts = createCertsApp(terminal, pSlotID, idOfCard, idOfMFApplication);
        final CardApplication applicationQSign = createQSignApp(terminal, pSlotID, idOfCard, idOfMFApplication);
        final CardApplication applicationESign = createESignApp(terminal, pSlotID, idOfCard, idOfMFApplication, idOfPin);

        // Owns the three child applications and the card-level PIN. The master-file application
        // below wraps this manager, which makes them reachable from the card root.
        final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationCerts);
        mfManager.putApplication(applicationQSign);
        mfManager.putApplication(applicationESign);
        mfManager.putPin(pin);
        final CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // Card name is the display name plus the registry ID, so two cards of the same type still
        // get distinct names.
        return new CardImpl(getDisplayName() + "-" + idOfCard, idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
    }

    /**
     * Builds an application holding four transparent certificate files: root and CA certificates
     * for both the signature chain and the authentication chain. Each uses -1L for PIN and key, so
     * none is bound to a PIN or key.
     */
    private CardApplication createCertsApp(final Terminal terminal, final int pSlotID, final long idOfCard, final long idOfMFApplication) {
        final long idOfApplication = 1000001;
        final long idOfFile01 = 3000001;
        final long idOfFile02 = 3000002;
        final long idOfFile03 = 3000003;
        final long idOfFile04 = 3000004;

        final FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030203");
        final FileReference refSigCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030202");
        final FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA, refSigCerRCA);
        final FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA, refSigCerCA);

        // ROOT marks the top of the signature chain. The user certificate for this chain is the
        // file created in createQSignApp.
        final OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile01, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        final OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);

        final CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigRCA", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntrySigCerRCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigCerRCA);
        final CardFile fileSigCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntrySigCerCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigCerCA);

        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application reuses the root signature certificate's file entry. All four absolute
        // paths share the "0103" prefix that names this application.
        final CardApplication applicationApp = new CardApplicationImpl("0103", idOfApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntrySigCerRCA, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileSigCerRCA);
        applicationApp.putFile(fileSigCerCA);

        final FileReference refAutCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030206");
        final FileReference refAutCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030205");
        final FileEntry fileEntryAutCerRCA = new FileEntry(refAutCerRCA, refAutCerRCA);
        final FileEntry fileEntryAutCerCA = new FileEntry(refAutCerCA, refAutCerCA);
        // Second chain, for authentication. Its user certificate is the file created in
        // createESignApp with ID 3000006.
        final OCFCertificateInfo infoAutCerRCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        final OCFCertificateInfo infoAutCerCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile04, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);

        final CardFile fileAutCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerAutRCA", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryAutCerRCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoAutCerRCA);
        final CardFile fileAutCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerAutCA", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryAutCerCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoAutCerCA);

        applicationApp.putFile(fileAutCerRCA);
        applicationApp.putFile(fileAutCerCA);

        return applicationApp;
    }

    /**
     * Builds the qualified-signature application: one certificate file, its own signature PIN and
     * one signing key. The PIN, key and certificate info reference each other through idOfPin01,
     * idOfKey01 and idOfFile01.
     */
    protected CardApplication createQSignApp(final Terminal terminal, final int pSlotID, final long idOfCard, final long idOfMFApplication) {
        final long idOfApplication = 1000002;
        final long idOfFile01 = 3000005;
        final long idOfPin01 = 2000002;
        final long idOfKey01 = 4000001;

        final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01");
        final FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030201");
        // The application is selected by name, and the certificate by absolute path. Both
        // references are carried in the one entry shared by the file, PIN, key and application.
        final FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);
        final OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        final CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);
        // The cast is needed because 0x87 exceeds the signed byte range. The stored value is
        // negative, but its bit pattern is 0x87.
        final byte pinID = (byte) 0x87;
        final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "QES Signature PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] {idOfKey01});

        final KeyID k01 = new KeyID("0c");
        // The four type flags are OR-combined into one bitmask type, so the key matches lookups
        // for default, plain and qualified signature.
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "QES SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.DEFAULT_QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType()}), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPin01, k01);
        // Picks the signature algorithm provider by key family. Without a provider, the key has no
        // algorithms to offer.
        if (isRsa) {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultRSAAlgorithmProviderSignature());
        } else {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultECAlgorithmProviderSignature());
        }
        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        final CardApplication applicationApp = new CardApplicationImpl("0101", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntryCer, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    /**
     * Builds the authentication/decryption application. Unlike createQSignApp it creates no PIN of
     * its own: the key and certificate reference idOfPinCH, which is the card-level PIN from
     * createCardInt.
     */
    protected CardApplication createESignApp(final Terminal terminal, final int pSlotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000003;
        final long idOfFile01 = 3000006;
        final long idOfKey01 = 4000002;

        final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "A0 00 00 01 67 45 53 49 47 4e");
        final FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030204");
        final FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);
        final OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        final CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);
        // Uses the same key reference "0c" as the signing key. The two keys are told apart by the
        // application selected through their file entries.
        final KeyID k01 = new KeyID("0c");
        // Combines six decryption, encryption and authentication types into one bitmask, so this
        // key serves all three uses.
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPinCH, k01);
        if (this.isRsa) {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultRSAAlgorithmProviderDecryptionEncryptionAuthentication());
        } else {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication());
        }
        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        final CardApplication applicationApp = new CardApplicationImpl("0102", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntryCer, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileCer);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    @Override
    public final Integer getMaxPINLengthInit(final OCFCertificateInfo info) {
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(final OCFCertificateInfo info) {
        return INIT_LENGTH;
    }

    /**
     * The constant -1 is returned for every certificate, whatever info holds.
     */
    @Override
    public final int getPasswordBlockLength(final OCFCertificateInfo info) {
        return -1;
    }

    @Override
    public final PinEncoder getPinEncoder(final OCFCertificateInfo info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(final OCFCertificateInfo info) {
        // -1 cast to byte is the bit pattern 0xFF. Like the other PIN getters, it ignores info.
        return (byte) -1;
    }

    @Override
    public final int getMinPINLength(final OCFCertificateInfo info) {
        // Regular PIN changes accept 6 to 12 characters, while the initial PIN is fixed at
        // INIT_LENGTH.
        return 6;
    }

    @Override
    public final int getMaxPINLength(final OCFCertificateInfo info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo info) {
        final List<String> c = new ArrayList<String>();

        c.add("SHA256");
        if (this.isRsa) {
            c.add("SHA512");
            c.add("SHA384");
        } else {
            c.add("SHA3-256");
        }
        return c;
    }

    @Override
    protected final CommandAPDU createMSECommand(final CardChannel channel, final OCFCertificateInfo info,
                                                 final int type, final String hashAlgorithm,
                                                 final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {

        // Fallback environment byte, used whenever no usable one-byte algorithm ID is found.
        byte se = HexUtil.parse("01")[0]; // default

        switch(type) {
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                try {
                    // A one-byte algorithm ID becomes P2 of a reset-type environment command. A
                    // longer ID instead becomes the data of a compute-signature command. A null or
                    // empty ID, or parameters that cannot give this spec, fall through to the 0x01
                    // default.
                    final CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                    final byte[] algorithmID = parameterSpec.getAlgorithmID();
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    } else if (algorithmID != null && algorithmID.length > 1) {
                        // algorithm ID bytes followed by the key reference
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, ByteUtil.combine(algorithmID, HexUtil.parse("8401" + HexUtil.hexify(info.getKeyID().getID()))));
                    }
                } catch (final InvalidParameterSpecException e) {
                    // The failure is only logged at debug level. Control then reaches the default
                    // command below, so a bad spec never aborts the operation.
                    LOG.debug(e);
                }

                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);

            case SE_DECRYPT:
                try {
                    byte[] algorithmID = null;

                    // RSA cards take the algorithm ID from the decrypt spec. A null spec leaves it
                    // null, and the 0x01 default then applies. EC cards always use a fixed
                    // one-byte ID.
                    if (this.isRsa) {
                        final CardExecutionDecryptRSAParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);

                        if (parameterSpec != null) {
                            algorithmID = parameterSpec.getAlgorithmID();
                        }
                    } else {
                        algorithmID = HexUtil.parse("39");
                    }

                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    }
                } catch (final InvalidParameterSpecException e) {
                    LOG.debug(e);
                }

                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);

            default:
                // Any other operation type is built by the superclass.
                return super.createMSECommand(channel, info, type, hashAlgorithm, algorithmParameters);
        }
    }

    @Override
    protected final CommandAPDU createSignHashCommand(final byte[] hashValue, final AlgorithmParameters algorithmParameters) {
        // Null or hashes shorter than 20 bytes are rejected before any command is built. The
        // SHA-256 and longer hashes offered here pass this check.
        if (hashValue == null || hashValue.length < 20) {
            throw new UnsupportedOperationException("something went wrong");
        }

        // The hash bytes go unchanged into the command data. Only hashValue shapes the command;
        // algorithmParameters plays no part.
        return new GISOCommandAPDU(true, (byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, hashValue, 384);
    }

    @Override
    protected final GovCS.ResultObject authentify(final CardChannel channel, final OCFCertificateInfo info,
                                                  final byte[] hashValue, final String hashAlgorithm,
                                                  final AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
            CardTerminalException, ResponseCodeException, OperationCancelledException {
        // Authentication runs through the same signing path, so it uses this class's sign-hash
        // command and the ASN.1 header setting below.
        return signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        // Both flags are true, so signing and authentication treat the hash input the same way.
        return true;
    }

    @Override
    protected final boolean usesASN1HeaderWithSignHash() {
        return true;
    }

    @Override
    protected void resetCard(final CardChannel channel) {
        try {
            LOG.debug("reset of card");
            // Selects the master file first, so the following command is sent from the card root.
            selectMasterFile(channel);
            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            // The response is only logged and its status is never checked, so a refused command
            // still counts as done.
            ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");

            // The sign counter is cleared only if no exception occurred before this point. A
            // channel without state is skipped.
            ChannelState channelState = getChannelState(channel);
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Throwable t) {
            // Every Throwable, errors included, is logged and swallowed, so callers never learn
            // that a reset failed.
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    @Override
    public synchronized void reset() {
        if (!super.isCardPresent()) {
            return;
        }
        // Opens a fresh channel of its own instead of taking one from a caller. Unlike resetCard,
        // it does not select the master file first.
        final CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            final CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
            // Drops the whole channel state, including any sign counter, rather than resetting
            // just the counter as resetCard does.
            channel.setState(null);
        } catch (final Exception e) {
            LOG.debug("reset failed: " + e.getMessage());
        } finally {
            // Runs even when init or send fails, so the channel opened here is always released.
            cardChannelManager.destroy();
        }
    }

}
