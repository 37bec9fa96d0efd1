/*
 * Models one family of signature cards: it builds an object tree for a card, sets PIN length and
 * hash rules, builds the security-environment and signing APDUs, and resets the card's security
 * state. createCardInt builds a master-file application that holds two child applications. One
 * holds root and CA certificates. The other holds the user certificate, the signature PIN 0x87 and
 * key "0c". The constructor flags come from the variant subclasses. The inherited isRsa flag picks
 * the key's algorithm provider and the hash list. Signing and authentication share one path
 * through createMSECommand and createSignHashCommand.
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
     * The same value is returned as both the minimum and the maximum initial PIN length, so an
     * initial PIN must be exactly 6 characters long.
     */
    private static final Integer INIT_LENGTH = Integer.valueOf(6);
    private static final Log LOG = LogFactory.getLog(CardOS54DTrust44.class);

    private final String displayName;
    private final String tokenLabel;
    /**
     * When this flag is true, getStapleSignCounter reports 100. When it is false, staple signing
     * can still be turned on through GovCS.
     */
    private final boolean stapleSign;
    private final boolean multiSign;
    /**
     * Returned unchanged by isIssuerReadRequired.
     */
    private final boolean issuerReadRequired;

    /**
     * Delegates with isRsa false, so cards built this way get the EC signature provider and offer
     * only SHA256.
     */
    public CardOS54DTrust44(String displayName, String tokenLabel,
            boolean stapleSign, boolean multiSign,
            Card.CardTypeEnum cardTypeEnum, boolean issuerReadRequired) {
        this(displayName, tokenLabel, stapleSign, multiSign, cardTypeEnum, issuerReadRequired, false);
    }

    public CardOS54DTrust44(String displayName, String tokenLabel,
            boolean stapleSign, boolean multiSign,
            Card.CardTypeEnum cardTypeEnum, boolean issuerReadRequired, boolean isRsa) {
        // The isRsa read later by createQSignApp and getAvailableHashAlgorithmNames is not
        // declared in this class, so it is the parent's state, set here.
        super(cardTypeEnum, isRsa);
        this.displayName = displayName;
        this.tokenLabel = tokenLabel;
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
        // The flag can only switch staple signing on: if it is false, GovCS.isStapleSign may still
        // report true for this card.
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
    public final Integer getStapleSignCounter() {
        // Example: if the flag is true, the result is 100. If it is false but GovCS enables staple
        // signing, the result is MAXIMUM_COUNT_OF_STAPLE_SIGNATURES. Otherwise the result is null.
        return stapleSign ? Integer.valueOf(100)
                : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }

    @Override
    protected Card createCardInt(Terminal terminal, int pSlotID) {
        // A new ID is drawn from the registry on each call, so every Card built here has its own
        // ID and name suffix.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // The fixed IDs fall in ranges by kind: 1000000 and up for applications, 2000000 for PINs,
        // 3000000 for files and 4000000 for keys. The MF ID is also handed to both child
        // applications as their parent.
        final long idOfMFApplication = 1000000L;
        final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");

        // The MF entry uses the same 3f00 reference in both positions.
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // Both child applications are built before the manager because they must be registered
        // with putApplication before the MF application wraps that manager.
        final CardApplication applicationCerts = createCertsApp(terminal, pSlotID, idOfCard, idOfMFApplication);
        final CardApplication applicationQSign = createQSignApp(terminal, pSlotID, idOfCard, idOfMFApplication);

        //creatung the CardObjectManager
        final CardObjectManager mfManager
                = new CardObjectManagerImpl(idOfMFApplication);

        //adding the applications
        mfManager.putApplication(applicationCerts);
        mfManager.putApplication(applicationQSign);

        //creating the MF application
        final CardApplication mfApplication
                = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                        fileEntryMF, mfManager, idOfCard, idOfMFApplication,
                        terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        // The name is the display name plus "-" plus the card ID. For example, card ID 7 on the
        // multicard seal variant gives "CardOS 5.4 - D-Trust 4.4 Multicard Seal ECC-7".
        final Card card
                = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
                        getCardTypeEnum().getType(), super.getCard(),
                        mfApplication,
                        terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Builds an application holding two transparent certificate files, read by absolute path:
     * 01030203 marked ROOT and 01030202 marked CA.
     */
    private CardApplication createCertsApp(Terminal terminal, int pSlotID, long idOfCard, long idOfMFApplication) {
        final long idOfApplication = 1000001L;
        final long idOfFile01 = 3000001L;
        final long idOfFile02 = 3000002L;

        //creating the File-Objects for the certificates
        final FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030203");
        final FileReference refSigCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030202");

        final FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA, refSigCerRCA);
        final FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA, refSigCerCA);

        // Where the user certificate passes its PIN and key IDs, these chain certificates pass -1L
        // for both. The same -1L is given to CardFileImpl as the key ID.
        final OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard, -1L,
                idOfFile01, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        final OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard, -1L,
                idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);

        final CardFile fileSigCerRCA = new CardFileImpl(
                Disposeable.NO_LOCK, "cerSigRCA", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntrySigCerRCA,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID, this,
                CardObjectRegistryImpl.getInstance(),
                -1L,
                infoSigCerRCA);

        final CardFile fileSigCerCA = new CardFileImpl(
                Disposeable.NO_LOCK, "cerSigCA", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntrySigCerCA,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID, this,
                CardObjectRegistryImpl.getInstance(),
                -1L,
                infoSigCerCA);

        //creatung the CardObjectManager
        final CardObjectManager managerApp
                = new CardObjectManagerImpl(idOfApplication);

        //creating the application
        final CardApplication applicationApp
                = new CardApplicationImpl("0103", idOfApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                        fileEntrySigCerRCA, managerApp, idOfCard, idOfMFApplication,
                        terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(fileSigCerRCA);
        applicationApp.putFile(fileSigCerCA);
        return applicationApp;
    }

    /**
     * Builds the qualified-signature application. Its certificate file, PIN and key all share one
     * FileEntry and are cross-linked by ID. It is protected, so subclasses may replace it.
     */
    protected CardApplication createQSignApp(Terminal terminal, int pSlotID, long idOfCard, long idOfMFApplication) {
        final long idOfApplication = 1000002L;
        final long idOfFile01 = 3000003L;
        final long idOfPin01 = 2000001L;
        final long idOfKey01 = 4000001L;

        // The application is selected by name with the bytes D2 76 00 00 66 01. The user
        // certificate is read by the absolute path 01030201. The FileEntry pairs the two.
        final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01");
        final FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030201");
        final FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        // This single info object ties card, PIN 2000001, file 3000003 and key 4000001 together as
        // the USER chain entry. The same object is later handed to the key.
        final OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01,
                idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        final CardFile fileCer = new CardFileImpl(
                Disposeable.NO_LOCK, "cerSig", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID, this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01,
                infoCer);

        // On-card PIN reference. CardPinImpl gets it together with an array that links this PIN to
        // key 4000001.
        final byte pinID = (byte) 0x87;

        final CardPin pin = new CardPinImpl(
                Disposeable.NO_LOCK, "QES Signature PIN", idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID, this,
                CardObjectRegistryImpl.getInstance(),
                pinID, new long[]{idOfKey01});

        // On-card reference of the signature key.
        final KeyID k01 = new KeyID("0c");

        final CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK, "QES SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_QUALIFIED_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType()
                }),
                fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID, this,
                CardObjectRegistryImpl.getInstance(),
                infoCer,
                idOfFile01,
                idOfPin01,
                k01
        );

        // The inherited isRsa flag picks either the RSA or the EC default signature provider from
        // CardOS54Util.
        if (isRsa) {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultRSAAlgorithmProviderSignature());
        } else {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultECAlgorithmProviderSignature());
        }

        //creatung the CardObjectManager
        final CardObjectManager managerApp
                = new CardObjectManagerImpl(idOfApplication);

        //creating the application
        final CardApplication applicationApp
                = new CardApplicationImpl(
                        "0101", idOfApplication,
                        TypedType.TypedTypeEnum.BIT.combineTypes(
                                new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
                        fileEntryCer, managerApp, idOfCard,
                        idOfMFApplication,
                        terminal.getID(),
                        pSlotID, this, CardObjectRegistryImpl.getInstance());

        // The file, PIN and key are registered only after the application exists, because they go
        // into its manager.
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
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
        return -1;
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        // (byte) -1 is the byte 0xFF.
        return -1;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        // Ordinary PINs may be 6 to 12 characters long, while an initial PIN is fixed at 6
        // characters.
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // SHA256 is always offered. RSA cards add SHA512 and SHA384, so EC cards offer SHA256
        // alone.
        final List<String> c = new ArrayList<String>();
        //TODO need to support other algorithms too?
        c.add("SHA256");
        if (isRsa) {
            c.add("SHA512");
            c.add("SHA384");
        }
        return c;
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info,
            int _type,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            CardTerminalException,
            ResponseCodeException {
        // The default algorithm byte 0x01 is used whenever the parameter spec does not give
        // exactly one algorithm byte.
        byte se = HexUtil.parse("01")[0]; // Standard Algorithm
        switch (_type) {
            case SE_DECRYPT:
                // A one-byte algorithm ID from the decrypt spec becomes P2 of an MSE reset
                // command. If the ID is null or of another length, or the spec type is not
                // supported and the exception is logged, the reset is sent with 0x01 instead.
                try {
                    final CardExecutionDecryptRSAParameterSpec parameterSpec
                            = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
                    final byte[] algorithmID = parameterSpec.getAlgorithmID();
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(
                                MSE_P1_RESET, se, null);
                    }
                } catch (InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            // Sign and authenticate share this logic. A one-byte ID becomes P2 of an MSE reset. A
            // longer ID is sent in an MSE command for computing digital signatures, followed by
            // tag 84, length 01 and the key reference. For example, key "0c" appends 84 01 0c.
            // Null, empty or unparsable IDs fall back to a reset with 0x01.
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                try {
                    final CardExecutionSignAuthenticateParameterSpec parameterSpec
                            = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                    final byte[] algorithmID = parameterSpec.getAlgorithmID();
                    if (algorithmID != null && algorithmID.length == 1) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(
                                MSE_P1_RESET, se, null);
                    } else if (algorithmID != null && algorithmID.length > 1) {
                        return APDUCommands.createManageSecurityEnvironmentCommand(
                                MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, ByteUtil.combine(algorithmID,
                                        HexUtil.parse("8401" + HexUtil.hexify(_info.getKeyID().getID()))));
                    }
                } catch (InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            default:
                // Other security-environment types are built by CardOS54.
                return super.createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
        }
    }

    @Override
    protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // A hash of at least 20 bytes is wrapped in ISO 7816 PERFORM SECURITY OPERATION / COMPUTE
        // DIGITAL SIGNATURE (00 2A 9E 9A). A null or shorter hash throws
        // UnsupportedOperationException.
        if (_hashValue != null && _hashValue.length >= 20) {
            // rsa (SHA-1)/ ecc
            return new GISOCommandAPDU(true, (byte) 0x00, (byte) 0x2a, (byte) 0x9e, (byte) 0x9a,
                    _hashValue, Integer.valueOf(384));
        } else {
            throw new UnsupportedOperationException("something went wrong");
        }
    }

    @Override
    protected final GovCS.ResultObject authentify(CardChannel _channel,
            OCFCertificateInfo _info,
            byte[] _hashValue,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            ResponseCodeException,
            CardTerminalException,
            ResponseCodeException, OperationCancelledException {
        // Authentication goes through signHash, so it uses the same MSE and sign APDUs. That is
        // why both ASN.1 header methods below return true.
        return signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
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
    protected void resetCard(CardChannel channel) {
        try {
            LOG.debug("reset of card");
            // The master file is selected first. Then MANAGE SECURITY ENVIRONMENT with P1 F3 and
            // P2 00 restores the card's security environment.
            selectMasterFile(channel);
            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            // The response is only logged, and its status word is not checked.
            ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");
            // The channel's sign count is cleared only when a channel state exists. Any throwable
            // is logged at debug level and swallowed, so callers go on regardless.
            final ChannelState channelState = getChannelState(channel);
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Throwable t) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    @Override
    public synchronized void reset() {
        if (!super.isCardPresent()) {
            return;
        }
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
            channel.setState(null);
        } catch (Exception e) {
            LOG.debug("reset failed: " + e.getMessage());
        } finally {
            cardChannelManager.destroy();
        }
    }

}
