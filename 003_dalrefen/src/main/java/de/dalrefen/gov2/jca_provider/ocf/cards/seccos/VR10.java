/*
 * Adapts the SECCOS card service to one card variant. It recognises the card by a four-byte
 * card-number prefix and by an eight-byte initialisation-table ID read with GET DATA. It builds a
 * fixed object tree of master file, one signature application, PINs, certificate files and keys,
 * and supplies the variant's own decrypt, authenticate and MSE command bytes. During initialize
 * one card channel is opened: checkMultiSign sets the multi-sign flag that getDisplayName,
 * isMultiSign and the card label read later, signature algorithms are probed, and the master file
 * is selected again before the channel is released. The object IDs in the tree are fixed numbers
 * that cross-reference each other, so PINs, files, keys and certificate infos must keep matching
 * IDs.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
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
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This specialized class implements all the differences between the standard implementation of SECCOSCard and this
 * variant.
 * 
 */
public class VR10 extends SECCOS
{
  private static final Log                log                                         = LogFactory.getLog(VR10.class);

  /**
   * Offset 0x70 = 112 in the GET DATA response where the initialisation-table ID starts; together
   * with GET_DATA_SIGNIFICANT_BYTES the response must hold at least 112 + 8 + 1 = 121 bytes before
   * checkMultiSign reads the ID.
   */
  private static int                      GET_DATA_SIGNIFICANT_INDEX                  = 0x70;
  private static int                      GET_DATA_SIGNIFICANT_BYTES                  = 0x08;


  /** Liste der Init-Tabellen-IDs, anhand derer eine Massensignaturkarte erkannt wird */
  private static final List<String>       INITIALISATION_TABLE_MULTISIGN_IDENTIFIER_LIST_SHORT = Arrays.asList(new String[0]);

  /** Liste der Init-Tabellen-IDs, anhand derer die Karte als VR-Karte erkannt wird */
  private static final List<String>       INITIALISATION_TABLE_IDENTIFIER_LIST_SHORT  = Arrays.asList("GDP4G870",
                                                                                          "GDI3G665");



  /**
   * Anzeigename der Karte für eine einzelsignaturkarte.
   */
  private static final String             SINGLE_SIGN_CARD                            = "VR-BankCard/VR-NetWorld-Card (500)";

  /**
   * Anzeigename der Karte für eine massensignaturkarte.
   */
  private static final String             MULTI_SIGN_CARD                             = "VR-BankCard/VR-NetWorld-Card (501 - Massensignaturkarte)";

  /**
   * Prefix, wenn die Karte als VR-Karte erkannt wurde
   */
  private static final String             PRE_ISSUER_CONSTANT_VR_CARD                 = "VR";

  /**
   * Gültige Präfixe der Kartennummer einer VR-Karte
   */
  private static final String[]           VALID_CARD_NUMBER_PREFIXES                  = { "5A 0A 67 26", "5A 0A 67 29" };


  /**
   * Reference historical bytes; getHistoricals returns only the row at historicalsIndex, and
   * historicalsEquals accepts any bytes, so recognition of this variant relies on the card-number
   * prefix and the table ID.
   */
  private static final byte[][]           HISTORICALS                                 = { HexString.parseHexString("65 63 11 06 40 02 50 00 10 00 00 00 00 05 00"),
                                                                                          HexString.parseHexString("65 63 11 06 62 02 80 00 11 00 00 00 00 06 13"),
                                                                                          HexString.parseHexString("65 63 0d 07 63 07 64 00 0d 00 00 00 00 06 15"),
                                                                                          HexString.parseHexString("65 63 11 07 64 02 80 00 11 00 00 00 00 06 19"),
                                                                                          HexString.parseHexString("65 63 11 08 43 02 50 00 10 00 00 00 00 05 30"),
                                                                                          HexString.parseHexString("65 63 11 08 66 02 80 00 11 00 00 00 00 06 20"),
                                                                                          HexString.parseHexString("65 63 0d 08 65 07 64 00 0d 00 00 00 00 06 16"),
                                                                                          HexString.parseHexString("65 63 19 01 50 02 80 00 0f 00 00 00 00 50 12"),
                                                                                          HexString.parseHexString("65 63 11 08 66 01 56 00 11 00 00 00 00 06 20"),
                                                                                          HexString.parseHexString("65 63 11 08 43 02 50 00 10 52 30 02 07 05 30") };
  /**
   * Fixed at 0, so getHistoricals always yields the first row of HISTORICALS.
   */
  private final int                       historicalsIndex                            = 0;
  /**
   * Tri-state flag: null until checkMultiSign finds a listed initialisation-table ID, then true or
   * false depending on whether that ID is also in the multi-sign list; getDisplayName and
   * isMultiSign both treat null as false.
   */
  private Boolean                         multiSign                                   = null;
  private final Boolean                   sha256Supported                             = null;


