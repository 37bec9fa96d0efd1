/*
 * Models one smart card type for a card-service layer: it recognises the card by its historical
 * bytes, builds a tree of card objects (master file, a four-key application and a
 * qualified-signature application with PINs, keys and certificate files), and supplies the
 * card-specific commands for PIN retry counters, security-environment setup and signing. It also
 * sets up PACE with a CAN. A reader that can run PACE itself is used when present. Otherwise PACE
 * runs in software and an AES secure-messaging channel is installed. The fields paceReader,
 * establishedProtocol and cardAccess hold the PACE state; allocateSecureContext writes them and
 * isSecure and getSecurityProtocol read them, so those report a secure state only after a
 * successful allocateSecureContext call.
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
 * The three PACE methods that touch paceReader and establishedProtocol are synchronized on the
 * instance, so a status query cannot see the fields half-updated by a concurrent
 * allocateSecureContext.
 */
public class TCOS30SC30 extends SMGovCS implements SecureCard {

    private static final String ERROR_MESSAGE_MISSING_REQUIRED_DATA_FOR_PACE = "Required data for PACE not available in EF.CardAccess";

    private static final Log LOG = LogFactory.getLog(TCOS30SC30.class);

    /**
     * getHistoricals returns this array and historicalsEquals matches against it, so changing it
     * changes which cards this class claims.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("00 64 04 20 01 c2 31 f8 73 f4 01 e0 00 90 00");

    private static final String TELESEC_TCOS_30_SC_30 = "TCOS 3.0 SC 3.0";

    /**
     * Returned both by getIssuerConstant and by readIssuerFromATR when the GDO file passes its
     * checks, so both paths report the same issuer value.
     */
    private static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 79 91";

    /* Used for reading support of EF.CardAccess */
    private SecurityInfos cardAccess = null;

    /**
     * Set to true after the first reader lookup even when no PACE-capable reader is found, so a
     * null paceReader is not looked up again on later calls.
     */
    private boolean paceReaderChecked = false;

    /**
     * Non-null only when the terminal reported PACE capability; isSecure and checkSMStillActive
     * treat a non-null reader as "secure state is tracked by establishedProtocol alone".
     */
    PCSCCardTerminal paceReader = null;

