/*
 * Describes one card type to the provider by filling in the card-specific hooks of the GovCS base
 * class. createCardInt builds an object tree of two key sets under one application, which sits
 * under an MF application, and createCertificateInfos lists the same two key sets. Every card
 * command goes through the caller's CardChannel. selectFile, createMSECommand and getRetryCount
 * each send fixed APDUs before their own command, and selectFile must run before the retry counter
 * is read. The remaining overrides return constants that match this card's ATR, its issuer string,
 * its PIN block size and its header handling.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fi;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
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

import java.security.AlgorithmParameters;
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
 * Card-specific GovCS subclass: most of its methods only return constants, and the card work
 * happens in selection, security environment setup, retry counter reading and the authentication
 * command.
 */
public class FinEID21 extends GovCS {

    private static final Log log = LogFactory.getLog(FinEID21.class);

    /**
     * Fixed historical bytes that historicalsEquals compares against; getHistoricals returns this
     * same array instance.
     */
    private static final byte[] HISTORICALS = HexString.parseHexString("806211515646696e454944");

        // define needed constant objects 
    @Override
    protected Card createCardInt(Terminal terminal, final int slotID) {
            // Only the card ID comes from the registry. The application, PIN, file and key IDs are
            // fixed numbers grouped by kind in ranges starting at 1000001, 2000001, 3000001 and
            // 4000001, and each key set shares the same trailing digit.
            long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
            long idOfMFApplication = 1000001;
            long idOfApplication = 1000002;
            long idOfKey01 = 4000001;
            long idOfFile01 = 3000001;
            long idOfPin01 = 2000001;
            long idOfKey02 = 4000002;
            long idOfFile02 = 3000002;
            long idOfPin02 = 2000002;

            KeyID k01 = new KeyID("01");
            KeyID k02 = new KeyID("02");

            // As bytes, -127 and -126 are 0x81 and 0x82, the same PIN IDs that
            // createCertificateInfos gives for key 01 and key 02.
            byte pinID01 = (byte) -127;
            byte pinID02 = (byte) -126;

            // Both certificate files share this directory reference, which is selected by name.
            // The files themselves are told apart only by the identifiers 4331 and 4332.
            FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "a000000063504b43532d3135");
            FileReference cerRef01 = new FileReference(SELECT_P1_MASTER_FILE, "4331");
            FileEntry fileEntry01 = new FileEntry(dirRef, cerRef01);

            FileReference cerRef02 = new FileReference(SELECT_P1_MASTER_FILE, "4332");
            FileEntry fileEntry02 = new FileEntry(dirRef, cerRef02);

