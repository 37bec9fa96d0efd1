/*
 * Describes one CardOS 5.0 card variant for the OCF provider, with the display name, expected
 * token label and staple, multi-sign and issuer-read flags all set by constructor arguments. When
 * a card is created, createCardInt builds a tree of model objects under an MF application. That
 * tree holds a certificate-chain application and a signature application, and the signature
 * application has one certificate file, one PIN and one RSA-PSS key that refer to each other by
 * numeric ID. For signing and authentication, the overrides build the MSE and sign-hash APDUs and
 * route authentify into signHash. PIN length and encoding rules, a key-state probe through the
 * retry counter, and two card reset paths complete the card-specific behaviour.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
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
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every per-variant property arrives through the constructor and is kept in a final field. One
 * instance therefore describes exactly one card variant, and nothing in this class changes those
 * values later.
 */
public class CardOS50DTrust34 extends CardOS50 {

    /**
     * Serves as both the minimum and the maximum initial PIN length, so an initial PIN must be
     * exactly 6 long.
     */
    private static final Integer INIT_LENGTH = 6;

    private static final Log LOG = LogFactory.getLog(CardOS50DTrust34.class);

    /**
     * Single-byte identifiers given in hex. The first parses to 0x01 and is the fallback byte in
     * createMSECommand; the second is the algorithm ID handed to the RSA-PSS algorithm builder.
     */
    private static final String SEID_RSA_PKCS1_5 = "01";
    private static final String SEID_SHA256_RSA_PSS = "09";

    private final String displayName;
    /**
     * Filled from the issuerConstant argument. readIssuerFromATR searches for it inside
     * EF.TokenInfo, and getIssuerConstant returns it.
     */
    private final String tokenLabel;
    private final boolean stapleSign;
    private final boolean multiSign;
    private final boolean issuerReadRequired;

    /**
     * @param displayName
     * @param issuerConstant token label expected in EF.TokenInfo
     * @param stapleSign
     */
    public CardOS50DTrust34(String displayName, String issuerConstant,
            boolean stapleSign, boolean multiSign, final Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        // The card type goes to CardOS50; every other argument is stored here and only read by the
        // getters below.
        super(cardType);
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

    /**
     * Gibt true zurück, wenn es sich um eine Mehrfachkarte handelt.
     */
    @Override
    public final boolean isMultiSign() {
        return this.multiSign;
    }

    /**
     * Gibt true zurück, wenn es sich um eine Stapelkarte handelt.
     */
    @Override
    public boolean isStapleSign() {
        // True when the constructor flag is set or when GovCS reports this card as a staple card,
        // so a variant built with stapleSign false can still return true.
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
    protected final String readIssuerFromATR(CardChannel _channel) {
        // The issuer comes from the EF.TokenInfo text read through the superclass, not from ATR
        // bytes.
        String readPKCS15TokenInfoString = super.readPKCS15TokenInfoFromCard(_channel);
        LOG.debug("EF.TokenInfo: " + readPKCS15TokenInfoString);
        if (readPKCS15TokenInfoString == null) {
            return null;
        } else if (readPKCS15TokenInfoString.contains(this.tokenLabel)) {
            return this.tokenLabel;
        } else {
            return null;
        }
    }

    @Override
    public final Integer getStapleSignCounter() {
        // There are three cases: a card built with stapleSign reports 100, a card that only GovCS
        // marks as staple reports the inherited MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, and any other
        // card returns null.
        return (this.stapleSign) ? Integer.valueOf(100)
                : ((this.isStapleSign()) ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES
                        : null);
    }

    @Override
    protected Card createCardInt(Terminal terminal, int pSlotID) {
        Card card;

        // Only the card ID is drawn from the shared registry. The application, PIN, file and key
        // IDs below are fixed literals, so every card built here carries the same inner IDs, and
        // each object also receives idOfCard.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // Fixed IDs use one range per object kind: 100000x for applications, 200000x for PINs,
        // 300000x for files and 400000x for keys. File IDs 3000001 to 3000003 are split across the
        // two applications, so a new object must take an unused number.
        long idOfMFApplication = 1000000L;

        // The MF reference serves as both the directory part and the file part of its entry.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // Both child applications receive the MF ID as their parent. They are registered in the MF
        // object manager, which is then handed to the MF application.
        CardApplication applicationCerts = this.createCertsApp(terminal,
                pSlotID, idOfCard, idOfMFApplication);
        CardApplication applicationQSign = this.createQSignApp(terminal,
                pSlotID, idOfCard, idOfMFApplication);

        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationCerts);
        mfManager.putApplication(applicationQSign);

        CardApplication mfApplication = new CardApplicationImpl("MF",
                idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF, mfManager, idOfCard, idOfMFApplication,
                terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());

        // The card label joins the display name and the card ID, so display name "X" and ID 7 give
        // "X-7". The object returned by super.getCard() is stored as well.
        card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard, this.getCardTypeEnum().getType(), super.getCard(), mfApplication,
                terminal.getID(), pSlotID,
                this, CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds the certificate-chain application from two transparent files at absolute paths,
     * tagged ROOT and CA. Both files carry -1 as PIN ID and key ID, so no PIN or key is linked to
     * them.
     */
    private CardApplication createCertsApp(Terminal terminal, int pSlotID,
            long idOfCard, long idOfMFApplication) {

        CardApplication applicationApp;
        CardObjectManager managerApp;
        CardFile fileSigCerCA;
        CardFile fileSigCerRCA;

        long idOfApplication = 1000001L;
        long idOfFile01 = 3000001L;
        long idOfFile02 = 3000002L;

        FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec00e");
        FileReference refSigCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec00d");

        FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA,
                refSigCerRCA);
        FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA, refSigCerCA);

        OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard,
                -1L, idOfFile01, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard, -1L,
                idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);