  /**
   * The same "VR" value that readIssuerFromATR and checkMultiSign return on a match.
   */
  @Override
  protected String getIssuerConstant()
  {
    return PRE_ISSUER_CONSTANT_VR_CARD;
  }

  @Override
  protected byte[] getHistoricals()
  {
    return HISTORICALS[historicalsIndex];
  }



  @Override
  protected boolean historicalsEquals(byte[] _historicals)
  {
    // Bei der VR-Karte nur überprüfen, ob die Kartennummer mit gültigem
    // Präfix passt. Diese Ergebnis kommt mit der Sichterkennung + der Erkennung
    // über Inittabellenid dazu und gilt nur als VR-Karte, wenn diese drei
    // Möglichkeiten übereinstimmen.
    return true;
  }


  /**
   * 0xFF is the filler for every certificate; _info is not consulted.
   */
  @Override
  public byte getPasswordBlockFiller(OCFCertificateInfo _info)
  {
    return (byte) 0xff;
  }

  @Override
  public String getDisplayName()
  {
    // The name depends on multiSign, so it reflects the multi-sign case only after initialize has
    // run checkMultiSign; createCardInt builds the card label from this name.
    return (multiSign != null && multiSign) ? MULTI_SIGN_CARD : SINGLE_SIGN_CARD;
  }


  /**
   * Answers true unconditionally for this variant.
   */
  @Override
  protected boolean usesASN1HeaderWithAuthentify()
  {
    return true;
  }

