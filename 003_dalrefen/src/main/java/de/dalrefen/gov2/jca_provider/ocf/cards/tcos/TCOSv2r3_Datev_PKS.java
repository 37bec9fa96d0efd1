/*
 * Builds the in-memory object tree for a card profile on the TCOS base class. createCardInt gets a
 * fresh card ID from the registry, has createQSignApp and createEncAutApp build the two
 * applications, then adds a PIN shared at master-file level and wraps everything in an MF
 * application and a Card. Every other object ID is a fixed constant, so only the card ID differs
 * between cards. createCertificateInfos returns a flat descriptor list whose paths, key IDs and
 * PIN bytes have to stay in step with that tree.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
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

import opencard.core.util.HexString;

/**
 * Datev PKS card on TCOS 2.0 R3 with:
 * <p/>
 * - a signature application (signature certificate, CA and root certificate) and
 * - an encryption/authentication application sharing the MF PIN.
 * <p/>
 */
public class TCOSv2r3_Datev_PKS extends TCOSv2r3 {

    /**
     * Prefixes the base display name, and createCardInt reuses the result as the start of the
     * card's name.
     */
    @Override
    public String getDisplayName() {
        return "Datev PKS (8, 9) " + super.getDisplayName();
    }

    /**
     * Returned unchanged by getIssuerConstant.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 72 90";

    /**
     * Selects the row of HISTORICALS that getHistoricals returns; the table has a single row, so 0
     * is the only index that does not throw ArrayIndexOutOfBoundsException.
     */
    private int historicalsIndex = 0;
    /**
     * Parsed once when the class loads and shared by every instance.
     */
    private final static byte[][] HISTORICALS = {HexString.parseHexString("00 64 05 60 02 03 31 80 90 00")};

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    protected byte[] getHistoricals() {
        // Hands out the shared array itself, not a copy.
        return HISTORICALS[historicalsIndex];
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only this ID comes from the registry; every ID below is a literal. Applications use
        // 1000xxx, PINs 2000xxx, files 3000xxx and keys 4000xxx, and these must not collide within
        // one card.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // The enc/auth keys reference this ID, but no PIN is registered under it inside that
        // application. It resolves to the PIN that is built below and added to mfManager.
        long idOfPinCH = 2000001l;
        // Also passed to both helpers as the parent ID of their applications, which ties them
        // under the MF application built below.
        long idOfMFApplication = 1000000l;                                                                          // MF Application

        //create MF with public applications
        CardApplication applicationQSIGN = createQSignApp(
                terminal,
                slotID,
                idOfCard,
                idOfMFApplication, idOfPinCH);
        CardApplication applicationESIGN = createEncAutApp(
                terminal,
                slotID,
                idOfCard,
                idOfMFApplication,
                idOfPinCH
        );


        // Matches the (byte) 0x01 that createCertificateInfos gives the c200 and c500 entries.
        byte pinID01 = 0x01;
        // Directory and file reference are the same object here, because the PIN sits on the
        // master file itself rather than on a file below a DF.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // The key ID list must match idOfKey01 (4000002) and idOfKey02 (4000003) in
        // createEncAutApp. Renumbering either key means updating this array too.
        CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK,
                "Authentisierungs-/Verschl\u00fcsselungs-PIN", // Name
                idOfPinCH,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryMF, // FileEntry
                idOfCard,
                idOfMFApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance(),
                pinID01, // ID
                new long[]{4000002, 4000003});

        //mf manager
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        // Only the MF manager holds the two applications and the shared PIN; the Card receives
        // them only through mfApplication.
        mfManager.putApplication(applicationQSIGN);
        mfManager.putApplication(applicationESIGN);
        mfManager.putPin(pinCH);
        // The last ID argument repeats idOfMFApplication, so the top-level application names
        // itself as its parent.
        CardApplication mfApplication = new CardApplicationImpl("MF",
                idOfMFApplication, // ID
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF, // FileEntry
                mfManager, // CardObjectManager
                idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // Card with MF + applications
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
                idOfCard, // ID
                Card.CardTypeEnum.DATEV_10.getType(),
                super.getCard(), // Card
                mfApplication,
                terminal.getID(),
                slotID, this, CardObjectRegistryImpl.getInstance());

