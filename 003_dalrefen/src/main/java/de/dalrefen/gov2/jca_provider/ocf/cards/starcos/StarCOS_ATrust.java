/*
 * Handles an ATrust-branded StarCOS card. It supplies the base class with its historical bytes,
 * issuer constant and PIN length limits, and builds the INTERNAL AUTHENTICATE command that has the
 * card sign a hash. createCardInt builds the card's object tree: a master-file application that
 * holds one application from createSignApp. That application holds two PINs, four certificate
 * files and two keys, wired together by fixed numeric IDs. createCertificateInfos describes the
 * same four certificates by file reference instead of object ID, so the two methods have to be
 * edited together.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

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

import java.security.AlgorithmParameters;

import opencard.core.terminal.CommandAPDU;

public class StarCOS_ATrust extends StarCOS {

    /**
     * getHistoricals returns this one array without copying it, so a caller that changed it would
     * change what every later call sees.
     */
    private static final byte[] HISTORICALS = new byte[]{0x45, 0x4c, 0x55, 0x20, 0x41, 0x75, 0x73, 0x74, 0x72, 0x69, 0x61, 0x20, 0x31, 0x2e, 0x32};

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        // The issuer constant is a hex string with spaces between the bytes, the same format the
        // SignTrust variants use for ISSUER_CONSTANT.
        return "5a 0d d0 40 00 00 16";
    }

    @Override
    public String getDisplayName() {
        // If the base name is X, this returns "ATrust X"; createCardInt then adds "-" and the
        // registry card ID to form the card's name.
        return "ATrust " + super.getDisplayName();
    }

    @Override
    public int getMinPINLength(OCFCertificateInfo _info) {
        // This is always 4, whatever the certificate. With getMaxPINLength, a PIN for a
        // certificate with non-repudiation usage must be exactly 4 long, while other PINs may be 4
        // to 8.
        return 4;
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
        
        // getKeyUsage returns the X.509 key-usage bits in standard order: index 0 is
        // digitalSignature and index 1 is nonRepudiation.
        boolean[] ku=_info.getX509Certificate().getKeyUsage();
        if (!ku[1]) // no non-repudiation usage
        {
            return 8;
        }
        return 4;
    }

    /**
     * Declared final, so subclasses keep this layout. It wraps a hash the caller has already
     * computed into an INTERNAL AUTHENTICATE command with P1 0x10.
     */
    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters parameters) {
        // The array holds 4 header bytes, one Lc byte, the hash and one Le byte. A 20-byte hash
        // gives 26 bytes, with data at indices 5 to 24 and Le at 25. Lc is one byte, so this short
        // form fits hashes of at most 255 bytes.
        byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;
        store[1] = (byte) 0x88;  // INS INTERNAL AUTHENTICATE
        store[2] = (byte) 0x10;  // P1
        store[3] = (byte) 0x00;  // P2
        // Lc
        store[4] = (byte) _hashValue.length;
        // Data
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        // Le
        store[store.length-1] = (byte) 0x00;
        
        // The bytes form an ISO 7816 case-4 command (header, Lc, data, Le). In short form an Le of
        // 0x00 asks for up to 256 response bytes.
        return new CommandAPDU(store);
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only the card ID comes from the registry. The application, PIN, file and key IDs below
        // are the same fixed constants for every card built here.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // in der MF legen wir Folgendes an:
        // eine Applikation
        long idOfMFApplication = 1000000L;
        // den FileEntry (MF)
        FileReference dirRefMF = new FileReference( SELECT_P1_MASTER_FILE, "3f00" );
        // The master-file reference fills both parts of the FileEntry, so its directory and
        // certificate parts both select 3f00.
        FileReference cerRefMF = dirRefMF;
        FileEntry fileEntryMF = new FileEntry( dirRefMF, cerRefMF );

        // The sign application gets the MF application's ID as its parent and goes into mfManager,
        // which the MF application built next takes over; -1L is passed as the last ID argument.
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, -1L);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);

        // die Applikation selber
        CardApplication mfApplication = new CardApplicationImpl(
            "MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
            fileEntryMF,
            mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance());

        // For registry ID 42 the card gets the name "ATrust <base name>-42" and the fixed type
        // ATRUST_10; super.getCard() passes the base class's card object through.
        Card card = new CardImpl( getDisplayName() + "-" + idOfCard, idOfCard, Card.CardTypeEnum.ATRUST_10.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance() );

        return card;

    }

    /**
     * Builds the application selected by file name. Each user certificate shares one FileEntry
     * with its key and PIN, and they refer to each other by ID. For example, file 3000001, key
     * 4000001 (card key 92) and PIN 2000002 (reference 0x90) belong together.
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH)
    {
        long idOfApplication = 1000001L;
        long idOfPin01 = 2000002L;
        long idOfPin02 = 2000003L;
        long idOfFile01 = 3000001L;
        long idOfFile02 = 3000002L;
        long idOfFile03 = 3000003L;
        long idOfFile04 = 3000004L;
        long idOfKey01 = 4000001L;
        long idOfKey02 = 4000002L;
        // These key references and the PIN bytes below must match the values
        // createCertificateInfos uses for the same certificates.
        KeyID k01 = new KeyID( "92" );
        KeyID k02 = new KeyID( "93" );
        byte pinID01 = (byte) 0x90;
        byte pinID02 = (byte) 0x97;

        // Wir meinen, hier alle entsprechenden Objekte hinzufuegen zu koennen
        // Die Applikation mit den darin feststehenden Werten
        // den FileEntry
        FileReference dirRefApp = new FileReference( SELECT_P1_VIA_FILENAME, "D040000016000001" );
        // c000 and c200 hold the user certificates; c008 and b000 are the files named cerSigCA and
        // cerEncDecCA below.
        FileReference cerRef01 = new FileReference( SELECT_P1_CHILD_FILE, "c000" );
        FileEntry fileEntry01 = new FileEntry( dirRefApp, cerRef01 );
        FileReference cerRef02 = new FileReference( SELECT_P1_CHILD_FILE, "c200" );
        FileEntry fileEntry02 = new FileEntry( dirRefApp, cerRef02 );
        FileReference cerRef03 = new FileReference( SELECT_P1_CHILD_FILE, "c008" );
        FileEntry fileEntry03 = new FileEntry( dirRefApp, cerRef03 );
        FileReference cerRef04 = new FileReference( SELECT_P1_CHILD_FILE, "b000" );
        FileEntry fileEntry04 = new FileEntry( dirRefApp, cerRef04 );

        // Die Zertifikatsinfos
        OCFCertificateInfo info01 = new OCFCertificateInfo( idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null );
        OCFCertificateInfo info02 = new OCFCertificateInfo( idOfCard, idOfPin02, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null );
        // The CA entries use -1L for PIN and key because no PIN or key is linked to them. They are
        // marked ChainEntry UNKNOWN rather than USER.
        OCFCertificateInfo info03 = new OCFCertificateInfo( idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.UNKNOWN, null, null );
        OCFCertificateInfo info04 = new OCFCertificateInfo( idOfCard, -1L, idOfFile04, -1L, OCFCertificateInfo.ChainEntry.UNKNOWN, null, null );

        // die Pin-Objekte einfach voellig ungeprueft...
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
            pinID01, new long[] {idOfKey01} );
        // Each PIN gets an array of the key IDs linked to it. pin02 (0x97) lists only key 4000002,
        // so the encryption key never shares the signature PIN.
        CardPin pin02 = new CardPinImpl(Disposeable.NO_LOCK, "Verschlüsselungs-PIN", idOfPin02, CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
            pinID02, new long[] {idOfKey02} );

        // User-certificate files get only their key ID, because their certificate info reaches the
        // key instead. The CA files below get no key (-1L) and receive info03 and info04 directly.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(),
            slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDec", idOfFile02,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, terminal.getID(),
            slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, terminal.getID(),
                slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecCA", idOfFile04,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, terminal.getID(),
                slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info04);

        // Key types are combined as bit flags. key01 is both the default and a general signature
        // key; key02 is the default and general key for encryption and decryption.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
           TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()
                }), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
           CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01);
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey02,
           TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                 CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                 CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                 CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
                 CardKey.CardKeyTypeEnum.DECRYPTION.getType()
                }), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this,
           CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPin02, k02);

        // The application's manager gets the application's ID. The application reuses fileEntry01,
        // whose directory part selects it by file name.
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // idOfMFApplication is passed as the parent ID, which places this application under the
        // master file.
        CardApplication applicationApp = new CardApplicationImpl(
            "D040000016000001", idOfApplication,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
                CardApplication.CardApplicationTypeEnum.DECRYPTION.getType() }),
            fileEntry01,
            managerApp,
            idOfCard,
            idOfMFApplication,
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance());
        // These puts register every PIN, file and key with the application; an object left out
        // here is missing from the card tree even though it was built.
        applicationApp.putPin(pin01);
        applicationApp.putPin(pin02);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);

        return applicationApp;
    }

    /**
     * Lists the same four certificates, in the same order, as createSignApp, by application file
     * name and child file ID instead of object ID. The user entries repeat key 92 with PIN 0x90
     * and key 93 with PIN 0x97; the CA entries get a null KeyID and PIN byte 0.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[]
        {
            new OCFCertificateInfo( new FileReference( SELECT_P1_VIA_FILENAME, "D040000016000001" ), new FileReference( SELECT_P1_CHILD_FILE, "c000" ), new KeyID( "92" ), (byte) 0x90, OCFCertificateInfo.ChainEntry.USER ),
            new OCFCertificateInfo( new FileReference( SELECT_P1_VIA_FILENAME, "D040000016000001" ), new FileReference( SELECT_P1_CHILD_FILE, "c200" ), new KeyID( "93" ), (byte) 0x97, OCFCertificateInfo.ChainEntry.USER ),
            new OCFCertificateInfo( new FileReference( SELECT_P1_VIA_FILENAME, "D040000016000001" ), new FileReference( SELECT_P1_CHILD_FILE, "c008" ), null, (byte) 0, OCFCertificateInfo.ChainEntry.UNKNOWN ),
            new OCFCertificateInfo( new FileReference( SELECT_P1_VIA_FILENAME, "D040000016000001" ), new FileReference( SELECT_P1_CHILD_FILE, "b000" ), null, (byte) 0, OCFCertificateInfo.ChainEntry.UNKNOWN )
        };

    }
}