    /**
     * Set only after PACE succeeds on either path; checkSMStillActive clears it when there is no
     * PACE reader and the software channel has gone away.
     */
    private SecurityProtocol establishedProtocol = null;

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] historicals) {
        // A null array never matches; otherwise the match is exact byte for byte over the whole
        // array.
        return historicals != null && Arrays.equals(HISTORICALS, historicals);
    }

    @Override
    public String getDisplayName() {
        return TELESEC_TCOS_30_SC_30;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        try {
            // Only the card ID comes from the registry. The application, PIN, file and key IDs
            // below are fixed and must stay consistent across createNetkeyApp and createESignApp,
            // which reuse them to link keys, files and PINs.
            long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
            long idOfPinCard1 = 2000001L;
            long idOfMFApplication = 1000000L;
            
            CardApplication applicationNetkey = createNetkeyApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCard1);
            CardApplication applicationESign = createESignApp(terminal, slotID, idOfCard, idOfMFApplication);
        
            FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
            FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
            byte pinID01 = 3;
            // PIN reference 3 at the master file; the long array lists the four Netkey key IDs
            // (4000001 to 4000004) that createNetkeyApp assigns, tying those keys to this PIN.
            CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "CardPIN 1", idOfPinCard1, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[] {4000001L, 4000002L, 4000003L, 4000004L});
            CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
            mfManager.putApplication(applicationNetkey);
            mfManager.putApplication(applicationESign);
            mfManager.putPin(pin01);
            CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
            // Name example: display name "TCOS 3.0 SC 3.0" and card ID 7 give "TCOS 3.0 SC 3.0-7".
            return new CardImpl(String.valueOf(getDisplayName()) + "-" + idOfCard, idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        }
        catch (Exception e) {
            // Any failure while building the tree is logged and turned into a null card, so
            // callers must handle null instead of an exception.
            LOG.fatal("building card structure failed", e);
            return null;
        }
    }

    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TCOS30_SC30;
    }

    private CardApplication createNetkeyApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplication = 1000001L;
        long idOfFile01 = 3000001L;
        long idOfFile02 = 3000002L;
        long idOfFile03 = 3000003L;
        long idOfFile04 = 3000004L;
        
        long idOfKey01 = 4000001L;
        long idOfKey02 = 4000002L;
        long idOfKey03 = 4000003L;
        long idOfKey04 = 4000004L;

        // The application is selected by its name in a select-by-filename command. Each
        // certificate file below is selected as a child of it, hence FileEntry(dirRef, childRef).
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");
        FileEntry fileEntryNetkeyApp = new FileEntry(dirRef, dirRef);

        CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
        // The four application types are merged into a single type value by BIT.combineTypes,
        // which lets one application answer for encryption, decryption, authentication and
        // signature.
        CardApplication application = new CardApplicationImpl("Netkey", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.ENCRYPTION
                .getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntryNetkeyApp, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        /* certificate/key 01 SIGNATURE */
    
        KeyID k01 = new KeyID("80");
        FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);
        // Each certificate info links card, PIN, file and key IDs. Here every Netkey key uses
        // idOfPinCH, the master-file PIN passed in by createCardInt.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        // The trailing idOfKey01 links this certificate file back to its key, while the key gets
        // idOfFile01. Both links must change together.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AdvancedSignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE
                .getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);
        application.putFile(file01);
        application.putKey(key01);

        /* certificate/key 02 ENCRYPT/DECRYPT */
        
        KeyID k02 = new KeyID("81");
        FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc1", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey 1", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION
                .getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION
                .getType() }), fileEntry01, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);
        application.putFile(file02);
        application.putKey(key02);
        

        /* certificate/key 03 AUTHENTICATION */
        
        KeyID k03 = new KeyID("82");
        FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry03 = new FileEntry(dirRef, fileRef03);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey03);
        CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey03, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION
                .getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType() }), fileEntry03, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, k03);
        application.putFile(file03);
        application.putKey(key03);
        

        /* certificate/key 04 ENCRYPT/DECRYPT 2 */
        
        KeyID k04 = new KeyID("85");
        FileReference fileRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c201");
        FileEntry fileEntry04 = new FileEntry(dirRef, fileRef04);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc2", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey04);
        CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey 2", idOfKey04, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.ENCRYPTION
                .getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType() }), fileEntry04, idOfCard, idOfApplication, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k04);
        application.putFile(file04);
        application.putKey(key04);
        
        return application;
    }
    
    private CardApplication createESignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication) {
        long idOfApplicationESIGN = 1000003L;
        long idOfFile01 = 3000005L;
        long idOfKey01 = 4000005L;
    
        /* certificate/key 01 Qualified SIGNATURE */
        
        KeyID k01 = new KeyID("84");
        long idOfPin01 = 2000002L;
        // The byte value -127 is 0x81. This PIN reference belongs to the ESign application, unlike
        // the master-file PIN reference 3.
        byte pinID01 = -127;
    
        FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");
        FileEntry fileEntryESIGN = new FileEntry(dirRefESIGN, dirRefESIGN);
        
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, null);
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerQES", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationESIGN, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "QualifiedSignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE
                .getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplicationESIGN, terminal
                .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01);
        // This PIN guards only the qualified signature key 4000005, so the Netkey keys are
        // unaffected by it.
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "ESign-PIN 1", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryESIGN, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[] { idOfKey01 });
        CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);
        CardApplication applicationESIGN = new CardApplicationImpl("ESign", idOfApplicationESIGN, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.QUALIFIED_SIGNATURE
        .getType() }), fileEntryESIGN, managerESIGN, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        applicationESIGN.putFile(file01);
        applicationESIGN.putKey(key01);
        applicationESIGN.putPin(pin01);
        return applicationESIGN;
    }

    @Override
    protected boolean usesNullPIN() {
        return false;
    }

    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[0];
    }

    @Override
    protected final char[] getInitPIN() {
        // Five characters, matching the initial-PIN length of 5 that getMinPINLengthInit and
        // getMaxPINLengthInit report.
        return "00000".toCharArray();
    }

    @Override
    public final boolean usesNullPin(OCFCertificateInfo info) {
        return true;
    }

    @Override
    protected int getRetryCount(CardChannel channel, OCFCertificateInfo info)  throws RetryCounterExpiredException, NotYetInitializedException,
    InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Resolves the PIN name and the PIN reference from the certificate info, then defers to
        // the overload that talks to the card.
        return getRetryCount(getPinNameForInfo(info), channel, info.getPinID());
    }
    
    protected int getRetryCount(String pinName, CardChannel channel, byte pinID) throws RetryCounterExpiredException, NotYetInitializedException,
    InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // The result comes from the status word alone. 0x6985 (27013) means not initialised,
        // 0x6983 (27011) means blocked, 0x63Cx (25536 plus x) gives x remaining tries, and
        // anything else returns -1.
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);
        if (LOG.isDebugEnabled())
            LOG.debug("RC CMD : " + HexUtil.hexify(cmd.getBuffer()));
        ResponseAPDU res = sendCommandAPDU(channel, cmd);
        // Without a response there is no status word to interpret, so this is reported as a
        // response-code error rather than returning -1.
        if (res == null) throw new ResponseCodeException(RESOURCES.getString("no_response"));
        if (LOG.isDebugEnabled())
            LOG.debug("RC RESULT : " + HexUtil.hexify(res.getBuffer()));
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // 25536 is 0x63C0. Masking off the low nibble detects the retry-counter family, and only
        // other status words get their message logged.
        if ((res.sw() & 0xFFF0) != 25536) {
            LOG.debug("RC RESULT : " + message);
        }
        int errorCode = res.sw();
        if (errorCode == 27013)
            throw new NotYetInitializedException(pinName, errorCode, message); 
        if (errorCode == 27011)
            throw new RetryCounterExpiredException(pinName, errorCode, message); 
        if (errorCode != NO_ERROR && (errorCode & 0xFFF0) == 25536) {
            // Example: status 0x63C3 (25539) minus 25536 gives 3 tries left. A count of 0 is
            // turned into the blocked exception instead of being returned.
            int retryCounter = errorCode - 25536;
            if (retryCounter  == 0)
                throw new RetryCounterExpiredException(pinName, errorCode, message); 
            return retryCounter;
        } 
        // A normal success status or any unrecognised status word ends here, so -1 means "count
        // unknown" rather than an error.
        return -1;
    }
    
    @Override
    protected final CommandAPDU createMSECommand(CardChannel channel, OCFCertificateInfo info, int type, String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Both branches build the same data field, a 0x84 tag (the signed byte -124), a length
        // byte and the key ID bytes; a one-byte key ID k gives 84 01 k. Only P2 differs between
        // authentication (type 1) and all other types.
        if (1 == type /* AUTH */) {
            byte[] keyID = info.getKeyID().getID();
            byte[] data = new byte[2 + keyID.length];
            data[0] = -124;
            // The single length byte limits key IDs to 255 bytes.
            data[1] = (byte)keyID.length;
            System.arraycopy(keyID, 0, data, 2, keyID.length);
            return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
        } 
        byte[] keyID = info.getKeyID().getID();
        byte[] data = new byte[2 + keyID.length];
        data[0] = -124;
        data[1] = (byte)keyID.length;
        System.arraycopy(keyID, 0, data, 2, keyID.length);
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
    }
    
    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
        // Laid out as four header bytes, one Lc byte holding the hash length, the hash itself and
        // a final zero Le byte, hence 6 extra bytes. A 32-byte SHA-256 hash gives a 38-byte
        // command.
        byte[] store = new byte[6 + hashValue.length];
        store[0] = 0;
        store[1] = 42;
        store[2] = -98;
        store[3] = -102;
        store[4] = (byte)hashValue.length;
        System.arraycopy(hashValue, 0, store, 5, hashValue.length);
        store[store.length - 1] = 0;
        return new CommandAPDU(store);
    }
    
    @Override
    public void authentifyAdjust(GovCS.ResultObject ro, AlgorithmParameters ap) {}

    @Override
    protected byte getPaddingIndicator() {
        return 0;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        // A fresh list is built per call, so callers may modify it. The order is SHA256 first,
        // then SHA3-256.
        List<String> c = new ArrayList<>();
        c.add("SHA256");
        c.add("SHA3-256");
        return c;
    }
    
    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return false;
    }

    @Override
    protected String readIssuerFromATR(CardChannel channel, int bytes) {
        try {
            // Selects file 2f00 under the current directory without requesting FCI, then reads it
            // from offset 0 with length 0.
            CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("2f00"), GENERAL_LC_UNUSED);
            ResponseAPDU res = sendCommandAPDU(channel, cmd);
            if (res.sw() != NO_ERROR) return null;
            cmd = APDUCommands.createReadBinaryCommand(0, 0);
            res = sendCommandAPDU(channel, cmd);
            if (res.sw() != NO_ERROR) return null;
            byte[] data = res.data();
            // The issuer constant is reported only for exactly 256 bytes of data whose byte 21 is
            // not 45. Any other content, a non-success status or a terminal exception yields null.
            if (data == null || data.length != 256 || data[21] == 45) return null;
            return EF_GDO_ISSUER_CONSTANT;
        } catch (CardTerminalException e) {
            return null;
        }
    }

    @Override
    public int getMinPINLength(OCFCertificateInfo info) {
        // Both branches give 6. For getMaxPINLength a null info gives 6 and any other info gives
        // 12, and allocateSecureContext passes null to get the CAN entry limits of 6 to 6.
        if (info == null) return 6;
        return 6;
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo info) {
        if (info == null) return 6;
        return 12;
    }

    @Override
    public Integer getMinPINLengthInit(OCFCertificateInfo info) {
        // Fixed at 5 for any info, matching the five-character initial PIN.
        return Integer.valueOf(5);
    }

    @Override
    public Integer getMaxPINLengthInit(OCFCertificateInfo info) {
        return Integer.valueOf(5);
    }
    
    @Override
    public synchronized SecureCard.SecurityProtocolResult<? extends Object> allocateSecureContext(SecurityProtocol securityProtocol,
                                                                                                  SecurityProtocolParameter securityProtocolParameter)
                                                                                                    throws IllegalArgumentException, CardServiceException, CardTerminalException {
        char[] canChar = null;

        // A second call is refused only while isSecure still holds. If the software channel has
        // dropped, isSecure clears the stale protocol and a new PACE run is allowed.
        if (this.establishedProtocol != null && this.isSecure())
            throw new IllegalStateException("SM already established");

        if (securityProtocol != SecureCard.SecurityProtocol.EAC2_PACE) {
            throw new IllegalArgumentException("unsupported protocol requested");
        }
        // Parameters are optional. With none, the CAN stays null: the software path then asks the
        // user for it, and the reader path passes the null value on.
        if (securityProtocolParameter != null) {
            if (!(securityProtocolParameter instanceof PaceInputParameters)) {
                throw new IllegalArgumentException("unsupported protocol parameters given");
            }
            PaceInputParameters pip = (PaceInputParameters) securityProtocolParameter;
            // A null secret choice is accepted and treated as CAN. Any other choice, such as a PIN
            // or PUK, is rejected before anything is sent to the card.
            if (pip.getSecretChoice() != null && !pip.getSecretChoice().equals(PACE.USE_CAN_KEY)) {
                throw new IllegalArgumentException("currently only PACE with CAN supported");
            }
            canChar = pip.getSecretValue();
        }

        // The reader lookup runs at most once per instance, and its result decides which of the
        // two PACE paths every later call takes.
        if (!this.paceReaderChecked) {
            this.paceReader = super.getReader(PaceConstants.PaceCapabilityEnum.PACE);
            this.paceReaderChecked = true;
        }
        try {
                // The master file is selected first on both paths, so PACE starts from the card's
                // root rather than from whichever application was last selected.
                sendCommandAPDU(createSelectMasterFile());
                if (this.paceReader != null) {
                PaceInputData pid;
                GovCHVDialog chvDialog = (GovCHVDialog) chvDialogClass.getDeclaredConstructor().newInstance();
                chvDialog.setParentWindow(parentWindow);
                Object monitor = null;
                // The CAN characters are converted to bytes and packed, with a fixed first byte of
                // 2, into the input block that the reader's PACE command receives.
                pid = new PaceInputData((byte) 2, null, ByteUtil.convert(canChar), null);
                try {
                    OCFCertificateInfo ocfCertInfo = new OCFCertificateInfo(getCardObject(), OCFCertificateInfo.Usage.RFID,
                            OCFCertificateInfo.ChainEntry.UNKNOWN);
                    GovCHVConfiguration config = new GovCHVConfiguration(0, BDialogMode.RFID_CAN, getMinPINLength((OCFCertificateInfo)null),
                        getMaxPINLength((OCFCertificateInfo)null), ocfCertInfo,
                        createTerminalString(null), null, null, null, getClass());
                    config.setShowPseudoDisplay(false);
                    chvDialog.setConfiguration(config);
                    // A reader message is shown while the terminal runs PACE. The finally block
                    // hides it even when the terminal command or the result check throws.
                    monitor = chvDialog.showReaderMessage();
                    // The control code for the PACE feature is taken from the reader's PC/SC 2.0
                    // feature list, and the terminal's answer is raw bytes that checkTerminalCode
                    // interprets.
                    byte[] result = this.paceReader.sendTerminalCommand(this.paceReader.getPcsc20Features().getExecutePACE().valueAsNumber().intValue(), pid.getEncoded());
                    // Throws on any non-success terminal code, so establishedProtocol is set only
                    // when the terminal reports success. The software channel stays unset on this
                    // path.
                    TCOS30SC30.checkTerminalCode("CAN", result);
                    this.establishedProtocol = securityProtocol;
                } finally {
                    if (monitor != null)
                        chvDialog.hideReaderMessage(monitor);
                    monitor = null;
                } 
            }
            else {


                // EF.CardAccess is read once and cached, so repeated PACE attempts reuse the
                // parsed security infos.
                if (this.cardAccess == null) {
                    readEFCardAccess();
                }
                List<SecurityInfos.PACEInfo> infoList = this.cardAccess.getPACEInfo();
            List<SecurityInfos.PACEDomainParameterInfo> domainParameterInfoList = this.cardAccess.getPACEDomainParameterInfo();
            // Empty or missing PACE infos, no selectable PACE info and no matching domain
            // parameters all end in the same IllegalStateException. The RuntimeException handler
            // below rethrows it unchanged.
            if (infoList == null || infoList.isEmpty())
                throw new IllegalStateException(ERROR_MESSAGE_MISSING_REQUIRED_DATA_FOR_PACE); 
            boolean success = false;
            SecurityInfos.PACEInfo info = EPA.selectPACE(infoList);
            if (info == null)
                throw new IllegalStateException(ERROR_MESSAGE_MISSING_REQUIRED_DATA_FOR_PACE);
            ASN1 pID = info.getParameterID();
            Integer id = null;
            // The parameter ID, when present, is the ASN.1 value read as a big-endian integer. A
            // null ID is passed on to domain-parameter selection and to PACE as is.
            if (pID != null)
                id = Integer.valueOf((new BigInteger(pID.getValue())).intValue()); 
            SecurityInfos.GeneralDomainParameterInfo domParamInfo = EPA.selectPACEDomainParameterInfo(domainParameterInfoList, id);
            if (domParamInfo == null)
                throw new IllegalStateException(ERROR_MESSAGE_MISSING_REQUIRED_DATA_FOR_PACE);
            OID protocolOID = new OID(info.getProtocol().getEncoded());
            int paceVersion = (new BigInteger(info.getVersion().getValue())).intValue();
            PACE pace = new PACE(this, domParamInfo, protocolOID, paceVersion, id);
            // With no CAN from the parameters the user is asked for a 6-character CAN, in line
            // with the CAN length limits of 6 to 6.
            if (canChar == null) {
                canChar = CanPukRequestDialog.requestUserAuthenticationCode(OCFCertificateInfo.Usage.RFID, BDialogMode.RFID_CAN,
                        getCardTerminal().getName(), 6);
            }
            String can = new String(canChar);
			// A failed run that throws no exception leaves establishedProtocol null, so the method
			// then returns a result of false.
			success = pace.executePACE(PACE.USE_CAN_KEY, can, null);
				if (success) {
					// The send sequence counter starts as 16 zero bytes and is used with the PACE
					// encryption key. Together with the encryption and MAC keys it forms the AES
					// key material of the new channel.
					AESEncSSCIvParameterSpecImpl ssc = new AESEncSSCIvParameterSpecImpl(new byte[16], false, pace.getEncKey());
					AESKeyMaterialImpl smKeyMaterial = new AESKeyMaterialImpl(pace.getEncKey(), pace.getMacKey(), ssc);
					SecureMessaging<AESKeyMaterialImpl, SMByteSettingsImpl, SMSettingsImpl> sm = new AESSecureMessagingImpl(
							smKeyMaterial);
					// Installing the channel before setting establishedProtocol means isSecure,
					// which checks the inherited SM state, already holds by the time the protocol
					// is recorded.
					super.setSM(sm);
					this.establishedProtocol = securityProtocol;
				}
			}
        } catch (RuntimeException e) {
            // Runtime exceptions such as the IllegalStateException and IllegalArgumentException
            // raised above pass through unchanged. The InternalError from readEFCardAccess is an
            // Error and is caught by none of these handlers.
            throw e;
        } catch (OCFPinRelatedException e) {
            // PIN-related failures, such as the cancel and timeout exceptions from
            // checkTerminalCode, are returned inside the result instead of being thrown.
            return new SecureCard.SimpleSecurityProtocolResult(e);
        } catch (Exception e) {
            // All other checked exceptions are replaced by a CardServiceException with a fixed
            // message, and the original exception is not attached.
            throw new CardServiceException("establishing SM failed");
        } 
        // The result is true exactly when some PACE run has succeeded and set establishedProtocol.
        return new SecureCard.SimpleSecurityProtocolResult(this.establishedProtocol != null);
    }


    @Override
    public boolean releaseSecureContext() throws CardServiceException, CardTerminalException {
        return false;
    }

    @Override
    public boolean prepareSignatureTerminal(boolean initMode)
        throws IllegalStateException, OperationCancelledException, WrongPinException {
        throw new UnsupportedOperationException("signature terminal not required for signing with this card");
    }

    @Override
    public synchronized boolean isSecure() {
        // Clears a stale protocol first, so a lost software channel reads as not secure here.
        checkSMStillActive();
        // With a PACE reader, the recorded protocol alone counts as secure, because the reader
        // path never installs a software channel.
        return super.isSMEstablished() || (this.paceReader != null && this.establishedProtocol != null);
    }

    
    @Override
    public synchronized SecureCard.SecurityProtocol getSecurityProtocol() {
        // Clears a stale protocol first, so a null return also covers a software channel that has
        // since been lost.
        checkSMStillActive();
        return this.establishedProtocol;
    }

    private void checkSMStillActive() {
        // Only the software path is checked. With a PACE reader present, establishedProtocol is
        // kept as set.
        if (this.paceReader == null && !super.isSMEstablished())
            this.establishedProtocol = null; 
    }

    /**
     * Arrays.asList gives a fixed-size list, and the same list is returned on every call, so
     * callers cannot add or remove entries.
     */
    private final List<SecureCard.SecurityProtocol> supportedProtocols = Arrays
            .asList(new SecureCard.SecurityProtocol[]{SecureCard.SecurityProtocol.EAC2_PACE});
    
    @Override
    public List<SecureCard.SecurityProtocol> getSupportedSecurityProtocols() {
        return this.supportedProtocols;
    }

    private void readEFCardAccess() throws InternalError {
        try {
            if (this.cardAccess == null) {
                // Reads file 011c as raw bytes and decodes them into security infos; the cached
                // value is set only when decoding succeeds.
                byte[] fileBytes = readFileRaw("011c", "EF.CardAccess");
                SecurityInfos result = new SecurityInfos(fileBytes);
                this.cardAccess = (SecurityInfos) result.decode(result);
            }
        } catch (Exception e) {
            // Any read or decode failure becomes an InternalError with a fixed message. The cause
            // is dropped and cardAccess stays null for a later retry.
            throw new InternalError("Unable to read EF.CardAccess");
        }
    }
    
    public static void checkTerminalCode(String pinName, byte[] terminalResult) throws CardTerminalException, OCFException {
        // The explicit length check also rejects answers of one to three bytes, because at least
        // four bytes are needed to form the result code.
        AssertUtil.notNullOrEmpty(terminalResult, "result from terminal");
        if (ArrayUtil.isNullOrEmpty(terminalResult) || terminalResult.length < 4) {
            throw new CardTerminalException(
                    "protocol failed at terminal - no response received (at least 4 bytes required containing execution result code");
        }

        // The first four bytes, passed through ByteUtil.flip, give the code the checks below read,
        // with code[0] as the leading byte such as 0xF0. An all-zero code is success.
        byte[] code = ByteUtil.flip(ByteUtil.subbytes(terminalResult, 0, 4));
        if (ByteUtil.equals(code, HexUtil.parse("00000000"))) {
            return; // execution successful
        }

        /* Each check throws if the result code belongs to its range */
        checkFXXXS152(pinName, code);

        checkF010000X(code);
        checkF020000X(pinName, code);
        checkD000000X(code);
        checkE000000X(code);
        throw new CardTerminalException("protocol failed at terminal, unknown error: " + HexUtil.hexify(code));
    }

    private static void checkE000000X(byte[] code) throws CardTerminalException {
        // Matches E0 00 00 with a last byte of 01 to 03 or 06 to 0A. E0 00 00 04 and 05 fall
        // through to the unknown-error exception.
        if ((code[0] == (byte) 0xe0) && (code[1] == 0) && (code[2] == 0)
                && (((code[3] >= 0x01) && (code[3] <= 0x03)) || ((code[3] >= 0x06) && (code[3] <= 0x0a)))) {
            throw new CardTerminalException("protocol failed at terminal, error in execution: " + HexUtil.hexify(code));
        }
    }

    private static void checkD000000X(byte[] code) throws CardTerminalException {
        // Only D0 00 00 01 to 03 are data-input errors. Other D0 codes fall through to the
        // unknown-error exception.
        if ((code[0] == (byte) 0xd0) && (code[1] == 0) && (code[2] == 0) && (code[3] >= 0x01 && code[3] <= 0x03)) {
            throw new CardTerminalException("protocol failed at terminal, data input error: " + HexUtil.hexify(code));
        }
    }

    private static void checkF020000X(String pinName, byte[] code) throws PinInputCancelledException, PinInputTimeoutException {
        // Only last bytes 01 (cancel, status value 25601 = 0x6401) and 02 (timeout, 25600 =
        // 0x6400) are handled. Other F0 20 00 codes fall through to the unknown-error exception.
        if ((code[0] == (byte) 0xf0) && (code[1] == 0x20) && (code[2] == 0)) {
            if (code[3] == (byte) 0x01) {
                throw new PinInputCancelledException(pinName, 25601, "input cancelled");
            }
            if (code[3] == (byte) 0x02)
                throw new PinInputTimeoutException(pinName, 25600, "timeout");
        }
    }

    private static void checkF010000X(byte[] code) throws CardTerminalException {
        // Only F0 10 00 01 and 02 are reported as card communication errors.
        if ((code[0] == (byte) 0xf0) && (code[1] == 0x10) && (code[2] == 0) && (code[3] >= 0x01 && code[3] <= 0x02)) {
            throw new CardTerminalException("protocol failed at terminal, card communication error: "
                    + HexUtil.hexify(code));
        }
    }

    private static void checkFXXXS152(String pinName, byte[] code) throws OCFException {
        // Matches F0 with a second byte of 0 to 6, or F8 with a second byte of 0 to 12. Since
        // bytes are signed, the lower bound of 0 also excludes second bytes of 0x80 and above.
        if (((code[0] == (byte) 0xf0) && (code[1] >= 0) && (code[1] <= 0x06))
                || ((code[0] == (byte) 0xf8) && (code[1] >= 0) && (code[1] <= 0x0c))) {
            // The last two bytes form an unsigned status word, because (256 + b) % 256 maps a
            // signed byte to 0 to 255. Example: 63 C2 gives 256 * 99 + 194 = 25538.
            int sw = 256 * ((256 + code[2]) % 256) + ((256 + code[3]) % 256);
            // Sign extension makes both sides 0xFFFFFFC0 when the last byte is C0 to CF, so any
            // 63Cx status counts as a wrong password.
            if (code[2] == (byte) 0x63 && ((code[3] & ~0xF) == (byte) 0xc0)) {
                throw new WrongPinException(pinName, sw, "wrong password entered");
            }
            // All four bytes are read as one signed big-endian integer for the error code, so a
            // code starting with F0 or F8 yields a negative value.
            throw new OCFException((new BigInteger(code)).intValue(), "card returned error code");
        } 
    }    
}