        // Example: with display name D and registry ID 7, the card is named "D-7".
        return card;

    }

    /**
     * Builds the signature DF, selected by file name: a user certificate with its key and PIN,
     * plus CA and root certificate files. The idOfPinCH argument is not read here, because this
     * application has its own PIN.
     */
    private CardApplication createQSignApp(Terminal terminal,
                                           int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplicationQSIGN = 1000003l;                                                                       // Application - 1
        long idOfPin01 = 2000002l;                                                                                  // Pin - 0
        long idOfFile01 = 3000001l;                                                                                 // CardFile - 0
        long idOfFile02 = 3000002l;                                                                                 // CardFile - 1
        long idOfFile03 = 3000003l;                                                                                 // CardFile - 2
        long idOfKey01 = 4000001l;                                                                                  // CardKey - 0
        KeyID k01 = new KeyID("00");                                                                                // KeyID - 00
        // As a signed byte, -127 is 0x81 (-127 + 256 = 129), the same value createCertificateInfos
        // uses for the c000 entry.
        byte pinID01 = (byte) -127;                                                                                 // PIN ID - 0x81

        /* Directory for File reference by id - DF.QES*/
        FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");                                     // File reference - d27600006601
        /* File - EF.C.QES_AUT.CS2048*/
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");                                               // File reference - c000
        // Shared by the certificate file, the PIN, the signature key and the application itself,
        // so all four carry dirRefQSIGN as their directory.
        FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);                                                                                  // FileEntry - 0
        /* CA */
        FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c008");                                              // File reference - c008
        // Same directory as the user certificate; only the child file ID differs.
        FileEntry fileEntry02 = new FileEntry(dirRefQSIGN, fileRef01);                                              // FileEntry - 1
        FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "b000");                                              // File reference - b000
        FileEntry fileEntry03 = new FileEntry(dirRefQSIGN, fileRef03);                                              // FileEntry - 2

        // Links the user certificate to its PIN, file and key by ID. It is handed to key01, not to
        // file01.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01,                         // OCFCertificateInfo - 0
                idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        // -1L in both the PIN and key slots marks a certificate with no PIN and no key.
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L,                          // OCFCertificateInfo - 1
                OCFCertificateInfo.ChainEntry.CA, null, null);

        // Built the same way as info02, but as the ROOT link of the chain.
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L,                          // OCFCertificateInfo - 2
                OCFCertificateInfo.ChainEntry.ROOT, null, null);

        // Gets only the key ID as its last argument; the certificate info reaches this file
        // indirectly through key01.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerSig", // Name
                idOfFile01, // ID
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, // FileEntry
                idOfCard,
                idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // The trailing -1L means no key, and the CA certificate info is attached directly to the
        // file.
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerCA", // Name
                idOfFile02, // ID
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02, // FileEntry
                idOfCard,
                idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);

        // Mirrors file02 for the root certificate, using info03.
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerCARoot", // Name
                idOfFile03, // ID
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry03, // FileEntry
                idOfCard,
                idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);

        // Bound to idOfKey01, so verifying pinID01 (0x81) unlocks the signature key.
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK,
                "Signatur-PIN", // Name
                idOfPin01, // ID
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01, // FileEntry
                idOfCard,
                idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01,
                idOfKey01);

        // The five key types are merged into one combined type, so this single key is tagged with
        // every signature role listed.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "SignatureKey", // Name
                idOfKey01, // ID
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                                CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
                                CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
                                CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(),
                                CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), // Types
                fileEntry01, // FileEntry
                idOfCard,
                idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01);

        // Keyed by the application's own ID, whereas the application's parent ID below is the MF.
        CardObjectManager managerQSIGN = new CardObjectManagerImpl(idOfApplicationQSIGN);
        // Reuses fileEntry01, so the application's entry points at the DF through the
        // user-certificate reference.
        CardApplication applicationQSIGN = new CardApplicationImpl("d27600006601",
                idOfApplicationQSIGN, // ID
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), // Types
                fileEntry01, // FileEntry
                managerQSIGN, // CardObjectManager
                idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // All five objects go into managerQSIGN through the application; nothing from this DF is
        // added to the MF manager.
        applicationQSIGN.putPin(pin01);
        applicationQSIGN.putFile(file01);
        applicationQSIGN.putFile(file02);
        applicationQSIGN.putFile(file03);
        applicationQSIGN.putKey(key01);
        return applicationQSIGN;
    }

    /**
     * Builds the enc/auth DF, selected as child directory df02, with two user certificates and
     * their keys. It creates no PIN of its own: both keys name idOfPinCH, which is registered at
     * MF level by createCardInt.
     */
    private CardApplication createEncAutApp(Terminal terminal,
                                            int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        // Lower than the QSIGN ID 1000003, even though this application is added to the MF manager
        // second.
        long idOfApplicationESIGN = 1000001l;                                                                       // Application - 0
        long idOfFile01 = 3000004l;                                                                                 // CardFile - 3
        long idOfFile02 = 3000005l;                                                                                 // CardFile - 4
        long idOfKey01 = 4000002l;                                                                                  // CardKey - 1
        long idOfKey02 = 4000003l;                                                                                  // CardKey - 2
        // Key references 81 and 82 reappear in createCertificateInfos for the c200 and c500
        // entries and must change together.
        KeyID k01 = new KeyID("81");                                                                                // KeyID - 81
        KeyID k02 = new KeyID("82");                                                                                // KeyID - 82

        /* Directory for File reference by id - DF.ESIGN*/
        FileReference dirRefESIGN = new FileReference(SELECT_P1_CHILD_DIRECTORY, "df02");
        /* EF.C.DEC.CS2048 */
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        // Decryption certificate path, df02 then c200, paired with key01 through info01.
        FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
        /* EF.C.AUT.CS2048 */
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        // Authentication certificate path, df02 then c500, paired with key02 through info02.
        FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);



        // Unlike the QSIGN chain, both infos here name the shared MF PIN instead of a PIN of this
        // DF.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01,
                idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02,
                idOfKey02,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        // Only the key ID is attached; info01 travels with key01 instead.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerEncDec", // Name
                idOfFile01, // ID
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, // FileEntry
                idOfCard,
                idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // Carries the encryption and decryption roles at once, so one key serves both uses of the
        // c200 certificate.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey", // Name
                idOfKey01, // ID
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                                CardKey.CardKeyTypeEnum.ENCRYPTION.getType()
                        }), // Types
                fileEntry01, // FileEntry
                idOfCard,
                idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

        // Same layout as file01, for the authentication certificate and key02.
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
                "cerAut", // Name
                idOfFile02, // ID
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02, // FileEntry
                idOfCard,
                idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);

        // Three authentication types combined; like key01 it is bound to idOfPinCH rather than to
        // a local PIN.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK,
                "AuthenticationKey", // Name
                idOfKey02, // ID
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                                CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                                CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}), // Types
                fileEntry02, // FileEntry
                idOfCard,
                idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);



        // Receives only files and keys; any PIN lookup for these keys must go through the MF
        // manager.
        CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);
        // As in QSIGN, the application reuses its first certificate's entry, so its directory part
        // is dirRefESIGN.
        CardApplication applicationESIGN = new CardApplicationImpl("df02",
                idOfApplicationESIGN, // ID
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        new Type[]{
                                CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
                                CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                                CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType()}), // Types
                fileEntry01, // FileEntry
                managerESIGN, // CardObjectManager
                idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // No putPin call follows, which leaves the PIN in mfManager as the only one these keys can
        // use.
        applicationESIGN.putFile(file01);
        applicationESIGN.putFile(file02);
        applicationESIGN.putKey(key01);
        applicationESIGN.putKey(key02);

        return applicationESIGN;
    }

    /**
     * Returns five descriptors in the order QES user, decryption user, authentication user, CA,
     * root. Each names its DF and file reference, a key ID and a PIN byte, and all of them repeat
     * values hard-coded in the helpers above. CA and root carry a null key ID and PIN byte 0x00
     * because they have no key. A new array is built on every call.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[]{
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
                        new FileReference(SELECT_P1_CHILD_FILE, "c000"),
                        new KeyID("00"), (byte) 0x81,
                        OCFCertificateInfo.ChainEntry.USER),
                // DF.ESIGN
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_CHILD_DIRECTORY, "df02"),
                        new FileReference(SELECT_P1_CHILD_FILE, "c200"),
                        new KeyID("81"), (byte) 0x01,
                        OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_CHILD_DIRECTORY, "df02"),
                        new FileReference(SELECT_P1_CHILD_FILE, "c500"),
                        new KeyID("82"), (byte) 0x01,
                        OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
                        new FileReference(SELECT_P1_CHILD_FILE, "c008"),
                        null, (byte) 0x00,
                        OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
                        new FileReference(SELECT_P1_CHILD_FILE, "b000"),
                        null, (byte) 0x00,
                        OCFCertificateInfo.ChainEntry.ROOT)};
    }
}
