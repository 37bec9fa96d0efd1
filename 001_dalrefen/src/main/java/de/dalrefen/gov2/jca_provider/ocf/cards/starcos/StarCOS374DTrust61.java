/*
 * Describes one signature-card profile that has a qualified-signature application and an
 * authentication application, each holding either RSA or ECC keys. The constructor fixes the
 * rsa/ecc choice from the staple/multi-sign flags, and that choice later steers key IDs, algorithm
 * providers, hash lists and isRSA. initialize probes which algorithms both applications accept and
 * logs them. createCardInt then builds an in-memory object tree: an MF with the card-holder PIN,
 * the two applications, and a certificate directory. The tree is linked by fixed numeric IDs, so
 * key, PIN and certificate IDs in the three builder methods must agree. The remaining overrides
 * supply PIN length and encoding rules and the raw authentication APDU.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GDCardHelper;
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
import java.util.Collections;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Card profile that extends the base family class. It supplies the object tree, PIN formatting and
 * authentication command for this card type, and leaves the APDU transport and algorithm maps to
 * the superclass.
 */
public class StarCOS374DTrust61 extends StarCOS374 {

  private static final String NAME_QES_SIGNATURE_KEY_RSA = "QES SignatureKey RSA";
  private static final String NAME_QES_SIGNATURE_KEY_EC = "QES SignatureKey ECC";

  private static final String NAME_AUT_SIGNATURE_KEY_RSA = "AuthenticationKey RSA";
  private static final String NAME_AUT_SIGNATURE_KEY_EC = "AuthenticationKey ECC";

  /**
   * Hex identifiers are written with spaces for readability, and replace strips them so each
   * constant is one contiguous hex string. The same applies to every constant down to the
   * certificate EF IDs.
   */
  public static final String AID_CIA = "E8 28 BD 08 0F A0 00 00 01 67 45 53 49 47 4E".replace(" ", "");
  public static final String DF_CERTS_FID = "01 03".replace(" ", "");

  public static final String AID_QES = "D2 76 00 00 66 01".replace(" ", "");
  public static final String AID_AUT = "A0 00 00 01 67 45 53 49 47 4E".replace(" ", "");

  /**
   * Six certificate file IDs inside the certificate directory: QES user, CA and root first, then
   * the same three for authentication. createDFCerts marks the second and third of each group as
   * CA and ROOT chain entries.
   */
  public static final String DF_CERTS_EF_C_CH_QES = "02 01".replace(" ", "");
  public static final String DF_CERTS_EF_CA_CA_QES = "02 02".replace(" ", "");
  public static final String DF_CERTS_EF_CA_RCA_QES = "02 03".replace(" ", "");
  public static final String DF_CERTS_EF_C_CH_AUT = "02 04".replace(" ", "");
  public static final String DF_CERTS_EF_CA_CA_AUT = "02 05".replace(" ", "");
  public static final String DF_CERTS_EF_CA_RCA_AUT = "02 06".replace(" ", "");

  /**
   * PIN references. 0x81 and 0x82 exceed 127, so the casts store them as negative bytes (-127 and
   * -126). The reference 6 is used for the MF-level PIN.CH.
   */
  private static final byte PINID_CH = 6;
  private static final byte PINID_CH_DS = (byte) 0x81;
  private static final byte PINID_CH_AUT = (byte) 0x82;

  /**
   * Key reference strings handed to KeyID. Whether a signature or authentication key gets its RSA
   * or ECC reference depends only on the rsa flag.
   */
  private static final String KEYID_CH_DS_RSA = "91";
  private static final String KEYID_CH_DS_ECC = "a1";
  private static final String KEYID_CH_AUT_RSA = "97";
  private static final String KEYID_CH_AUT_ECC = "a5";

  /**
   * Returned as both the minimum and the maximum initial PIN length, so an initial PIN has exactly
   * five characters.
   */
  private static final Integer INIT_LENGTH = 5;
  private static final Log LOG = LogFactory.getLog(StarCOS374DTrust61.class);