  /**
   * This method overrides the one from Seccos for decryption. For encrypted data of 256 bytes or more an extended
   * length APDU is built; otherwise the command of the superclass is used.
   * 
   * @param algorithmParameters
   */
  @Override
  protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator,
      AlgorithmParameters algorithmParameters)
  {

    // Short APDUs cap the data at 255 bytes, so a cryptogram of 256 bytes or more plus its
    // one-byte padding indicator needs the extended-length layout built below; null or shorter
    // input goes to the superclass.
    if (_encryptedBytes != null && _encryptedBytes.length >= 256)
    {
      // Extra Implementierung für 2048bit
      //
      // INS = 0x2a
      // P1/P2 = 0x80 / 0x86
      //
      int index = 0;
      // Size is 4 header bytes + 1 extended-length marker + 2 Lc bytes + 1 padding indicator + the
      // data + 2 Le bytes = 10 + data length; a 256-byte cryptogram gives a 266-byte command.
      byte[] store = new byte[10 + _encryptedBytes.length];
      store[index++] = 0x00;
      store[index++] = 0x2a;
      store[index++] = (byte) 0x80;
      store[index++] = (byte) 0x86;
      // extended length
      store[index++] = 0x00;

      // len ist vorspann (+1) + länge
      int len = _encryptedBytes.length + 1;
      // Lc is written big-endian in two bytes and counts the padding indicator too; for 256 data
      // bytes len is 257, written as 0x01 0x01.
      store[index++] = (byte) ((len >> 8) & 0xff);
      store[index++] = (byte) ((len >> 0) & 0xff);
      // padding indicator
      store[index++] = _paddingIndicator;
      // data
      System.arraycopy(_encryptedBytes, 0, store, index, _encryptedBytes.length);
      index += _encryptedBytes.length;
      // le
      store[index++] = (byte) 0x01;
      store[index++] = (byte) 0x00;


      return new CommandAPDU(store);
    }
    else
    {
      // die 1024bit variante aus dem Superstandard.
      return super.createDecryptCommand(_encryptedBytes, _paddingIndicator, algorithmParameters);
    }
  }

  @Override
  protected String readIssuerFromATR(CardChannel _channel)
  {
    // Any Throwable from reading or comparing ends in null, the same answer as an unknown prefix.
    try
    {
      // VR-NetWorld/VR-Bankcard:
      String cardNumber = super.readIssuerFromATR(_channel, 4).toUpperCase();
      if (cardNumber != null)
      {
        // The four-byte value read through the superclass is uppercased and must equal one of the
        // prefixes exactly, spacing included; a match yields "VR", anything else null.
        for (String prefix : VALID_CARD_NUMBER_PREFIXES)
        {
          if (cardNumber.equals(prefix)) { return PRE_ISSUER_CONSTANT_VR_CARD; }
        }

        // Keinen gültigen Ausstellerprefix ermittelt
        return null;
      }
      else
      {
        return null;
      }
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /**
   * Reads the initialisation table and, if the eight-byte ID at offset 0x70 is one of the listed
   * VR IDs, sets multiSign and returns "VR"; otherwise it returns the caller's result unchanged
   * and leaves multiSign as it was.
   */
  private String checkMultiSign(CardChannel _channel, String result, boolean tryGetData) throws CardTerminalException,
      ResponseCodeException
  {

    ResponseAPDU res;
    int err;

    // First request is GET DATA with P1/P2 DF 20; a missing answer or a non-success status word
    // sets tryGetData.
    CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00 ca df 20 00"));

    res = _channel.sendCommandAPDU(cmd);
    if (res == null)
    {
      tryGetData = true;
    }

    if (res != null && res.sw() != NO_ERROR)
    {
      tryGetData = true;
    }

    // The second GET DATA (P1/P2 01 80) is sent only when tryGetData is set, by the caller or by a
    // failed first answer, and the first answer is missing or has no data array; an error answer
    // that still carries data does not trigger it.
    if ((res == null || res.data() == null) && tryGetData)
    {
      cmd = new CommandAPDU(HexString.parseHexString("00 ca 01 80 00"));
      res = _channel.sendCommandAPDU(cmd);
      // Unlike the first request, failure of this fallback is not tolerated: a missing response or
      // a non-success status word throws, and initialize swallows that exception.
      if (res == null) { throw new ResponseCodeException(resources.getString("no_response")); }
      err = res.sw();
      if (err != NO_ERROR) { throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err)); }
    }
    // aus den Daten ab Index 0x70 die 8 Bytes der Init-Tabellen-ID entnehmen

    if (res.sw() == NO_ERROR
            && res != null
            && res.data() != null
            && res.data().length >= GET_DATA_SIGNIFICANT_INDEX + GET_DATA_SIGNIFICANT_BYTES +
                    1)
    {

      // Only success responses of at least 121 bytes reach this point; shorter ones leave result
      // and multiSign untouched.
      log.debug("Complete initialization table:\n" + HexUtil.dump(res.data()));

      // The ID is decoded with the platform default charset from bytes 112 to 119 and must equal a
      // list entry exactly, such as one of the two eight-character IDs in
      // INITIALISATION_TABLE_IDENTIFIER_LIST_SHORT.
      String initializationTableId = new String(res.data(), GET_DATA_SIGNIFICANT_INDEX, GET_DATA_SIGNIFICANT_BYTES);
      log.debug("Used initialization table id: " + initializationTableId);

      if (INITIALISATION_TABLE_IDENTIFIER_LIST_SHORT.contains(initializationTableId))
      {
        // multiSign is set only for a recognised VR ID, to whether that same ID is also in the
        // multi-sign list.
        multiSign = INITIALISATION_TABLE_MULTISIGN_IDENTIFIER_LIST_SHORT.contains(new String(res.data(),
            GET_DATA_SIGNIFICANT_INDEX, GET_DATA_SIGNIFICANT_BYTES));
        result = PRE_ISSUER_CONSTANT_VR_CARD;
      }
    }
    return result;
  }



  /**
   *
   * Diese Methode baut den Kartentree für die VRNetWorld: - Root/MF - MF-CardObjectManager - MF-Application um ihre
   * eigene Applikation d27600006601 enthalten zu können, welche eine PIN, ein Zertikat und den privaten Schlüssel
   * enhtält
   * 
   */
  @Override
  protected Card createCardInt(Terminal terminal, int _slotID)
  {
    // Atm ist hardcoded für d27600006601

    long idOfCard;
    FileReference dirRefMF;
    FileEntry fileEntryMF;
    CardPin pin;
    CardApplication applicationMF, applicationSIGN;
    CardObjectManager mfManager;

    // ID erzeugen für dieses Card-Objekt
    idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

    // IDs erzeugen
    long idOfMFApplication = 1000000l;

    // The master file 3F00 serves both as directory and as file reference for the MF-level PIN and
    // the MF application.
    dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
    fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

    // CHV zur Authentifizierung und Verschlüsselung
    long idOfPinCHDummy = 2000001L;
    // PIN reference 0x03 lives in the master file; its ID 2000001 is also passed to createSignApp,
    // which makes it the PIN of both the authentication key and the decryption key, while this
    // PIN's own key list names only the authentication key ID 4000002.
    byte pinID = 0x03;
    pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPinCHDummy,
        CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), _slotID, this,
        CardObjectRegistryImpl.getInstance(), pinID, new long[] { 4000002L }); // 4000002L -> keyID des AuthenticationKey

    // The sign application is created first so it can be registered in the MF manager; its parent
    // ID is the MF application ID 1000000.
    applicationSIGN = createSignApp(terminal, _slotID, idOfCard, idOfMFApplication, idOfPinCHDummy);

    mfManager = new CardObjectManagerImpl(idOfMFApplication);

    mfManager.putApplication(applicationSIGN);

    mfManager.putPin(pin);

    // Das Applications Objekt der MF
    applicationMF = new CardApplicationImpl("MF", idOfMFApplication,
        CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication,
        terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());

    // The label is the display name plus "-" plus the card ID; it is fixed at this point, so the
    // multi-sign state must already have been read by initialize.
    Card card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
        Card.CardTypeEnum.VR_10.getType(), super.getCard(), applicationMF, terminal.getID(), _slotID, this,
        CardObjectRegistryImpl.getInstance());

    return card;
  }


  /**
   * Erstellt die Signaturanwendung d27600006601 des Kartenbaums.
   * 
   * @param terminal
   * @param _slotID
   * @param idOfCard
   * @param idOfMFApplication
   * @param idOfPinCH
   * @return die Anwendung mit PINs, Dateien und Schlüsseln
   */
  private CardApplication createSignApp(Terminal terminal, int _slotID, long idOfCard, long idOfMFApplication,
      long idOfPinCH)
  {
    // IDs use fixed ranges: 100000x for applications, 200000x for PINs, 300000x for files and
    // 400000x for keys; keys, files, PINs and certificate infos refer to each other by these
    // numbers, so they must be changed together.
    long idOfApplication = 1000001L;
    long idOfPin, idOfAutPin, idOfCipherPin;
    long idOfFile01, idOfFile02, idOfFile03, idOfFile04, idOfFile05;
    long idOfKey01, idOfKey02, idOfKey03;
    KeyID k01, k02, k03;
    // Signature PIN reference 0x81, local to this application and bound only to the signature key.
    byte pinID = (byte) 0x81;
    FileReference dirRefApp;
    FileReference cerRef01, cerRef02, cerRef03, cerRef04, cerRef05;
    FileEntry fileEntry01, fileEntry02, fileEntry03, fileEntry04, fileEntry05;
    CardPin pin;
    OCFCertificateInfo info01, info02, info03, info04, info05;
    CardFile file01, file02, file03, file04, file05;
    CardKey key01, key02, key03;
    AlgorithmProvider<OCFPrivateKey> algorithmProvider01;
    CardApplication applicationApp;
    CardObjectManager managerApp;

    idOfPin = 2000002L;
    idOfFile01 = 3000001L;
    idOfFile02 = 3000002L;
    idOfFile03 = 3000003L;
    idOfFile04 = 3000004L;
    idOfFile05 = 3000005L;

    idOfKey01 = 4000001L;
    idOfKey02 = 4000002L;
    idOfKey03 = 4000003L;

    // The MSE builders below use only the first byte of the byte array a key ID yields, with its
    // top bit set.
    k01 = new KeyID("0400"); // Sign
    k02 = new KeyID("0200"); // Aut
    k03 = new KeyID("0300"); // Decipher

    // The application is selected by its AID, and each certificate file below is selected as a
    // child file under it.
    dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");

    cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
    fileEntry01 = new FileEntry(dirRefApp, cerRef01);

    cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
    fileEntry02 = new FileEntry(dirRefApp, cerRef02);

    cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c608");
    fileEntry03 = new FileEntry(dirRefApp, cerRef03);

    cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c708");
    fileEntry04 = new FileEntry(dirRefApp, cerRef04);

    cerRef05 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
    fileEntry05 = new FileEntry(dirRefApp, cerRef05);

    // Authentication and decryption share the master-file PIN passed in by createCardInt; only the
    // signature key uses this application's own PIN.
    idOfAutPin = idOfPinCH;
    idOfCipherPin = idOfPinCH;

    info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
    info02 = new OCFCertificateInfo(idOfCard, idOfAutPin, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
    // The two CA certificate infos carry -1 for PIN and key, so no PIN or private key is bound to
    // them.
    info03 = new OCFCertificateInfo(idOfCard, -1, idOfFile03, -1, OCFCertificateInfo.ChainEntry.CA, null, null);
    info04 = new OCFCertificateInfo(idOfCard, -1, idOfFile04, -1, OCFCertificateInfo.ChainEntry.CA, null, null);
    info05 = new OCFCertificateInfo(idOfCard, idOfCipherPin, idOfFile05, idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);

    pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01,
        idOfCard, idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] {
            idOfKey01, });

    // cerSig and cerAut are given only their key ID, while the CA files and cerEncDec are given -1
    // as key ID plus their certificate info.
    file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        fileEntry01, idOfCard, idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
    file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        fileEntry02, idOfCard, idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
    file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        fileEntry03, idOfCard, idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
    file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAutCA", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        fileEntry04, idOfCard, idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info04);
    file05 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDec", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        fileEntry05, idOfCard, idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info05);

    // Key types are combined as a bit set; the signature key is flagged both as default signature
    // key and as signature key.
    key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
        CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard,
        idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin, k01);
    // The authentication key is also typed as a signature key, and its certificate is cerAut
    // (c500) with key reference 0200.
    key02 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
        CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry02, idOfCard, idOfApplication, terminal.getID(), _slotID, this,
        CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfAutPin, k02);
    // The decryption key uses certificate file c200, key reference 0300 and the master-file PIN.
    key03 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey03, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
        CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
        CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry05, idOfCard,
        idOfApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), info05, idOfFile05, idOfCipherPin, k03);

    // Only the signature key gets the default signature algorithm provider.
    algorithmProvider01 = createDefaultAlgorithmProviderSignature();
    key01.setAlgorithmProvider(algorithmProvider01);

    managerApp = new CardObjectManagerImpl(idOfApplication);

    // The application reuses the file entry of cerSig (c000), and its parent is the MF
    // application.
    applicationApp = new CardApplicationImpl("d27600006601", idOfApplication,
        TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
            CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
            CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
            CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }), fileEntry01, managerApp, idOfCard,
        idOfMFApplication, terminal.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());

    // Registers the signature PIN, all five certificate files and the three keys in the
    // application.
    applicationApp.putPin(pin);
    applicationApp.putFile(file01);
    applicationApp.putFile(file02);
    applicationApp.putFile(file03);
    applicationApp.putFile(file04);
    applicationApp.putFile(file05);
    applicationApp.putKey(key01);
    applicationApp.putKey(key02);
    applicationApp.putKey(key03);

    return applicationApp;
  }

  /**
   * Diese Karte liefert keine vorgegebenen Zertifikatsinformationen.
   */
  @Override
  public OCFCertificateInfo[] createCertificateInfos()
  {
    // Returns an empty array rather than null.
    return new OCFCertificateInfo[0];
  }

  /**
   * Constructs the MSE APDU for Decryption.
   * 
   * @param _keyID
   * @return CommandAPDU
   * 
   */
  public static CommandAPDU createMSEforDecryption(byte[] _keyID)
  {
    byte[] data;
    int index = 0;

    // Data is two TLVs, key reference tag 84 with length 1 and algorithm tag 80 with length 1, six
    // bytes in all.
    data = new byte[3 + 3];

    // With a key ID whose first byte is 0x03 the data becomes 84 01 83 80 01 1A.
    data[index++] = (byte) 0x84;
    data[index++] = (byte) 0x01;

    // key reference with bit 8 set
    data[index++] = (byte) (_keyID[0] | (byte) 0x80);

    data[index++] = (byte) 0x80; // MSE tag for algorithm
    // algorithm identifier
    data[index++] = (byte) 0x01;
    data[index] = (byte) 0x1A;

    // Only builds the command with the inherited MSE constants for P1 and P2; nothing is sent
    // here.
    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
  }

  /**
   * Constructs the MSE APDU for Authentication/Signing.
   * 
   * @param _keyID
   * @return CommandAPDU
   * 
   */
  public static CommandAPDU createMSEforAuthentication(byte[] _keyID)
  {
    byte[] data;
    int index = 0;

    // Only the key reference TLV is sent; a key ID whose first byte is 0x02 gives data 84 01 82.
    data = new byte[3];

    data[index++] = (byte) 0x84;
    data[index++] = (byte) 0x01;

    // key reference with bit 8 set
    data[index++] = (byte) (_keyID[0] | (byte) 0x80);

    // Like the decryption variant, this builds the command without sending it.
    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_AUTHENTICATION, data);
  }

  @Override
  protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
      String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
      CardTerminalException, ResponseCodeException
  {
    // algorithmID stays null unless the parameters carry a
    // CardExecutionSignAuthenticateParameterSpec whose algorithm name ends with "andMGF1"; a
    // missing spec, another name or an InvalidParameterSpecException leaves signing to the
    // hash-based branches below.
    byte[] algorithmID = null;
    if (algorithmParameters != null)
    {
      try
      {
        CardExecutionSignAuthenticateParameterSpec spec = algorithmParameters
            .getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
        if (spec != null)
        {
          if (spec.getAlgorithmName().endsWith("andMGF1"))
          {
            algorithmID = spec.getAlgorithmID();
          }
        }
      }
      catch (InvalidParameterSpecException e)
      {
        log.debug("no parameters found");
      }
    }

    // Decrypt and authenticate ignore the hash name and the parameters; only signing uses them.
    switch (_type)
    {
    case SE_DECRYPT: // decrypt
      return createMSEforDecryption(_info.getKeyID().getID());
    case SE_AUTHENTIFY: // authentify
      return createMSEforAuthentication(_info.getKeyID().getID());
    case SE_SIGN_HASH: // sign
      // With an algorithm ID a single MSE carrying tag 89, a length byte and the ID is returned,
      // and no hash algorithm is selected beforehand.
      if (algorithmID != null)
      {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((byte) 0x89);
        // The length byte is the ID length, so a one-byte ID gives data 89 01 followed by that
        // byte.
        data.write(algorithmID.length);
        try
        {
          data.write(algorithmID);
        }
        catch (IOException e)
        {
          throw new ResponseCodeException("prepare select of algorithm failed: " + e.getMessage());
        }
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
      }

      // For SHA1, SHA256, SHA384 and SHA512 this method itself sends a hash-algorithm MSE over the
      // channel and, only after a success status, returns the signature MSE for the caller; the
      // selector bytes differ per hash, 10 then 12 for SHA1.
      if ("SHA1".equals(_hashAlgorithm))
      {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((byte) 0x80);
        data.write((byte) 0x01);
        data.write((byte) 0x10);
        CommandAPDU cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res != null && res.sw() == NO_ERROR)
        {
          data = new ByteArrayOutputStream();
          data.write((byte) 0x80);
          data.write((byte) 0x01);
          data.write((byte) 0x12);
          return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        }
        else
        {
          // A missing or failed answer to the hash selection throws, so no signature command is
          // returned.
          if (res == null) { throw new ResponseCodeException(resources.getString("no_response")); }
          throw new ResponseCodeException(res.sw(), "selecting of hash algorithm failed");
        }
      }
      // Same two-step sequence as SHA1, with selector bytes 40 then 42.
      if ("SHA256".equals(_hashAlgorithm))
      {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((byte) 0x80);
        data.write((byte) 0x01);
        data.write((byte) 0x40);
        CommandAPDU cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res != null && res.sw() == NO_ERROR)
        {
          data = new ByteArrayOutputStream();
          data.write((byte) 0x80);
          data.write((byte) 0x01);
          data.write((byte) 0x42);
          return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        }
        else
        {
          if (res == null) { throw new ResponseCodeException(resources.getString("no_response")); }
          throw new ResponseCodeException(res.sw(), "selecting of hash algorithm failed");
        }

      }
      // Same two-step sequence, with selector bytes 50 then 52.
      if ("SHA384".equals(_hashAlgorithm))
      {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((byte) 0x80);
        data.write((byte) 0x01);
        data.write((byte) 0x50);
        CommandAPDU cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res != null && res.sw() == NO_ERROR)
        {
          data = new ByteArrayOutputStream();
          data.write((byte) 0x80);
          data.write((byte) 0x01);
          data.write((byte) 0x52);
          return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        }
        else
        {
          if (res == null) { throw new ResponseCodeException(resources.getString("no_response")); }
          throw new ResponseCodeException(res.sw(), "selecting of hash algorithm failed");
        }

      }
      // Same two-step sequence, with selector bytes 60 then 62.
      if ("SHA512".equals(_hashAlgorithm))
      {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((byte) 0x80);
        data.write((byte) 0x01);
        data.write((byte) 0x60);
        CommandAPDU cmd = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res != null && res.sw() == NO_ERROR)
        {
          data = new ByteArrayOutputStream();
          data.write((byte) 0x80);
          data.write((byte) 0x01);
          data.write((byte) 0x62);
          return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        }
        else
        {
          if (res == null) { throw new ResponseCodeException(resources.getString("no_response")); }
          throw new ResponseCodeException(res.sw(), "selecting of hash algorithm failed");
        }

      }
      // RIPEMD160 differs: nothing is sent here, and the returned command is the hash-algorithm
      // MSE itself with selector 20, not a signature MSE.
      if ("RIPEMD160".equals(_hashAlgorithm))
      {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((byte) 0x80);
        data.write((byte) 0x01);
        data.write((byte) 0x20);
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
      }

      // no matching hash algorithm
      return null;
    // Any other operation type yields null, as does a hash name that matched none of the branches
    // above.
    default:
      return null;
    }
  }


  /**
   * Leaves the result object as the superclass returned it; no padding-byte adjustment is made for
   * this card.
   */
  @Override
  protected void adjustForPaddingByte(GovCS.ResultObject _ro)
  {
    // do nothing
  }


  @Override
  protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters)
  {
    // Short APDU: header 00 88 00 00, a one-byte Lc, the hash value and Le 00, so the length is 6
    // plus the hash; a 20-byte value gives 26 bytes, and Lc being one byte limits the value to 255
    // bytes.
    byte[] store = new byte[6 + _hashValue.length];
    store[0] = (byte) 0x00;
    store[1] = (byte) 0x88;
    store[2] = (byte) 0x00;
    store[3] = (byte) 0x00;
    store[4] = (byte) _hashValue.length;

    System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);

    store[store.length - 1] = (byte) 0x00;

    return new CommandAPDU(store);
  }


  @Override
  protected void initialize(CardServiceScheduler _scheduler, SmartCard _card, boolean _blocking) throws CardServiceException
  {
    // Superclass initialisation runs before any command is sent on the channel opened below.
    super.initialize(_scheduler, _card, _blocking);

    CardChannelManager cardChannelManager = new CardChannelManager();

    try
    {
      // One channel serves both the multi-sign check and the algorithm probing; the empty issuer
      // string stays empty unless a listed table ID is found.
      CardChannel cardChannel = cardChannelManager.init(this);
      String issuerConstant = "";
      issuerConstant = checkMultiSign(cardChannel, issuerConstant, true);

      int i = 1;

      // Probes algorithm indexes 1 to 9 in order and stops at the first one checkAlgSuppport
      // rejects; the last argument is true only for the first probe.
      while ((i < 10) && siggAnalyzer.checkAlgSuppport(cardChannel, (byte) i, true, i == 1))
      {
        i++;
      }

      // SHA384, SHA512 and SHA224 are removed from the list that getListAlgSigPKCS1PSS returns,
      // before the algorithms are dumped.
      List<String> listAlgSigPKCS1PSS = siggAnalyzer.getListAlgSigPKCS1PSS();
      listAlgSigPKCS1PSS.remove("SHA384");
      listAlgSigPKCS1PSS.remove("SHA512");
      listAlgSigPKCS1PSS.remove("SHA224");

      siggAnalyzer.dumpAlgorithms();

    }
    catch (Exception e)
    {} // Fehler ignorieren
    finally
    {
      // Whatever happened above, the master file is selected again if a channel was opened,
      // ignoring any error, and the channel manager is destroyed afterwards in every case.
      if (cardChannelManager.getCardChannel() != null)
      {
        try
        {
          selectMasterFile(cardChannelManager.getCardChannel());
        }
        catch (Exception e)
        {}
      }
      cardChannelManager.destroy();
    }

  }

  @Override
  public boolean isMultiSign()
  {
    // Reports false until checkMultiSign has set the flag.
    return multiSign != null ? multiSign.booleanValue() : false;
  }


  @Override
  public synchronized GovCS.ResultObject decrypt(OCFCertificateInfo _info, byte[] _data, char[] _pin,
      AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException,
      RetryCounterExpiredException, NotYetInitializedException, OperationCancelledException
  {
    // The inherited decryption runs first, and its result is returned even if the slot reset below
    // fails.
    GovCS.ResultObject ro = super.decrypt(_info, _data, _pin,algorithmParameters);

    // The match on the terminal name is case-insensitive and also requires a PCSCCardTerminal, the
    // type resetSlot is called on; slot 0 is reset whatever slot the card uses, and a
    // CardTerminalException from the reset is ignored.
    if ((ctReference.getName().toLowerCase().contains("omnikey") || ctReference.getName().toLowerCase().contains("xx44")) &&
            PCSCCardTerminal.class.isInstance(ctReference))
    {
      // Workaround: Slot bei diesen PC/SC-Lesern nach dem Entschlüsseln zurücksetzen
      try
      {
        ((PCSCCardTerminal) ctReference).resetSlot(0);
      }
      catch (CardTerminalException ignore)
      {
      }
    }
    return ro;
  }
}
