/*
 * Models an electronic health card for the OpenCard-based provider. createCardInt builds a fixed
 * object tree: a master-file application holding two PINs and two child applications selected by
 * AID. One child has a single signature key and a chain of three further certificate files; the
 * other has four keys, each tied to its own certificate file and all bound to the PIN registered
 * as PIN.CH. The other overrides give the GovCS base class its card-specific choices: an 8-byte
 * format-2 PIN block, hash names per key ID, and ISO 7816-4 command APDUs for setting the security
 * environment, authenticating and deciphering. The card is recognized not by historical bytes but
 * by readIssuerFromATR, which selects an application by name and checks the status word.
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
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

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

public class DefaultEGK extends GovCS
{

  /**
   * Application identifiers as hex strings; each is both the select-by-name reference for its
   * application's files and the application's name. createCertificateInfos repeats the same two
   * values as literals instead of using these constants.
   */
  private static final String AID_DSIG = "d27600006601";
  private static final String AID_ESIGN = "a000000167455349474e";

  /**
   * With the value false, createMSECommand appends the algorithm tag 80 01 85 to the decipher
   * environment; true would leave only the key reference.
   */
  public static final Boolean USE_PKCS1_V15_FOR_DECRYPTION = false;
  /**
   * Switches two places: getHashAndCryptoID returns 0x02 instead of 0x05 for keys other than 84,
   * and createAuthentifyCommand writes 2A 9E 9A instead of 88 00 00 after the class byte.
   */
  public static final Boolean USE_PKCS1_V15_FOR_SIGNATURE = false;

  private final static Log log = LogFactory.getLog(DefaultEGK.class);

  /**
   * Issuer tag returned by getIssuerConstant and, after a successful select, by readIssuerFromATR.
   */
  static final String ISSUER_EGK = "EGK";

  @Override
  protected boolean isIssuerReadRequired() {
    return true;
  }

  @Override
  final protected String getIssuerConstant() {
    return ISSUER_EGK;
  }

  /**
   * No historical bytes are defined; historicalsEquals accepts any value, so this null is never
   * compared in this class.
   */
  @Override
  protected byte[] getHistoricals() {
    return null;
  }

  /**
   * this card does not recognize by its historical bytes
   *
   */
  @Override
  protected boolean historicalsEquals(byte[] historicals) {
    return true;
  }

  /**
   * Only the card ID comes from the registry; the application, PIN, file and key IDs are fixed
   * numbers grouped by leading digit (1 applications, 2 PINs, 3 files, 4 keys), so every card
   * built here reuses them.
   */
  @Override
  protected Card createCardInt(Terminal t, final int slotID) {
    final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
    final long idOfPinCH = 2000001L;
    final long idOfPinHome = 2000002L;
    final long idOfMFApplication = 1000000L;

    // The child applications are built first so they can be put into the MF manager below; ESIGN
    // receives PIN.CH's ID before the PIN object itself exists.
    final CardApplication applicationQSIGN = createQSignApp(t, slotID, idOfCard, idOfMFApplication);
    // Everything in ESIGN that takes idOfPinCH is bound to PIN.CH (2000001): the four certificate
    // infos and the four keys. PIN.CH's key list, 4000002 to 4000005, is exactly the four ESIGN
    // key IDs.
    final CardApplication applicationESIGN = createESignApp(t, slotID, idOfCard, idOfMFApplication, idOfPinCH);

    // On-card PIN references 1 and 2; the QSIGN PIN uses -127, which is the byte 0x81.
    final byte pinIDCH = 1;
    final byte pinIDHome = 2;

    // Both halves of the MF entry name 3F00 selected as master file, so the MF, PIN.CH and
    // PIN.home all resolve to the same location.
    final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
    final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
    final CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH,
        CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, t
            .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinIDCH,
        new long[] { 4000002L, 4000003L, 4000004L, 4000005L });
    // PIN.home gets an empty key list, so no key is tied to it.
    final CardPin pinHome = new CardPinImpl(Disposeable.NO_LOCK, "PIN.home", idOfPinHome,
        CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, t
            .getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinIDHome, new long[] {});

    // Both PINs are held by the MF manager, not by an application; ESIGN refers to PIN.CH only by
    // its ID.
    final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    mfManager.putApplication(applicationQSIGN);
    mfManager.putApplication(applicationESIGN);
    mfManager.putPin(pinCH);
    mfManager.putPin(pinHome);

    // idOfMFApplication appears twice: once as this application's ID and once in the slot where
    // the children also pass it.
    final CardApplication mfApplication = new CardApplicationImpl(
        "MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
        fileEntryMF, mfManager, idOfCard, idOfMFApplication, t.getID(), slotID,
        this, CardObjectRegistryImpl.getInstance());

    // The name is the display name, a dash and the card ID; since getDisplayName ends with a
    // space, card ID 7 gives "Elektronische Gesundheitskarte -7".
    return new CardImpl(getDisplayName() + '-' + idOfCard, idOfCard, Card.CardTypeEnum.EHC_EGK
        .getType(), super.getCard(), mfApplication, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance());
  }

  /**
   * Builds the signature application: one key with reference 84, its PIN with reference 0x81,
   * certificate file C000 and files C001 to C003, all addressed under AID_DSIG and all linked to
   * key 4000001.
   */
  private CardApplication createQSignApp(Terminal t, final int slotID, final long idOfCard, final long idOfMFApplication) {
    final long idOfApplicationQSIGN = 1000003L;
    final long idOfPin01 = 2000003L;
    final long idOfFile01 = 3000001L;
    final long idOfFile02 = 3000002L;
    final long idOfFile03 = 3000003L;
    final long idOfFile04 = 3000004L;
    final long idOfKey01 = 4000001L;
    final KeyID k01 = new KeyID("84");
    final byte pinID01 = -127;

    // SIGNATURE
    final FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, AID_DSIG);
    final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
    final FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);
    final FileReference attrCerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
    final FileEntry fileEntry02 = new FileEntry(dirRefQSIGN, attrCerRef02);
    final FileReference attrCerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c002");
    final FileEntry fileEntry03 = new FileEntry(dirRefQSIGN, attrCerRef03);
    final FileReference attrCerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c003");
    final FileEntry fileEntry04 = new FileEntry(dirRefQSIGN, attrCerRef04);

    // The certificate info links card, PIN, certificate file and key, marks usage SIG and lists
    // files 3000002 to 3000004; the key below gets the same split as two ID arrays, plus the PIN
    // ID and key reference.
    final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01,
        idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new long[] {
            idOfFile02, idOfFile03, idOfFile04 });

    final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
        idOfApplicationQSIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey01);

    final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer1", idOfFile02,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard,
        idOfApplicationQSIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey01);
    final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer2", idOfFile03,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard,
        idOfApplicationQSIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey01);
    final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer3", idOfFile04,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard,
        idOfApplicationQSIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey01);

    // The PIN takes the certificate file's entry and the single key 4000001; unlike PIN.CH it is
    // stored inside this application.
    final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01,
        CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,
        idOfApplicationQSIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);

    // Three flags (default signature, qualified signature, signature) are merged into one type
    // through TypedTypeEnum.BIT.
    final CardKey key01 = new CardKeyImpl(
        Disposeable.NO_LOCK,
        "SignatureKey",
        idOfKey01,
        TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
            CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
        fileEntry01, idOfCard,
        idOfApplicationQSIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), info01,
        new long[] { idOfFile01 }, new long[] { idOfFile02, idOfFile03, idOfFile04 },
        new long[] { idOfPin01 }, k01);

    final CardObjectManager managerQSIGN = new CardObjectManagerImpl(idOfApplicationQSIGN);

    // The application's own file entry is the C000 entry under AID_DSIG, and it is registered with
    // the MF's ID.
    final CardApplication applicationQSIGN = new CardApplicationImpl(
        AID_DSIG, idOfApplicationQSIGN, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
            CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01, managerQSIGN, idOfCard,
        idOfMFApplication, t.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    applicationQSIGN.putPin(pin01);
    applicationQSIGN.putFile(file01);
    applicationQSIGN.putFile(file02);
    applicationQSIGN.putFile(file03);
    applicationQSIGN.putFile(file04);
    applicationQSIGN.putKey(key01);
    return applicationQSIGN;
  }

  /**
   * Builds the second application: four keys with references 82, 83, 86 and 87, each with its own
   * certificate file C500, C200, C509 and C50A under AID_ESIGN. No PIN object is added here; the
   * PIN ID arrives as a parameter.
   */
  private CardApplication createESignApp(Terminal t, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
    final long idOfApplicationESIGN = 1000001L;
    final long idOfFile01 = 3000005L;
    final long idOfFile02 = 3000006L;
    final long idOfFile03 = 3000007L;
    final long idOfFile04 = 3000008L;
    final long idOfKey01 = 4000002L;
    final long idOfKey02 = 4000003L;
    final long idOfKey03 = 4000004L;
    final long idOfKey04 = 4000005L;
    final KeyID k01 = new KeyID("82");
    final KeyID k02 = new KeyID("83");
    final KeyID k03 = new KeyID("86");
    final KeyID k04 = new KeyID("87");

    final FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, AID_ESIGN);
    final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
    final FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
    final FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
    final FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);
    final FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c509");
    final FileEntry fileEntry03 = new FileEntry(dirRefESIGN, cerRef03);
    final FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c50a");
    final FileEntry fileEntry04 = new FileEntry(dirRefESIGN, cerRef04);

    // These infos carry no usage and no chain list, unlike the QSIGN info.
    final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH,
        idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
    final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH,
        idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
    final OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH,
        idOfFile03, idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);
    final OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH,
        idOfFile04, idOfKey04, OCFCertificateInfo.ChainEntry.USER, null, null);

    final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
        idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey01);

    // Each ESIGN key takes single IDs for its file and PIN rather than the ID arrays the QSIGN key
    // uses.
    final CardKey key01 = new CardKeyImpl(
        Disposeable.NO_LOCK,
        "AuthenticationKey",
        idOfKey01,
        TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT
                .getType() }), fileEntry01, idOfCard, idOfApplicationESIGN, t
            .getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
        info01, idOfFile01, idOfPinCH, k01);

    final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard,
        idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey02);

    final CardKey key02 = new CardKeyImpl(
        Disposeable.NO_LOCK,
        "EncryptionKey/DecryptionKey",
        idOfKey02,
        TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry02, idOfCard,
        idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), info02,
        idOfFile02, idOfPinCH, k02);

    // WITH PIN CH

    final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerAutN", idOfFile03,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard,
        idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey03);

    // Keys 86 and 87 lack the DEFAULT_ flags that keys 82 and 83 carry.
    final CardKey key03 = new CardKeyImpl(
        Disposeable.NO_LOCK,
        "PN:AuthenticationKey",
        idOfKey03,
        TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
            CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType() }), fileEntry03,
        idOfCard, idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, k03);

    final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncV", idOfFile04,
        CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard,
        idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), idOfKey04);

    final CardKey key04 = new CardKeyImpl(
        Disposeable.NO_LOCK,
        "PN:EncryptionKey/DecryptionKey",
        idOfKey04,
        TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
            CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry04, idOfCard,
        idOfApplicationESIGN, t.getID(), slotID, this,
        CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k04);

    final CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);

    // The application's file entry is C500, its first certificate file, as QSIGN uses C000.
    final CardApplication applicationESIGN = new CardApplicationImpl(
        AID_ESIGN, idOfApplicationESIGN, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
            CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }), fileEntry01, managerESIGN, idOfCard,
        idOfMFApplication, t.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    applicationESIGN.putFile(file01);
    applicationESIGN.putFile(file02);
    applicationESIGN.putKey(key01);
    applicationESIGN.putKey(key02);
    applicationESIGN.putFile(file03);
    applicationESIGN.putFile(file04);
    applicationESIGN.putKey(key03);
    applicationESIGN.putKey(key04);
    return applicationESIGN;
  }

  /**
   * Gives a flat list of three certificate/key pairs, apart from the object tree: QSIGN C000 with
   * key 84, PIN 0x81 and chain C001 to C003, then ESIGN C500 with key 82 and C200 with key 83,
   * both with PIN 1. C509 and C50A with keys 86 and 87 have no entry. All values are literals, so
   * a change in createQSignApp or createESignApp is not picked up here.
   */
  @Override
  final protected OCFCertificateInfo[] createCertificateInfos() {
    final List<OCFCertificateInfo> l = new ArrayList<>();
    l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
        new FileReference(SELECT_P1_CHILD_FILE, "c000"),
        new KeyID("84"), (byte) -127, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG,
        new FileEntry[] {
            new FileEntry(
                new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c001")),
            new FileEntry(
                new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c002")),
            new FileEntry(
                new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c003")) }));
    l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
        new FileReference(SELECT_P1_CHILD_FILE, "c500"),
        new KeyID("82"), (byte) 1, OCFCertificateInfo.ChainEntry.USER));
    l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
        new FileReference(SELECT_P1_CHILD_FILE, "c200"),
        new KeyID("83"), (byte) 1, OCFCertificateInfo.ChainEntry.USER));
    return l.toArray(new OCFCertificateInfo[l.size()]);
  }

  @Override
  protected String getOSName() {
    return "unknown COS";
  }

  @Override
  final public String getDisplayName() {
    return "Elektronische Gesundheitskarte ";
  }

  /**
   * A constant; it does not depend on the terminal or on the file.
   */
  @Override
  final protected int getMaximumChunkSize() {
    return 240;
  }

  /**
   * Builds an 8-byte block filled with 0xFF: control byte 0x2N with N the digit count, then digits
   * packed two per byte, a lone last digit padded with F. Only the low nibble of each char is
   * kept, so '0' to '9' map to 0 to 9. Example "12345": 25 12 34 5F FF FF FF FF. A null PIN gives
   * 2F and seven FF bytes.
   */
  final protected byte[] get2BlockPin(OCFCertificateInfo info, char[] pin) {
    final byte[] result = new byte[getPasswordBlockLength(info)];
    Arrays.fill(result, getPasswordBlockFiller(info));
    // The length is ORed into the low nibble, so it must stay below 16 to keep the high nibble 2.
    result[0] = (byte) (0x20 | (pin == null ? 0x0f : pin.length));
    if (pin != null) {
      // Packs from a copy that is zeroed afterwards; the caller's array is not modified.
      char[] lPin = new char[pin.length];
      System.arraycopy(pin, 0, lPin, 0, lPin.length);
      int j = 0;
      // Seven data bytes hold at most 14 digits; the i bound drops any further digits.
      for (int i = 1; (i < result.length) && (j < lPin.length); i++, j += 2) {
        result[i] = (byte) ((lPin[j] & 0x0f) << 4);
        if (j + 1 < lPin.length) {
          result[i] |= lPin[j + 1] & 0x0f;
        } else {
          // Odd digit count: the last nibble becomes F, the same as the filler.
          result[i] |= 0xf;
        }

      }
      Arrays.fill(lPin, (char) 0);
    }
    return result;
  }

  @Override
  final public int getPasswordBlockLength(OCFCertificateInfo info) {
    return 8;
  }

  @Override
  final protected byte[] getPaddedPIN(OCFCertificateInfo info, char[] pin) {
    return get2BlockPin(info, pin);
  }

  /**
   * Names the format-2 layout that get2BlockPin builds.
   */
  @Override
  final public PinEncoder getPinEncoder(OCFCertificateInfo info) {
    return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
  }

  @Override
  final public byte getPasswordBlockFiller(OCFCertificateInfo info) {
    return (byte) 0xff;
  }

  @Override
  final protected void adjustForPaddingByte(GovCS.ResultObject ro) {

  }

  /**
   * Reports -1 without sending any command to the card.
   */
  @Override
  protected int getRetryCount(CardChannel ch, OCFCertificateInfo info) throws RetryCounterExpiredException,
      NotYetInitializedException, InvalidCardChannelException, CardTerminalException,
      ResponseCodeException {
    return -1;
  }

  /**
   * Only key IDs 82, 84 and 86 get a list. 83, 87 and every other ID get an empty list. A new
   * list is built on each call.
   */
  @Override
  final public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
    List<String> c = new ArrayList<>();
    if (!("83".equals(HexString.hexify(info.getKeyID().id)))
        && !("87".equals(HexString.hexify(info.getKeyID().id)))) {
      if ("82".equals(HexString.hexify(info.getKeyID().id))
          || "84".equals(HexString.hexify(info.getKeyID().id))
          || "86".equals(HexString.hexify(info.getKeyID().id))) {
        // The order is fixed, with SHA256 last.
        c.add("RIPEMD160");
        c.add("SHA224");
        c.add("SHA384");
        c.add("SHA512");
        c.add("SHA256");

      }
    }
    return c;
  }

  @Override
  final protected boolean usesASN1HeaderWithAuthentify() {
    return false;
  }

  /**
   * Builds the MSE data as TLVs: tag 84 with the key reference bytes, then for signing and
   * authentication tag 80 with one algorithm byte from getHashAndCryptoID. Example for key ID 84
   * and SHA256: 84 01 84 80 01 42. SE_SIGN_HASH and SE_AUTHENTIFY yield identical commands; any
   * other type returns null.
   */
  @Override
  final protected CommandAPDU createMSECommand(CardChannel ch, OCFCertificateInfo info,
      int type, String hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
      CardTerminalException, ResponseCodeException {
    switch (type) {

      case SE_SIGN_HASH: {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x84);
        baos.write(info.getKeyID().getID().length);
        baos.write(info.getKeyID().getID(), 0, info.getKeyID().getID().length);
        baos.write(0x80);
        baos.write(0x1);
        baos.write(getHashAndCryptoID(hashAlgorithm, info));
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
            baos.toByteArray());
      }

      case SE_DECRYPT: {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x84);
        baos.write(info.getKeyID().getID().length);
        baos.write(info.getKeyID().getID(), 0, info.getKeyID().getID().length);
        // With the constant false this always adds 80 01 85, giving 84 01 xx 80 01 85 for a
        // one-byte key ID.
        if (!USE_PKCS1_V15_FOR_DECRYPTION) {
          baos.write(0x80);
          baos.write(1);
          baos.write(0x85);
        }
        // Uses the same P1 constant as signing, with a different P2.
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION,
            baos.toByteArray());
      }

      case SE_AUTHENTIFY: {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x84);
        baos.write(info.getKeyID().getID().length);
        baos.write(info.getKeyID().getID(), 0, info.getKeyID().getID().length);
        baos.write(0x80);
        baos.write(0x1);
        baos.write(getHashAndCryptoID(hashAlgorithm, info));
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
            baos.toByteArray());
      }

      default:
        return null;
    }
  }

  /**
   * Only key 84 gets a digest-specific byte; any other key gets 0x05 (0x02 if
   * USE_PKCS1_V15_FOR_SIGNATURE were true) whatever the digest, including keys 82 and 86 that list
   * hash names. For key 84 the high nibble runs 1 to 6 from SHA1 to SHA512 with low nibble 2; an
   * unmatched or null name, such as "SHA-256" or "MD5", yields 0x00.
   */
  @SuppressFBWarnings(value="UNSAFE_HASH_EQUALS",
      justification="it's not a digest value, it's a digest algorithm, findbugs false positive")
  private int getHashAndCryptoID(String digestAlgorithm, OCFCertificateInfo info) {

    if (!"84".equals(HexString.hexify(info.getKeyID().id))) {
      if (USE_PKCS1_V15_FOR_SIGNATURE) {
        return 0x02;
      }
      return 0x05;
    }

    if ("SHA1".equals(digestAlgorithm)) {
      return 0x12; // SHA1
    }
    if ("RIPEMD160".equals(digestAlgorithm)) {
      return 0x22; // RIPEMD160
    }
    if ("SHA224".equals(digestAlgorithm)) {
      return 0x32; // SHA224
    }
    if ("SHA256".equals(digestAlgorithm)) {
      return 0x42; // SHA256
    }
    if ("SHA384".equals(digestAlgorithm)) {
      return 0x52; // SHA384
    }
    if ("SHA512".equals(digestAlgorithm)) {
      return 0x62; // SHA512
    }
    return 0x00;
  }

  /**
   * Wraps the hash in a short APDU: class byte 00, three header bytes chosen by
   * USE_PKCS1_V15_FOR_SIGNATURE, a one-byte Lc, the hash and Le 00. A 32-byte hash gives a 38-byte
   * command with Lc 0x20. Since Lc is one byte, the hash must not exceed 255 bytes.
   */
  @Override
  final protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
    byte[] store = new byte[6 + hashValue.length];
    store[0] = (byte) 0x00;
    if (USE_PKCS1_V15_FOR_SIGNATURE) {
      store[1] = (byte) 0x2a;
      store[2] = (byte) 0x9e;
      store[3] = (byte) 0x9a;
    } else {
      store[1] = (byte) 0x88;
      store[2] = (byte) 0x00;
      store[3] = (byte) 0x00;
    }
    store[4] = (byte) hashValue.length;
    System.arraycopy(hashValue, 0, store, 5, hashValue.length);
    // Le 00 in short form asks for up to 256 response bytes; the array was already zeroed, so this
    // only makes the last byte explicit.
    store[store.length - 1] = 0;
    return new CommandAPDU(store);

  }

  /**
   * Zero; if passed to createDecryptCommand it becomes the first data byte, ahead of the
   * cryptogram.
   */
  @Override
  protected byte getPaddingIndicator() {
    return (byte) 00;
  }

  /**
   * Builds an extended-length APDU: header 00 2A 80 86, a three-byte Lc (00 and two length bytes),
   * the padding indicator followed by the cryptogram, and a two-byte Le. Lc counts the indicator,
   * hence +1. Example: 256 cryptogram bytes give Lc 00 01 01 and a 266-byte command. The 16-bit
   * length fits up to 65534 cryptogram bytes.
   */
  @Override
  final protected CommandAPDU createDecryptCommand(byte[] encryptedBytes, byte paddingIndicator, AlgorithmParameters algorithmParameters) {
    int index = 0;
    byte[] store = new byte[10 + encryptedBytes.length];
    store[index++] = 0x00;
    store[index++] = (byte) 0x2a;
    store[index++] = (byte) 0x80;
    store[index++] = (byte) 0x86;
    store[index++] = (byte) 0x00; // length
    int len = encryptedBytes.length + 1;
    store[index++] = (byte) ((len >> 8) & 0xFF);
    store[index++] = (byte) ((len >> 0) & 0xFF);
    store[index++] = paddingIndicator;
    System.arraycopy(encryptedBytes, 0, store, index, encryptedBytes.length);
    index += encryptedBytes.length;
    // Two-byte Le 0x0100 asks for up to 256 response bytes.
    store[index++] = (byte) 0x01;
    store[index] = (byte) 0x00;
    return new CommandAPDU(store);
  }

  /**
   * Does not read the ATR: it selects the master file if the base supplies a command, ignoring
   * that response, then selects an application by name with P2 0C, which in ISO 7816-4 asks for no
   * response data. NO_ERROR gives ISSUER_EGK; no response or any other status gives an empty
   * string; an exception is logged and null is returned, so there are three distinct outcomes.
   */
  @Override
  final protected String readIssuerFromATR(CardChannel ch) {
    try {
      CommandAPDU cmd = null;
      ResponseAPDU res = null;

      cmd = createSelectMasterFile();
      if (cmd != null) {
        ch.sendCommandAPDU(cmd);
      }

      res = ch.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 a4 04 0c 06 d2 76 00 00 01 02")));
      if (res == null) {
        return "";
      }
      int err = res.sw();
      if (err != NO_ERROR) {
        return "";
      }
      return ISSUER_EGK;
    } catch (Exception ex) {
      log.error("", ex);
    }
    return null;
  }

}
