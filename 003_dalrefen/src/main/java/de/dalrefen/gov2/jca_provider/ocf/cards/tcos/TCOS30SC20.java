/*
 * Describes one smart-card type to the surrounding card framework. It builds the card's object
 * model: a master-file application holding a card PIN, a four-key signing/encryption application
 * and a one-key qualified-signature application, each with its certificate file. It also builds
 * the APDUs for MSE, signing and retry-counter queries, and sets the PIN length limits. It opens a
 * secure channel by PACE with the CAN, either through a PC/SC reader that runs PACE itself or in
 * software using EF.CardAccess. In the software case, AES secure messaging is installed on the
 * superclass. The fields establishedProtocol, paceReader and cardAccess carry this state between
 * allocateSecureContext, isSecure and getSecurityProtocol.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.terminal.pcsc.PaceConstants;
import de.dalrefen.basecard.terminal.pcsc.impl.PaceInputData;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFException;
import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CanPukRequestDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.SMGovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessaging;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.AESKeyMaterialImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.AESSecureMessagingImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.SMByteSettingsImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.SMSettingsImpl;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.AESEncSSCIvParameterSpecImpl;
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
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Public methods that read or change the secure-messaging state (allocateSecureContext, isSecure,
 * getSecurityProtocol) are synchronized on this instance, so establishedProtocol and paceReader
 * are updated as one unit.
 */
public class TCOS30SC20 extends SMGovCS implements SecureCard {
    private static final Log LOG = LogFactory.getLog(TCOS30SC20.class);

    /**
     * Expected historical bytes of the card's ATR; historicalsEquals matches them byte for byte,
     * so any difference rejects the card.
     */
    static final byte[] HISTORICALS = HexUtil.parse("00 64 05 a0 03 04 31 c0 73 f7 01 d0 00 90 00");

    private static final String TELESEC_TCOS_30_SC_20 = "TCOS 3.0 SC 2.0";

