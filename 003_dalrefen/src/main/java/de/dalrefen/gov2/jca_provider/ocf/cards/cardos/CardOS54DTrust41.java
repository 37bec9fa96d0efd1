/*
 * Describes one CardOS 5.4 card profile to the provider: it builds an in-memory tree of the card's
 * objects, fixes its PIN rules and hash list, and shapes the card commands for signing,
 * authentication, decryption and reset. createCardInt assembles a master-file application holding
 * one PIN and three child applications: one with four chain certificates, one signature
 * application with its own PIN and key, and one authentication/decryption application whose key is
 * guarded by the master-file PIN. The isRsa flag held by the superclass picks RSA or EC algorithm
 * providers, the hash list and the decrypt algorithm byte. createMSECommand builds the
 * security-environment command that picks algorithm and key, createSignHashCommand builds the
 * command carrying the hash, and authentify reuses the signing path.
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
     * Used as both minimum and maximum PIN length at initialisation, so an initial PIN must have
     * exactly six characters.
     */
    private final static Integer INIT_LENGTH = 6;
    private static final Log LOG = LogFactory.getLog(CardOS54DTrust41.class);

    private final String displayName;
    /**
     * Holds the constructor's issuerConstant argument and is handed back by getIssuerConstant.
     */
    private final String tokenLabel;
    /**
     * When true, staple signing is always on and the staple counter is fixed at 100; when false,
     * GovCS still decides.
     */
    private final boolean stapleSign;
    private final boolean multiSign;
    private final boolean issuerReadRequired;

    /**
     * Delegates with isRsa false, so cards built this way get the EC providers, only SHA256 and
     * the fixed EC decrypt byte.
     */
    public CardOS54DTrust41(String displayName, String issuerConstant, boolean stapleSign, boolean multiSign,
            Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        this(displayName, issuerConstant, stapleSign, multiSign, cardType, issuerReadRequired, false);
    }

    public CardOS54DTrust41(String displayName, String issuerConstant, boolean stapleSign, boolean multiSign,
            Card.CardTypeEnum cardType, boolean issuerReadRequired, boolean isRsa) {
        // The superclass keeps isRsa; every RSA/EC choice below reads that inherited field.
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
        // True if the constructor flag is set or GovCS reports staple signing for this card, so
        // the flag can turn the feature on but never off.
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
        // Three outcomes: flag set gives 100; flag clear but GovCS says staple gives
        // MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; otherwise null, meaning no staple limit is reported.
        return stapleSign ? Integer.valueOf(100) : (isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null);
    }

    @Override
    protected Card createCardInt(Terminal terminal, int pSlotID) {
        // Only the card id comes from the registry; every other id here is a fixed constant
        // grouped by kind (1000000s applications, 2000000s PINs, 3000000s files, 4000000s keys),
        // so any new object needs an id not yet used in these methods.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000;

        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        long idOfPin = 2000001;

        byte pinID = 3;        // pin id in koa
        // This PIN lists key 4000002, the key created in createESignApp, and its id 2000001 is
        // passed there as that key's PIN, so the two stay linked only while both constants match.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "PIN",
                idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryMF,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{4000002});

        // The applications are built first because the master-file manager must receive them
        // before the MF application wraps that manager.
        CardApplication applicationCerts = createCertsApp(terminal, pSlotID, idOfCard, idOfMFApplication);
        CardApplication applicationQSign = createQSignApp(terminal, pSlotID, idOfCard, idOfMFApplication);
        CardApplication applicationESign = createESignApp(terminal, pSlotID, idOfCard, idOfMFApplication, idOfPin);

        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationCerts);
        mfManager.putApplication(applicationQSign);
        mfManager.putApplication(applicationESign);
        mfManager.putPin(pin);

        // The MF application passes its own id as the parent-application id, making it the root of
        // the tree.
        CardApplication mfApplication = new CardApplicationImpl("MF",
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

        // The label joins display name and card id, e.g. display name "X" and id 7 give "X-7".
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard,
                getCardTypeEnum().getType(),
                super.getCard(),
                mfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds the application holding the root and CA certificates of two chains, signature and
     * authentication; these files carry -1 for PIN and key ids because no key on the card belongs
     * to them.
     */
    private CardApplication createCertsApp(Terminal terminal,
            int pSlotID,
            long idOfCard,
            long idOfMFApplication) {
        long idOfApplication = 1000001;

        long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfFile03 = 3000003;
        long idOfFile04 = 3000004;

        FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030203");
        FileReference refSigCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030202");

        FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA, refSigCerRCA);
        FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA, refSigCerCA);

        // Pin and key ids are -1 since root and CA certificates are not bound to a card key.
        OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard, -1, idOfFile01, -1, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard, -1, idOfFile02, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

        CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK,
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
                -1,
                infoSigCerRCA);

        CardFile fileSigCerCA = new CardFileImpl(Disposeable.NO_LOCK,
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
                -1,
                infoSigCerCA);

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // The application's own file entry reuses the signature root certificate entry.
        CardApplication applicationApp = new CardApplicationImpl("0103",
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

        FileReference refAutCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030206");
        FileReference refAutCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030205");

        FileEntry fileEntryAutCerRCA = new FileEntry(refAutCerRCA, refAutCerRCA);
        FileEntry fileEntryAutCerCA = new FileEntry(refAutCerCA, refAutCerCA);

        OCFCertificateInfo infoAutCerRCA = new OCFCertificateInfo(idOfCard, -1, idOfFile03, -1, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo infoAutCerCA = new OCFCertificateInfo(idOfCard, -1, idOfFile04, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

        CardFile fileAutCerRCA = new CardFileImpl(Disposeable.NO_LOCK,
                "cerAutRCA",
                idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntryAutCerRCA,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                infoAutCerRCA);

        CardFile fileAutCerCA = new CardFileImpl(Disposeable.NO_LOCK,
                "cerAutCA",
                idOfFile04,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntryAutCerCA,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                infoAutCerCA);

        applicationApp.putFile(fileAutCerRCA);
        applicationApp.putFile(fileAutCerCA);

        return applicationApp;
    }

    /**
     * Builds the qualified signature application, whose key 4000001 is guarded by its own PIN
     * 2000002 rather than the master-file PIN.
     */
    protected CardApplication createQSignApp(Terminal terminal,
            int pSlotID,
            long idOfCard,
            long idOfMFApplication) {
        long idOfApplication = 1000002;

        long idOfFile01 = 3000005;

        long idOfPin01 = 2000002;

        long idOfKey01 = 4000001;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030201");

        // Pairs the application selected by name with the certificate's absolute path, so the key,
        // PIN and certificate below all resolve through this one entry.
        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        // Links PIN, certificate file and key ids so the certificate can be traced to the key that
        // signs with it.
        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK,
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

        byte pinID = -121;        // pin id in koa
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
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

        // The same key reference "0c" is used in createESignApp; the two keys differ by the
        // application each entry selects.
        KeyID k01 = new KeyID("0c");

        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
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
                k01
        );

        // RSA cards get the RSA signature provider, all others the EC one.
        if (isRsa) {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultRSAAlgorithmProviderSignature());
        } else {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultECAlgorithmProviderSignature());
        }

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        CardApplication applicationApp = new CardApplicationImpl("0101",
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
        applicationApp.putFile(fileCer);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Builds the authentication/decryption application; it creates no PIN of its own, and its key
     * and certificate info use the PIN id supplied by the caller.
     */
    protected CardApplication createESignApp(Terminal terminal,
            int pSlotID,
            long idOfCard,
            long idOfMFApplication,
            long idOfPinCH) {

        long idOfApplication = 1000003;
        long idOfFile01 = 3000006;

        long idOfKey01 = 4000002;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "A0 00 00 01 67 45 53 49 47 4e");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "01030204");

        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        // The certificate is tied to the caller's PIN id, 2000001 when called from createCardInt.
        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK,
                "cerAut",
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

        // Same key reference as the signature key; see createQSignApp.
        KeyID k01 = new KeyID("0c");

        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "SignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}), fileEntryCer,
                idOfCard,
                idOfApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                infoCer,
                idOfFile01,
                idOfPinCH,
                k01
        );

        // The provider choice must agree with the combined decryption, encryption and
        // authentication key types set above.
        if (isRsa) {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultRSAAlgorithmProviderDecryptionEncryptionAuthentication());
        } else {
            key01.setAlgorithmProvider(CardOS54Util.createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication());
        }

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        CardApplication applicationApp = new CardApplicationImpl("0102",
                idOfApplication, TypedType.TypedTypeEnum.BIT.
                combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}),
                fileEntryCer,
                managerApp,
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                pSlotID,
                this,
                CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(fileCer);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    /**
     * Minimum and maximum both return INIT_LENGTH, pinning the initial PIN to one fixed length.
     */
    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    /**
     * Returns -1 here and in getPasswordBlockFiller, values this profile uses for the PIN block
     * length and filler instead of real ones.
     */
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
        return -1;
    }

    /**
     * Regular PINs may have 6 to 12 characters, together with getMaxPINLength.
     */
    @Override
    public final int getMinPINLength(OCFCertificateInfo _info) {
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo _info) {
        return 12;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        List<String> c = new ArrayList<String>();
        c.add("SHA256");
        if (isRsa) {
            c.add("SHA512");
            c.add("SHA384");
        }
        return c;
    }

    /**
     * Builds the security-environment command for the given operation type; for decryption,
     * signing and authentication it reads the algorithm id from the parameter spec and falls back
     * to the reset form with byte se when no usable id is found or the spec cannot be read.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Default second parameter for the reset form, used whenever no algorithm id can be taken
        // from the parameters.
        byte se = HexUtil.parse("01")[0];
        switch (_type) {
            // decryption
            case SE_DECRYPT:
                try {
                    byte[] algorithmID = null;
                    if (isRsa) {
                        // RSA decryption takes its algorithm id from the caller's spec; a spec of
                        // the wrong kind throws InvalidParameterSpecException, which is logged and
                        // leads to the fallback.
                        CardExecutionDecryptRSAParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
                        if (parameterSpec != null) {
                            algorithmID = parameterSpec.getAlgorithmID();
                        }
                    } else {
                        // EC decryption always uses this fixed one-byte id.
                        algorithmID = HexUtil.parse("39");
                    }
                    // Only a one-byte id fits the reset form; null or longer ids fall through to
                    // the default.
                    if (algorithmID != null && algorithmID.length == 1) {
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, algorithmID[0], null);
                    }
                } catch (InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            // signature and authentication
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                try {
                    // Signing and authentication share this branch, so both send the same kinds of
                    // command for the same spec.
                    CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                    byte[] algorithmID = parameterSpec.getAlgorithmID();
                    // A one-byte id goes into the reset form as before; a longer id is sent as
                    // data, followed by the bytes 84 01 and the key id, e.g. key id 0c appends 84
                    // 01 0C.
                    if (algorithmID != null && algorithmID.length == 1) {
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, algorithmID[0], null);
                    } else if (algorithmID != null && algorithmID.length > 1) {
                        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, ByteUtil.combine(algorithmID, HexUtil.parse("8401" + HexUtil.hexify(_info.getKeyID().getID()))));
                    }
                } catch (InvalidParameterSpecException e) {
                    LOG.debug(e);
                }
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
            default:
                // Types other than decrypt, sign and authenticate use the parent's command.
                return super.createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
        }
    }

    @Override
    protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // Null hashes and hashes shorter than 20 bytes are rejected with
        // UnsupportedOperationException; any longer value is sent unchanged as the command data,
        // with 384 as the last argument.
        if (_hashValue != null && _hashValue.length >= 20) {
            return new GISOCommandAPDU(true,
                    Byte.valueOf((byte) 0x00),
                    Byte.valueOf((byte) 0x2A),
                    Byte.valueOf((byte) 0x9E),
                    Byte.valueOf((byte) 0x9A),
                    _hashValue,
                    384);
        } else {
            throw new UnsupportedOperationException("something went wrong");
        }
    }

    @Override
    protected final GovCS.ResultObject authentify(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
        // Authentication reuses the signing command path; createMSECommand treats SE_AUTHENTIFY
        // like SE_SIGN_HASH, so both build the same commands.
        return signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        // Both this and usesASN1HeaderWithSignHash return true, so the ASN.1 header is applied for
        // authentication and for signing alike.
        return true;
    }

    @Override
    protected final boolean usesASN1HeaderWithSignHash() {
        return true;
    }

    /**
     * Selects the master file, sends a fixed command and clears the channel's sign counter; the
     * response is only logged, and any Throwable is caught and logged so the caller never sees a
     * failure.
     */
    @Override
    protected void resetCard(CardChannel channel) {
        try {
            LOG.debug("reset of card");
            // The master file is selected first so the following command runs at the card's root.
            selectMasterFile(channel);
            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            ResponseAPDU r = channel.sendCommandAPDU(c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            LOG.debug("reset of card finished");
            // The counter is cleared only after the command was sent; when the channel has no
            // state nothing is cleared.
            ChannelState channelState = getChannelState(channel);
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Throwable t) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    /**
     * Unlike resetCard, opens its own channel, sends the same fixed command and drops the whole
     * channel state; it returns at once when no card is present, and the synchronized lock keeps
     * concurrent resets on this object apart.
     */
    @Override
    public synchronized void reset() {
        if (!super.isCardPresent()) {
            return;
        }

        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
            // Clearing the state discards cached data such as the sign count for this channel.
            channel.setState(null);
        } catch (Exception e) {
            LOG.debug("reset failed: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the channel opened by init is always released.
            cardChannelManager.destroy();
        }
    }

}