  protected String displayName;
  private final String cardIssuerConstant;
  protected boolean stapleSign;
  protected boolean multiSign;
  private final boolean issuerReadRequired;
  /**
   * ecc and rsa are set once in the constructor and are always opposites.
   */
  private boolean ecc;
  private boolean rsa;

  /**
   * Default profile: empty issuer constant and no staple or multi signing, so the key type is RSA.
   * Issuer reading is required.
   */
  protected StarCOS374DTrust61() {
    this("D-Trust61", "", false, false, Card.CardTypeEnum.DTRUST_61_STANDARD_RSA, true);
  }

  public StarCOS374DTrust61(String displayName, String cardIssuerConstant,
                            boolean stapleSign, boolean multiSign,
                            Card.CardTypeEnum cardType,
                            boolean issuerReadRequired) {
    // The superclass gets the card type and a hex string with its spaces removed by replace.
    super(cardType, "80 58 44 54 52 20 56 31 2e 31".replace(" ", "") );
    this.cardIssuerConstant = cardIssuerConstant;
    this.displayName = displayName;
    this.stapleSign = stapleSign;
    this.multiSign = multiSign;
    // Either staple or multi signing selects ECC, and RSA is the negation, so exactly one of the
    // two flags holds after construction.
    this.ecc = stapleSign || multiSign;
    this.rsa = ! this.ecc;
    this.issuerReadRequired = issuerReadRequired;
  }

  @Override
  public final String getDisplayName() {
    return displayName;
  }

  @Override
  public final boolean isMultiSign() {
    return multiSign;
  }

  @Override
  public boolean isStapleSign() {
    // Also true when GovCS reports staple signing for this card even though the field is false.
    // getStapleSignCounter relies on telling these two cases apart.
    return stapleSign
           || GovCS.isStapleSign(this)
          ;
  }

  @Override
  protected final boolean isIssuerReadRequired() {
    return issuerReadRequired;
  }

  @Override
  protected String getIssuerConstant() {
    return cardIssuerConstant;
  }