    /**
     * Issuer constant returned both by getIssuerConstant and by readIssuerFromATR when EF 2f00
     * passes its shape check.
     */
    private static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 79 91";

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(HISTORICALS, _historicals);
    }

    @Override
    public String getDisplayName() {
        return TELESEC_TCOS_30_SC_20;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }


    /**
     * Builds the object tree and returns it, or logs and returns null if any step throws. Only the
     * card ID comes from the registry; application, PIN, file and key IDs are fixed numbers. This
     * pin's key list 4000001-4000004 is exactly the key IDs created in createNetkeyApp.
     */
    @Override
    protected Card createCardInt(final Terminal terminal, final int _slotID) {

        try {
            final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
            final long idOfPinCard1 = 2000001;
            final long idOfMFApplication = 1000000;

            // Both child applications receive idOfMFApplication as their parent ID. The Netkey
            // keys also receive idOfPinCard1, so they are guarded by the card PIN built below.
            final CardApplication applicationNetkey = createNetkeyApp(terminal, _slotID, idOfCard, idOfMFApplication, idOfPinCard1);
            final CardApplication applicationESign = createESignApp(terminal, _slotID, idOfCard, idOfMFApplication);

            // FileEntryMF
            final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
            // The master file is both directory and target of its own entry, so selecting the MF
            // application selects 3f00 directly.
            final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

            // PIN reference 0x03 is used at master-file level; the ESign PIN uses its own
            // reference 0x81 inside its application.
            final byte pinID01 = (byte) 0x03;
            final CardPin pin01 = new CardPinImpl(
                    Disposeable.NO_LOCK,
                    "CardPIN 1",
                    idOfPinCard1,
                    CardPin.CardPinTypeEnum.PIN.getType(),
                    fileEntryMF,
                    idOfCard, idOfMFApplication, terminal.getID(), _slotID,
                    this,
                    CardObjectRegistryImpl.getInstance(),
                    pinID01,
                    new long[]{4000001, 4000002, 4000003, 4000004}
            );


            final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);

            // These null checks only guard the put calls; both creator methods, as written, return
            // a constructed application.
            if (applicationNetkey != null) {
                mfManager.putApplication(applicationNetkey);
            }

            if (applicationESign != null) {
                mfManager.putApplication(applicationESign);
            }

            mfManager.putPin(pin01);

            final CardApplication mfApplication = new CardApplicationImpl(
                    "MF",
                    idOfMFApplication,
                    CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                    fileEntryMF,
                    mfManager,
                    idOfCard, idOfMFApplication, terminal.getID(), _slotID,
                    this,
                    CardObjectRegistryImpl.getInstance()
            );

            // The card name is the display name plus "-" and the registry ID; for example, an ID
            // of 7 gives the display name followed by "-7".
            final Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());

            return card;
        } catch (Exception e) {
            LOG.fatal("building card structure failed", e);
            return null;
        }
    }

    /**
     * Separated from createCardInt so that a subclass can report another card type while reusing
     * the same object tree.
     */
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TCOS30_SC20;
    }

    /**
     * Builds the application selected by AID d2760000030102. It holds four transparent certificate
     * files, c000, c200, c500 and c201. Each file is paired with a key at references 80, 81, 82
     * and 85. Every key and certificate info points to the PIN ID passed in as idOfPinCH. File and
     * key IDs 3000001-3000004 and 4000001-4000004 must stay aligned with the key list given to the
     * card PIN in createCardInt.
     */
    private CardApplication createNetkeyApp(final Terminal terminal, final int _slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {


        final long idOfApplication = 1000001;

        final long idOfFile01 = 3000001;
        final long idOfFile02 = 3000002;
        final long idOfFile03 = 3000003;
        final long idOfFile04 = 3000004;

        final long idOfKey01 = 4000001;
        final long idOfKey02 = 4000002;
        final long idOfKey03 = 4000003;
        final long idOfKey04 = 4000004;

        // The application entry uses the same reference as both directory and target; each file
        // entry below keeps this directory and adds its own child file ID.
        final FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");

        final FileEntry fileEntryNetkeyApp = new FileEntry(dirRef, dirRef);

        final CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

        // The application type is the bit combination of the four usage types, so a lookup by any
        // one of encryption, decryption, authentication or signature finds it.
        final CardApplication application = new CardApplicationImpl(
                "Netkey",
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
                                CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
                                CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                                CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                        }
                ),
                fileEntryNetkeyApp,
                manager,
                idOfCard, idOfMFApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance()
        );

        final KeyID k01 = new KeyID("80");
        final FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        final FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);
        // Certificate infos tie card, PIN, file and key IDs together; usage and the last field are
        // null here, unlike in the ESign application.
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        final CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerSig",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01
        );


        final CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "AdvancedSignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                                CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        }
                ),
                fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPinCH,
                k01
        );

        // Files and keys are registered on the application after construction; the key objects
        // refer to their certificate file only by ID, so both must be registered.
        application.putFile(file01);
        application.putKey(key01);


        final KeyID k02 = new KeyID("81");
        final FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        final FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);
        final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        final CardFile file02 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerEnc1",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey02
        );

        // Marked as the default key for both encryption and decryption, while key04 carries only
        // the plain encryption and decryption types, so default selection picks this key.
        final CardKey key02 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey 1",
                idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DECRYPTION.getType(),

                        }
                ),
                fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info02,
                idOfFile02,
                idOfPinCH,
                k02
        );

        application.putFile(file02);
        application.putKey(key02);

        final KeyID k03 = new KeyID("82");
        final FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        final FileEntry fileEntry03 = new FileEntry(dirRef, fileRef03);
        final OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        final CardFile file03 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerAut",
                idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry03,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey03
        );

        // Carries the default-authentication type plus authentication-by-encryption, which is what
        // a lookup for client authentication would match.
        final CardKey key03 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "AuthenticationKey",
                idOfKey03,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                                CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                                CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType(),

                        }
                ),
                fileEntry03,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info03,
                idOfFile03,
                idOfPinCH,
                k03
        );

        application.putFile(file03);
        application.putKey(key03);


        final KeyID k04 = new KeyID("85");
        final FileReference fileRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c201");
        final FileEntry fileEntry04 = new FileEntry(dirRef, fileRef04);
        final OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        final CardFile file04 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerEnc2",
                idOfFile04,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry04,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey04
        );

        final CardKey key04 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey 2",
                idOfKey04,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{

                                CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DECRYPTION.getType(),

                        }
                ),
                fileEntry04,
                idOfCard, idOfApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info04,
                idOfFile04,
                idOfPinCH,
                k04
        );

        application.putFile(file04);
        application.putKey(key04);

        return application;
    }

    /**
     * Builds the qualified-signature application selected by AID a000000167455349474e. It has one
     * certificate file c001, one key at reference 84 and its own PIN (ID 2000002, card reference
     * 0x81). Unlike the Netkey keys, this key is guarded by that application PIN, and the PIN's
     * key list contains only this key.
     */
    private CardApplication createESignApp(final Terminal terminal, final int _slotID, final long idOfCard, final long idOfMFApplication) {

        final long idOfApplicationESIGN = 1000003;

        final long idOfFile01 = 3000005;
        final long idOfKey01 = 4000005;
        final KeyID k01 = new KeyID("84");

        final long idOfPin01 = 2000002;
        final byte pinID01 = (byte) 0x81;

        final FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");

        final FileEntry fileEntryESIGN = new FileEntry(dirRefESIGN, dirRefESIGN);


        final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        final FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
        // Usage is set to SIG here, whereas the Netkey certificate infos leave usage null.
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, null);


        final CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerQES",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01,
                idOfCard, idOfApplicationESIGN, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01
        );
        final CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "QualifiedSignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),

                                CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
                                CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),

                                CardKey.CardKeyTypeEnum.SIGNATURE.getType(),


                        }
                ),
                fileEntry01,
                idOfCard, idOfApplicationESIGN, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPin01,
                k01
        );

        // The PIN entry sits on the application's own file entry, so verifying it follows
        // selection of the ESign AID rather than the master file.
        final CardPin pin01 = new CardPinImpl(
                Disposeable.NO_LOCK,
                "ESign-PIN 1",
                idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryESIGN,
                idOfCard, idOfApplicationESIGN, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID01,
                new long[]{idOfKey01}
        );

        final CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);


        // The parent ID passed is the MF application, matching how createCardInt registers this
        // application under mfManager.
        final CardApplication applicationESIGN = new CardApplicationImpl(
                "ESign",
                idOfApplicationESIGN,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                        CardApplication.CardApplicationTypeEnum.QUALIFIED_SIGNATURE.getType(),
                }),
                fileEntryESIGN,
                managerESIGN,
                idOfCard, idOfMFApplication, terminal.getID(), _slotID,
                this,
                CardObjectRegistryImpl.getInstance()
        );


        applicationESIGN.putFile(file01);
        applicationESIGN.putKey(key01);
        applicationESIGN.putPin(pin01);

        return applicationESIGN;
    }

    /**
     * Returns false, while usesNullPin(info) below returns true; the two are separate superclass
     * hooks with different signatures.
     */
    @Override
    protected boolean usesNullPIN() {
        return false;
    }

    /**
     * Returns an empty array; the certificate infos for this card are created per key in
     * createNetkeyApp and createESignApp instead.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[0];
    }

    /**
     * Returns five zeros, matching the fixed five-digit limits of getMinPINLengthInit and
     * getMaxPINLengthInit. A new array is returned each call, so callers may clear it.
     */
    @Override
    protected final char[] getInitPIN() {
        return new char[]{'0', '0', '0', '0', '0'};
    }

    @Override
    public final boolean usesNullPin(OCFCertificateInfo _info) {
        return true;
    }

    /**
     * Looks up the PIN name from the certificate info and queries the counter of that info's PIN
     * reference.
     */
    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        return getRetryCount(getPinNameForInfo(_info), _channel, _info.getPinID());

    }

    /**
     * Sends a retry-counter query for pinID and turns the status word into a count or an
     * exception. 0x6985 means not yet initialized, PASSWORD_COUNTER_EXPIRED means blocked, and
     * NO_ERROR returns -1. Any 63Cx returns x, for example 0x63C2 gives 2, but 63C0 is treated as
     * expired. Every other status word also returns -1, so callers cannot tell "no counter
     * reported" from unknown errors.
     */
    protected int getRetryCount(String pinName, CardChannel _channel, byte pinID) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);
        LOG.debug("RC CMD : " + HexUtil.hexify(cmd.getBuffer()));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("RC RESULT : " + HexUtil.hexify(res.getBuffer()));
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // The decoded message is only logged for non-63Cx answers, because a retry count is not an
        // error.
        if ((res.sw() & 0xfff0) != 0x63c0) {
            LOG.debug("RC RESULT : " + message);
        }

        int errorCode = res.sw();

        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        } else if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        } else if (errorCode == NO_ERROR) {
            return -1;
        } else if ((errorCode & 0xfff0) == 0x63c0) {
            // Subtracting 0x63c0 leaves only the low nibble, which the mask test above guarantees,
            // so the result is 0 to 15.
            int retryCounter = errorCode - 0x63c0;
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            }
            return retryCounter;
        }

        return -1;
    }


    /**
     * Both branches build the same data object: tag 0x84, the key reference length, then the key
     * reference bytes. For example, a one-byte reference 0x80 gives 84 01 80. Only P2 differs:
     * SE_DECRYPT selects the encryption-operation template, and every other type selects the
     * digital-signature template. The hash algorithm and parameters are not used.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {

        switch (_type) {
            case SE_DECRYPT:
                final byte[] keyID = _info.getKeyID().getID();
                final byte[] data = new byte[2 + keyID.length];
                data[0] = (byte) 0x84;
                data[1] = (byte) keyID.length;
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
            default:
                final byte[] keyID2 = _info.getKeyID().getID();
                final byte[] data2 = new byte[2 + keyID2.length];
                data2[0] = (byte) 0x84;
                data2[1] = (byte) keyID2.length;
                System.arraycopy(keyID2, 0, data2, 2, keyID2.length);
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data2);
        }
    }

    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        final byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;
        store[1] = 0x2A;
        store[2] = (byte) 0x9E;
        store[3] = (byte) 0x9A;
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        store[store.length - 1] = 0x00;
        return new CommandAPDU(store);
    }

    /**
     * The card's signature result is taken as returned, with no post-processing.
     */
    @Override
    public void authentifyAdjust(GovCS.ResultObject ro, AlgorithmParameters algorithmParameters) {
        // nothing
    }

    @Override
    protected byte getPaddingIndicator() {
        return (byte) 0x00;
    }

    /**
     * A new list is returned per call and the certificate info is ignored, so every key offers
     * SHA256 only.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        final List<String> c = new ArrayList<String>();
        c.add("SHA256");
        return c;
    }

    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return false;
    }

    /**
     * Selects EF 2f00 below the current directory and reads it from offset 0. The issuer constant
     * is returned only if both status words are NO_ERROR, the data is exactly 42 bytes, and byte
     * 22 is not 0x4d. Any other outcome, including a CardTerminalException, returns null. The
     * bytes argument is not used.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel, int bytes) {
        try {
            CommandAPDU cmd = APDUCommands.createSelectCommand(
                    SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("2f00"), GENERAL_LC_UNUSED);
            ResponseAPDU res = sendCommandAPDU(_channel, cmd);
            if (res.sw() != NO_ERROR) {
                return null;
            }

            // Offset 0 with length 0 leaves the response length to the card, so the whole file
            // comes back in one read when it fits.
            cmd = APDUCommands.createReadBinaryCommand(0, 0);
            res = sendCommandAPDU(_channel, cmd);
            if (res.sw() != NO_ERROR) {
                return null;
            }

            final byte[] data = res.data();
            if ((data == null) || (data.length != 42) || (data[22] == 0x4d)) {
                return null;
            }
            return EF_GDO_ISSUER_CONSTANT;

        } catch (CardTerminalException e) {
            return null;
        }
    }

    /**
     * Returns 6 for every input, including the null used for the CAN dialog in
     * allocateSecureContext.
     */
    @Override
    public int getMinPINLength(final OCFCertificateInfo _info) {
        if (_info == null) {
            return 6;
        }
        return 6;

    }

    /**
     * The null case gives 6, which together with getMinPINLength(null) fixes CAN entry at exactly
     * six digits; real PINs allow 6 to 12.
     */
    @Override
    public int getMaxPINLength(final OCFCertificateInfo _info) {
        if (_info == null) {
            return 6;
        }
        return 12;
    }

    @Override
    public Integer getMinPINLengthInit(final OCFCertificateInfo _info) {
        return 5;
    }

    @Override
    public Integer getMaxPINLengthInit(final OCFCertificateInfo _info) {
        return 5;
    }

    /**
     * Lookup of a reader that can run PACE itself; it is done once and cached, and
     * paceReaderChecked keeps a null result from being looked up again.
     */
    PCSCCardTerminal paceReader = null;
    private boolean paceReaderChecked = false;

    // Forgets the established protocol once secure messaging has dropped
    // and no PACE reader is in use.
    private void checkSMStillActive() {
        if (paceReader == null && !super.isSMEstablished())
            establishedProtocol = null;
    }

    /**
     * The protocol set by the last successful allocateSecureContext. It is cleared by
     * checkSMStillActive when software secure messaging has dropped, but never cleared while a
     * PACE reader is in use.
     */
    private SecurityProtocol establishedProtocol = null;

    @Override
    public synchronized SecurityProtocolResult<? extends Object> allocateSecureContext(SecurityProtocol securityProtocol, SecurityProtocolParameter securityProtocolParameter)
            throws IllegalArgumentException, CardServiceException, CardTerminalException {
        if (establishedProtocol != null && isSecure())
            throw new IllegalStateException("SM already established");

        if (securityProtocol != SecurityProtocol.EAC2_PACE)
            throw new IllegalArgumentException("unsupported protocol requested");
        char[] canChar = null;
        if (securityProtocolParameter != null) {
            if (!(securityProtocolParameter instanceof PaceInputParameters))
                throw new IllegalArgumentException("unsupported protocol parameters given");
            PaceInputParameters pip = (PaceInputParameters) securityProtocolParameter;
            // A null secret choice counts as CAN, so a parameter object with only a secret value
            // is accepted; a null parameter leaves canChar null.
            if (pip.getSecretChoice() == null || pip.getSecretChoice().equals(PACE.USE_CAN_KEY)) {
                canChar = pip.getSecretValue();
            } else {
                throw new IllegalArgumentException("currently only PACE with CAN supported");
            }
        }
        if (!paceReaderChecked) {
            paceReader = super.getReader(PaceConstants.PaceCapabilityEnum.PACE);
            paceReaderChecked = true;
        }
        try {
            sendCommandAPDU(createSelectMasterFile());
            // Reader path: the reader runs PACE itself, so no secure messaging is installed here,
            // and isSecure relies on paceReader and establishedProtocol instead.
            if (paceReader != null) {
                final GovCHVDialog chvDialog = (GovCHVDialog) chvDialogClass.newInstance();
                chvDialog.setParentWindow(parentWindow);
                final PaceInputData pid = new PaceInputData(
                        (byte) 2,
                        null,
                        ByteUtil.convert(canChar),
                        null);
                Object monitor = null;
                try {
                    final OCFCertificateInfo ocfCertInfo = new OCFCertificateInfo(
                            this.getCardObject(),
                            OCFCertificateInfo.Usage.RFID,
                            OCFCertificateInfo.ChainEntry.UNKNOWN);

                    final GovCHVConfiguration config = new GovCHVConfiguration(
                            0,
                            BDialogMode.RFID_CAN,
                            getMinPINLength(null),
                            getMaxPINLength(null),
                            ocfCertInfo,
                            createTerminalString(null),
                            null,
                            null,
                            null,
                            this.getClass());
                    config.setShowPseudoDisplay(false);
                    chvDialog.setConfiguration(config);
                    // The returned monitor is needed to hide the reader message again; the finally
                    // block hides it even if the terminal command or checkTerminalCode throws.
                    monitor = chvDialog.showReaderMessage();
                    byte[] result = paceReader.sendTerminalCommand(
                            paceReader.getPcsc20Features().getExecutePACE().valueAsNumber().intValue(),
                            pid.getEncoded());
                    // Throws on any non-zero terminal result, so establishedProtocol is only set
                    // after the reader reports success.
                    checkTerminalCode("CAN", result);
                    establishedProtocol = securityProtocol;
                } finally {
                    if (monitor != null)
                        chvDialog.hideReaderMessage(monitor);
                    monitor = null;
                }
            } else {
                // Software path: PACE data comes from EF.CardAccess, read once and cached in
                // cardAccess.
                if (cardAccess == null)
                    readEFCardAccess();
                final List<SecurityInfos.PACEInfo> infoList = cardAccess.getPACEInfo();
                final List<SecurityInfos.PACEDomainParameterInfo> domainParameterInfoList = cardAccess.getPACEDomainParameterInfo();
                if (infoList == null || infoList.size() == 0) {
                    throw new IllegalStateException("Required data for PACE not available in EF.CardAccess");
                } else {
                    boolean success = false;
                    final SecurityInfos.PACEInfo info = EPA.selectPACE(infoList);
                    if (info == null) {
                        throw new IllegalStateException("Required data for PACE not available in EF.CardAccess");
                    }
                    final ASN1 pID = info.getParameterID();
                    Integer id = null;
                    if (pID != null) {
                        // The parameter ID, when present, picks the matching domain parameters; if
                        // it is absent, id stays null and selectPACEDomainParameterInfo receives
                        // null.
                        id = new BigInteger(pID.getValue()).intValue();
                    }

                    final SecurityInfos.GeneralDomainParameterInfo domParamInfo = EPA.selectPACEDomainParameterInfo(domainParameterInfoList, id);
                    if (domParamInfo == null) {
                        throw new IllegalStateException("Required data for PACE not available in EF.CardAccess");
                    }
                    final OID protocolOID = new OID(info.getProtocol().getEncoded());
                    // The PACE version is read as a signed big-endian integer from the version
                    // value bytes.
                    final int paceVersion = new BigInteger(info.getVersion().getValue()).intValue();
                    final PACE pace = new PACE(this, domParamInfo, protocolOID, paceVersion, id);
                    // CAN with 6 digits
                    if (canChar == null)
                        canChar = CanPukRequestDialog.requestUserAuthenticationCode(
                                OCFCertificateInfo.Usage.RFID,
                                BDialogMode.RFID_CAN,
                                getCardTerminal().getName(), 6);
                    // unfortunately, pace requires a string
                    // noinspection ConstantConditions
                    String can = new String(canChar);
                    // On failure success stays false, so no SM is installed, establishedProtocol
                    // keeps its value and the result reports false unless a protocol was already
                    // recorded.
                    success = pace.executePACE(
                            PACE.USE_CAN_KEY,
                            can,
                            null);
                    if (success) {
                        // Setup SM
                        final AESEncSSCIvParameterSpecImpl ssc = new AESEncSSCIvParameterSpecImpl(new byte[16], false, pace.getEncKey());
                        final AESKeyMaterialImpl smKeyMaterial = new AESKeyMaterialImpl(pace.getEncKey(), pace.getMacKey(), ssc);
                        final SecureMessaging<AESKeyMaterialImpl, SMByteSettingsImpl, SMSettingsImpl> sm = new AESSecureMessagingImpl(smKeyMaterial);
                        super.setSM(sm);
                        establishedProtocol = securityProtocol;
                    }
                }
            }
        } catch (final RuntimeException e) {
            throw e;
        } catch (final OCFPinRelatedException _e) {
            return new SimpleSecurityProtocolResult(_e);
        } catch (final Exception e) {
            throw new CardServiceException("establishing SM failed");
        }
        // The result is true exactly when a protocol is recorded, which on both paths happens only
        // after PACE reports success.
        return new SimpleSecurityProtocolResult(establishedProtocol != null);
    }

    /**
     * Returns false without touching the channel, so an established context stays in place.
     */
    @Override
    public boolean releaseSecureContext() throws CardServiceException, CardTerminalException {
        return false;
    }

    /**
     * Always throws; callers must not route signing for this card through a signature terminal.
     */
    @Override
    public boolean prepareSignatureTerminal(boolean initMode) throws IllegalStateException, OperationCancelledException, WrongPinException {
        throw new UnsupportedOperationException("signature terminal not required for signing with this card");
    }

    /**
     * Secure means software SM is active, or a PACE reader is in use and PACE succeeded on it.
     * checkSMStillActive runs first so that a dropped software SM also clears establishedProtocol.
     */
    @Override
    public synchronized boolean isSecure() {
        // State may have changed to SM not ready
        checkSMStillActive();
        return super.isSMEstablished() || paceReader != null && establishedProtocol != null;
    }

    @Override
    public synchronized SecurityProtocol getSecurityProtocol() {
        checkSMStillActive();
        return establishedProtocol;
    }

    /**
     * Returned directly by getSupportedSecurityProtocols; allocateSecureContext accepts only the
     * single protocol it lists.
     */
    private final List<SecurityProtocol> supportedProtocols = Arrays.asList(SecurityProtocol.EAC2_PACE);

    @Override
    public List<SecurityProtocol> getSupportedSecurityProtocols() {
        return supportedProtocols;
    }


    /**
     * Decoded EF.CardAccess, filled on first use by readEFCardAccess and kept for the life of this
     * object.
     */
    private SecurityInfos cardAccess = null;

    /**
     * Reads file 011c raw and decodes it as SecurityInfos. Any failure becomes an InternalError,
     * which allocateSecureContext's catch blocks do not intercept, and cardAccess then stays null.
     */
    private void readEFCardAccess() throws InternalError {
        if (cardAccess == null) {
            try {
                final byte[] fileBytes = readFileRaw("011c", "EF.CardAccess");
                final SecurityInfos result = new SecurityInfos(fileBytes);
                cardAccess = (SecurityInfos) result.decode(result);
            } catch (Exception e) {
                throw new InternalError("Unable to read EF.CardAccess");
            }
        }
    }

    /**
     * Checks the result of a reader-side PIN/PACE command. The first four bytes must be present;
     * they are passed through ByteUtil.flip and compared with all zeros. A non-zero code goes
     * through the specific checks in order, each throwing on its own pattern, and if none matches,
     * a generic CardTerminalException names the code. Only an all-zero code returns normally.
     */
    public static void checkTerminalCode(String pinName, byte[] terminalResult) throws CardTerminalException,
            WrongPinException, PinInputCancelledException, PinInputTimeoutException, OCFException {
        final byte[] code;
        AssertUtil.notNullOrEmpty(terminalResult, "result from terminal");
        // check the terminal execution code

        if (ArrayUtil.isNullOrEmpty(terminalResult) || terminalResult.length < 4) {
            throw new CardTerminalException("protocol failed at terminal - no response received (at least 4 bytes required containing execution result code");
        } else {
            code = ByteUtil.subbytes(terminalResult, 0, 4);
            final byte[] codeFlipped = ByteUtil.flip(code);
            // a non-zero code signals an error
            if (!ByteUtil.equals(codeFlipped, HexUtil.parse("00000000"))) {
                // The order matters: f0 codes with a second byte of 0x10 or 0x20 fall outside this
                // check's 0-6 range and reach the more specific checks below.
                checkFXXXS152(pinName, codeFlipped);
                checkF010000X(codeFlipped);
                checkF020000X(pinName, codeFlipped);
                checkD000000X(codeFlipped);
                checkE000000X(codeFlipped);
                throw new CardTerminalException("protocol failed at terminal, unknown error: " + HexUtil.hexify(codeFlipped));
            }
            // at this point, we have a pure zero code - success
        }
    }

    /**
     * Matches e0 00 00 0x with x in 1-3 or 6-10; other values fall through to the generic error in
     * checkTerminalCode.
     */
    private static void checkE000000X(byte[] code) throws CardTerminalException {
        // 0XE – error in execution at the terminal
        if (code[0] == (byte) 0xe0 && code[1] == 0x00 && code[2] == 0x00) {
            if ((code[3] >= 0x01 && code[3] <= 0x03) || (code[3] >= 0x06 && code[3] <= 0x0A))
                throw new CardTerminalException("protocol failed at terminal, error in execution: " + HexUtil.hexify(code));
        }
    }

    /**
     * Matches d0 00 00 0x with x in 1-3 only.
     */
    private static void checkD000000X(byte[] code) throws CardTerminalException {
        // 0XD – Data input error; execution denied.
        if (
                code[0] == (byte) 0xd0 && code[1] == 0x00 && code[2] == 0x00 &&
                        (code[3] >= 0x01 && code[3] <= 0x03)
        )
            throw new CardTerminalException("protocol failed at terminal, data input error: " + HexUtil.hexify(code));
    }

    /**
     * Maps f0 20 00 01 to a cancel exception with code 0x6401 and f0 20 00 02 to a timeout with
     * 0x6400; other last bytes fall through.
     */
    private static void checkF020000X(String pinName, byte[] code) throws PinInputCancelledException, PinInputTimeoutException {
        // 0XF-0X2000 00X – PIN input cancelled or timed out
        if (code[0] == (byte) 0xf0 && code[1] == 0x20 && code[2] == 0x00) {
            // 01: The user has cancelled the input.
            if (code[3] == 0x01)
                throw new PinInputCancelledException(pinName, 0x6401, "input cancelled");
                // 02: The input timed out.
            else if (code[3] == 0x02)
                throw new PinInputTimeoutException(pinName, 0x6400, "timeout");
        }

    }

    /**
     * Matches f0 10 00 01 and f0 10 00 02 only.
     */
    private static void checkF010000X(byte[] code) throws CardTerminalException {
        // 0XF – communication error between the terminal and the card
        if (
                code[0] == (byte) 0xf0 && code[1] == 0x10 && code[2] == 0x00 &&
                        (code[3] >= 0x01 && code[3] <= 0x02)
        )
            throw new CardTerminalException("protocol failed at terminal, card communication error: " + HexUtil.hexify(code));
    }

    /**
     * Matches f0 with a second byte of 0-6, or f8 with 0-12, where the last two bytes carry a card
     * status word. A 63Cx word becomes a WrongPinException; any other word becomes an OCFException
     * carrying the four bytes as a signed big-endian int.
     */
    private static void checkFXXXS152(String pinName, byte[] code) throws WrongPinException, OCFException {
        // FXXX with the card's status word in the last two bytes;
        // 63CX signals a wrong password.
        if ((code[0] == (byte) 0xf0 && code[1] >= 0 && code[1] <= 6) ||
                (code[0] == (byte) 0xf8 && code[1] >= 0 && code[1] <= 12)) {
            // Each byte is made unsigned by adding 256 and taking the remainder. For example,
            // bytes 63 C2 give 99*256 + 194 = 25538, which is 0x63C2.
            final int sw = (((int) code[2]) + 256) % 256 * 256 + ((int) code[3] + 256) % 256;
            // The high nibble of the last byte is compared after sign extension on both sides; for
            // example, C2 masked with ~0x0f gives the same value as (byte) 0xc0.
            if (code[2] == 0x63 && (code[3] & ~0x0f) == (byte) 0xc0) {
                throw new WrongPinException(pinName, sw, "wrong password entered");
            }
            throw new OCFException((new BigInteger(code)).intValue(), "card returned error code");
        }


    }

}