            // create a certInfo for each file using currently defined constant objects
            OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
            // Both infos carry USER as the chain entry and pass null for their last two arguments;
            // each one ties a PIN, a file and a key ID to the card ID.
            OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPin02, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);

            // create card objects for first file
            CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerFID4331", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
            // The PIN, file and key of one set all point back to one another through the IDs
            // above, so changing an ID means changing it in every constructor of that set.
            CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
            // This key combines six usage flags, including decryption and authentication, into one
            // bit-combined type. Key 02 below gets only its three signature flags, including the
            // qualified one.
            CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationDecryptionKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01);

            // create card objects for second file
            CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerFID4332", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
            // The second set mirrors the first, with file 4332, PIN 0x82 and key 02.
            CardPin pin02 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin02, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID02, idOfKey02);
            CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()}), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPin02, k02);

            // The manager is created with the application ID, so the keys, files and PINs put into
            // the application below are filed under idOfApplication.
            CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

            // bind keys, files and pins to a card application
            CardApplication application = new CardApplicationImpl("a000000063504b43532d3135", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType()}), fileEntry01, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
            // Set 02 is registered before set 01, the same order as in createCertificateInfos.
            application.putFile(file02);
            application.putPin(pin02);
            application.putKey(key02);

            application.putFile(file01);
            application.putPin(pin01);
            application.putKey(key01);

            // The MF application has no file entry and holds the PKCS#15 application in its
            // manager, so that the keys find their application. It lists its own ID as its parent.
            CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
            mfManager.putApplication(application);
            CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), null, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // The card name is the display name, a dash and the registry ID; for card ID 5 it ends in
        // "-5". The MF application becomes the root of the tree.
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.FINEID_21.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
            return card;
    }

    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
         List result = new ArrayList();
         // Same file references, key IDs and PIN bytes as the card objects in createCardInt,
         // listed with key 02 first.
         result.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000063504b43532d3135"), new FileReference(SELECT_P1_MASTER_FILE, "4332"), new KeyID("02"), (byte) -126, OCFCertificateInfo.ChainEntry.USER));
         result.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000063504b43532d3135"), new FileReference(SELECT_P1_MASTER_FILE, "4331"), new KeyID("01"), (byte) -127, OCFCertificateInfo.ChainEntry.USER));
         // The raw list is copied into a typed array of exactly its size.
         return (OCFCertificateInfo[]) result.toArray(new OCFCertificateInfo[result.size()]);
    }

    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Works in two steps: the reset command is sent here right away, and the command that sets
        // the environment is returned for the caller to send.
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        cmd = new CommandAPDU(HexString.parseHexString("0022f300"));
        FinEID21.log.debug(new StringBuilder().append("RESET MSE CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
        res = _channel.sendCommandAPDU(cmd);
        // Only a missing response stops the method here; the reset's status word is logged but not
        // checked.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        FinEID21.log.debug(new StringBuilder().append("RESET MSE RES : ").append(HexString.hexify(res.getBuffer(), false)).toString());

        // The P2 byte is -74 for SE_SIGN_HASH and -72 otherwise, and the byte after 80 01 is 2
        // plus 16 for signing. For a signature with key 02 this gives "... 80 01" followed by 18
        // (hex 12), then "81 02 4b 02".
        return new CommandAPDU(HexString.parseHexString(new StringBuilder().append("00 22 41 ").append(HexString.hexify(_type == SE_SIGN_HASH ? -74 : -72)).append(" 07 80 01 ").append(HexString.hexify(2 + (_type == SE_SIGN_HASH ? 16 : 0))).append(" 81 02 4b ").append(HexString.hexify(_info.getKeyID().getID())).toString()));
    }

    @Override
    protected byte[] getHistoricals() {
        return FinEID21.HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        // Same string as readIssuerFromATR, so the issuer never depends on the card.
        return "46 T7 69 6E 45 49 44";
    }
// FI:finEID

    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        // Ignores the channel and sends nothing to the card.
        return "46 T7 69 6E 45 49 44";
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // A null or differently sized array gives false, because Arrays.equals matches only equal
        // lengths and equal contents.
        return Arrays.equals(getHistoricals(), _historicals);
    }

    @Override
    protected byte getPaddingIndicator() {
        return 0;
    }

    @Override
    protected CommandAPDU createSelectMasterFile() {
        // Returns no command; selectFile does its own fixed selections instead.
        return null;
    }

    /**
     * Left empty, since selectFile selects the application and directory itself before each file.
     */
    @Override
    protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    }

    @Override
    protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        // The first fixed step selects the application by name. Its answer is checked only for
        // being null, not for its status word.
        CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00a404000ca000000063504b43532d313500"));
        FinEID21.log.debug(new StringBuilder().append("CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        FinEID21.log.debug(new StringBuilder().append("RES : ").append(HexString.hexify(res.getBuffer(), false)).toString());
        // The second fixed step selects the two-byte path 5016 with P1 08. Like the step before
        // it, only a missing answer aborts.
        cmd = new CommandAPDU(HexString.parseHexString("00a4080002501600"));
        FinEID21.log.debug(new StringBuilder().append("CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        FinEID21.log.debug(new StringBuilder().append("RES : ").append(HexString.hexify(res.getBuffer(), false)).toString());
        // Only this last select uses the caller's reference type and reference, and only its
        // status word is checked.
        cmd = APDUCommands.createSelectCommand(_file.referenceType, SELECT_P2_FILE_CONTROL_INFORMATION, _file.reference, 0);
        FinEID21.log.debug(new StringBuilder().append("SELECT FILE CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        FinEID21.log.debug(new StringBuilder().append("SELECT FILE RES : ").append(HexString.hexify(res.getBuffer(), false)).toString());
        int err = res.sw();
        // Any status other than NO_ERROR becomes a ResponseCodeException carrying the matching
        // select error text.
        if (err != NO_ERROR) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    /**
     * How many bytes are the blocks for padding the pins
     */
    @Override
    public int getPasswordBlockLength(final OCFCertificateInfo _info) {
        // PINs are padded to blocks of 8 bytes.
        return 8;
    }

    @Override
    public int getMaxPINLength(final OCFCertificateInfo _info) {
        // Because this mirrors the block length, a PIN may be at most 8 bytes long.
        return getPasswordBlockLength(_info);
    }

    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        // Opposite to usesASN1HeaderWithAuthentify, which returns true, so the signing and
        // authentication paths treat the ASN.1 header differently.
        return false;
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // The PIN name is looked up before any card traffic so that every exception below can name
        // the PIN.
        String pinName = getPinNameForInfo(_info);
        // The file of the info is selected first so that the retry counter query targets the right
        // application and path.
        selectFile(_channel, _info.getFile());
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        FinEID21.log.debug(new StringBuilder().append("RC CMD : ").append(HexString.hexify(cmd.getBuffer(), false)).toString());
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        } else {
            FinEID21.log.debug(new StringBuilder().append("RC RESULT : ").append(HexString.hexify(res.getBuffer(), false)).toString());
            String message = APDUCommands.getVerifyErrorMsg(res.sw());
            // The mask clears the low nibble; 25536 is 0x63C0, so status words 0x63C0 to 0x63CF
            // skip this log line.
            if ((res.sw() & 0xFFF0) != 25536) {
                FinEID21.log.debug(new StringBuilder().append("RC RESULT : ").append(message).toString());
            }
            int errorCode = res.sw();
            // 27013 is 0x6985, reported as a PIN that is not yet initialized. 27011 is 0x6983,
            // reported as an expired counter.
            if (errorCode == 27013) {
                throw new NotYetInitializedException(pinName, errorCode, message);
            }
            if (errorCode == 27011) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            }
            // The low nibble holds the counter. For example, 0x63C2 (25538) masks to 25536 and
            // gives 2 tries left, while 0x63C0 gives 0 and throws.
            if ((errorCode != NO_ERROR) && ((errorCode & 0xFFF0) == 25536)) {
                int retryCounter = errorCode - 25536;
                if (retryCounter == 0) {
                    throw new RetryCounterExpiredException(pinName, errorCode, message);
                }
                return retryCounter;
            } else {
                // NO_ERROR and every status outside 0x63Cx return -1 rather than a count.
                return -1;
            }
        }
    }

    @Override
    protected final CommandAPDU createAuthentifyCommand(final byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // The layout is four header bytes, one length byte, the data and one trailing byte. A
        // 35-byte hash gives 41 bytes with 35 at index 4 and the data at indices 5 to 39.
        byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;
        store[1] = 0x2A;
        store[2] = (byte) 0x9E;
        store[3] = (byte) 0x9A;
        // The length has to fit in one byte; a hash longer than 255 bytes would wrap in this cast.
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        // The final zero byte is the expected answer length, which Java has already set to 0 when
        // the array was created.
        store[store.length - 1] = 0;
        return new CommandAPDU(store);
    }

    /** The answer of PSO COMPUTE DIGITAL SIGNATURE is the signature alone, with no padding indicator to drop. */
    @Override
    public void authentifyAdjust(GovCS.ResultObject ro, AlgorithmParameters algorithmParameters) {
    }

    /** Algorithm reference 02 of the authentication only pads: the DigestInfo is sent (12 of the signature adds it on the card). */
    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        final List c = new ArrayList();
        // Certificates used for ENC get an empty list, and all others get only SHA1.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA1");
        }
        return c;
    }
}
