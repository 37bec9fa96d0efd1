/*
 * Describes one CardOS 5.0 D-Trust card profile as an in-memory object tree and adapts the
 * inherited CardOS50 signing and decryption flow to it. createCardInt builds a master-file
 * application that holds three child applications: one for CA and root certificates, one signature
 * application with its own PIN and key, and one for decryption, encryption and authentication
 * whose key is guarded by the master-file PIN. Each key gets an algorithm provider whose
 * algorithms carry a security-environment byte. createMSECommand later reads that byte back from
 * the AlgorithmParameters and puts it into the MANAGE SECURITY ENVIRONMENT command that comes
 * before signing, authentication or decryption.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.ChannelState;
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
import java.security.spec.InvalidParameterSpecException;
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
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CardOS50DTrust31 extends CardOS50 {

   /**
    * Used as both the minimum and the maximum initial PIN length, so an initial PIN must be
    * exactly 6 digits long.
    */
   private static final Integer INIT_LENGTH = 6;

   private static final Log LOG = LogFactory.getLog(CardOS50DTrust31.class);

   /**
    * Security-environment IDs as hex strings. HexUtil.parse turns each into a one-byte array, and
    * createMSECommand uses the first byte. Every PKCS#1 v1.5 signature variant uses
    * SEID_SHA256_RSA_PKCS1_5, whatever its hash algorithm.
    */
   private static final String SEID_SHA256_RSA_PKCS1_5 = "04";

   private static final String SEID_SHA256_RSA_PSS = "09";

   private static final String SEID_RSA_PKCS1_5 = "14";

   private final String displayName;

   /**
    * Holds the issuer constant from the constructor. readIssuerFromATR searches for it in
    * EF.TokenInfo and getIssuerConstant returns it.
    */
   private final String tokenLabel;

   /**
    * When true, getStapleSignCounter reports a fixed count of 100. When false, staple signing can
    * still be switched on through GovCS.isStapleSign.
    */
   private final boolean stapleSign;

   private final boolean multiSign;

   private final boolean issuerReadRequired;

   /**
    * All settings are fixed per instance. The card type goes to CardOS50, and the other values
    * only feed the getters below and the token-info match.
    */
   public CardOS50DTrust31(String displayName,
           String issuerConstant,
           boolean stapleSign,
           boolean multiSign,
           Card.CardTypeEnum cardType,
           boolean issuerReadRequired) {
      super(cardType);

      this.displayName = displayName;
      this.tokenLabel = issuerConstant;
      this.stapleSign = stapleSign;
      this.multiSign = multiSign;
      this.issuerReadRequired = issuerReadRequired;
   }

   @Override
   public final String getDisplayName() {
      return this.displayName;
   }

   @Override
   public final boolean isMultiSign() {
      return this.multiSign;
   }

   @Override
   public boolean isStapleSign() {
      // Either this instance's flag or GovCS can turn staple signing on, so a false constructor
      // flag does not by itself rule it out.
      return this.stapleSign || GovCS.isStapleSign(this);
   }

   @Override
   protected final boolean isIssuerReadRequired() {
      return this.issuerReadRequired;
   }

   @Override
   protected String getIssuerConstant() {
      return this.tokenLabel;
   }

   /**
    * Despite its name, this method does not read the ATR. It reads the PKCS#15 token info and
    * treats the card as this issuer when the text contains tokenLabel. For a null or non-matching
    * token info it returns null.
    */
   @Override
   protected final String readIssuerFromATR(final CardChannel _channel) {

      String readPKCS15TokenInfoString = super.readPKCS15TokenInfoFromCard(_channel);
      LOG.debug("EF.TokenInfo: " + readPKCS15TokenInfoString);

      if (readPKCS15TokenInfoString != null && readPKCS15TokenInfoString.contains(this.tokenLabel)) {
         return this.tokenLabel;
      }
      return null;
   }

   @Override
   public final Integer getStapleSignCounter() {
      // Works in three cases. If the stapleSign flag is true, it returns 100. If only GovCS
      // enables staple signing, it returns MAXIMUM_COUNT_OF_STAPLE_SIGNATURES. Otherwise it
      // returns null, which means no staple counter.
      return this.stapleSign ? Integer.valueOf(100) : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
   }

   @Override
   protected Card createCardInt(final Terminal terminal,
           final int pSlotID) {

      // Only the card ID comes from the registry. The application, PIN, file and key IDs below are
      // fixed constants, and the child applications refer to one another through them. The
      // numbering is 100000x for applications, 200000x for PINs, 300000x for files and 400000x for
      // keys.
      long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
      long idOfMFApplication = 1000000L;

      //create dirRef - and file entry for MF
      FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
      FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

      //create PIN
      long idOfPin = 2000001L;
      // This master-file PIN (object ID 2000001) lists key 4000002 as the key it protects. That is
      // the key createESignApp builds, and its ID is passed into that method as the cardholder
      // PIN.
      byte pinID = 17;

      CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] {
              4000002L
      });

      //create application for the certificates
      CardApplication applicationCerts = createCertsApp(terminal, pSlotID, idOfCard, idOfMFApplication);

      //create application for signature
      CardApplication applicationQSign = createQSignApp(terminal, pSlotID, idOfCard, idOfMFApplication);

      //create application for Decryption + Encryption + Authentification
      CardApplication applicationESign = createESignApp(terminal, pSlotID, idOfCard, idOfMFApplication, idOfPin);

      // The certificate, QSign and ESign applications and the shared PIN all sit under the
      // master-file manager. The resulting CardApplication is the root that CardImpl receives.
      CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
      mfManager.putApplication(applicationCerts);
      mfManager.putApplication(applicationQSign);
      mfManager.putApplication(applicationESign);
      mfManager.putPin(pin);

      //create cardapplication
      CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

      //create card
      Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, this.getCardTypeEnum().getType(), super.getCard(), mfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

      return card;
   }

   /**
    * Builds an application that holds only the four CA and root certificate files for the two key
    * chains. Each file is read by absolute path and has no key or PIN, shown by -1L in both the
    * certificate info and the file. The application's own FileEntry reuses the entry of the
    * signature root certificate.
    */
   private CardApplication createCertsApp(final Terminal terminal,
           final int pSlotID,
           final long idOfCard,
           final long idOfMFApplication) {
      long idOfApplication = 1000001L;
      long idOfFile01 = 3000001L;
      long idOfFile02 = 3000002L;
      long idOfFile03 = 3000003L;
      long idOfFile04 = 3000004L;
      FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec00e");
      FileReference refSigCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec00d");
      FileReference refDecEncAutCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec10e");
      FileReference refDecEncAutCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec10d");
      FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA, refSigCerRCA);
      FileEntry fileEntrySigCerCA = new FileEntry(refSigCerCA, refSigCerCA);
      FileEntry fileEntryDecEncAutCerRCA = new FileEntry(refDecEncAutCerRCA, refDecEncAutCerRCA);
      FileEntry fileEntryDecEncAutCerCA = new FileEntry(refDecEncAutCerCA, refDecEncAutCerCA);
      OCFCertificateInfo infoSigCerRCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile01, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
      OCFCertificateInfo infoSigCerCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
      OCFCertificateInfo infoDecEncAutCerRCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
      OCFCertificateInfo infoDecEncAutCerCA = new OCFCertificateInfo(idOfCard, -1L, idOfFile04, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
      CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigRCA", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntrySigCerRCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigCerRCA);
      CardFile fileSigCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntrySigCerCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigCerCA);
      CardFile fileDecEncAutCerRCA = new CardFileImpl(Disposeable.NO_LOCK, "cerDecEncAutRCA", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDecEncAutCerRCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoDecEncAutCerRCA);
      CardFile fileDecEncAutCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerDecEncAutCA", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryDecEncAutCerCA, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoDecEncAutCerCA);
      CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
      CardApplication apppplication = new CardApplicationImpl("1ffe", idOfApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntrySigCerRCA, manager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
      apppplication.putFile(fileSigCerRCA);
      apppplication.putFile(fileSigCerCA);
      apppplication.putFile(fileDecEncAutCerRCA);
      apppplication.putFile(fileDecEncAutCerCA);

      return apppplication;
   }

   protected CardApplication createQSignApp(final Terminal terminal,
           final int pSlotID,
           final long idOfCard,
           final long idOfMFApplication) {
      // The signature application has its own PIN 2000002, with on-card reference 0x81, which
      // guards only key 4000001. Certificate file 3000005 and the certificate info point back to
      // both the PIN and the key, so the PIN needed for a signature can be found from the
      // certificate.
      long idOfApplication = 1000002L;
      long idOfPin01 = 2000002L;
      long idOfFile01 = 3000005L;
      long idOfKey01 = 4000001L;
      KeyID k01 = new KeyID("02");
      byte pinID = (byte) 0x81;

      FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01");
      FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec001");
      // The FileEntry pairs the application selected by name with the certificate path. The file,
      // the PIN and the key all share this one entry.
      FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

      OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

      CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);
      CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signature PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] {
              idOfKey01
      });
      // The key is both the default signature key and a signature key, combined as bit flags.
      // KeyID "02" is the on-card key reference used when signing.
      CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
              CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
              CardKey.CardKeyTypeEnum.SIGNATURE.getType()
      }), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPin01, k01);
      // The signature key gets only signature algorithms. createESignApp's key gets the provider
      // that also includes RSA decryption.
      key01.setAlgorithmProvider(createDefaultAlgorithmProviderSignature());
      CardObjectManager tempManager = new CardObjectManagerImpl(idOfApplication);
      CardApplication tempCardApplication = new CardApplicationImpl("1fff", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
              CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
      }), fileEntryCer, tempManager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
      tempCardApplication.putFile(fileCer);
      tempCardApplication.putPin(pin);
      tempCardApplication.putKey(key01);
      return tempCardApplication;
   }

   /**
    * Unlike createQSignApp, this method does not create a PIN. It uses the master-file PIN ID
    * passed in as idOfPinCH for both the certificate info and the key.
    */
   private CardApplication createESignApp(final Terminal terminal,
           final int pSlotID,
           final long idOfCard,
           final long idOfMFApplication,
           final long idOfPinCH) {
      long idOfApplication = 1000003L;
      long idOfFile01 = 3000006L;
      long idOfKey01 = 4000002L;
      KeyID k = new KeyID("12");

      FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "A0 00 00 01 67 45 53 49 47 4e");
      FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1ffec101");
      FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

      OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

      CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);
      // One key, on-card reference "12", takes on the default and ordinary roles for decryption,
      // encryption and authentication, combined as bit flags.
      CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "DecEncAutKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
              CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
              CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
              CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
              CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
              CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
              CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()
      }), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPinCH, k);
      key.setAlgorithmProvider(createDefaultAlgorithmProviderDecryptionEncryptionAuthentication());
      CardObjectManager tempManager = new CardObjectManagerImpl(idOfApplication);
      CardApplication tempCardApplication = new CardApplicationImpl("1ffd", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
              CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
              CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
              CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()
      }), fileEntryCer, tempManager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
      tempCardApplication.putFile(fileCer);
      tempCardApplication.putKey(key);

      return tempCardApplication;
   }

   /**
    * Collects the algorithms for the signature key: one RSA-PSS algorithm with SHA-256, then
    * PKCS#1 v1.5 algorithms with SHA-256, SHA-512 and SHA-384. The three lists passed to each
    * builder call are parallel and must have the same length.
    */
   private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignature() {

      //1. create algorithms
      List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01;

      List<UsageRelated.Usage> usageList01 = Arrays.asList(UsageRelated.Usage.SIGNATURE);

      listKeyAlgorithms01 = new ArrayList<>();

      try {

         listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(Arrays.asList(new String[] {
                 "SHA256"
         }), Arrays.asList(new Boolean[] {
                 Boolean.FALSE
         }), Arrays.asList(new String[] {
                 SEID_SHA256_RSA_PSS
         }), usageList01));

         listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(Arrays.asList(new String[] {
                 "SHA256",
                 "SHA512",
                 "SHA384"
         }), Arrays.asList(new Boolean[] {
                 Boolean.TRUE,
                 Boolean.TRUE,
                 Boolean.TRUE
         }), Arrays.asList(new String[] {
                 SEID_SHA256_RSA_PKCS1_5,
                 SEID_SHA256_RSA_PKCS1_5,
                 SEID_SHA256_RSA_PKCS1_5
         }), usageList01));

      } catch (Exception e) {

         // A failure is only logged. The provider is still built from whatever algorithms were
         // added before the exception, and may even be empty.
         LOG.debug(e);
      }

      //2. create algorithmProvider
      return createAlgorithmProvider(listKeyAlgorithms01);
   }

   private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryptionEncryptionAuthentication() {

      //1. create algorithms
      List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01;

      // The PSS and PKCS#1 algorithms here cover both authentication and signature use. The cipher
      // algorithm added further down is the only entry with CIPHER usage.
      List<UsageRelated.Usage> usageList01 = Arrays.asList(UsageRelated.Usage.AUTHENTICATION, UsageRelated.Usage.SIGNATURE);

      listKeyAlgorithms01 = new ArrayList<>();

      try {

         listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(Arrays.asList(new String[] {
                 "SHA256"
         }), Arrays.asList(new Boolean[] {
                 Boolean.FALSE
         }), Arrays.asList(new String[] {
                 SEID_SHA256_RSA_PSS
         }), usageList01));

         listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(Arrays.asList(new String[] {
                 "SHA256",
                 "SHA512",
                 "SHA384"
         }), Arrays.asList(new Boolean[] {
                 Boolean.TRUE,
                 Boolean.TRUE,
                 Boolean.TRUE
         }), Arrays.asList(new String[] {
                 SEID_SHA256_RSA_PKCS1_5,
                 SEID_SHA256_RSA_PKCS1_5,
                 SEID_SHA256_RSA_PKCS1_5
         }), usageList01));

      } catch (Exception e) {

         LOG.debug(e);
      }

      // The decryption algorithm goes in a separate try block. A failure in the signature
      // algorithms above therefore does not stop RSA decryption from being offered, and a failure
      // here does not stop the signature algorithms either.
      List<UsageRelated.Usage> usageList02 = Arrays.asList(UsageRelated.Usage.CIPHER);

      OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();

      try {

         Algorithm<OCFPrivateKey, ?> algorithm;
         // Builds the PKCS#1 v1.5 RSA decryption algorithm. Its parameter spec carries the
         // rsaEncryption identifier, the URI that OCFDefaultAlgorithmFinder gives for the
         // transformation, and the parsed SEID_RSA_PKCS1_5 byte.
         algorithm = new Algorithm<>("OCF", usageList02, "RSA/ECB/PKCS1Padding", "RSA/PKCS1", new CardExecutionDecryptRSAParameterSpec("RSA/ECB/PKCS1Padding", new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/PKCS1Padding"), null, HexUtil.parse(SEID_RSA_PKCS1_5)));

         listKeyAlgorithms01.add(algorithm);
      } catch (Exception e) {

         LOG.debug(e);
      }

      return createAlgorithmProvider(listKeyAlgorithms01);
   }

   @Override
   public final Integer getMaxPINLengthInit(final OCFCertificateInfo _info) {
      return CardOS50DTrust31.INIT_LENGTH;
   }

   @Override
   public final Integer getMinPINLengthInit(final OCFCertificateInfo _info) {
      return CardOS50DTrust31.INIT_LENGTH;
   }

   @Override
   public final int getPasswordBlockLength(final OCFCertificateInfo _info) {
      // Returns -1 for every certificate info, as getPasswordBlockFiller does.
      return -1;
   }

   @Override
   public final PinEncoder getPinEncoder(final OCFCertificateInfo _info) {
      // Every PIN on this card uses the T50 encoding, whatever certificate info is passed.
      return PinEncoder.ENCODER_T50;
   }

   @Override
   public final byte getPasswordBlockFiller(final OCFCertificateInfo _info) {
      return -1;
   }

   @Override
   public final int getMinPINLength(final OCFCertificateInfo info) {
      // For a PIN that is already set, the allowed length is 6 to 12. For an initial PIN,
      // INIT_LENGTH allows exactly 6.
      return 6;
   }

   @Override
   public final int getMaxPINLength(final OCFCertificateInfo info) {
      return 12;
   }

   /**
    * Lists the same three hashes, in the same order, as the PKCS#1 algorithms in both algorithm
    * providers. A new list is returned on every call.
    */
   @Override
   public List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo _info) {
      List<String> c = new ArrayList<String>();
      c.add("SHA256");
      c.add("SHA512");
      c.add("SHA384");
      return c;
   }

   @Override
   protected final CommandAPDU createMSECommand(final CardChannel _channel,
           final OCFCertificateInfo _info,
           final int _type,
           final String _hashAlgorithm,
           final AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
           CardTerminalException,
           ResponseCodeException {

      // Works out the one security-environment byte for the command. Each case starts from a
      // default constant. If the AlgorithmParameters hold the matching spec type and it gives
      // exactly one algorithm-ID byte, that byte replaces the default. A null, empty or longer ID
      // keeps the default. Other types are handled by CardOS50.
      switch (_type) {

         case SE_SIGN_HASH:
         case SE_AUTHENTIFY:

            // Signing and authentication share this branch. For example, a PSS algorithm whose
            // spec gives a one-byte ID is sent with that byte. Parameters without a
            // CardExecutionSignAuthenticateParameterSpec are sent with the PKCS#1 v1.5 byte.
            byte se = HexUtil.parse(SEID_SHA256_RSA_PKCS1_5)[0];

            try {

               CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
               byte[] algorithmID = parameterSpec.getAlgorithmID();

               if ((algorithmID != null) && (algorithmID.length == 1)) {

                  se = algorithmID[0];
               }

            } catch (InvalidParameterSpecException e) {

               LOG.debug(e);
            }

            return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);

         case SE_DECRYPT:

            // Decryption starts from SEID_RSA_PKCS1_5. The spec type to look for is
            // CardExecutionDecryptRSAParameterSpec, the type the decryption algorithm in the
            // provider was built with.
            byte se1 = HexUtil.parse(SEID_RSA_PKCS1_5)[0];

            try {

               CardExecutionDecryptRSAParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
               byte[] algorithmID = parameterSpec.getAlgorithmID();

               if ((algorithmID != null) && (algorithmID.length == 1)) {

                  se1 = algorithmID[0];
               }

            } catch (InvalidParameterSpecException e) {

               LOG.debug(e);
            }

            return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se1, null);

         default:
            return super.createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
      }
   }

   @Override
   protected final CommandAPDU createSignHashCommand(final byte[] _hashValue,
           final AlgorithmParameters algorithmParameters) {

      // Hash values of 256 bytes or more are rejected, so the data must fit in a single short
      // command. A null hash is passed on as it is.
      if (_hashValue != null && _hashValue.length >= 256)
         throw new UnsupportedOperationException("something went wrong");

      // Builds an ISO command with CLA 00, INS 2A and P1/P2 9E/9A. The hash is the data and the
      // expected response length is 384, so one call can return a signature of up to 384 bytes.
      // The algorithm parameters are not used here, because the choice of algorithm was made in
      // the earlier MSE command.
      return new GISOCommandAPDU(true,
              Byte.valueOf((byte) 0x00),
              Byte.valueOf((byte) 0x2A),
              Byte.valueOf((byte) 0x9E),
              Byte.valueOf((byte) 0x9A),
              _hashValue,
              Integer.valueOf(384));
   }

   @Override
   protected final GovCS.ResultObject authentify(final CardChannel _channel,
           final OCFCertificateInfo _info,
           final byte[] _hashValue,
           final String _hashAlgorithm,
           final AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
           ResponseCodeException,
           CardTerminalException,
           ResponseCodeException,
           OperationCancelledException {
      // Authentication reuses the signing path, so createMSECommand and createSignHashCommand also
      // shape authentication requests.
      return signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
   }

   @Override
   protected boolean usesASN1HeaderWithAuthentify() {
      return true;
   }

   @Override
   protected synchronized boolean isKeyInitialized(final CardChannel _channel,
           final OCFCertificateInfo _info) throws RetryCounterExpiredException,
           ResponseCodeException,
           CardTerminalException,
           InvalidCardChannelException {
      // Uses the retry-counter query to tell whether the PIN has been set. Runs under the instance
      // lock so that no other synchronized card operation on this object is interleaved with it.
      String pinName = getPinNameForInfo(_info);
      final CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
      LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));
      final ResponseAPDU res = _channel.sendCommandAPDU(cmd);
      // A missing response is raised as an error, not treated as "not initialized".
      if (res == null) {

         throw new ResponseCodeException(resources.getString("no_response"));
      }

      LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
      int err = res.sw();
      // PIN blocked
      if (err == PASSWORD_COUNTER_EXPIRED) {

         throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
      }

      // Only status 6984 gives false. Every other status word, including other error codes, counts
      // as initialized.
      return !(err == 0x6984); // uninitialized pin
   }

   @Override
   protected void resetCard(CardChannel channel) {
      try {
         LOG.debug("reset of card");
         // Selects the master file first so that the reset command below runs in a known context.
         // After the card answers, the channel's current sign count goes back to zero.
         selectMasterFile(channel);

         // Sends the same fixed four-byte command that reset() sends.
         CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f300"));
         LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));

         ResponseAPDU r = channel.sendCommandAPDU(c);
         LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
         LOG.debug("reset of card finished");
         ChannelState channelState = getChannelState(channel);

         if (channelState != null) {

            channelState.resetCurrentSignCount();
         }
      } catch (Throwable t) {
         LOG.debug("reset of card failed: " + t.getMessage(), t);
      }
   }

   @Override
   public synchronized void reset() {

      // With no card present, nothing is sent and no channel is opened.
      if (!super.isCardPresent()) {

         return;
      }

      // Opens its own channel instead of taking one from the caller. The finally block destroys
      // the manager on both success and failure. Unlike resetCard, this path does not select the
      // master file first.
      CardChannelManager cardChannelManager = new CardChannelManager();
      CardChannel channel;

      try {

         channel = cardChannelManager.init(this);
         channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 00")));
         // Clears the channel state, which drops any sign count or other state kept on the
         // channel, and not just the current sign count that resetCard resets.
         channel.setState(null); // NOPMD
      } catch (Exception e) {

         // Failures are only logged, so reset() never throws to its caller.
         LOG.debug("reset failed: " + e.getMessage());
      } finally {

         cardChannelManager.destroy();
      }
   }
}
