/*
 * Adapts the GovCS base to cards whose ATR historical bytes match either of two fixed patterns,
 * all reported under one fixed issuer name. createCardInt builds the card's object tree: a
 * master-file application that holds a signature application and a second data application.
 * Further overrides build the card-specific APDUs for MSE, sign-hash and authenticate, and replace
 * how files and directories are selected. A 2048-byte read is fetched in chunks and handed to
 * findCertificate, which scans the raw bytes for a DER certificate. The first MSE build fixes the
 * signature key reference for the instance, reading it from a card file, and later calls reuse it.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epo;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1Util;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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

@SuppressWarnings("deprecation")
public class EPO extends GovCS {
    /**
     * Both LOG and log are loggers for this same class; they are used in different methods.
     */
    private static final Log LOG = LogFactory.getLog(EPO.class);
  private static final Log log = LogFactory.getLog(EPO.class);

  /**
   * Package-visible and not final, so it can be reassigned; getIssuerConstant and
   * readIssuerFromATR both return its current value.
   */
  static String ISSUER_CONSTANT = "European Patent Office";

  /**
   * The two accepted historical-byte sequences that historicalsEquals compares against; each must
   * match a card's bytes exactly, length included.
   */
  private static final byte HISTORICALS[][] = {
          HexString.parseHexString("80318065b08301029083009000"),
          HexString.parseHexString("80318065b0831148c883009000")
  };

  protected boolean isIssuerReadRequired() {
    return true;
  }

  /**
   * Builds the whole card model in one pass: the card ID comes from the registry on each call,
   * while the application IDs are fixed numbers, so every card created here shares them. Both
   * child applications are built first, registered in the MF's manager, and that manager is then
   * wrapped in the MF application that CardImpl takes as its root.
   */
  protected Card createCardInt(Terminal terminal, int slotID) {
    long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
    long idOfMFApplication = 1000001L;
    long idOfApplication2 = 1000003L;
    long idOfApplication1 = 1000002L;

    // The MF entry uses the same reference as both its directory and its file.
    FileReference dirRefMF = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
    FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

    // Both child applications receive idOfMFApplication as their parent ID, which ties them to the
    // MF application built below.
    CardApplication application1 =
            createApp1Sig(terminal, slotID, idOfCard, idOfMFApplication, idOfApplication1);
    CardApplication application2 = createApp2(terminal, slotID, idOfCard, idOfMFApplication, idOfApplication2);

    // Anwendungen ins LokalVerzeichnis einfügen

    CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    // Adding the applications to the manager before the MF application is built lets the manager
    // be passed to its constructor fully populated.
    mfManager.putApplication(application1);
    mfManager.putApplication(application2);

    // Karte bauen
    CardApplication mfApplication = new CardApplicationImpl(
            "MF", idOfMFApplication,
            CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
            fileEntryMF,
            mfManager,
            idOfCard, idOfMFApplication,
            terminal.getID(), slotID,
            this, CardObjectRegistryImpl.getInstance());

    // The display name joins getDisplayName and the card ID, e.g. "EPO-7" for card ID 7.
    Card card = new CardImpl(
            getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
            Card.CardTypeEnum.EPO.getType(), super.getCard(),
            mfApplication,
            terminal.getID(), slotID,
            this, CardObjectRegistryImpl.getInstance());

    return card;
  }

  /**
   * This procedure builds centrally the signature application object, and for easy handling with all
   * associated data, such as: certificate files, private keys, PIN records, etc.
   */
  private CardApplication createApp1Sig(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfApplication1) {

    // File, PIN and key IDs are fixed constants in separate ranges (2000001 for PINs, 3000001..
    // for files, 4000001 for keys); createApp2 continues the file range at 3000006.
    long idOfFile01 = 3000001L;
    long idOfFile02 = 3000002L;
    long idOfFile03 = 3000003L;
    long idOfFile04 = 3000004L;
    long idOfFile05 = 3000005L;
    long idOfPin01 = 2000001L;
    long idOfKey01 = 4000001L;

    // PIN reference 1 on the card, and key ID "05". That key ID is the default that setSigKeyID
    // starts from before it looks in the card file.
    byte pinID01 = (byte) 1;
    KeyID k01 = new KeyID("05");


    // All five files share the signature application's directory, referenced by its AID, and
    // differ only in the file ID.
    FileReference dirRef1 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a0000000180a000001634200");
    FileReference fileRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1600");
    FileEntry fileEntry01 = new FileEntry(dirRef1, fileRef01);
    FileReference fileRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0002");
    FileEntry fileEntry02 = new FileEntry(dirRef1, fileRef02);
    FileReference fileRef03 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0003");
    FileEntry fileEntry03 = new FileEntry(dirRef1, fileRef03);
    FileReference fileRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0004");
    FileEntry fileEntry04 = new FileEntry(dirRef1, fileRef04);
    FileReference fileRef05 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0005");
    FileEntry fileEntry05 = new FileEntry(dirRef1, fileRef05);

    // Links the user certificate to this card's PIN 01, file 0004 and key 01, so a certificate
    // found in file 0004 can be tied to the matching key and PIN.
    OCFCertificateInfo info01 = new OCFCertificateInfo(
            idOfCard, idOfPin01, idOfFile04, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

    // Every file except file04 passes -1L as its last argument; file04 alone passes idOfKey01,
    // which marks it as the key's certificate file.
    CardFile file01 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID1600", idOfFile01,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01,
            idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

    CardFile file02 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID0002", idOfFile02,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02,
            idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

    CardFile file03 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID0003", idOfFile03,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03,
            idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

    CardFile file04 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID0004sigCer", idOfFile04,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04,
            idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

    CardFile file05 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID0005", idOfFile05,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05,
            idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

    // The PIN and the key both take fileEntry04, the certificate file entry, as their location.
    CardPin pin01 = new CardPinImpl(
            Disposeable.NO_LOCK, "SignaturePIN", idOfPin01,
            CardPin.CardPinTypeEnum.PIN.getType(), fileEntry04,
            idOfCard, idOfApplication1, terminal.getID(), slotID,
            this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);

    // The key carries three usage types merged into one bit-combined type: default signature,
    // signature and qualified signature.
    CardKey key01 = new CardKeyImpl(
            Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
            TypedType.TypedTypeEnum.BIT.combineTypes(
                    new Type[]{
                            CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                            CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                            CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
                    }),
            fileEntry04,
            idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01,
            idOfFile04, idOfPin01, k01);

    // Anwendung bauen
    CardObjectManager manager1 = new CardObjectManagerImpl(idOfApplication1);

    // The signature application is named by its AID string and uses file 1600's entry as its own
    // location.
    CardApplication application1 = new CardApplicationImpl(
            "a0000000180a000001634200", idOfApplication1,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
            fileEntry01,
            manager1,
            idOfCard, idOfMFApplication, terminal.getID(), slotID,
            this, CardObjectRegistryImpl.getInstance());

    // Puts all five files, the PIN and the key into the application, so its manager holds every
    // object that info01 points to.
    application1.putFile(file01);
    application1.putFile(file02);
    application1.putFile(file03);
    application1.putFile(file04);
    application1.putFile(file05);
    application1.putPin(pin01);
    application1.putKey(key01);

    return application1;

  }

  /**
   * This procedure create centrally the Application object 2, along with its data files.
   */
  private CardApplication createApp2(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfApplication2) {
    long idOfFile06 = 3000006L;
    long idOfFile07 = 3000007L;

    // The second application has its own AID directory; file 9f7f's entry also serves as the
    // application's location.
    FileReference dirRef2 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a000000018434d");
    FileReference fileRef06 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "9f7f");
    FileEntry fileEntry06 = new FileEntry(dirRef2, fileRef06);
    FileReference fileRef07 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0101");
    FileEntry fileEntry07 = new FileEntry(dirRef2, fileRef07);

    CardFile file06 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID9f7f", idOfFile06,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06,
            idOfCard, idOfApplication2, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

    CardFile file07 = new CardFileImpl(
            Disposeable.NO_LOCK, "fileFID0101", idOfFile07,
            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry07,
            idOfCard, idOfApplication2, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L
    );

    CardObjectManager manager2 = new CardObjectManagerImpl(idOfApplication2);

    // An empty type array gives this application no application-type bits, unlike the signature
    // application.
    CardApplication application2 = new CardApplicationImpl(
            "a000000018434d", idOfApplication2,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{}),
            fileEntry06, manager2,
            idOfCard, idOfMFApplication, terminal.getID(), slotID,
            this, CardObjectRegistryImpl.getInstance());

    // Files are added here through the generic put, not putFile as in createApp1Sig.
    application2.put(file06);
    application2.put(file07);

    return application2;
  }

  /**
   * No predefined certificate infos are supplied; the array is empty.
   */
  protected OCFCertificateInfo[] createCertificateInfos() {
    return new OCFCertificateInfo[] {};
  }

  protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
    // The buffer has room for six fixed bytes, one byte for the hash length, the hash itself, and
    // a final 0x00. With a null hash only seven bytes are allocated and store[6] becomes the
    // trailing zero.
    byte[] store = new byte[7 + (_hashValue == null ? 0 : 1 + _hashValue.length)];
    store[0] = (byte) 0x80;
    store[1] = (byte) 0x2a;
    store[2] = (byte) 0x9e;
    store[3] = (byte) 0xac;
    store[4] = (byte) 0x25;
    store[5] = (byte) 0x90;
    if (_hashValue != null) {
      // Example: a 20-byte SHA-1 hash gives a 28-byte array with store[6] = 0x14, the hash in
      // bytes 7..26 and store[27] = 0x00.
      store[6] = (byte) _hashValue.length;
      System.arraycopy(_hashValue, 0, store, 7, _hashValue.length);
    }
    store[store.length - 1] = (byte) 0x00;
    return new CommandAPDU(store);
  }

  private byte[] sigKeyID = null;
  /**
   * Produces 00 22 41 B6 06 followed by 84 01 <key id> 80 01 12. The Lc of 06 counts exactly six
   * data bytes, so it fits only while sigKeyID is one byte long.
   */
  protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
                                               String _hashAlgorithm, AlgorithmParameters algorithmParameters)
          throws InvalidCardChannelException, CardTerminalException, ResponseCodeException
  {
    // Has to run first, because sigKeyID is still null until setSigKeyID has run once.
    setSigKeyID(_channel, _info);
    return new CommandAPDU(
            HexString.parseHexString(
                    "00 22 41 " + HexString.hexify((byte) 0xB6) + " 06 84 01 " + HexString.hexify(sigKeyID) + " 80 01 12")
    );
  }

  /**
   * Runs its body only while sigKeyID is null, so the ID found on the first call is kept by this
   * instance for every later _info. It starts from the certificate info's key ID, then overrides
   * it with a value read from the card when that lookup succeeds.
   */
  private void setSigKeyID(CardChannel _channel, OCFCertificateInfo _info) throws CardTerminalException, ResponseCodeException {
    if (sigKeyID == null) {
      sigKeyID = _info.getKeyID().getID();
      try {
        // Selects the file by the fixed command and, only when the status word is NO_ERROR, reads
        // 0xEE bytes from offset 0 of that file.
        ResponseAPDU r = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00A4080C0416000002")));
        if(r.sw() == NO_ERROR) {
          r = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00b00000ee")));
          if (r.sw() == NO_ERROR && r.data() != null && r.data().length > 0) {
            // Finds the first 0x94 0x00 pair in the data and takes the byte right after it as the
            // key ID; when no pair is found, the info's key ID stays in place.
            byte[] search = HexUtil.parse("9400");
            int idx = ByteUtil.indexOf(r.data(), search);
            if (idx >= 0) {
              idx += search.length;
              byte[] b = ByteUtil.subbytes(r.data(), idx);
              LOG.debug("key id: " + HexUtil.hexify(b[0]));
              sigKeyID = new byte[] { b[0] };
            }
          }
        }
      } finally {
        // The selection above moves the card away from the application directory. Selecting it
        // again here, even when an exception is thrown, leaves the card where later commands
        // expect it.
        selectSubDirectory(_channel, _info.getDirectory());
      }
    }
  }

  /**
   * Returns null, even though historicalsEquals matches two stored patterns.
   */
  protected byte[] getHistoricals() {
    return null;
  }

  protected String getIssuerConstant() {
    return ISSUER_CONSTANT;
  }

  /**
   * Logs the detected card version but returns ISSUER_CONSTANT no matter what that version is.
   */
  protected String readIssuerFromATR(CardChannel _channel) {
    log.debug("EPO version: " + EPOVersionAnalyzer.getVersion(_channel));
    return ISSUER_CONSTANT;
  }

  /**
   * Accepts the card only on an exact byte-for-byte match with one of the two HISTORICALS entries.
   */
  protected boolean historicalsEquals(byte[] _historicals) {
    return Arrays.equals(HISTORICALS[0], _historicals) || Arrays.equals(HISTORICALS[1], _historicals);
  }

  protected byte getPaddingIndicator() {
    return 0;
  }

  public String getDisplayName() {
    return "EPO";
  }

  protected String getOSName() {
    return "(GPK 1.0)";
  }

  /**
   * A fixed eight-byte block, which also caps the PIN length below.
   */
  public int getPasswordBlockLength(OCFCertificateInfo _info) {
    return 8;
  }

  public int getMaxPINLength(OCFCertificateInfo _info) {
    return getPasswordBlockLength(_info);
  }

  protected boolean usesASN1HeaderWithSignHash() {
    return true;
  }

  /**
   * Always returns -1; no APDU is sent to query the counter.
   */
  protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
          NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
    return -1;
  }

  protected void selectFile(CardChannel _channel, FileEntry entry, boolean file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    super.selectFile(_channel, entry, file);
  }

  /**
   * Selects by reference using the master-file P1 value. Only a missing response raises an error;
   * the status word is not checked, so a failed selection is not reported here.
   */
  protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException,
          InvalidCardChannelException, CardTerminalException {
    CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_MASTER_FILE, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
    log.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));
    ResponseAPDU res = _channel.sendCommandAPDU(cmd);
    if (res == null) {
      throw new ResponseCodeException(resources.getString("no_response"));
    }
  }

  /**
   * Only requests for exactly 2048 bytes take the chunked path; any other length goes to the base
   * implementation. On this path 2048 is not used as a limit, and reading goes on until one of the
   * break conditions below.
   */
  protected ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException,
          InvalidCardChannelException, CardTerminalException {
    if(_length == 2048) {
      CommandAPDU cmd  = null;
      ResponseAPDU     res  = null;
      int chunkSize = getMaximumChunkSize();
      int offset = _offset;
      boolean ignoreErrorCode = false;
      int     err  = NO_ERROR;
      byte readBytes[] = null;
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while(true) {
          cmd = createReadBinaryCommand(offset, chunkSize);
          res = _channel.sendCommandAPDU(cmd);
          if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
          }
          // NO_ERROR goes on to the next chunk, while INVALID_PARAMETER stops at once with the
          // error marked as ignorable and that response's data not kept.
          if ((err = res.sw()) == NO_ERROR || err == INVALID_PARAMETER) {
            // 0x9000: complete file read, ok.
            // 0x6a86: stop reading, the error code is ignored.
            if(err == INVALID_PARAMETER) {
              ignoreErrorCode = true;
              break;
            }
          } else if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
            // 0x6282: end of file reached, ok.
            // 0x6b00: treated as end of file as well.
          } else {
            // Any other status word ends the loop without keeping that chunk. findCertificate may
            // then report this status as the result code if a certificate is still found in the
            // earlier chunks.
            break;
          }
          if(res.data() != null && res.data().length > 0) {
            baos.write(res.data());
            // try to find 16x 0x00 in a row as security break out
            if(ByteUtil.indexOf(res.data(), new byte[16]) >= 0) {
              break;
            }
          }
          offset += chunkSize;
          if (baos == null) {
            break;
          }
          chunkSize = getMaximumChunkSize();
          // On END_OF_FILE or ILLEGAL_OFFSET the chunk's data has already been kept, so the loop
          // ends with the error marked as ignorable. Example: a first chunk with 9000, then a
          // chunk with 6282, gives both chunks in readBytes and a result code of NO_ERROR.
          if(err == END_OF_FILE || err == ILLEGAL_OFFSET) {
            // okay, he's at the end
            log.debug("precisely when it means to ...");
            ignoreErrorCode = true;
            break;
          }
        }
        baos.flush();
        baos.close();
        readBytes = baos.toByteArray();
      } catch (IOException e) {
        // ignore this ...
      }
      // Asks findCertificate for a certificate whose non-repudiation bit is set, and passes the
      // last response so that its status word can serve as the result code.
      return findCertificate(res, readBytes, ignoreErrorCode, true);
    } else {
      return super.readSelectedFile(_channel, _offset, _length);
    }
  }

  protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException,
          InvalidCardChannelException, CardTerminalException {
    // no master file selection for this card
  }

  /**
   * Selects the directory by name and asks for file control information. As in selectFile, only a
   * null response is treated as an error.
   */
  protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException,
          InvalidCardChannelException, CardTerminalException {
    CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_FILE_CONTROL_INFORMATION, _directory.reference, GENERAL_LC_UNUSED);
    log.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
    ResponseAPDU res = _channel.sendCommandAPDU(cmd);
    if (res == null) {
      throw new ResponseCodeException(resources.getString("no_response"));
    }
  }

  public boolean isStapleSign() {
    return false;
  }

  public boolean isMultiSign() {
    return false;
  }

  /**
   * Lays out 00 2A 9E 9A, then Lc, the hash and a zero Le, so _hashValue must not be null.
   * Example: a 20-byte hash gives 26 bytes with store[4] = 0x14 and the hash in bytes 5..24.
   */
  protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
    byte[] store = new byte[6 + _hashValue.length];
    store[0] = 0x00;
    store[1] = (byte) 0x2a;
    store[2] = (byte) 0x9e;
    store[3] = (byte) 0x9a;
    store[4] = (byte) _hashValue.length;
    System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
    store[store.length - 1] = 0;
    return new CommandAPDU(store);
  }

  /**
   * Offers SHA1 for every usage except ENC; an encryption certificate gets an empty list.
   */
  public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
    List c = new ArrayList();
    if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
      c.add("SHA1");
    }
    return c;
  }

  /**
   * Looks at all possible combinations of occurrences of
   * {@code 0x30 0x82} to find a valid certificate.
   * @param res the response whose status word is used as result code
   * @param readBytes the byte array to search in
   * @param ignoreErrorCode switch to determine if the error code may be ignored
   * @param repudiation the required value of the non-repudiation key usage bit
   */
  static public ResultObject findCertificate(ResponseAPDU res, byte[] readBytes, boolean ignoreErrorCode, boolean repudiation) {
    // suchen des Begins des Zertifikates anhand von '3082'
    List<Integer> certPositionOffsetList = new ArrayList<Integer>();
    // Records every offset of 0x30 0x82, a SEQUENCE tag with a two-byte length, including
    // overlapping ones, since the search restarts one byte past each hit.
    byte[] search = HexUtil.parse("3082");
    int index = 0;
    for(int boffset = 0; (index = ByteUtil.indexOf(readBytes, search, boffset)) >= 0; boffset = index + 1) {
      certPositionOffsetList.add(index);
    }
    log.debug("certPositionOffsetList-Count: " + certPositionOffsetList.size());

    ResultObject ro = new ResultObject();
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      for(Integer certPositionOffset: certPositionOffsetList) {
        // Länge des Zertifikates errechnen
        ByteArrayInputStream bis = new ByteArrayInputStream(readBytes);
        bis.skip(certPositionOffset);
        // The length is read from a stream placed at the 0x30 byte, and the four header bytes are
        // added. Example: a length of 0x0400 at offset 10 gives l = 1028 and the slice 10..1038.
        int l = ASN1Util.getLength(bis).intValue() + 4; // 4 den der Kopf (Tag..Len)
        log.debug("l: " + l);
        // Candidates that would run past the end of the buffer are skipped, as they cannot hold a
        // whole certificate.
        if(certPositionOffset + l > readBytes.length) {
          continue;
        }
        byte[] c = ByteUtil.subbytes(readBytes, certPositionOffset, (certPositionOffset + l));
        Certificate cert = null;
        try {
          // A candidate that fails to parse is skipped, and the search moves on to the next
          // offset.
          cert = cf.generateCertificate(new ByteArrayInputStream(c));
          log.debug("Cert: found");
        } catch (Exception e) {
          // Im nächsten Durchlauf weitersuchen!
          continue;
        }
        if (X509Certificate.class.isInstance(cert)) {
          X509Certificate x509 = X509Certificate.class.cast(cert);
          boolean[] keyUsage = x509.getKeyUsage();
          // Index 1 of the key usage array is the non-repudiation bit; the first certificate whose
          // bit equals the repudiation argument is returned. Certificates with no key usage
          // extension are skipped.
          if(keyUsage != null && keyUsage[1] == repudiation) {
            // NON-REPUDIATION key usage bit matches
            ro.setResultCode(ignoreErrorCode ? NO_ERROR : res.sw());
            ro.setResultData(c);
            return ro;
          }
        }
      }
    } catch (Exception e) {
      // Errors outside the per-candidate parse are only logged, and the search stops there.
      log.fatal(e);
    }
    // Reached when no certificate matched; the ResultObject is returned as constructed, with no
    // result code or data set here.
    return ro;
  }

}
