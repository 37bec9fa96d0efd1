/*
 * Describes the older EPO signature card to the GovCS framework and supplies the card-specific
 * commands it needs. createCardInt builds a fixed object tree: an MF application whose manager
 * holds a signature application, with five files, one PIN and one key, plus a second application
 * with two files. The framework then calls the overrides to match the card by its historical
 * bytes, select directories and files, read certificate files and build the MSE and sign-hash
 * commands. Card, application, file, PIN and key IDs link these objects to each other through
 * CardObjectRegistryImpl.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epo;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class OLDEPO extends GovCS {

    private static final Log log = LogFactory.getLog(OLDEPO.class);

    /**
     * Returned as the issuer by both getIssuerConstant and readIssuerFromATR, whatever the card
     * contains.
     */
    static String ISSUER_CONSTANT = "European Patent Office";

    // old EPO application: a0000000180f00000163000104
    private final static byte[] HISTORICALS = HexString.parseHexString("8065a209010352");

    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected Card createCardInt(Terminal terminal, final int slotID) {
        // Only the card ID comes from the registry; the application IDs below are fixed, so every
        // card built here shares them.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000001l;
        long idOfApplication2 = 1000003l;
        long idOfApplication1 = 1000002l;

        FileReference dirRefMF = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
        // The MF uses the same reference as both directory and file.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // create Sign Application
        final CardApplication application1 = createApp1Sig(terminal, slotID, idOfCard, idOfMFApplication, idOfApplication1);

        // create App 2
        final CardApplication application2 = createApp2(terminal, slotID, idOfCard, idOfMFApplication, idOfApplication2);

        // The MF manager owns both applications, so objects are reached from the card through the
        // MF application.
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(application1);
        mfManager.putApplication(application2);

        final CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // The display name gets the registry card ID appended, e.g. "OLDEPO-5" for card ID 5.
        final Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.EPO.getType(),
                getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds the signature application from fixed IDs, placing files 3000001 to 3000005, PIN
     * 2000001 and key 4000001 under the dirRef1 directory.
     */
    private CardApplication createApp1Sig(Terminal terminal, final int slotID, long idOfCard, long idOfMFApplication, long idOfApplication1) {
        long idOfFile01 = 3000001l;
        long idOfFile02 = 3000002l;
        long idOfFile03 = 3000003l;
        long idOfFile04 = 3000004l;
        long idOfFile05 = 3000005l;

        long idOfPin01 = 2000001l;

        long idOfKey01 = 4000001l;

        byte pinID01 = 0;
        KeyID k01 = new KeyID("07");

        final FileReference dirRef1 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a0000000180f00000163000104");
        final FileReference fileRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1600");
        final FileEntry fileEntry01 = new FileEntry(dirRef1, fileRef01);

        final FileReference fileRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0002");
        final FileEntry fileEntry02 = new FileEntry(dirRef1, fileRef02);

        final FileReference fileRef03 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0003");
        final FileEntry fileEntry03 = new FileEntry(dirRef1, fileRef03);

        final FileReference fileRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0004");
        final FileEntry fileEntry04 = new FileEntry(dirRef1, fileRef04);

        final FileReference fileRef05 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0005");
        final FileEntry fileEntry05 = new FileEntry(dirRef1, fileRef05);

        // Links the card, PIN, certificate file 0004 and key as a USER chain entry; the key below
        // carries this info.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile04, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID1600", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01,
                idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
        final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0002", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02,
                idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
        final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0003", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03,
                idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
        // Only this file is tied to the key ID; the others pass -1L.
        final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0004sigCer", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry04, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        final CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0005", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05,
                idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

        // PIN reference 0 is bound to key 4000001 and shares file entry 0004 with the key.
        final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "SignaturePIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry04, idOfCard,
                idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);

        // The key type is the bit combination of default, plain and qualified signature, and KeyID
        // 07 is what createMSECommand later reads through getKeyID.
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType() }), fileEntry04, idOfCard, idOfApplication1,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile04, idOfPin01, k01);

        CardObjectManager manager1 = new CardObjectManagerImpl(idOfApplication1);
        // The application's own entry is fileEntry01 (file 1600), while its parent ID is the MF
        // application.
        CardApplication application1 = new CardApplicationImpl("a0000000180f00000163000104", idOfApplication1,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01, manager1,
                idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // add files ...
        application1.putFile(file01);
        application1.putFile(file02);
        application1.putFile(file03);
        application1.putFile(file04);
        application1.putFile(file05);
        // add pin
        application1.putPin(pin01);
        // add key
        application1.putKey(key01);

        return application1;
    }

    /**
     * Builds the second application with two transparent files and an empty type combination; it
     * has no PIN or key.
     */
    private CardApplication createApp2(Terminal terminal, final int slotID, long idOfCard, long idOfMFApplication, long idOfApplication2) {
        long idOfFile06 = 3000006l;
        long idOfFile07 = 3000007l;

        final FileReference dirRef2 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a000000018434d");
        final FileReference fileRef06 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "9f7f");
        final FileEntry fileEntry06 = new FileEntry(dirRef2, fileRef06);

        final FileReference fileRef07 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0101");
        final FileEntry fileEntry07 = new FileEntry(dirRef2, fileRef07);

        final CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID9f7f", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06,
                idOfCard, idOfApplication2, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
        final CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0101", idOfFile07, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry07,
                idOfCard, idOfApplication2, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

        CardObjectManager manager2 = new CardObjectManagerImpl(idOfApplication2);
        CardApplication application2 = new CardApplicationImpl("a000000018434d", idOfApplication2, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[0]),
                fileEntry06, manager2, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // These files are added with put rather than putFile as in createApp1Sig.
        application2.put(file06);
        application2.put(file07);

        return application2;
    }

    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[0];
    }

    /**
     * Builds the fixed header 80 EA 00 00, then the hash length, the hash bytes reversed and a
     * trailing 00; a 20-byte hash gives 26 bytes, with store[4]=20, hash in 5..24 and store[25]=0.
     */
    @Override
    final protected CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        byte[] store;
        // With a null hash the array is only 5 bytes long, and the last write sets store[4] to 00.
        store = new byte[5 + (_hashValue == null ? 0 : 1 + _hashValue.length)];
        store[0] = (byte) 0x80;
        store[1] = (byte) 0xEA;
        store[2] = (byte) 0x00;
        store[3] = (byte) 0x00;
        if (_hashValue != null) {
            // buffer in den basicTLV schreiben
            store[4] = (byte) _hashValue.length;
            // ByteUtil.flip reverses the hash before it is copied.
            _hashValue = ByteUtil.flip(_hashValue);
            System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        }
        // When a hash is present this slot lies just past the copied hash, so the hash never
        // overwrites it.
        store[store.length - 1] = (byte) 0x00;

        return new CommandAPDU(store);
    }

    /**
     * Sends a select for the signature domain first, then returns the MSE command built from the
     * key ID for the caller to send.
     */
    @Override
    final protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm,
            AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // Select der Signatur-Domäne
        CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 00 02 00 02"));
        log.debug("select for sign: " + HexUtil.hexify(cmd.getBuffer()));

        // Only the response buffer is logged here; its status word is not checked before the MSE
        // command is built.
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        log.debug("select response for sign: " + HexUtil.hexify(res.getBuffer()));

        // The key ID bytes, as hex, are placed between the fixed 80 a6 and 12 00 bytes.
        cmd = new CommandAPDU(HexString.parseHexString("80 a6 " + HexUtil.hexify(_info.getKeyID().getID()) + " 12 00"));

        return cmd;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    /**
     * The version query sends select and read commands on the channel, which can change the card's
     * selection, and its result is only logged.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        log.debug("EPO version: " + EPOVersionAnalyzer.getVersion(_channel));

        return ISSUER_CONSTANT;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(getHistoricals(), _historicals);
    }

    @Override
    protected byte getPaddingIndicator() {
        return 0x00;
    }

    @Override
    public String getDisplayName() {
        return "OLDEPO";
    }

    @Override
    protected String getOSName() {
        return "(GPK 1.0)";
    }

    /**
     * Fixed at 8 whatever the certificate info, and getMaxPINLength returns the same value.
     */
    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
        return 8;
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
        return getPasswordBlockLength(_info);
    }

    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return false;
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException,
            InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // TODO implement retry counter query
        return -1;
    }

    @Override
    protected void selectFile(CardChannel _channel, FileEntry entry, boolean file) throws ResponseCodeException, InvalidCardChannelException,
            CardTerminalException {
        super.selectFile(_channel, entry, file);
    }

    @Override
    protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {

        // Selects by child file ID without asking for a reply; only a missing response raises, and
        // the status word is not checked.
        CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
        log.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }

        // TODO - file length extraction here
    }

    @Override
    protected int getMaximumChunkSize() {
        // Used as the chunk size of each READ BINARY in readSelectedFile.
        return 248;
    }

    @Override
    protected ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException, InvalidCardChannelException,
            CardTerminalException {

        // Only a request of exactly 2048 bytes takes the chunked path below; any other length goes
        // to the superclass.
        if (_length == 2048) {
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
            byte[] readBytes = null;
            boolean ignoreErrorCode = false;
            int chunkSize = getMaximumChunkSize();
            // Reading always starts at offset 0, whatever _offset the caller passed.
            int offset = 0;

            readBytes = null;
            ignoreErrorCode = false;
            int err = NO_ERROR;

            try {
                ByteArrayOutputStream baos;
                baos = new ByteArrayOutputStream();

                while (true) {
                    cmd = createReadBinaryCommand(offset, chunkSize);
                    log.debug("READ BINARY CMD : " + HexString.hexify(cmd.getBuffer(), false));

                    res = _channel.sendCommandAPDU(cmd);
                    log.debug("READ BINARY RESPONSE: " + HexString.hexify(res.getBuffer(), false));

                    if (res == null) {
                        throw new ResponseCodeException(resources.getString("no_response"));
                    }

                    // INVALID_PARAMETER stops the loop and sets ignoreErrorCode, while any other
                    // error except ILLEGAL_OFFSET and END_OF_FILE stops the loop without it.
                    err = res.sw();
                    if (err != NO_ERROR) {
                        if (err == INVALID_PARAMETER) {
                            ignoreErrorCode = true;
                            break;
                        } else if (err != ILLEGAL_OFFSET && err != END_OF_FILE) {
                            break;
                        }
                    }

                    if ((res.data() != null) && (res.data().length > 0)) {
                        baos.write(res.data());

                        // a run of 16 zero bytes marks the end of the data
                        if (ByteUtil.indexOf(res.data(), new byte[16]) >= 0) {
                            break;
                        }

                    }

                    // The offset grows by a fixed 62 each round, independent of chunkSize.
                    offset = offset + 62;

                    if (baos == null) {
                        break;
                    }
                    chunkSize = getMaximumChunkSize();

                    // An end-of-file or illegal-offset status stops the loop after the data of
                    // that response has been kept, and marks the error as ignorable.
                    if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
                        log.debug("precisely when it means to ...");
                        ignoreErrorCode = true;
                        break;
                    }
                }

                // Freeing Stuff
                baos.flush();
                baos.close();

                // Holds every data chunk gathered before the loop ended.
                readBytes = baos.toByteArray();

            } catch (IOException e) {
            }

            log.debug("File:\n" + HexString.dump(readBytes));

            // Hands the last response, the collected bytes and the ignore flag to
            // EPO.findCertificate, whose result is returned.
            return EPO.findCertificate(res, readBytes, ignoreErrorCode, true);
        }
        return super.readSelectedFile(_channel, _offset, _length);
    }

    @Override
    protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        // EPO und MF sind kein DF
    }

    @Override
    protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException, InvalidCardChannelException,
            CardTerminalException {
        // Directories are selected by file name, so the reference holds an application name such
        // as the AIDs used in createApp1Sig.
        CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, _directory.reference, GENERAL_LC_UNUSED);
        log.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        // Only a missing response raises here; the status word is not checked.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
    }

    @Override
    public boolean isStapleSign() {
        return false;
    }

    @Override
    public boolean isMultiSign() {
        return false;
    }

    @Override
    final protected CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // Authentication uses the same APDU as signing a hash.
        return createSignHashCommand(_hashValue, algorithmParameters);
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List c = new ArrayList();
        // SHA1 is offered for any usage except ENC, so encryption keys get an empty list.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA1");
        }

        return c;
    }

}
