/*
 * Describes one smart card type to the provider. It recognises the card by its historical bytes
 * and by an issuer string that includes a token-info marker. It builds a fixed in-memory model of
 * the master file and three applications (signature, encryption/decryption, authentication), each
 * with its PIN, certificate files and key. createCardInt takes a card ID from the shared registry
 * and calls the three create...App helpers, which link PINs, files and keys to each other through
 * hard-coded numeric IDs and file paths. createCertificateInfos repeats the same paths and key IDs
 * as a flat list, so the two must be changed together. The other overrides adapt superclass
 * behaviour for this card: MSE command layout, padding removal after decryption,
 * key-initialisation checks and PIN length limits.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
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
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

@SuppressWarnings("deprecation")
public class TCTrustUnlimited extends Siemensv43b {

    /**
     * Parsed once when the class loads; getHistoricals hands out this same array on every call.
     */
    private static final byte[] HISTORICALS =
            HexString.parseHexString("c8 08");

    /**
     * The marker readIssuerFromATR looks for in the PKCS#15 token info, and also the tail of the
     * issuer constant, so both stay consistent only while they use this one field.
     */
    private static final String TOKEN_INFO_CONTENT = "QSign unlimited";

    @Override
    protected String getIssuerConstant() {
        // Built from a hex prefix plus the plain-text marker, the same way readIssuerFromATR
        // appends the marker to the issuer it reads. If the issuer read from the card equals the
        // prefix, the two strings match.
        return "5a 0d d2 76 00 00 f0" + TOKEN_INFO_CONTENT;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    public String getDisplayName() {
        return "TC-Trust QSign unlimited (25d)";
    }

    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        // Starts from the issuer the superclass extracts; the token info is read separately and
        // only used to extend it.
        String issuer = super.readIssuerFromATR(_channel);
        String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
        // Only token info containing the marker changes the result. Null token info, or token info
        // without the marker, leaves the issuer as read, possibly null. With a null issuer the
        // result is the bare marker; otherwise the marker is appended, e.g. "abc" becomes
        // "abcQSign unlimited".
        if (pkcs15TokenInfo != null
                && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
            if (issuer == null) {
                issuer = TOKEN_INFO_CONTENT;
            } else {
                issuer += TOKEN_INFO_CONTENT;
            }
        }
        return issuer;
    }

    @Override
    public boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected Card createCardInt(Terminal _terminal, int _slotID) {
        // Only the card ID comes from the shared registry. Every application, PIN, file and key ID
        // below is a fixed constant, so two cards built here carry the same inner IDs and differ
        // only by card ID.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // The MF ID serves as the ID of the MF application, as the ID of its object manager, and
        // as the parent application ID passed to each child application.
        final long idOfMFApplication = 1000000;

        final FileReference dirRefMF = new FileReference(
                SELECT_P1_MASTER_FILE, "3f00");
        // The master file entry uses the same reference as both its directory and its file.
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        // The last argument (-1) is passed as _parentPin. None of the applications uses it.
        final CardApplication applicationSIGN = createSignApp(
                _terminal, _slotID, idOfCard, idOfMFApplication, -1);
        final CardApplication applicationENC = createEncDecApp(
                _terminal, _slotID, idOfCard, idOfMFApplication, -1);
        final CardApplication applicationAUT = createAutApp(
                _terminal, _slotID, idOfCard, idOfMFApplication, -1);

        // The three child applications are created first so this manager can be filled before the
        // MF application receives it in its constructor.
        CardObjectManager mfManager = new CardObjectManagerImpl(
                idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putApplication(applicationENC);
        mfManager.putApplication(applicationAUT);

        // The MF application gets the UNKNOWN type and the 3f00 entry, which is selected with the
        // master-file mode rather than by path.
        final CardApplication mfApplication
                = new CardApplicationImpl("MF",
                        idOfMFApplication,
                        CardApplication.CardApplicationTypeEnum.UNKNOWN
                        .getType(),
                        fileEntryMF,
                        mfManager,
                        idOfCard, idOfMFApplication,
                        _terminal.getID(), _slotID, this,
                        CardObjectRegistryImpl.getInstance());

        // The card's name is the display name plus the card ID, e.g. card ID 5 gives "TC-Trust
        // QSign unlimited (25d)-5"; the MF application is the root of its object tree.
        Card card
                = new CardImpl(getDisplayName() + '-' + String.valueOf(idOfCard),
                        idOfCard,
                        Card.CardTypeEnum.TCTRUST_QSIGN_UNLIMITED.getType(),
                        super.getCard(),
                        mfApplication,
                        _terminal.getID(),
                        _slotID,
                        this,
                        CardObjectRegistryImpl.getInstance());

        return card;
    }

    private CardApplication createSignApp(
            Terminal _terminal,
            int _slotID,
            long _cardID,
            long _currentAppID,
            long _parentPin) {
        // IDs follow one scheme across this class: applications 100000x, PINs 200000x, keys
        // 400000x, with x counting up per application; files run from 3000001 to 3000005 across
        // all three.
        final long idOfApplication = 1000001;
        final long idOfPin = 2000001;
        final long idOfFile01 = 3000001;
        final long idOfFile02 = 3000002;
        final long idOfKey = 4000001;
        // The same key ID "02" is used by the signature user entry in createCertificateInfos.
        final KeyID k01 = new KeyID("02");
        // All three applications use this PIN reference byte, as do the three USER entries of
        // createCertificateInfos.
        final byte pinID = -127;

        final FileReference dirRefApp = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE, "1fff");

        // User certificate file; this and the CA certificate below share the application directory
        // reference 1fff.
        final FileReference cerRef01 = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE, "3f001003c000");
        final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

        final FileReference cerRef02 = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE, "3f001003c008");
        final FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

        // Links the user certificate to its PIN, file and key by ID. The CA entry below has no PIN
        // or key, marked by -1 in those positions.
        final OCFCertificateInfo info01 = new OCFCertificateInfo(_cardID,
                idOfPin,
                idOfFile01,
                idOfKey,
                OCFCertificateInfo.ChainEntry.USER,
                null,
                null);
        final OCFCertificateInfo info02 = new OCFCertificateInfo(_cardID,
                -1,
                idOfFile02,
                -1,
                OCFCertificateInfo.ChainEntry.CA,
                null,
                null);
        // The PIN lists the key IDs it unlocks, and the key in turn names this PIN, so a change to
        // either ID has to be made on both sides.
        final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "Signatur-PIN",
                idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{idOfKey}
        );
        // The user certificate file names its key by ID, while the CA file below passes -1 for the
        // key and carries its certificate info directly.
        final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSig1",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey);
        final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSig2",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                info02);
        // The key type is the bit combination of default-signature and signature. The key points
        // back to the user certificate file and the PIN by their IDs.
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "SignatureKey",
                idOfKey,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                fileEntry01,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPin,
                k01);
        CardObjectManager managerApp
                = new CardObjectManagerImpl(idOfApplication);
        // The application is named after its directory path and uses fileEntry01, the user
        // certificate entry, as its own file entry.
        CardApplication applicationApp
                = new CardApplicationImpl("1fff",
                        idOfApplication,
                        TypedType.TypedTypeEnum.BIT.combineTypes(
                                new Type[]{CardApplication
                            .CardApplicationTypeEnum.SIGNATURE.getType()}),
                        fileEntry01,
                        managerApp,
                        _cardID, _currentAppID,
                        _terminal.getID(), _slotID, this,
                        CardObjectRegistryImpl.getInstance());
        // The four objects are registered only after all are built; they refer to one another
        // solely through the numeric IDs above.
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    private CardApplication createEncDecApp(
            Terminal _terminal,
            int _slotID,
            long _cardID,
            long _currentAppID,
            long _parentPin) {
        // Second application in the ID scheme. Unlike the other two it has no CA certificate, so
        // it registers one file, one PIN and one key.
        final long idOfApplication = 1000002;
        final long idOfPin = 2000002;
        final long idOfFile = 3000003;
        final long idOfKey = 4000002;
        final byte pinID = -127;

        final KeyID k = new KeyID("03");

        // The directory and certificate paths here must match the second entry of
        // createCertificateInfos.
        final FileReference dirRefApp = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE, "501550724b035503");

        final FileReference cerRef = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303");
        final FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);

        final OCFCertificateInfo info = new OCFCertificateInfo(_cardID,
                idOfPin,
                idOfFile,
                idOfKey,
                OCFCertificateInfo.ChainEntry.USER,
                null,
                null);

        final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "Verschlüsselungs-PIN",
                idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{idOfKey}
        );
        final CardFile file = new CardFileImpl(Disposeable.NO_LOCK,
                "cerEncDec",
                idOfFile,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey);
        // A single key carries all four encryption and decryption type bits, so the one key serves
        // both directions.
        final CardKey key = new CardKeyImpl(Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey",
                idOfKey,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}),
                fileEntry,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info,
                idOfFile,
                idOfPin,
                k);
        CardObjectManager managerApp
                = new CardObjectManagerImpl(idOfApplication);
        // The application type combines DECRYPTION and ENCRYPTION to match the key it holds.
        CardApplication applicationApp
                = new CardApplicationImpl("501550724b035503",
                        idOfApplication,
                        TypedType.TypedTypeEnum.BIT.combineTypes(
                                new Type[]{CardApplication
                            .CardApplicationTypeEnum.DECRYPTION.getType(),
                                    CardApplication
                                    .CardApplicationTypeEnum.ENCRYPTION
                                    .getType()}),
                        fileEntry,
                        managerApp,
                        _cardID, _currentAppID,
                        _terminal.getID(), _slotID, this,
                        CardObjectRegistryImpl.getInstance());
        applicationApp.putPin(pin);
        applicationApp.putFile(file);
        applicationApp.putKey(key);

        return applicationApp;
    }

    private CardApplication createAutApp(
            Terminal _terminal,
            int _slotID,
            long _cardID,
            long _currentAppID,
            long _parentPin) {
        // Third application in the ID scheme; it reuses the USER/CA layout of the signature
        // application.
        final long idOfApplication = 1000003;
        final long idOfPin = 2000003;
        final long idOfFile01 = 3000004;
        final long idOfFile02 = 3000005;
        final long idOfKey = 4000003;
        final KeyID k01 = new KeyID("01");
        final byte pinID = -127;

        final FileReference dirRefApp = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE,
                "501550724b015501");
        // The CA certificate lives under its own directory reference, so its file entry is built
        // from this reference rather than from the application directory.
        final FileReference dirCACerRefApp = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE,
                "50154304");

        final FileReference cerRef01 = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE,
                "501543044301");
        final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

        final FileReference cerRef02 = new FileReference(
                SELECT_P1_VIA_PATH_ABSOLUTE,
                "501543044501");
        final FileEntry fileEntry02 = new FileEntry(dirCACerRefApp, cerRef02);

        final OCFCertificateInfo info01 = new OCFCertificateInfo(_cardID,
                idOfPin,
                idOfFile01,
                idOfKey,
                OCFCertificateInfo.ChainEntry.USER,
                null,
                null);
        // As in the signature application, the CA info has -1 for PIN and key and is attached to
        // the CA file, not to a key.
        final OCFCertificateInfo info02 = new OCFCertificateInfo(_cardID,
                -1,
                idOfFile02,
                -1,
                OCFCertificateInfo.ChainEntry.CA,
                null,
                null);
        final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "Authentisierungs-PIN",
                idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID,
                new long[]{idOfKey}
        );
        // The display name "cerSig1" also appears in the signature application; the two file
        // objects are told apart by their IDs, 3000004 and 3000001.
        final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSig1",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey);
        final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
                "caCer",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                -1,
                info02);
        // Besides the default and plain authentication bits, the key is also typed for
        // authentication by decryption.
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "AuthenticationKey",
                idOfKey,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()}),
                fileEntry01,
                _cardID,
                idOfApplication,
                _terminal.getID(),
                _slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                info01,
                idOfFile01,
                idOfPin,
                k01);
        CardObjectManager managerApp = new CardObjectManagerImpl(
                idOfApplication);
        CardApplication applicationApp
                = new CardApplicationImpl("501550724b015501",
                        idOfApplication,
                        TypedType.TypedTypeEnum.BIT.combineTypes(
                                new Type[]{CardApplication
                            .CardApplicationTypeEnum.AUTHENTICATION.getType()}),
                        fileEntry01,
                        managerApp,
                        _cardID, _currentAppID,
                        _terminal.getID(), _slotID, this,
                        CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        // Lists the same certificates as the card model, in flat form: three USER entries with key
        // IDs and PIN reference -127, then two CA entries. Paths and key IDs are duplicated from
        // the create...App methods and must be kept in step.
        final List l = new ArrayList();

        l.add(new OCFCertificateInfo(
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"),
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "3f001003c000"),
                new KeyID("02"),
                (byte) -127,
                OCFCertificateInfo.ChainEntry.USER));

        l.add(new OCFCertificateInfo(
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "501550724b035503"),
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "501543044303"),
                new KeyID("03"),
                (byte) -127,
                OCFCertificateInfo.ChainEntry.USER));

        l.add(new OCFCertificateInfo(
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "501550724b015501"),
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "501543044301"),
                new KeyID("01"),
                (byte) -127,
                OCFCertificateInfo.ChainEntry.USER));

        // CA entries carry a null key ID and PIN reference 0, since no key is tied to them.
        l.add(new OCFCertificateInfo(
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"),
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "3f001003c008"),
                null,
                (byte) 0,
                OCFCertificateInfo.ChainEntry.CA));

        l.add(new OCFCertificateInfo(
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "50154304"),
                new FileReference(
                        SELECT_P1_VIA_PATH_ABSOLUTE,
                        "501543044501"),
                null,
                (byte) 0,
                OCFCertificateInfo.ChainEntry.CA));

        // The raw list is copied into a typed array sized to the list, five entries here.
        return (OCFCertificateInfo[]) l.toArray(
                new OCFCertificateInfo[l.size()]);
    }

    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return true;
    }

    @Override
    protected synchronized boolean isKeyInitialized(final CardChannel _channel,
            final OCFCertificateInfo _info)
            throws RetryCounterExpiredException, ResponseCodeException,
            CardTerminalException, InvalidCardChannelException {
        // In the server environment no card access happens, and every key counts as initialized.
        if (OCFProvider.Settings.getInstance().isServerEnvironmentActive()) {
            return true;
        }
        // Reading the retry counter serves as the probe. Success means initialized and a
        // NotYetInitializedException means not; any other exception from getRetryCount reaches the
        // caller.
        try {
            this.getRetryCount(_channel, _info);
            return true;
        } catch (NotYetInitializedException ex) {
            return false;
        }
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {
        // The data field is a tag byte, a length byte and the key ID bytes, so a one-byte key ID
        // gives three bytes. Only the key ID of _info shapes the command.
        final byte[] keyID = _info.getKeyID().getID();
        final byte[] data = new byte[2 + keyID.length];
        data[0] = -125; //key ID
        data[1] = (byte) keyID.length;
        System.arraycopy(keyID, 0, data, 2, keyID.length);
        // P1 is fixed at 1, and P2 is the inherited encryption-operation constant.
        return APDUCommands.createManageSecurityEnvironmentCommand(
                (byte) 1, MSE_P2_ENCRYPTION_OPERATION, data);
    }

    @Override
    public synchronized boolean isKeyInitialized(OCFCertificateInfo _info)
            throws ResponseCodeException, CardTerminalException {
        // Delegates to the superclass version; the override adds synchronization on this instance.
        return super.isKeyInitialized(_info);
    }

    @Override
    protected GovCS.ResultObject decrypt(CardChannel _channel,
                                   OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException,
            CardTerminalException, ResponseCodeException, OperationCancelledException {
        // The superclass performs the card decryption; this override only post-processes the
        // returned bytes.
        final GovCS.ResultObject ro = super.decrypt(_channel,
                                              _info, _encryptedBytes, algorithmParameters);
        final byte[] b = (byte[]) ro.getResultData();
        // Padding is removed only when the block has at least three bytes and starts with 00 02;
        // any other result is returned unchanged.
        if (b != null && b.length >= 3) {
            if (b[0] == 0 && b[1] == 2) {
                // Scans from index 2 for the first zero separator. For 00 02 aa bb 00 11 22 the
                // loop stops at i = 4, giving a result of length 7 - 4 - 1 = 2, the bytes 11 22.
                int i = 2;
                for (int count = b.length; i < count; i++) {
                    if (b[i] == 0) {
                        break;
                    }
                }
                // A block with no zero after the header is rejected rather than returned with its
                // padding still attached.
                if (i >= b.length) {
                    throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
                }
                // A separator in the last byte yields an empty result array.
                byte[] bb = new byte[b.length - i - 1];
                System.arraycopy(b, i + 1, bb, 0, bb.length);
                // The result object is updated in place and then returned, so callers see only the
                // stripped bytes.
                ro.setResultData(bb);
                return ro;
            } else {
                return ro;
            }
        } else {
            return ro;
        }
    }

    @Override
    public boolean isMultiSign() {
        return true;
    }

    @Override
    public int getMaxPINLength(final OCFCertificateInfo _info) {
        // The maximum is fixed whatever _info says, while the minimum below still depends on the
        // superclass.
        return 8;
    }

    @Override
    public int getMinPINLength(final OCFCertificateInfo _info) {
        // Caps the superclass minimum at 6: a superclass value of 8 becomes 6, and a value of 4
        // stays 4.
        return Math.min(6, super.getMinPINLength(_info));
    }

    @Override
    public boolean isStapleSign() {
        // Delegates to the superclass's static helper, passing this instance.
        return Siemensv43b.isStapleSign(this);
    }

    @Override
    public Integer getStapleSignCounter() {
        // Returns the inherited maximum when staple signing applies and null otherwise, so callers
        // must handle a null counter.
        return isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }
}