  @Override
  protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
    super.initialize(scheduler, smartcard, blocking);
    // Both analyzers get the same signature, authentication and key-identifier maps and differ
    // only in the application AID they target. Each is asked about the values 0x03 and 0x04.
    // super.initialize runs first so the base card service is set up before these checks talk to
    // the card.
    GDCardHelper.CheckAlgAnalyzer qesAlgAnalyzer = new GDCardHelper.CheckAlgAnalyzer(this, AID_QES,
      MAP_SIG_ALGORITHM_PKCS1V15,
      MAP_SIG_ALGORITHM_PKCS1PSS,
      MAP_SIG_ALGORITHM_DINSIG,
      MAP_SIG_ALGORITHM_ECDSA,
      MAP_AUT_ALGORITHM,
      null,
      ASYMMETRIC_KEY_IDENTIFIER);
    qesAlgAnalyzer.checkAlgSuppport((byte) 0x03);
    qesAlgAnalyzer.checkAlgSuppport((byte) 0x04);
    GDCardHelper.CheckAlgAnalyzer autAlgAnalyzer = new GDCardHelper.CheckAlgAnalyzer(this, AID_AUT,
      MAP_SIG_ALGORITHM_PKCS1V15,
      MAP_SIG_ALGORITHM_PKCS1PSS,
      MAP_SIG_ALGORITHM_DINSIG,
      MAP_SIG_ALGORITHM_ECDSA,
      MAP_AUT_ALGORITHM,
      null,
      ASYMMETRIC_KEY_IDENTIFIER);
    autAlgAnalyzer.checkAlgSuppport((byte) 0x03);
    autAlgAnalyzer.checkAlgSuppport((byte) 0x04);
    // The results are only logged at debug level and are not stored by this method.
    LOG.debug("qes signature key algorithms:");
    qesAlgAnalyzer.dumpAlgorithms();
    LOG.debug("authentication key algorithms:");
    autAlgAnalyzer.dumpAlgorithms();
  }

  @Override
  protected final String readIssuerFromATR(CardChannel channel) {
    // The superclass reads the PKCS#15 token info, which is stored here under the name atr. Only
    // when that text contains the issuer constant does the method return the constant and reselect
    // the master file. A failed select is logged and swallowed, and the constant is still
    // returned.
    String atr = super.readPKCS15TokenInfoFromCard(channel);
    String cardIssuer = "";
    if ( atr.contains(cardIssuerConstant)) {
      cardIssuer = cardIssuerConstant;
      try {
        selectMasterFile(channel);
      } catch (Exception ex) {
        LOG.debug("select MF failed: " + ex.getMessage(), ex);
      }
    }
    LOG.debug("card identification: " + cardIssuer);
    return cardIssuer;
  }

  /**
   * Staple-signature limit, used only when the stapleSign field itself is true.
   */
  protected Integer stapleSignCounter = 250;

  @Override
  public final Integer getStapleSignCounter() {
    // Three outcomes. With stapleSign true the result is stapleSignCounter (250 unless changed).
    // With the field false but GovCS reporting staple signing, the result is
    // MAXIMUM_COUNT_OF_STAPLE_SIGNATURES. Otherwise the result is null, which callers must handle.
    Integer result;
    if (stapleSign) {
      result = stapleSignCounter;
    } else if (isStapleSign()) {
      result = MAXIMUM_COUNT_OF_STAPLE_SIGNATURES;
    } else {
      result = null;
    }
    return result;
  }

  @Override
  protected final Card createCardInt(Terminal pTerminal, int pSlotID) {
    // Only the card ID is fresh per call. The IDs for applications (1xxxxxx), PINs (2xxxxxx),
    // certificates and files (3xxxxxx) and keys (4xxxxxx) are fixed constants, and the helper
    // methods repeat them.
    long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

    long idOfMFApplication = 1000000L;
    long idOfPinCH = 2000000L;

    // PIN Reference Data
    byte pinID = PINID_CH;

    // Path Name
    FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
    // The master file is both the directory and the target of this entry.
    FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

    // CHCardHolder
    CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[0]);

    // Every child receives idOfMFApplication as its parent. The certificate directory is added
    // with put rather than putApplication.
    CardApplication applicationQES = createQESApp(pTerminal.getID(), pSlotID, idOfCard, idOfMFApplication);
    CardApplication applicationAUT = createAUTApp(pTerminal.getID(), pSlotID, idOfCard, idOfMFApplication);
    CardApplication dfCerts = createDFCerts(pTerminal.getID(), pSlotID, idOfCard, idOfMFApplication);

    CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    mfManager.putApplication(applicationQES);
    mfManager.putApplication(applicationAUT);
    mfManager.put(dfCerts);
    mfManager.putPin(pinCH);

    // The MF application is its own parent: its ID and parent ID are both idOfMFApplication.
    CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

    // The card name is the display name, a dash and the card ID, e.g. display name "Card" and ID 7
    // give "Card-7".
    return new CardImpl(getDisplayName() + '-' + idOfCard, idOfCard, cardType.getType(), super.getCard(), mfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
  }

  private CardApplication createQESApp(long terminalID, int slotID, long idOfCard, long idOfMFApplication) {
    String aid = AID_QES;
    long idOfApplication = 1000001L;
    long idOfPinSig = 2000001L;
    long idOfCerSig = 3000001L;
    long idOfKeySig = 4000001L;
    // Key reference 91 when rsa is set, otherwise a1.
    KeyID keyidSig = new KeyID(rsa ? KEYID_CH_DS_RSA : KEYID_CH_DS_ECC);
    byte pinidSig = PINID_CH_DS;

    FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
    FileReference cerRefSig = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_C_CH_QES);
    // The application is selected by AID and the user certificate EF by child FID. The PIN and the
    // key share this entry.
    FileEntry fileEntrySig = new FileEntry(dirRefApp, cerRefSig);
    // The PIN lists key 4000001, and the key built below lists PIN 2000001 and certificate
    // 3000001. That certificate ID equals the cerQES file ID in createDFCerts, so the two methods
    // must change together.
    CardPin pinSig = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPinSig, CardPin.CardPinTypeEnum.PIN.getType(), fileEntrySig, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), pinidSig, new long[]{idOfKeySig});

    CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
    CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntrySig, managerApp, idOfCard, idOfMFApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance());
    applicationApp.putPin(pinSig);

    // User certificate info with SIG usage that ties together card, PIN, certificate and key IDs.
    // The trailing array is empty.
    OCFCertificateInfo infoSig = new OCFCertificateInfo(
      idOfCard,
      idOfPinSig,
      idOfCerSig,
      idOfKeySig,
      OCFCertificateInfo.ChainEntry.USER,
      OCFCertificateInfo.Usage.SIG,
      new long[]{}
    );
    CardKey keySig;
      // Both branches give the key the DEFAULT_SIGNATURE and SIGNATURE type bits and differ only
      // in name and algorithm provider. RSA gets the combined signature/authentication provider
      // restricted to SIGNATURE, and ECC gets the EC signature provider.
      if (rsa) {
        keySig = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY_RSA, idOfKeySig, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntrySig, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), infoSig, new long[]{idOfCerSig}, new long[]{}, new long[]{idOfPinSig}, keyidSig);
        AlgorithmProvider<OCFPrivateKey> algorithmProviderSig = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
        keySig.setAlgorithmProvider(algorithmProviderSig);
      } else if (ecc) {
        keySig = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY_EC, idOfKeySig, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntrySig, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), infoSig, new long[]{idOfCerSig}, new long[]{}, new long[]{idOfPinSig}, keyidSig);
        AlgorithmProvider<OCFPrivateKey> algorithmProviderSig = createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
        keySig.setAlgorithmProvider(algorithmProviderSig);
      } else {
        throw new IllegalArgumentException("no rsa and no ecc key indicated");
      }
    applicationApp.putKey(keySig);
    return applicationApp;
  }

  private CardApplication createAUTApp(long terminalID, int slotID, long idOfCard, long idOfMFApplication) {
    String aid = AID_AUT;
    long idOfApplication = 1000002L;
    long idOfPinAut = 2000002L;
    long idOfCerAut = 3000002L;
    long idOfKeyAut = 4000002L;
    // Key reference 97 when rsa is set, otherwise a5.
    KeyID keyidAut = new KeyID(rsa ? KEYID_CH_AUT_RSA : KEYID_CH_AUT_ECC);
    byte pinidAut = PINID_CH_AUT;

    FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
    FileReference cerRefAut = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_C_CH_AUT);
    FileEntry fileEntryAut = new FileEntry(dirRefApp, cerRefAut);
    // Mirrors the QES wiring: PIN 2000002 lists key 4000002, which in turn lists certificate
    // 3000002, the cerAUT file in createDFCerts.
    CardPin pinAut = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-PIN", idOfPinAut, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryAut, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), pinidAut, new long[]{idOfKeyAut});

    CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
    CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntryAut, managerApp, idOfCard, idOfMFApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance());
    applicationApp.putPin(pinAut);

    OCFCertificateInfo infoAut = new OCFCertificateInfo(
      idOfCard,
      idOfPinAut,
      idOfCerAut,
      idOfKeyAut,
      OCFCertificateInfo.ChainEntry.USER,
      OCFCertificateInfo.Usage.AUT,
      new long[]{}
    );
    CardKey keyAut;
      // The key carries the DEFAULT_AUTHENTICATION and AUTHENTICATION type bits. The ECC branch
      // also uses the EC signature provider, but with AUTHENTICATION usage.
      if (rsa) {
        keyAut = new CardKeyImpl(Disposeable.NO_LOCK, NAME_AUT_SIGNATURE_KEY_RSA, idOfKeyAut, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}), fileEntryAut, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), infoAut, new long[]{idOfCerAut}, new long[]{}, new long[]{idOfPinAut}, keyidAut);
        AlgorithmProvider<OCFPrivateKey> algorithmProviderAut = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.AUTHENTICATION));
        keyAut.setAlgorithmProvider(algorithmProviderAut);
      } else if (ecc) {
        keyAut = new CardKeyImpl(Disposeable.NO_LOCK, NAME_AUT_SIGNATURE_KEY_EC, idOfKeyAut, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}), fileEntryAut, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), infoAut, new long[]{idOfCerAut}, new long[]{}, new long[]{idOfPinAut}, keyidAut);
        AlgorithmProvider<OCFPrivateKey> algorithmProviderAut = createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.AUTHENTICATION));
        keyAut.setAlgorithmProvider(algorithmProviderAut);
      } else {
        throw new IllegalArgumentException("no rsa and no ecc key indicated");
      }
    applicationApp.putKey(keyAut);
    return applicationApp;
  }

  private CardApplication createDFCerts(long terminalID, int slotID, long idOfCard, long idOfMFApplication) {
    // The directory is selected as a child of the MF by file ID, not by AID. The file ID also
    // serves as the application's name.
    String aid = DF_CERTS_FID;

    long idOfApplication = 1000003L;

    // The user-certificate file IDs 3000001 and 3000002 must match idOfCerSig and idOfCerAut in
    // the application builders. CA and root files take 3000003 to 3000006.
    long idOfFileSigCer = 3000001L;
    long idOfFileSigCA = 3000003L;
    long idOfFileSigRCA = 3000004L;
    long idOfKeySig = 4000001L;

    long idOfFileAutCer = 3000002L;
    long idOfFileAutCA = 3000005L;
    long idOfFileAutRCA = 3000006L;
    long idOfKeyAut = 4000002L;

    FileReference dirRefApp = new FileReference(SELECT_P1_CHILD_DIRECTORY, aid);

    FileReference cerRefCchQES = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_C_CH_QES);
    FileEntry fileEntryCchQES = new FileEntry(dirRefApp, cerRefCchQES);
    FileReference cerRefCcaCAqes = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_CA_CA_QES);
    FileEntry fileEntryCcaCAqes = new FileEntry(dirRefApp, cerRefCcaCAqes);
    FileReference cerRefCcaRCAqes = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_CA_RCA_QES);
    FileEntry fileEntryCcaRCAqes = new FileEntry(dirRefApp, cerRefCcaRCAqes);

    // CA and root entries use -1 for PIN and key, and null for usage and the array, because they
    // are not bound to a private key.
    OCFCertificateInfo infoSigCA = new OCFCertificateInfo(
      idOfCard,
      -1L,
      idOfFileSigCA,
      -1L,
      OCFCertificateInfo.ChainEntry.CA,
      null,
      null
    );
    OCFCertificateInfo infoSigRCA = new OCFCertificateInfo(
      idOfCard,
      -1L,
      idOfFileSigRCA,
      -1L,
      OCFCertificateInfo.ChainEntry.ROOT,
      null,
      null
    );

    // User certificate files use the constructor that takes the owning key ID. CA and root files
    // pass -1 as key ID together with their chain info.
    CardFile fileSigCer = new CardFileImpl(Disposeable.NO_LOCK, "cerQES", idOfFileSigCer, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCchQES, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), idOfKeySig);
    CardFile fileSigCA = new CardFileImpl(Disposeable.NO_LOCK, "caQES", idOfFileSigCA, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCcaCAqes, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigCA);
    CardFile fileSigRCA = new CardFileImpl(Disposeable.NO_LOCK, "rcaQES", idOfFileSigRCA, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCcaRCAqes, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigRCA);

    FileReference cerRefCchAUT = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_C_CH_AUT);
    FileEntry fileEntryCchAUT = new FileEntry(dirRefApp, cerRefCchAUT);
    FileReference cerRefCcaCAaut = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_CA_CA_AUT);
    FileEntry fileEntryCcaCAaut = new FileEntry(dirRefApp, cerRefCcaCAaut);
    FileReference cerRefCcaRCAaut = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_CA_RCA_AUT);
    FileEntry fileEntryCcaRCAaut = new FileEntry(dirRefApp, cerRefCcaRCAaut);

    OCFCertificateInfo info05 = new OCFCertificateInfo(
      idOfCard,
      -1L,
      idOfFileAutCA,
      -1L,
      OCFCertificateInfo.ChainEntry.CA,
      null,
      null
    );
    OCFCertificateInfo info06 = new OCFCertificateInfo(
      idOfCard,
      -1L,
      idOfFileAutRCA,
      -1L,
      OCFCertificateInfo.ChainEntry.ROOT,
      null,
      null
    );

    CardFile fileAutCer = new CardFileImpl(Disposeable.NO_LOCK, "cerAUT", idOfFileAutCer, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCchAUT, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), idOfKeyAut);
    CardFile fileAutCA = new CardFileImpl(Disposeable.NO_LOCK, "caAUT", idOfFileAutCA, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCcaCAaut, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info05);
    CardFile fileAutRCA = new CardFileImpl(Disposeable.NO_LOCK, "rcaAUT", idOfFileAutRCA, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCcaRCAaut, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info06);

    CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
    // Carries both the SIGNATURE and AUTHENTICATION type bits because the directory holds both
    // certificate chains.
    CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntryCcaRCAqes, managerApp, idOfCard, idOfMFApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance());
    // All six certificate files are registered: the three QES files first, then the three
    // authentication files.
    applicationApp.putFile(fileSigCer);
    applicationApp.putFile(fileSigCA);
    applicationApp.putFile(fileSigRCA);
    applicationApp.putFile(fileAutCer);
    applicationApp.putFile(fileAutCA);
    applicationApp.putFile(fileAutRCA);
    return applicationApp;
  }

  @Override
  public final Integer getMaxPINLengthInit(OCFCertificateInfo info) {
    return INIT_LENGTH;
  }

  @Override
  public final Integer getMinPINLengthInit(OCFCertificateInfo info) {
    return INIT_LENGTH;
  }

  /**
   * Password blocks are 8 bytes long and filled with 0xff. Together with the fixed minimum and
   * maximum of 8 below, this means an operational PIN must have exactly 8 characters.
   */
  @Override
  public final int getPasswordBlockLength(OCFCertificateInfo info) {
    return 8;
  }

  /**
   * Padding is fully delegated to the T50 encoder that getPinEncoder returns for every info value.
   */
  @Override
  protected byte[] getPaddedPIN(OCFCertificateInfo info, char[] pin) {
    return getPinEncoder(info).encode(pin);
  }

  @Override
  public final PinEncoder getPinEncoder(OCFCertificateInfo info) {
    return PinEncoder.ENCODER_T50;
  }

  @Override
  public final byte getPasswordBlockFiller(OCFCertificateInfo info) {
    return (byte) 0xff;
  }

  @Override
  public final int getMinPINLength(OCFCertificateInfo info) {
    return 8;
  }

  @Override
  public int getMaxPINLength(OCFCertificateInfo info) {
    return 8;
  }

  @Override
  public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
    // ECC cards additionally offer the four SHA-3 variants. List.of returns an immutable list, so
    // callers cannot modify the result.
    if (ecc) {
      return List.of("SHA256", "SHA512", "SHA384", "SHA224", "SHA3-224", "SHA3-384", "SHA3-512", "SHA3-256");
    } else {
      return List.of("SHA256", "SHA512", "SHA384", "SHA224");
    }
  }

  /**
   * Answers false to the base class's query about an ASN.1 header with the authentication command.
   */
  @Override
  protected boolean usesASN1HeaderWithAuthentify() {
    return false;
  }

  @Override
  protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
    // Short APDU layout: four header bytes, an Lc byte, the hash, and an Le byte. For example, a
    // 32-byte hash gives a 38-byte array with Lc 0x20, data at offsets 5 to 36, and Le 0 at offset
    // 37. Under ISO 7816 an Le of 0 requests up to 256 response bytes.
    byte[] store = new byte[6 + hashValue.length];
    store[0] = 0x00;     // coding
    store[1] = (byte) 0x88;       // ins
    store[2] = 0;        // P1
    store[3] = 0;        // P2
    store[4] = (byte) hashValue.length; // LC
    System.arraycopy(hashValue, 0, store, 5, hashValue.length);
    store[store.length - 1] = 0;       // Le
    return new CommandAPDU(store);
  }

  @Override
  protected boolean isRSA() {
    return rsa;
  }
}
