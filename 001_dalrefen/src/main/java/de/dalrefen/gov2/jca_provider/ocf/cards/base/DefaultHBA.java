/*
 * Describes one kind of smart card to the card-provider framework by building its object model and
 * supplying its card-specific APDU formats and PIN encoding as overrides of GovCS hooks.
 * createCardInt builds a master-file application that holds a signature application, an
 * authentication/encryption application and a shared PIN. The applications' files, keys and PINs
 * are linked to each other by fixed numeric IDs, and every object is tied to the shared
 * CardObjectRegistryImpl. createCertificateInfos describes the same certificates a second time, by
 * file references, key IDs and PIN IDs, so both descriptions must change together. The remaining
 * hooks build the MSE, Internal Authenticate and PSO Decrypt commands, encode PINs as an 8-byte
 * block, and recognise the card by whether a fixed application select succeeds.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.base;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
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
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.io.ByteArrayOutputStream;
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
 * Class for handling default HBA cards (Heilberufsausweis).
 */
public class DefaultHBA extends GovCS {

  /**
   * Used both as the select-by-name reference for the signature application and as that
   * application's name; createCertificateInfos repeats it for the same files.
   */
  private static final String HEX_AID_DSIG = "d27600006601";
  /**
   * Used both as the select-by-name reference for the authentication/encryption application and as
   * that application's name.
   */
  private static final String HEX_AID_ESIGN = "a000000167455349474e";

  /**
   * Logger for this class
   */
  private final static Log log = LogFactory.getLog(DefaultHBA.class);
  /**
   * Constant (String) for identifying this card issuer
   */
  public final static String ISSUER_HBA = "HBA";   // todo: public ? private ?

  // gibt die Konstante des Zertifizierungsdienst-anbieters zurück
  @Override
  protected String getIssuerConstant() {
    // Returned as the issuer constant, and by readIssuerFromATR when its application select
    // succeeds.
    return ISSUER_HBA;
  }

  /**
   * Returns no historical bytes to compare against.
   */
  @Override
  protected byte[] getHistoricals() {
    return null;
  }

  /**
   * Accepts every historical byte sequence, including null, so the historicals never reject this
   * card type.
   */
  @Override
  protected boolean historicalsEquals(byte[] historicals) {
    return true;
  }

  /**
   * Only idOfCard comes from the registry; every other object ID here is a constant, so two cards
   * built by this method share those IDs and differ only in idOfCard.
   */
  @Override
  protected Card createCardInt(Terminal terminal, int slotID) {
    long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
    // This ID is passed into createESignApp, so the ESIGN keys and certificate infos refer to the
    // PIN that is registered in the MF manager further down.
    long idOfPinCH = 2000001;

    long idOfMFApplication = 1000000;
    // Both applications are built first, because the MF manager below has to hold them before the
    // MF application is created.
    CardApplication applicationQSIGN = createQSignApp(terminal, slotID, idOfCard, idOfMFApplication);
    CardApplication applicationESIGN = createESignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);

