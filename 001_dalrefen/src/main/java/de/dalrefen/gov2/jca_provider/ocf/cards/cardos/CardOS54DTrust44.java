/*
 * Models a CardOS 5.4 smart card as a tree of card objects (master file, a certificate application
 * and a qualified-signature application) and adapts the inherited CardOS54 command flow to this
 * card. createCardInt builds the object tree once per card, with every ID except the card ID fixed
 * in code, and createQSignApp links the signature PIN, key and user certificate to one another
 * through those IDs. When signing or authenticating, the inherited flow asks createMSECommand and
 * createSignHashCommand for the APDUs, and authentify reuses signHash. Both resetCard and reset
 * send the same four-byte command; resetCard also clears the channel's sign counter.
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

public class CardOS54DTrust44 extends CardOS54 {

    /**
     * Both the minimum and maximum PIN length at initialisation, so an initial PIN must be exactly
     * 6 digits.
     */
    private static final Integer INIT_LENGTH = 6;
    private static final Log LOG = LogFactory.getLog(CardOS54DTrust44.class);
    private final String displayName;
    private final String tokenLabel;
    private final boolean stapleSign;
    private final boolean multiSign;
    /**
     * Holds configuration passed to the constructor; none of these fields change afterwards.
     */
    private final boolean issuerReadRequired;

    public CardOS54DTrust44(String displayName,
            String issuerConstant,
            boolean stapleSign,
            boolean multiSign,
            Card.CardTypeEnum cardType,
            boolean issuerReadRequired) {
        // Delegates with isRsa false, so cards built this way get the EC signature provider and
        // the EC hash list.
        this(displayName, issuerConstant, stapleSign, multiSign, cardType, issuerReadRequired, false);
    }

    public CardOS54DTrust44(String displayName,
            String issuerConstant,
            boolean stapleSign,
            boolean multiSign,
            Card.CardTypeEnum cardType,
            boolean issuerReadRequired,
            boolean isRsa) {
        super(cardType, isRsa);
        this.displayName = displayName;
        // The issuer constant is kept under the name tokenLabel and is what getIssuerConstant
        // returns.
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
        // True if the constructor flag is set, or otherwise if GovCS decides this card supports
        // staple signing.
        return stapleSign
                || GovCS.isStapleSign(this);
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
    public final Integer getStapleSignCounter() {
        // A configured staple-sign card always reports 100. Otherwise the count comes from the
        // card-level check, which can still yield a value when GovCS reports staple signing.
        return stapleSign
                ? Integer.valueOf(100)
                : getStapleSignCounterCard();
    }

    private final Integer getStapleSignCounterCard() {
        // Reached only when the stapleSign field is false, so the result depends on GovCS alone:
        // its maximum constant if staple signing applies, else null (no counter).
        return isStapleSign()
                ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES
                : null;
    }

    @Override
    protected Card createCardInt(final Terminal terminal,
            final int pSlotID) {
        // Only the card ID is drawn from the registry. Every other ID below is a constant, so all
        // cards of this type share the same application, file, PIN and key IDs and are told apart
        // by idOfCard. In these methods the leading digit marks the kind: 1 for applications, 2
        // for PINs, 3 for files, 4 for keys.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        final long idOfMFApplication = 1_000000L;

        final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // Both child applications are built first because the MF's object manager must hold them
        // before the MF application is constructed.
        final CardApplication applicationCerts = createCertsApp(
                terminal,
                pSlotID,
                idOfCard,
                idOfMFApplication);

        final CardApplication applicationQSign = createQSignApp(terminal,
                pSlotID,
                idOfCard,
                idOfMFApplication);

        final CardObjectManager mfManager = new CardObjectManagerImpl(
                idOfMFApplication);
        mfManager.putApplication(applicationCerts);
        mfManager.putApplication(applicationQSign);

        // The MF application names itself as its own parent by passing idOfMFApplication twice;
        // the child applications pass it as their parent ID.
        final CardApplication mfApplication = new CardApplicationImpl("MF",
                idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF,
                mfManager,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        return new CardImpl(getDisplayName() + "-" + idOfCard,
                idOfCard,
                getCardTypeEnum().getType(),
                super.getCard(),
                mfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());
    }

    /**
     * Builds the application holding the root and intermediate CA certificates. Both certificates
     * are addressed by absolute path and carry -1 in the PIN and key slots of their certificate
     * info, since no PIN or key belongs to them.
     */
    private CardApplication createCertsApp(final Terminal terminal,
            final int pSlotID,
            final long idOfCard,
            final long idOfMFApplication) {
        final long idOfApplication = 1_000001L;

        final long idOfFile01 = 3_000001L;
        final long idOfFile02 = 3_000002L;

        final FileReference refSigCerRCA
                = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
                        "01030203");
        final FileReference refSigCerCA
                = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
                        "01030202");

        final FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA,
                refSigCerRCA);
        final FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA,
                refSigCerCA);

        final OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard,
                -1L,
                idOfFile01,
                -1L,
                OCFCertificateInfo.ChainEntry.ROOT,
                null,
                null);

        final OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard,
                -1L,
                idOfFile02,
                -1L,
                OCFCertificateInfo.ChainEntry.CA,
                null,
                null);

        final CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSigRCA",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntrySigCerRCA,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1L,
                infoSigCerRCA);

        final CardFile fileSigCerCA = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSigCA",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntrySigCerCA,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1L,
                infoSigCerCA);

        final CardObjectManager managerApp = new CardObjectManagerImpl(
                idOfApplication);

        // The application reuses the root certificate's file entry as its own entry; no separate
        // directory reference is made for it.
        final CardApplication applicationApp = new CardApplicationImpl("0103",
                idOfApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntrySigCerRCA,
                managerApp,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(fileSigCerRCA);
        applicationApp.putFile(fileSigCerCA);

        return applicationApp;
    }

    /**
     * Builds the qualified-signature application: one user certificate, one PIN and one key, all
     * sharing fileEntryCer. That entry combines selection of the application by name with the
     * certificate's absolute path. The IDs cross-reference each other: the certificate info names
     * the PIN, file and key, the PIN lists the key it unlocks, and the key names its file and PIN.
     * Changing one ID means changing it in every place it is passed.
     */
    protected CardApplication createQSignApp(final Terminal terminal,
            final int pSlotID,
            final long idOfCard,
            final long idOfMFApplication) {
        final long idOfApplication = 1_000002L;

        final long idOfFile01 = 3_000003L;

        final long idOfPin01 = 2_000001L;

        final long idOfKey01 = 4_000001L;

        final FileReference dirRefApp
                = new FileReference(SELECT_P1_VIA_FILENAME,
                        "D2 76 00 00 66 01");

        final FileReference refCer
                = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
                        "01030201");

        final FileEntry fileEntryCer
                = new FileEntry(dirRefApp, refCer);

        final OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard,
                idOfPin01,
                idOfFile01,
                idOfKey01,
                OCFCertificateInfo.ChainEntry.USER,
                null,
                null);

        final CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSig",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01,
                infoCer);

        // The PIN reference byte handed to the card; the cast keeps the value within signed byte
        // range.
        final byte pinID = (byte) -121;
        final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "QES Signature PIN",
                idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{idOfKey01});

        // This key reference is what createMSECommand appends after the 84 01 prefix when it
        // builds a multi-byte security environment.
        final KeyID k01 = new KeyID("0c");
        CardKey key01;
        key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "QES SignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_QUALIFIED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType()}),
                fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                infoCer,
                idOfFile01,
                idOfPin01,
                k01);
        // isRsa is inherited and set by the constructor; it picks both the algorithm provider here
        // and the hash list in getAvailableHashAlgorithmNames.
        if (isRsa) {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultRSAAlgorithmProviderSignature());
        } else {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultECAlgorithmProviderSignature());
        }

        final CardObjectManager managerApp = new CardObjectManagerImpl(
                idOfApplication);

        final CardApplication applicationApp = new CardApplicationImpl("0101",
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
                fileEntryCer,
                managerApp,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        // The file, PIN and key are registered only after the application exists, because each
        // object was given idOfApplication as its owner.
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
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

    @Override
    public final int getPasswordBlockLength(final OCFCertificateInfo info) {
        // Returns -1 where a block length is expected; this card has no password block length.
        return -1;
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(final OCFCertificateInfo info) {
        return (byte) 0xff;
    }

    @Override
    public final int getMinPINLength(final OCFCertificateInfo info) {
        // Normal PIN changes and verification accept 6 to 12 digits, wider than the fixed 6-digit
        // initial PIN.
        return 6;
    }

    @Override
    public final int getMaxPINLength(final OCFCertificateInfo info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        // A new list is built on every call. SHA256 is always first; RSA cards add SHA512 then
        // SHA384, and EC cards add SHA3-256.
        final List<String> c = new ArrayList<>();
        c.add("SHA256");
        if (isRsa) {
            c.add("SHA512");
            c.add("SHA384");
        } else {
            c.add("SHA3-256");
        }
        return c;
    }

    @Override
    protected final CommandAPDU createMSECommand(final CardChannel channel,
            final OCFCertificateInfo info,
            final int type,
            final String hashAlgorithm,
            final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            CardTerminalException,
            ResponseCodeException {
        // Default security-environment byte used whenever the parameters yield no usable algorithm
        // ID. That happens with a null or empty ID, with a length the branch doesn't handle, or
        // when the spec can't be extracted.
        byte se = HexUtil.parse("01")[0];

        // Each handled case returns from inside the switch, so only other types reach the
        // superclass call below.
        switch (type) {
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:

                try {
                    final CardExecutionSignAuthenticateParameterSpec parameterSpec
                            = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                    final byte[] algorithmID = parameterSpec.getAlgorithmID();
                    // A one-byte algorithm ID replaces the default and is sent as P2 of a
                    // reset-style MSE. A longer ID is sent as MSE data with 84 01 and the key
                    // reference appended: with algorithm ID {a, b, c} and key ID "0c", the data is
                    // a b c 84 01 0c.
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    } else if (algorithmID != null && algorithmID.length > 1) {
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, ByteUtil.combine(algorithmID, HexUtil.parse("8401" + HexUtil.hexify(info.getKeyID().getID()))));
                    }
                } catch (final InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            // Decryption only honours a one-byte algorithm ID. A longer ID is ignored and the
            // default byte is sent, unlike the signing case.
            case SE_DECRYPT:

                try {
                    final CardExecutionDecryptRSAParameterSpec parameterSpec
                            = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
                    final byte[] algorithmID = parameterSpec.getAlgorithmID();
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    }
                } catch (final InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            default:
        }

        return super.createMSECommand(channel,
                info,
                type,
                hashAlgorithm,
                algorithmParameters);
    }

    @Override
    protected final CommandAPDU createSignHashCommand(final byte[] hashValue,
            final AlgorithmParameters algorithmParameters) {
        // Hashes shorter than 20 bytes, or null, are rejected. A 32-byte SHA-256 value passes, and
        // a 19-byte value throws UnsupportedOperationException.
        if (hashValue != null && hashValue.length >= 20) {
            // Class 00, INS 2A, P1/P2 9E 9A, the ISO 7816-8 PERFORM SECURITY OPERATION form for
            // computing a digital signature. The hash is the command data.
            return new GISOCommandAPDU(true,
                    (byte) 0x00,
                    (byte) 0x2A,
                    (byte) 0x9E,
                    (byte) 0x9A,
                    hashValue,
                    384);
        }
        throw new UnsupportedOperationException("something went wrong");
    }

    @Override
    protected final GovCS.ResultObject authentify(final CardChannel channel,
            final OCFCertificateInfo info,
            byte[] hashValue,
            final String hashAlgorithm,
            final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            CardTerminalException,
            ResponseCodeException,
            OperationCancelledException {
        // Authentication runs the same code path as signing, which is why both ASN.1 header flags
        // below return true.
        return signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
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
            // The master file is selected before the reset command is sent.
            selectMasterFile(channel);
            final CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            // The response is only logged; its status bytes are not examined before the sign count
            // is cleared.
            final ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");
            // Neuinitialisierung des Karten-Status
            final ChannelState channelState = getChannelState(channel);
            // The channel may have no state attached, in which case there is no counter to clear.
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (final Throwable t) {
            LOG.debug("reset of card failed: "
                    + t.getMessage(), t);
        }
    }

    @Override
    public synchronized void reset() {
        if (!super.isCardPresent()) {
            return;
        }
        // Unlike resetCard, this opens its own channel, so it needs no caller-supplied channel and
        // does not select the master file first.
        final CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            final CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
            // Clearing the channel state drops any per-channel data such as the sign counter that
            // resetCard resets explicitly.
            channel.setState(null);
        } catch (final Exception e) {
            LOG.debug("reset failed: "
                    + e.getMessage());
            return;
        } finally {
            // The manager is destroyed on success and on failure, because the catch block's return
            // still runs the finally clause.
            cardChannelManager.destroy();
        }
    }
}
