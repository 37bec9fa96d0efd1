/*
 * Builds the in-memory object model for one SECCOS card variant and describes where its
 * certificates sit. createCardInt takes a fresh card id, sets up the master-file application with
 * an authentication/encryption PIN, and calls createSignApp for a second application that holds a
 * signature PIN, four transparent certificate files and two keys. Objects are cross-linked by
 * fixed numeric ids: keys point at their certificate files and PINs, and PINs at the keys they
 * unlock. createCertificateInfos lists the same four files on its own, as select paths with key
 * ids and PIN bytes. getAvailableHashAlgorithmNames filters the hash names by certificate usage.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Class for the HypoVereinsbank (HVB) SECCOS card.
 * 
 */
public class SECCOS_HVB extends SECCOS {

    /**
     * Returned by getHistoricals as this same array, not a copy, so every caller shares one
     * instance and a write to it would be seen by all.
     */
    private static final byte[] HISTORICALS = { 0x65, 0x63, 0x0D, 0x06, 0x61, 0x07, 0x64, 0x00, 0x0D, (byte) 0x90, 0x23, 0x34, 0x00, 0x06, 0x11 };
    /**
     * Returned unchanged by getIssuerConstant; kept as a hex-pair string rather than bytes.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 67 20 00 00 90";

    @Override
    protected String getIssuerConstant() {
        return SECCOS_HVB.EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    protected byte[] getHistoricals() {
        return SECCOS_HVB.HISTORICALS;
    }

    @Override
    public String getDisplayName() {
        // The card name built in createCardInt adds a dash and the card id to this, so card id 7
        // yields "HypoVereinsbank <base name>-7".
        return "HypoVereinsbank " + super.getDisplayName();
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only this id comes from the registry per call; the application, PIN, file and key ids
        // below are fixed constants, so every card built here reuses them and only the card id
        // tells two cards apart.
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // application 1000000 -> SECCOS MF
        final long idOfMFApplication = 1000000L;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        // The master file serves as both the directory and the target of its own file entry, so
        // selecting it needs one step only.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // authentication and encryption PIN
        final long idOfPin = 2000001L;
        byte pinID = 3;
        // PIN byte 3 matches the byte given for the c500 certificate in createCertificateInfos,
        // and the key list 4000002 is the id of the encryption/decryption/authentication key built
        // in createSignApp, so this master-file PIN guards a key that lives in the other
        // application.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschl\u00fcsselungs-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { 4000002L });

        // The master-file PIN id is handed on so that the second key can refer to it.
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);

        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        // association
        mfManager.putApplication(applicationSIGN);
        // The sign application and the master-file PIN both go into the master-file manager; the
        // master-file application built next wraps that manager.
        mfManager.putPin(pin);

        // The master-file application passes its own id as the parent application id, while the
        // sign application passes this id as its parent.
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
                mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.HVB_30.getType(), super.getCard(),
                mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * HVB contains an additional application, which is related to signature and encryption.
     * 
     * @param terminal
     *            the related terminal
     * @param slotID
     *            the related slot id
     * @param idOfCard
     *            the global card id
     * @param idOfMFApplication
     *            the id of the related SECCOS MF (the Select command must start here)
     * @param idOfPinCH
     *            the id of the general authentication pin
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        // Application ids start at 1000000, PINs at 2000000, files at 3000000 and keys at 4000000;
        // these ids link the objects below to each other.
        final long idOfApplication = 1000001L;
        final long idOfPin = 2000002L;
        final long idOfFile01 = 3000001L;
        final long idOfFile02 = 3000002L;
        final long idOfFile03 = 3000003L;
        final long idOfFile04 = 3000004L;
        // the keys are identified by the following number
        final long idOfKey01 = 4000001L;
        final long idOfKey02 = 4000002L;
        // the keys have defined keyIDs for select command
        final KeyID k01 = new KeyID("0400");
        final KeyID k02 = new KeyID("0200");
        // signature
        byte pinID = -127;
        // select the signature file application
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c608");
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c708");
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
        // The two USER infos bind each key to its certificate file and PIN: key01 to the signature
        // PIN and file01, key02 to the master-file PIN and file02. They are handed to the keys,
        // not to the files.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
        // CA certificates have no key or PIN, so -1 stands in both slots; these infos go to the CA
        // files.
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, -1L, idOfFile04, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        // The signature PIN is bound to fileEntry01 and unlocks only key01.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,
                idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { idOfKey01 });
        // The two user certificate files carry the id of the key they certify; the CA files at 133
        // and 135 carry -1 and their CA info.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAut", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard,
                idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAutCA", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04,
                idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info04);
        // The key type is the bit-combination of default-signature and signature, so key01 serves
        // signing only.
        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "SignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin, k01);
        // key02 combines every encryption, decryption and authentication type, including their
        // defaults, and is guarded by the master-file PIN rather than the signature PIN.
        CardKey key02 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey/AuthenticationKey",
                idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType() }),
                fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application name is the same string used as its select-by-name reference, and its
        // file entry is the one for the c000 certificate.
        CardApplication applicationApp = new CardApplicationImpl("d27600006601", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                        CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
                        CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }), fileEntry01, managerApp, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // Objects are added here through the application itself, whereas the master file above
        // adds through its manager.
        applicationApp.putPin(pin);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);

        return applicationApp;
    }

    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        // Each entry gives the application select, the certificate file, the key id and the PIN
        // byte; the two CA entries use a null key id and PIN byte 0. Entry order and values match
        // the file ids built in createSignApp: c000, c500, c608, c708.
        return new OCFCertificateInfo[] {
                new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE,
                        "c000"), new KeyID("0400"), (byte) -127, OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE,
                        "c500"), new KeyID("0200"), (byte) 3, OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE,
                        "c608"), null, (byte) 0, OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE,
                        "c708"), null, (byte) 0, OCFCertificateInfo.ChainEntry.CA) };
    }

    /** PSO 86 80 of the authentication key only pads what it gets: the DigestInfo is sent. */
    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // A new list is built on every call, so callers may change it freely.
        final List<String> c = new ArrayList<String>();
        // Any usage other than ENC yields a list holding only SHA1; ENC yields an empty list. A
        // null info throws a NullPointerException here.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA1");
        }
        return c;
    }

}