    /**
     *  CardPin Chiffrierung
     */
    byte pinID01 = (byte) 0x01;
    // The MF entry uses the same reference as both directory and file, so selecting it only
    // selects the master file.
    FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
    FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
    // PIN reference 0x01 guards keys 4000002 and 4000003, which are the two ESIGN keys. This is
    // why the ESIGN application defines no PIN of its own.
    CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK,
            "Authentisierungs-/Verschlüsselungs-PIN",
            idOfPinCH,
            CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntryMF,
            idOfCard, idOfMFApplication, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            pinID01,
            new long[]{4000002, 4000003});

    /**
     * MF
     */
    CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    // The MF manager owns both applications and the shared PIN; the QSIGN signature PIN is held
    // inside its own application instead.
    mfManager.putApplication(applicationQSIGN);
    mfManager.putApplication(applicationESIGN);
    mfManager.putPin(pinCH);
    // The MF application passes its own ID as the parent-application ID, so it is the root of the
    // tree.
    CardApplication mfApplication = new CardApplicationImpl("MF",
            idOfMFApplication,
            CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
            fileEntryMF,
            mfManager,
            idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance());

    // The display name ends in a space, so card ID 17 gives the name "Heilberufsausweis -17".
    return new CardImpl(getDisplayName() + "-" + idOfCard, idOfCard,
            getCardTypeEnum().getType(),
            super.getCard(),
            mfApplication,
            terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance());
  }

  /**
   * Overridable so that a subclass can report another card type while reusing the same layout.
   */
  protected Card.CardTypeEnum getCardTypeEnum() {
    return Card.CardTypeEnum.HPC_HBA;
  }

  /**
   * Builds the signature application: one signature key with reference 84, its certificate file
   * c000, three attribute certificate files c001 to c003, and a PIN with reference 0x81 that
   * belongs to this application.
   */
  private CardApplication createQSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication) {

    /**
     * Ids
     */
    long idOfApplicationQSIGN = 1000003;
    // These IDs are what the file, key, PIN and certificate-info objects use to refer to one
    // another, so a changed value must be changed in every constructor call that uses it.
    long idOfPin01 = 2000002;
    long idOfFile01 = 3000001;
    long idOfFile02 = 3000002;
    long idOfFile03 = 3000003;
    long idOfFile04 = 3000004;
    long idOfKey01 = 4000001;
    // Key reference 84 is also hard-coded in createCertificateInfos and in the 84 checks of
    // getAvailableHashAlgorithmNames and getHashAndCryptoID, which enable the extra hash
    // algorithms for this key.
    KeyID k01 = new KeyID("84");

    /**
     * References
     */
    byte pinID01 = (byte) 0x81;
    // The application is reached by selecting its AID by name, and each file under it is then
    // selected as a child by its two-byte file ID.
    FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_DSIG);
    FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
    FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);
    FileReference attrCerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
    FileEntry fileEntry02 = new FileEntry(dirRefQSIGN, attrCerRef02);
    FileReference attrCerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c002");
    FileEntry fileEntry03 = new FileEntry(dirRefQSIGN, attrCerRef03);
    FileReference attrCerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c003");
    FileEntry fileEntry04 = new FileEntry(dirRefQSIGN, attrCerRef04);

    /**
     * CertifacteInfo
     */
    OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01,
            OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG,
            new long[]{idOfFile02, idOfFile03, idOfFile04});

    /**
     * CardFiles
     */
    CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerSig",
            idOfFile01,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry01,
            idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey01);
    // The attribute certificate files point to the same key as the main certificate, and info01
    // lists them as that certificate's extra files.
    CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
            "attrCer1",
            idOfFile02,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry02,
            idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey01);
    // Second attribute certificate, c002, in the same list.
    CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK,
            "attrCer2",
            idOfFile03,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry03,
            idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey01);
    // Third attribute certificate, c003.
    CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK,
            "attrCer3",
            idOfFile04,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry04,
            idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey01);

    /**
     * CardPin
     */
    CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK,
            "Signatur-PIN",
            idOfPin01,
            CardPin.CardPinTypeEnum.PIN.getType(),
            fileEntry01,
            idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            pinID01,
            idOfKey01);

    /**
     * CardKey
     */
    CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
            "SignatureKey",
            idOfKey01,
            TypedType.TypedTypeEnum.BIT.combineTypes(
            CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()),
            fileEntry01,
            idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            info01,
            new long[]{idOfFile01},
            new long[]{idOfFile02, idOfFile03, idOfFile04},
            new long[]{idOfPin01},
            k01);

    /**
     * CardApplication
     */
    CardObjectManager managerQSIGN = new CardObjectManagerImpl(idOfApplicationQSIGN);
    // The application's type is a bit combination holding only SIGNATURE, and its file entry is
    // the certificate file's entry.
    CardApplication applicationQSIGN = new CardApplicationImpl(HEX_AID_DSIG,
            idOfApplicationQSIGN,
            TypedType.TypedTypeEnum.BIT.combineTypes(CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()),
            fileEntry01,
            managerQSIGN,
            idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance());

    // The children are added through the application after it is constructed, so they end up in
    // managerQSIGN.
    applicationQSIGN.putPin(pin01);
    applicationQSIGN.putFile(file01);
    applicationQSIGN.putFile(file02);
    applicationQSIGN.putFile(file03);
    applicationQSIGN.putFile(file04);
    applicationQSIGN.putKey(key01);
    // The caller adds the returned application to the MF manager.
    return applicationQSIGN;
  }

  /**
   * Builds the authentication/encryption application: certificate c500 with key 82 and certificate
   * c200 with key 83, both guarded by the MF-level PIN whose ID is passed in as idOfPinCH.
   */
  private CardApplication createESignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication,
          long idOfPinCH) {

    /**
     * Ids
     */
    long idOfApplicationESIGN = 1000001;
    // These IDs must stay equal to the key list {4000002, 4000003} of the MF PIN in createCardInt.
    long idOfFile01 = 3000005;
    long idOfFile02 = 3000006;
    long idOfKey01 = 4000002;
    long idOfKey02 = 4000003;
    // Key references 82 and 83 also appear in createCertificateInfos, and 83 is the key for which
    // getAvailableHashAlgorithmNames offers no algorithm.
    KeyID k01 = new KeyID("82");
    KeyID k02 = new KeyID("83");

    /**
     * References
     */
    FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_ESIGN);
    // Unlike QSIGN, the files here have no attribute certificates.
    FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
    // Entry of the authentication certificate, c500, which also serves as the application's own
    // file entry.
    FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
    // Reference to the encryption certificate, c200.
    FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
    FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);

    /**
     * CertifacteInfos
     */
    OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
            OCFCertificateInfo.ChainEntry.USER, null, null);
    // Usage and the list of extra files are null, unlike the QSIGN certificate info.
    OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02,
            OCFCertificateInfo.ChainEntry.USER, null, null);

    /**
     * CardFiles
     */
    CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerAut",
            idOfFile01,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry01,
            idOfCard, idOfApplicationESIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey01);
    // This overload takes one file ID and one PIN ID instead of the arrays used for the QSIGN key.
    CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
            "AuthenticationKey",
            idOfKey01,
            TypedType.TypedTypeEnum.BIT.combineTypes(CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()),
            fileEntry01,
            idOfCard, idOfApplicationESIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            info01,
            idOfFile01,
            idOfPinCH,
            k01);

    // File c200 points to key 4000002's sibling, 4000003.
    CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
            "cerEnc",
            idOfFile02,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
            fileEntry02,
            idOfCard, idOfApplicationESIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            idOfKey02);

    // Key 83 combines the decryption and encryption type bits, and its references point to c200
    // and the MF PIN.
    CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK,
            "EncryptionKey/DecryptionKey",
            idOfKey02,
            TypedType.TypedTypeEnum.BIT.combineTypes(CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()),
            fileEntry02,
            idOfCard, idOfApplicationESIGN, terminal.getID(), slotID,
            this,
            CardObjectRegistryImpl.getInstance(),
            info02,
            idOfFile02,
            idOfPinCH,
            k02);

    /**
     * CardApplication
     */
    CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);
    // The application type carries only AUTHENTICATION, even though key02 is an
    // encryption/decryption key.
    CardApplication applicationESIGN = new CardApplicationImpl(HEX_AID_ESIGN,
            idOfApplicationESIGN,
            TypedType.TypedTypeEnum.BIT.combineTypes(CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()),
            fileEntry01,
            managerESIGN,
            idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance());

    // No PIN is added here because the guarding PIN lives in the MF manager.
    applicationESIGN.putFile(file01);
    applicationESIGN.putFile(file02);
    applicationESIGN.putKey(key01);
    applicationESIGN.putKey(key02);
    return applicationESIGN;
  }

  /**
   * Lists the same three certificates as createCardInt, this time by select references, key ID and
   * PIN reference byte; the values must stay in step with those objects.
   */
  @Override
  final protected OCFCertificateInfo[] createCertificateInfos() {
    List<OCFCertificateInfo> l = new ArrayList<OCFCertificateInfo>();
    // Signature certificate: DSIG application, file c000, key 84, PIN 0x81, usage SIG, with
    // attribute files c001 to c003 as FileEntry objects.
    l.add(new OCFCertificateInfo(
            new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_DSIG), new FileReference(SELECT_P1_CHILD_FILE, "c000"),
            new KeyID("84"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER,
            OCFCertificateInfo.Usage.SIG,
            new FileEntry[]{new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_DSIG), new FileReference(SELECT_P1_CHILD_FILE, "c001")),
              new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_DSIG), new FileReference(SELECT_P1_CHILD_FILE, "c002")),
              new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_DSIG), new FileReference(SELECT_P1_CHILD_FILE, "c003"))}));
    // Authentication certificate: file c500, key 82, shared PIN 0x01.
    l.add(new OCFCertificateInfo(
            new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_ESIGN), new FileReference(SELECT_P1_CHILD_FILE, "c500"),
            new KeyID("82"), (byte) 0x01, OCFCertificateInfo.ChainEntry.USER));
    // Encryption certificate: file c200, key 83, shared PIN 0x01.
    l.add(new OCFCertificateInfo(
            new FileReference(SELECT_P1_VIA_FILENAME, HEX_AID_ESIGN), new FileReference(SELECT_P1_CHILD_FILE, "c200"),
            new KeyID("83"), (byte) 0x01, OCFCertificateInfo.ChainEntry.USER));
    // The list is sized to exactly three entries.
    return l.toArray(new OCFCertificateInfo[l.size()]);
  }

  @Override
  protected String getOSName() {
    // A fixed label, because no card operating system is detected.
    return "unknown COS";
  }

  @Override
  public String getDisplayName() {
    // The trailing space carries into every card name that createCardInt builds.
    return "Heilberufsausweis ";
  }

  /**
   * Maximum size of data to send via SCIO.
   *
   * @return maximum size of data to send via SCIO
   */
  @Override
  final protected int getMaximumChunkSize() {
    // Fixed at 240 bytes per chunk.
    return 240;
  }

  /**
   * Transforms the given pin into its correct presentation - this means, that FormatIndicator&amp;
   * Pinlength is prepended and the PIN is filled up with 0xF.
   *
   * @param info
   * @param pin
   * @return
   */
  final protected byte[] get2BlockPin(OCFCertificateInfo info, char[] pin) {
    // Every byte starts as the filler 0xFF, so unused nibbles and bytes after the PIN stay F.
    byte[] result = new byte[getPasswordBlockLength(info)];
    Arrays.fill(result, getPasswordBlockFiller(info));
    // Control byte: the high nibble is 2 and the low nibble is the PIN length. For example, "1234"
    // gives 0x24, and a null PIN gives 0x2F followed by seven 0xFF bytes.
    result[0] = (byte) (0x20 | (pin == null ? 0xF : pin.length));
    if (pin != null) {
      // Works on a copy that is zeroed afterwards, so the packed digits do not linger in a second
      // buffer; the caller's array is left unchanged.
      char[] pinChars = new char[pin.length];
      System.arraycopy(pin, 0, pinChars, 0, pinChars.length);
      int i, j;
      // Packs two digits per byte from byte 1 on, taking the low four bits of each char ('1' is
      // 0x31, which becomes 1). "1234" becomes 24 12 34 FF FF FF FF FF. The loop stops once the
      // seven data bytes are full, so digits past the fourteenth are not written.
      for (i = 1, j = 0; i < result.length && j < pinChars.length; i++, j += 2) {
        result[i] = (byte) ((pinChars[j] & 0xf) << 4);
        if (j + 1 < pinChars.length) {
          result[i] |= (byte) (pinChars[j + 1] & 0xf);
        } else {
          // An odd-length PIN gets its last digit paired with F: "12345" ends its digits with
          // 0x5F.
          result[i] |= 0xf;
        }
      }
      // The zeroing happens after packing, so the digits are not visible in pinChars once the
      // method returns.
      Arrays.fill(pinChars, (char) 0);
    }
    return result;
  }

  /**
   * Returns the length of the (padded) password block. HBA uses a PIN block of 8 bytes.
   *
   * @param info
   * @return length of the (padded) password block
   */
  @Override
  public final int getPasswordBlockLength(OCFCertificateInfo info) {
    return 8;
  }

  /**
   * Delegates to get2BlockPin, so the padded PIN always has the 8-byte length and 0xFF filler
   * defined here.
   */
  @Override
  final protected byte[] getPaddedPIN(OCFCertificateInfo info, char[] pin) {
    return get2BlockPin(info, pin);
  }

  @Override
  final public PinEncoder getPinEncoder(OCFCertificateInfo info) {
    // Matches the 0x2 high nibble that get2BlockPin writes into the control byte.
    return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
  }

  @Override
  public final byte getPasswordBlockFiller(OCFCertificateInfo info) {
    // The byte that get2BlockPin fills into unused positions.
    return (byte) 0xFF;
  }

  @Override
  final protected void adjustForPaddingByte(ResultObject ro) {
    // do nothing, no adust for COS needed
  }

  /**
   * Returns -1 without sending anything to the card; channel and info are not read.
   */
  @Override
  protected int getRetryCount(CardChannel channel, OCFCertificateInfo info)
          throws RetryCounterExpiredException, NotYetInitializedException,
          InvalidCardChannelException, CardTerminalException,
          ResponseCodeException {
    return -1;
  }

  /**
   * Returns the hash algorithms usable with the key of the given certificate: none for key 83,
   * SHA1 for the other keys, and additionally RIPEMD160, SHA224, SHA384, SHA512 and SHA256 for
   * the signature key 84.
   *
   * @param info
   * @return
   */
  @Override
  public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
    // The key ID bytes are hexified and compared as a string, so the match depends on the exact
    // bytes 83 or 84. For example, key 82 gets ["SHA1"] and key 83 gets an empty list.
    List<String> c = new ArrayList<String>();
    if (!"83".equals(HexString.hexify(info.getKeyID().id))) {   // todo check keyId
      c.add("SHA1");
      if ("84".equals(HexString.hexify(info.getKeyID().id))) {
        c.add("RIPEMD160");
        c.add("SHA224");
        c.add("SHA384");
        c.add("SHA512");
        c.add("SHA256");
      }
    }
    return c;
  }

  /**
   * For HBA-cards the ASN1-Header has to be included.
   *
   * @return
   */
  @Override
  final protected boolean usesASN1HeaderWithAuthentify() {
    return true;
  }

  /**
   * Creates a MSE-Command APDU for the given mode.
   *
   * @param channel
   * @param info
   * @param mseMode
   * @param algorithmParameters
   * @return
   * @throws InvalidCardChannelException
   * @throws CardTerminalException
   * @throws ResponseCodeException
   */
  @Override
  final protected CommandAPDU createMSECommand(CardChannel channel,
          OCFCertificateInfo info, int mseMode, String hashAlgorithm, AlgorithmParameters algorithmParameters)
          throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
    // Each template starts with tag 84, then the key-ID length, then the key ID. For key 84
    // signing with SHA256 the data is 84 01 84 80 01 42.
    switch (mseMode) {
      case SE_SIGN_HASH:
        // digital signature template with key reference and algorithm
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Tag 84 with the key reference from the certificate info.
        data.write(0x84);
        data.write(info.getKeyID().getID().length);
        data.write(info.getKeyID().getID(), 0, info.getKeyID().getID().length);
        // Tag 80 with length 1, followed by the single algorithm byte from getHashAndCryptoID.
        data.write(0x80);
        data.write(1);
        data.write(getHashAndCryptoID(hashAlgorithm, info));
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                data.toByteArray());
      // Decryption sends only the key reference, with P2 MSE_P2_ENCRYPTION_OPERATION. P1 is the
      // same constant in all three cases.
      case SE_DECRYPT:
        // confidentiality template with key reference only
        data = new ByteArrayOutputStream();
        data.write(0x84);
        data.write(info.getKeyID().getID().length);
        data.write(info.getKeyID().getID(), 0, info.getKeyID().getID().length);
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION,
                data.toByteArray());
      // Authentication uses the same layout as signing, differing only in P2.
      case SE_AUTHENTIFY:
        // authentication template with key reference and algorithm
        data = new ByteArrayOutputStream();
        data.write(0x84);
        data.write(info.getKeyID().getID().length);
        data.write(info.getKeyID().getID(), 0, info.getKeyID().getID().length);
        data.write(0x80);
        data.write(1);
        data.write(getHashAndCryptoID(hashAlgorithm, info));
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_AUTHENTICATION,
                data.toByteArray());
    }
    // Any other mode yields null instead of a command.
    return null;
  }

  /**
   * Every key other than 84 gets 0x05 whatever the hash name. Key 84 gets 0x12, 0x22, 0x32, 0x42,
   * 0x52 or 0x62 for SHA1, RIPEMD160, SHA224, SHA256, SHA384 and SHA512; any other name, such as
   * "MD5" or null, falls through to 0x00.
   */
  private int getHashAndCryptoID(String hashAlgorithm, OCFCertificateInfo info) {
    if (!"84".equals(HexString.hexify(info.getKeyID().id))) {   // todo check keyId
      return 0x05;
    } else {
      if ("SHA1".equals(hashAlgorithm)) {
        return 0x12;
      } else if ("RIPEMD160".equals(hashAlgorithm)) {
        return 0x22;
      } else if ("SHA224".equals(hashAlgorithm)) {
        return 0x32;
      } else if ("SHA256".equals(hashAlgorithm)) {
        return 0x42;
      } else if ("SHA384".equals(hashAlgorithm)) {
        return 0x52;
      } else if ("SHA512".equals(hashAlgorithm)) {
        return 0x62;
      }
    }
    return 0x00;
  }

  /**
   * Creates an Authentify command containing the metadata for an Internal Authenticate Command
   *
   * @param hashValue
   * @param algorithmParameters
   * @return
   */
  @Override
  final protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
    // Layout 00 88 00 00, then Lc, the hash, and a trailing Le of 00; a 32-byte hash gives a
    // 38-byte APDU. The hash length must fit in the single Lc byte.
    byte[] store = new byte[6 + hashValue.length];
    store[0x00] = (byte) 0x00;
    store[0x01] = (byte) 0x88;
    store[0x02] = (byte) 0x00;
    store[0x03] = (byte) 0x00;
    store[0x04] = (byte) (hashValue.length);
    // The hash starts right after Lc, at offset 5, and the last byte is left for Le.
    System.arraycopy(hashValue, 0, store, 5, hashValue.length);
    store[store.length - 1] = 0;
    return new CommandAPDU(store);
  }

  /**
   * Creates an PSO Decrypt command containing the data to be decrypted. The Byte string must be
   * padded byte string with padding indicator byte.
   *
   * @param encryptedBytes
   * @param paddingIndicator the padding byte that has to be pre-fixed to the encrypted data
   * @param algorithmParameters
   * @return
   */
  @Override
  final protected CommandAPDU createDecryptCommand(byte[] encryptedBytes, byte paddingIndicator, AlgorithmParameters algorithmParameters) {
    // Extended-length layout: four header bytes, 00, a two-byte Lc, the padding indicator, the
    // data, and a two-byte Le. This is 10 bytes plus the data.
    int index = 0;
    byte[] store = new byte[10 + encryptedBytes.length];
// CLA
    store[index++] = (byte) 0x00;
// INS
    store[index++] = (byte) 0x2A;
// P1,P2
    store[index++] = (byte) 0x80;
    store[index++] = (byte) 0x86;
// 3 byte extended length
    store[index++] = (byte) 0x00;
// 2 byte length
    int len = (encryptedBytes.length + 1);
    store[index++] = (byte) ((len >> 8) & 0xFF);
    store[index++] = (byte) ((len >> 0) & 0xFF);
// Padding Indicator Byte
    store[index++] = paddingIndicator;
// encrypted bytes
    System.arraycopy(encryptedBytes, 0, store, index, encryptedBytes.length);
    index += encryptedBytes.length;
// 2 byte expected length
    store[index++] = (byte) 0x01;
    store[index++] = (byte) 0x00;
    return new CommandAPDU(store);
  }

  /**
   * returns a ISSUER_HBA if the HBA Application identifier was found
   *
   * @param channel
   * @return
   */
  @Override
  protected String readIssuerFromATR(CardChannel channel) {
    // Returns ISSUER_HBA when the card accepts the fixed select, an empty string when the response
    // is null or its status differs from NO_ERROR, and null after logging any Throwable.
    try {
      CommandAPDU cmd = null;
      ResponseAPDU res = null;
      int err = NO_ERROR;
      boolean tryGetData = false;

      //  Select MF
      cmd = createSelectMasterFile();
      if (cmd != null) {
        res = channel.sendCommandAPDU(cmd);
        if (res == null) {
          tryGetData = true;
        }
        err = res.sw();
        if (err != NO_ERROR) {
          tryGetData = true;
        }
      }

//      by selecting HBA AID 
      res = channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 a4 04 0c 06 d2 76 00 00 40 02")));
      if (res == null) {
        return "";
      }
      err = res.sw();
      if (err != NO_ERROR) {
        return "";
      } else {
        return ISSUER_HBA;
      }
    } catch (Throwable ex) {
      log.error("", ex);
      return null;
    }
  }
}