        // The -1L after the registry sits where createQSignApp passes idOfKey01, which matches the
        // -1 key ID in the certificate info.
        fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigRCA",
                idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntrySigCerRCA, idOfCard, idOfApplication,
                terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), -1L, infoSigCerRCA);
        fileSigCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA",
                idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntrySigCerCA, idOfCard, idOfApplication, terminal.getID(),
                pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L,
                infoSigCerCA);

        managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application reuses the root certificate's file entry as its own entry.
        applicationApp = new CardApplicationImpl("1ffe", idOfApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntrySigCerRCA,
                managerApp, idOfCard, idOfMFApplication, terminal.getID(),
                pSlotID, this, CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(fileSigCerRCA);
        applicationApp.putFile(fileSigCerCA);

        return applicationApp;
    }

    /**
     * This method is protected and not final, so a subclass may replace the whole signature
     * application. The default uses key reference "02" and PIN ID 0x81.
     */
    protected CardApplication createQSignApp(Terminal terminal, int pSlotID,
            long idOfCard, long idOfMFApplication) {
        CardApplication applicationApp;
        CardObjectManager managerApp;
        CardFile fileCer;
        CardKey key01;
        CardPin pin;
        KeyID k01;

        long idOfApplication = 1000002L;
        long idOfPin01 = 2000001L;
        long idOfFile01 = 3000003L;
        long idOfKey01 = 4000001L;

        k01 = new KeyID("02");

        byte pinID = (byte) 0x81;

        // The application directory is selected by file name and the certificate by absolute path.
        // The combined FileEntry is shared by the certificate, the PIN and the key.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME,
                "D2 76 00 00 66 01");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec001");

        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        // The certificate info links the PIN, file and key IDs, and the key and PIN receive the
        // same IDs. Changing one ID here therefore means changing it in all three objects.
        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard,
                idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer, idOfCard,
                idOfApplication, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);
        // The PIN carries the list of key IDs tied to it, which here holds only idOfKey01.
        pin = new CardPinImpl(Disposeable.NO_LOCK, "Signature PIN", idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntryCer, idOfCard,
                idOfApplication, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), pinID,
                new long[]{idOfKey01});
        // The key type is the bitwise combination, through BIT.combineTypes, of DEFAULT_SIGNATURE
        // and SIGNATURE.
        key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
            CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
            CardKey.CardKeyTypeEnum.SIGNATURE.getType()
        }),
                fileEntryCer, idOfCard, idOfApplication, terminal.getID(),
                pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer,
                idOfFile01, idOfPin01, k01);
        // Attaches the SHA256 RSA-PSS algorithm list. If building that list failed, the provider
        // is still created, with an empty list.
        key01.setAlgorithmProvider(this.createDefaultAlgorithmProviderSignature());

        managerApp = new CardObjectManagerImpl(idOfApplication);
        applicationApp = new CardApplicationImpl("1fff", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
            CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
        }),
                fileEntryCer, managerApp, idOfCard, idOfMFApplication,
                terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());

        // Registers the certificate, PIN and key in this application; createCardInt then places
        // the application under the MF.
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Builds the key's algorithm list from one hash name "SHA256", one Boolean FALSE and one
     * algorithm ID "09", all for signature usage. Any exception is only logged at debug level, so
     * a failure leaves the list empty instead of stopping card creation.
     */
    private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignature() {
        List<UsageRelated.Usage> usageList01 = Arrays.asList(new UsageRelated.Usage[]{UsageRelated.Usage.SIGNATURE});
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
        try {
            listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
                    Arrays.asList(new String[]{"SHA256"}),
                    Arrays.asList(new Boolean[]{Boolean.FALSE}),
                    Arrays.asList(new String[]{SEID_SHA256_RSA_PSS}),
                    usageList01));
        } catch (Exception ex) {
            LOG.debug(ex);
        }
        return this.createAlgorithmProvider(listKeyAlgorithms01);
    }

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        // The minimum and maximum initial lengths are both INIT_LENGTH, so the range collapses to
        // the single value 6.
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

    /**
     * Every PIN format getter here ignores the certificate info. Every PIN on this card therefore
     * shares the same encoder, filler 0xff, block length -1 and length bounds.
     */
    @Override
    public final PinEncoder getPinEncoder(final OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte) 0xff;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        // Regular PINs may be 6 to 12 long, while initial PINs are fixed at 6 by INIT_LENGTH.
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // Each call returns a new mutable list, so a caller may change it safely. The order is
        // SHA256, SHA512, SHA384, which is not sorted by size.
        List<String> c = new ArrayList<String>();
        c.add("SHA256");
        c.add("SHA512");
        c.add("SHA384");
        return c;
    }

    /**
     * Creates the Manage Security Environment command depending on the
     * algorithm ID given in the algorithm parameters.
     *
     * @param _info Certificate info.
     * @return MSE command
     * @throws ResponseCodeException
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        // Signing and authentication share one MSE path; every other type is built by the
        // superclass.
        switch (_type) {
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                // This is the fallback byte 0x01 parsed from SEID_RSA_PKCS1_5, used whenever the
                // parameters carry no usable algorithm ID.
                byte se = HexUtil.parse(CardOS50DTrust34.SEID_RSA_PKCS1_5)[0];
                try {
                    CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                    byte[] algorithmID = parameterSpec.getAlgorithmID();
                    // A one-byte ID takes the place the fallback gives to 0x01 in a reset-type MSE
                    // with no data. For example, ID {0x09} produces the fallback command with 0x09
                    // in that position.
                    if ( algorithmID != null && algorithmID.length == 1 ) {
                        se = algorithmID[0];
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
                    } else if ( algorithmID != null && algorithmID.length > 1 ) {
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, ByteUtil.combine(algorithmID, HexUtil.parse("8401" + HexUtil.hexify(_info.getKeyID().getID()))));
                    }
                } catch (InvalidParameterSpecException ex) {
                    LOG.debug(ex);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            default:
                return super
                        .createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
        }
    }

    /**
     * Creates the sign hash command. Hash values shorter than 20 bytes are
     * rejected.
     *
     * @param _hashValue
     * @param algorithmParameters
     * @return
     */
    @Override
    protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // A null hash or one shorter than 20 bytes throws UnsupportedOperationException. A longer
        // value, such as a 32-byte SHA256 hash, goes unchanged into the command data field.
        if (_hashValue != null && _hashValue.length >= 20) {
            return new GISOCommandAPDU(true, (byte) 0x00, (byte) 0x2a,
                    (byte) 0x9e, (byte) 0x9a, _hashValue, 0x180);
        } else {
            throw new UnsupportedOperationException("something went wrong");
        }
    }

    @Override
    protected final GovCS.ResultObject authentify(CardChannel _channel,
            OCFCertificateInfo _info, byte[] _hashValue,
            String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException,
            CardTerminalException, ResponseCodeException,
            OperationCancelledException {
        // Authentication runs through signHash unchanged, and createMSECommand builds the same MSE
        // for SE_AUTHENTIFY as for SE_SIGN_HASH.
        return this.signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        // Gives the same answer as usesASN1HeaderWithSignHash; keep the two in step while
        // authentify goes through signHash.
        return true;
    }

    /**
     * Returns true, signing with this card uses the ASN.1 header.
     *
     * @return <code>true</code>
     */
    @Override
    protected final boolean usesASN1HeaderWithSignHash() {
        return true;
    }

    /**
     * Method to determine the state of a key on the card by querying the
     * retry counter of the PIN belonging to it.
     *
     * @param _channel channel to communicate with.
     * @param _info certificate information
     * @return <code>false</code> if the card reports the key as not
     * initialized, <code>true</code> otherwise.
     * @throws RetryCounterExpiredException thrown if retry counter is expired,
     * thereby blocking any investigation on status.
     * @throws ResponseCodeException thrown if the card gives no response.
     */
    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel,
            OCFCertificateInfo _info) throws RetryCounterExpiredException,
            ResponseCodeException, CardTerminalException,
            InvalidCardChannelException {
        // The PIN name is looked up first so it can go into the exception if the retry counter has
        // run out. Only the retry counter is queried, and no PIN value is sent.
        String pinName = this.getPinNameForInfo(_info);
        CommandAPDU cmd = APDUCommands
                .createGetRetryCounterCommand(_info.getPinID());
        LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));

        /*
		 * go with plain verify ... no pin known
         */
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        // A null response is reported with the localized no_response text.
        if (res == null) {
            throw new ResponseCodeException(
                    this.resources.getString("no_response"));
        }
        LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));

        // Only status word 0x6984 yields false. Every other word, including other error codes,
        // yields true unless it equals PASSWORD_COUNTER_EXPIRED.
        int err = res.sw();

        // The expired check must come before the return, or an exhausted counter would be reported
        // as an initialized key instead of raising an exception.
        if (err == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, err,
                    APDUCommands.getVerifyErrorMsg(err));
        }
        /*
		 * initialized if we need a password ...
         */
        return (err != 0x6984);
    }

    /**
     * Resets the card.
     *
     */
    @Override
    protected void resetCard(final CardChannel channel) {
        try {
            LOG.debug("reset of card");
            // Selects the MF before sending the command, a step that reset() does not take.
            selectMasterFile(channel);

            // Sends the same four bytes as reset(). The response is only logged, and its status
            // word is not checked.
            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
            LOG.debug("RESET CMD: "
                    + HexUtil.hexify(c.getBytes()));
            ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: "
                    + HexUtil.hexify(r.getBytes()));

            LOG.debug("reset of card finished");
            // The sign count is cleared only after the command has been sent, and nothing is
            // cleared when the channel has no state.
            ChannelState channelState = this.getChannelState(channel);
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (final Throwable t) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    @Override
    public synchronized void reset() {
        // Returns quietly when no card is present.
        if (!super.isCardPresent()) {
            return;
        }

        // A new channel manager opens its own channel, and the finally block destroys it on every
        // path, including errors.
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
            // Unlike resetCard, no MF select comes first, and the channel state is set to null as
            // a whole instead of only having its sign count reset.
            channel.setState(null);
        } catch (Exception e) {
            // Logs only the error message, without the stack trace that resetCard includes.
            LOG.debug("reset failed: " + e.getMessage());
        } finally {
            cardChannelManager.destroy();
        }
    }
}
