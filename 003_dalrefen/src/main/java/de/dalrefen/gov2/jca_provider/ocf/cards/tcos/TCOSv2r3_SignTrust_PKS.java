/*
 * Models one TCOS v2r3 card variant for the provider, which has a signature, an authentication and
 * an encryption application under the master file. createCardInt first calls the three private
 * builders, which each produce an application holding a PIN, a certificate file (two for
 * signature) and a key. It then files those applications in the master-file manager and wraps the
 * master-file application in a CardImpl. All object ids are fixed constants grouped by kind:
 * 1000000+ for applications, 2000000+ for PINs, 3000000+ for files and 4000000+ for keys. Only the
 * card id is new per call, taken from the shared CardObjectRegistryImpl singleton that every
 * object is also handed. createCertificateInfos describes the same four certificates again by
 * directory, file, key reference and PIN byte instead of by object id.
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

@SuppressWarnings("UnusedDeclaration")
public class TCOSv2r3_SignTrust_PKS extends TCOSv2r3 {

  final static String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 72 00";

  /**
   * Parsed once at class load; getHistoricals hands out this same array on every call, so a caller
   * that writes into it changes the value for all later callers.
   */
  private static final byte[] HISTORICALS = HexString.parseHexString("00 64 05 60 02 03 31 80 90 00");

  @Override
  protected byte[] getHistoricals() {
    return HISTORICALS;
  }

  @Override
  protected String getIssuerConstant() {
    return EF_GDO_ISSUER_CONSTANT;
  }

  @Override
  protected boolean usesASN1HeaderWithAuthentify() {
    return true;
  }

  @Override
  public String getDisplayName() {
    // This text is also the card's long id prefix in createCardInt, where "-" and the card id
    // follow, e.g. card id 7 gives "SignTrust PKS (11, 11A, 12A) " + inherited name + "-7".
    return "SignTrust PKS (11, 11A, 12A) " + super.getDisplayName();
  }

  @Override
  protected Card createCardInt(final Terminal terminal, final int slotID) {
    // The one id that changes per created card; every id below is a constant, so two cards share
    // application, PIN, file and key ids and differ only by this card id.
    final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
    // -1 stands for no cardholder PIN; the authentication and encryption builders hand it to their
    // keys as the PIN id, while the signature key gets its own PIN id instead.
    final long idOfPinCH = -1L; // no pin
    final long idOfMFApplication = 1000000L;

    // The child applications can be built before the master-file application exists because they
    // refer to their parent only through idOfMFApplication, not through the object.
    final CardApplication application01 = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);
    final CardApplication application02 = createAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);
    final CardApplication application03 = createEncApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);

    // Master File reference
    final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
    // The master file has no separate directory, so the same reference serves as both directory
    // and file of its entry.
    final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
    final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    mfManager.putApplication(application01);
    mfManager.putApplication(application02);
    mfManager.putApplication(application03);

    // The master-file application names itself as parent, since both id arguments are 1000000.
    final CardApplication mfApplication = new CardApplicationImpl(
            "MF", // short id
            idOfMFApplication, // id of application
            CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), // type of application
            fileEntryMF, // master-file entry
            mfManager, // manager
            idOfCard, // id of card
            idOfMFApplication, // id of parent mf application
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance());
    // The card type passed here is fixed no matter which SignTrust model is inserted;
    // super.getCard() is handed over as the super-card.
    final Card card = new CardImpl(
            getDisplayName() + "-" + String.valueOf(idOfCard), // long id
            idOfCard, // id of card
            Card.CardTypeEnum.SIGNTRUST_DP_MEDIZON_10.getType(), // type of card
            super.getCard(), // super-card
            mfApplication, // master-file
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance());
    return card;
  }

  /**
   * Builds the signature application in the directory selected by name "d27600006601". The user
   * certificate "c000" and the root certificate "c00E" sit in that directory, next to one PIN and
   * one key bound to each other by id. The PIN reference byte is 0x81 and the key reference is
   * "81".
   */
  private CardApplication createSignApp(final Terminal terminal, final int slotID, final long idOfCard,
          final long idOfMFApplication, final long idOfPinCH) {
    final long idOfApplication = 1000001L;
    final long idOfPin01 = 2000001L;
    final long idOfFile01 = 3000001L;
    final long idOfFile02 = 3000002L;
    final long idOfKey01 = 4000001L;
    final KeyID k01 = new KeyID("81");
    final byte pinID01 = (byte) 0x81;

    // data directory for qes-application
    final FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");

    final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
    // This one entry is shared by the PIN, the user certificate file, the key and the application
    // itself, so all of them point at file "c000".
    final FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);

    final FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c00E");
    final FileEntry fileEntry02 = new FileEntry(dirRefQSIGN, fileRef02);

    final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
            idOfPin01,
            idOfFile01,
            idOfKey01,
            OCFCertificateInfo.ChainEntry.USER,
            null,
            null);
    // The root certificate has no PIN and no key, marked by -1 in both id positions.
    final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard,
            -1L,
            idOfFile02,
            -1L, // no (valid) key
            OCFCertificateInfo.ChainEntry.ROOT,
            null,
            null);

    final CardPin pin01 = new CardPinImpl(
            Disposeable.NO_LOCK,
            "Signatur-PIN", // long id
            idOfPin01, // id of pin
            CardPin.CardPinTypeEnum.PIN.getType(), // type of pin
            fileEntry01, // file entry
            idOfCard, //  id of card
            idOfApplication, // id of parent application
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            pinID01,
            idOfKey01);

    // The user certificate file links only to the key id; its certificate info travels with the
    // key (info01) rather than with the file.
    final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerSig", // long id
            idOfFile01, // id of file
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), // type of file
            fileEntry01, // file entry
            idOfCard, //  id of card
            idOfApplication, // id of parent application
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey01);

    // Unlike file01, the root file has key id -1 and carries its own certificate info, because
    // there is no key object to hold it.
    final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerCARoot", // long id
            idOfFile02, // id of file
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), // type of file
            fileEntry02, // file entry
            idOfCard, //  id of card
            idOfApplication, // id of parent application
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            -1L,
            info02);

    // Five key roles are merged into one type value by BIT.combineTypes. This is the only key of
    // the three that is tied to its own PIN (idOfPin01); it also refers back to the user
    // certificate file and carries info01.
    final CardKey key01 = new CardKeyImpl(
            Disposeable.NO_LOCK,
            "SignatureKey", // long id
            idOfKey01, // id of key
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                      CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                      CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
                      CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
                      CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(),
                      CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), // type of key
            fileEntry01, // file entry
            idOfCard, //  id of card
            idOfApplication, // id of parent application
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            info01,
            idOfFile01,
            idOfPin01,
            k01);

    // A new manager is made per application with the application's id; pins, files and keys are
    // added through the application only after it is constructed.
    final CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
    final CardApplication application = new CardApplicationImpl(
            "d27600006601", // short id
            idOfApplication, // id of application
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                      CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                    }), // type of application
            fileEntry01, // file
            manager, // manager
            idOfCard, // id of card
            idOfMFApplication, // id of parent application (MF)
            terminal.getID(),
            slotID,
            this,
            CardObjectRegistryImpl.getInstance());
    application.putPin(pin01); // put pins for application
    application.putFile(file01); // put files for application
    application.putFile(file02); // put files for application
    application.putKey(key01); // put keys for application
    return application;
  }

  /**
   * Builds the authentication application in directory "df03" with certificate file "8320" and key
   * reference "80". Its PIN reference byte 0x81 is the same value that the signature and
   * encryption PINs use.
   */
  private CardApplication createAutApp(final Terminal terminal, final int slotID, final long idOfCard,
          final long idOfMFApplication, final long idOfPinCH) {
    final long idOfApplication = 1000002L;
    final long idOfPin01 = 2000002L;
    final long idOfFile01 = 3000003L;
    final long idOfKey01 = 4000002L;
    final KeyID k01 = new KeyID("80");
    final byte pinID01 = (byte) 0x81;

    // data directory for aut-application
    final FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "df03");
    final FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "8320");
    final FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);

    final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
            idOfPin01,
            idOfFile01,
            idOfKey01,
            OCFCertificateInfo.ChainEntry.USER,
            null,
            null);
    final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
            pinID01, idOfKey01);
    final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
            idOfKey01);
    // The key gets idOfPinCH (-1) rather than idOfPin01, even though pin01 names this key through
    // idOfKey01, so the link exists only from PIN to key.
    final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                      CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                      CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                      CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

    final CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
    // The application's own file entry is the certificate entry, not a bare directory entry, the
    // same as in the signature builder.
    final CardApplication application = new CardApplicationImpl("df03", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                      CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),}), fileEntry01, manager, idOfCard,
            idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    application.putPin(pin01); // put pins for application
    application.putFile(file01); // put files for application
    application.putKey(key01); // put keys for application
    return application;
  }

  /**
   * Builds the encryption application in the same shape as authentication: directory "df02",
   * certificate file "8220", key reference "80", PIN reference byte 0x81.
   */
  private CardApplication createEncApp(final Terminal terminal, final int slotID, final long idOfCard,
          final long idOfMFApplication, final long idOfPinCH) {
    final long idOfApplication = 1000003L;
    final long idOfPin01 = 2000003L;
    final long idOfFile01 = 3000004L;
    final long idOfKey01 = 4000003L;
    final KeyID k01 = new KeyID("80");
    final byte pinID01 = (byte) 0x81;

    // data directory for enc-application
    final FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "df02");
    final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "8220");
    final FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);

    final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
            idOfPin01,
            idOfFile01,
            idOfKey01,
            OCFCertificateInfo.ChainEntry.USER,
            null,
            null);
    final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Verschl\u00fcsselungs-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
    final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDec", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance(), idOfKey01);
    // One key object covers both directions, with four decryption and encryption roles merged by
    // BIT.combineTypes; like the authentication key it gets idOfPinCH (-1) as PIN id.
    final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "DecryptionKey/EncryptionKey", idOfKey01,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                      CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                      CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                      CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                      CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),}), fileEntry01, idOfCard,
            idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01,
            idOfPinCH, k01);

    final CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
    final CardApplication application = new CardApplicationImpl("df02", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                      CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),}), fileEntry01, manager, idOfCard,
            idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    application.putPin(pin01); // put pins for application
    application.putFile(file01); // put files for application
    application.putKey(key01); // put keys for application
    return application;
  }

  /**
   * A new array is built on each call, in the order signature user, authentication user,
   * encryption user, signature root. Each entry repeats a directory, file, key reference and PIN
   * byte from the builders. The root entry has a null key id and PIN byte 0x00, matching its -1
   * ids in createSignApp.
   */
  @Override
  public OCFCertificateInfo[] createCertificateInfos() {
    return new OCFCertificateInfo[]{
      new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
      new FileReference(SELECT_P1_CHILD_FILE, "c000"),
      new KeyID("81"),
      (byte) 0x81,
      OCFCertificateInfo.ChainEntry.USER),
      new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "df03"),
      new FileReference(SELECT_P1_CHILD_FILE, "8320"),
      new KeyID("80"),
      (byte) 0x81,
      OCFCertificateInfo.ChainEntry.USER),
      new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "df02"),
      new FileReference(SELECT_P1_CHILD_FILE, "8220"),
      new KeyID("80"),
      (byte) 0x81,
      OCFCertificateInfo.ChainEntry.USER),
      new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
      new FileReference(SELECT_P1_CHILD_FILE, "c00e"), // Id mit Großbuchstaben '"c00E"'
      null, // Key-Id
      (byte) 0x00, // pin-id
      OCFCertificateInfo.ChainEntry.ROOT),
    };
  }
}
