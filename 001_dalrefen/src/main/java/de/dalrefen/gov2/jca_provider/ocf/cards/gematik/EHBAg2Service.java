/*
 * Adapts the GovCS card service to a card whose OS name is reported as "generic gematik eHBA". It
 * builds the card commands for signing, authentication, decryption, security-environment setup,
 * retry-counter queries and master-file selection, and maps card status words to PIN exceptions.
 * Signing enters through signHash. That method either delegates to the superclass or, in
 * staple-signature or server multi-sign settings, goes to signHashServer, which wraps
 * signHashServerInt in a signature-counter check. Card operations first select a directory through
 * selectForPin, then install a security environment built by createMSECommand. Static and final
 * helpers assemble the default algorithm providers.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gematik;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.crypto.AlgorithmIdentifierHelper;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public abstract class EHBAg2Service extends GovCS implements HPCHBAG2Card{

  /**
   * Algorithm identifiers are hex strings that HexUtil.parse turns into bytes, which go into the
   * algorithm tag of a security-environment command or into a parameter spec.
   * ALGORITHM_ID_RSA_ENCIPHER_OAEP and ALGORITHM_ID_SIGN_PSS both hold 05.
   */
  public static final String ALGORITHM_ID_ELC_SHARED_SECRET_CALCULATION = "0b";
  public static final String ALGORITHM_ID_RSA_DECIPHER_OAEP = "85";
  public static final String ALGORITHM_ID_RSA_ENCIPHER_OAEP = "05";
  public static final String ALGORITHM_ID_SIGN_9796_2_DS2 = "07";
  /** ID of EC signature BC algorithm **/
  public static final String ALGORITHM_ID_SIGN_ECDSA = "00";

  /** ID of RSA EMSA-PKCS1-v1_5-DigestInfo algorithm **/
  public static final String ALGORITHM_ID_SIGN_PKCS1_V1_5 = "02";
  /**
   * Used by createDefaultAlgorithmProviderSignatureAndOrAuthentication, and equal to the default
   * algorithm byte 0x05 that createMSECommand writes for signing.
   */
  public static final String ALGORITHM_ID_SIGN_PSS = "05";
  /**
   * Class byte that createGetRetryCounterCommand writes over the one produced by APDUCommands.
   */
  private static final int CLA_PIN_STATE_GEMATIK = 0x80;
  private static final String DEFAULT_HASH_ALGORITHM = "SHA256";
  private static final Log LOG = LogFactory.getLog(EHBAg2Service.class);

  /**
   * Log prefixes shared by each of the up to three select attempts in selectMasterFile.
   */
  private static final String LOG_SELECT_MF_CMD = "SELECT MF CMD : ";
  private static final String LOG_SELECT_MF_RES = "SELECT MF RES : ";
  /**
   * Resource key looked up in RESOURCES whenever the channel returns no response.
   */
  private static final String MSG_RESOURCE_BUNDLE_NO_RESPONSE = "no_response";
  
  /**
   * Never null once constructed, because the constructor maps null to UNKNOWN.
   */
  protected Card.CardTypeEnum cardType;
  

  protected EHBAg2Service(Card.CardTypeEnum cardType) {
    this.cardType = (cardType == null ? Card.CardTypeEnum.UNKNOWN : cardType);
  }

  /**
   * Static internal method to create an AlgorithmProvider
   */
  protected static AlgorithmProvider<OCFPrivateKey> createAlgorithmProviderInt(
    List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
    try {
      // Any failure is logged and turned into a null return, so callers must handle a null
      // provider rather than an exception.
      return DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(listKeyAlgorithms);
    } catch (Exception e) {
      LOG.debug(e);
    }
    return null;
  }


  /**
   * Creates a default AlgorithmProvider having the default EC algorithms for signature and/or authentication
   */
  protected static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderSignature(List<UsageRelated.Usage> usages) {
    List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();
    addECSignatureAuthenticationAlgorithms(usages, listKeyAlgorithms);

    // May be null, passed straight through from createAlgorithmProviderInt.
    return createAlgorithmProviderInt(listKeyAlgorithms);
  }

  /**
   * Adds the EC Algorithm for signature and authentication
   *
   * @param usageAlgorithms usages of the algorithms
   * @param listAlgorithms  list, that will be filled by the algorithms
   */
  private static void addECSignatureAuthenticationAlgorithms(List<UsageRelated.Usage> usageAlgorithms,
                             List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) {
    // Two hash prefixes; each is combined with two separators and two formats below, giving up to
    // eight algorithms in total.
    final String[] hashAlgos = {
      "SHA256",
      "SHA3-256"
    };
    for (String hashAlgorithm : hashAlgos) {
      // The try sits inside the hash loop. A failure drops the remaining entries for that hash
      // only, while entries already added and entries for the other hash stay in the list.
      try {
        String algorithmID = ALGORITHM_ID_SIGN_ECDSA;
        String providerName = "OCF";
        String[] separators = { "with" , "hashedWith"};
        String[] formats = {"ECDSA" , "CVC-ECDSA"};

        for(String separator : separators) {
          for(String format : formats) {
            // Builds names such as "SHA256withECDSA", "SHA256hashedWithCVC-ECDSA" and
            // "SHA3-256withCVC-ECDSA".
            String sigAutAlgorithmName = hashAlgorithm + separator + format;
            String sigAutAlternativeAlgorithmName = sigAutAlgorithmName;
            // The alternative name equals the main name. The spec carries the finder's lookup and
            // URI for that name, the flag FALSE and the single card algorithm byte parsed from
            // ALGORITHM_ID_SIGN_ECDSA.
            listAlgorithms.add(new Algorithm<>(providerName, usageAlgorithms, sigAutAlgorithmName, sigAutAlternativeAlgorithmName,
                    new CardExecutionSignAuthenticateParameterSpec(sigAutAlgorithmName, OCFDefaultAlgorithmFinder.getInstance()
                            .find(sigAutAlgorithmName), OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName),
                            Boolean.FALSE, HexUtil.parse(algorithmID))));
          }
        }

      } catch (Exception e) {
        // ignore, not supported
      }
    }
  }
  
  public Card.CardTypeEnum getCardType() {
    return this.cardType;
  }
  
  @Override
  public int getMaxPINLength(OCFCertificateInfo info) {
    // With no certificate info the limit is 6. Otherwise the superclass decides.
    if (info == null) {
      return 6;
    }
    return super.getMaxPINLength(info);
  }
  
  @Override
  public final synchronized void reset() {
    // Without a card there is nothing to reset, and no channel is opened.
    if (!super.isCardPresent()) {
      return;
    }
    
    CardChannel channel = null;
    CardChannelManager cardChannelManager = new CardChannelManager();
    try {
      channel = cardChannelManager.init(this);
      // reset security status, not use the throwing resetAuthentication method!!
      CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00 22 f3 01"));
      // The card's response is not inspected. Only exceptions reach the catch below.
      channel.sendCommandAPDU(cmd);
      // reset statemachine of channel
      channel.setState(null);
    } catch (Exception e) {
      // Failures are only logged, so a caller of reset never learns that it failed.
      LOG.debug("reset failed: " + e.getMessage());
    } finally {
      // Runs on success and failure alike, so the channel obtained by init is always released.
      cardChannelManager.destroy();
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public final synchronized ResultObject signHash(OCFCertificateInfo info, byte[] hashValue, char[] pin, String hashAlgorithm, AlgorithmParameters algorithmParameters)
          throws ResponseCodeException, WrongPinException, RetryCounterExpiredException,
          NotYetInitializedException, CardTerminalException, OperationCancelledException {
    // The server path is taken when staple signatures are enabled and the card supports staple
    // signing, or when the server environment is active and the card supports multi-signing. Every
    // other case uses the superclass signing.
    if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign())
            || (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign())) {
      return this.signHashServer(info, hashValue, pin, hashAlgorithm, algorithmParameters);
    }
    return super.signHash(info, hashValue, pin, hashAlgorithm, algorithmParameters);
  }

  /**
   * A deliberate no-op: result data from this card is passed on without any padding-byte
   * adjustment.
   */
  @Override
  protected final void adjustForPaddingByte(ResultObject ro) {
    // do nothing
  }

  @Override
  protected ResultObject authentify(CardChannel channel, OCFCertificateInfo info, byte[] hashValue,
                  String hashAlgorithm, AlgorithmParameters algorithmParameters) //NOSONAR
          throws CardTerminalException, ResponseCodeException, OperationCancelledException {
    // The directory that holds the PIN or key must be selected before the superclass sends the
    // signing command over the same channel.
    selectForPin(info, channel);
    return super.signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
  }

  @Override
  protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
    // The buffer has 4 header bytes, one Lc byte, the hash and one trailing byte. A 32-byte
    // SHA-256 hash gives 6 + 32 = 38 bytes, with Lc = 0x20.
    byte[] store = new byte[6 + hashValue.length];
    store[0] = 0x00;
    store[1] = 0x2A;
    store[2] = (byte) 0x86;
    store[3] = (byte) 0x80;
    store[4] = (byte) hashValue.length;
    System.arraycopy(hashValue, 0, store, 5, hashValue.length);
    // The trailing byte is a zero Le.
    store[store.length - 1] = 0;
    return new CommandAPDU(store);
  }

  @Override
  protected final OCFCertificateInfo[] createCertificateInfos() {
    // This service supplies no certificate infos of its own.
    return new OCFCertificateInfo[0];
  }

  /**
   * The buffer is sized to the cryptogram: 4 header bytes, 3 extended-length bytes, 1 padding
   * indicator, the data bytes and 2 Le bytes, 266 in all for 256 bytes. Lc counts the padding
   * indicator as data, so 256 bytes give 257 (0x01 0x01).
   */
  @Override
  protected final CommandAPDU createDecryptCommand(byte[] encryptedBytes, byte paddingIndicator, AlgorithmParameters algorithmParameters) { //NOSONAR
    // The padding indicator counts as data, which is why one is added to the cryptogram length.
    final int blockSize = encryptedBytes.length + 1;
    final byte lenHigh = (byte) ((blockSize >> 8) & 0xFF);
    final byte lenLow = (byte) ((blockSize >> 0) & 0xFF);

    byte[] store = new byte[5 + 2 + blockSize + 2];
    Arrays.fill(store, (byte) 0xFF);
    int i = 0;
    store[i++] = 0x00; // cls
    store[i++] = 0x2A; // ins
    store[i++] = (byte) 0x80; // p1
    store[i++] = (byte) 0x86; // p2
    store[i++] = (byte) 0x00; // lc 1
    store[i++] = lenHigh; // lc 2
    store[i++] = lenLow; // lc 3
    store[i++] = paddingIndicator; // padding indicator for PKCS#1 v1.5
    System.arraycopy(encryptedBytes, 0, store, i, encryptedBytes.length);
    i += encryptedBytes.length;
    // Le is written in two bytes, 0x01 0x00, which is 256.
    int resultLength = 256;
    store[i++] = (byte) ((resultLength >> 8) & 0xFF);
    store[i++] = (byte) (resultLength & 0xFF);
    return new CommandAPDU(store);
  }

  /**
   * Creates a default AlgorithmProvider having the default algororithms for authentication
   */
  protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderAuthentication() {
    // Only authentication is declared as the usage for this provider.
    final List<UsageRelated.Usage> usageList = Arrays.asList(UsageRelated.Usage.AUTHENTICATION);
    final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();

    try {
      // Adds RSA PKCS#1 v1.5 over SHA256 with card algorithm ID 02. If the builder fails, the
      // error is logged and the provider is built from an empty list.
      listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
              Arrays.asList("SHA256"), Arrays.asList(Boolean.TRUE), Arrays.asList(ALGORITHM_ID_SIGN_PKCS1_V1_5), usageList));
    } catch (Exception e) {
      LOG.debug(e);
    }

    // Uses the inherited createAlgorithmProvider, not the static helper that returns null on
    // failure.
    return createAlgorithmProvider(listKeyAlgorithms);
  }

  /**
   * Creates a default AlgorithmProvider having the default algorithms for the
   * decryption
   */
  protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryption() {
    final List<UsageRelated.Usage> usageList = Arrays.asList(UsageRelated.Usage.CIPHER);
    final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();
    final OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();

    try {
      // The JCA-style name is registered with "RSA/ECB/OAEP-SHA256" as its alternative. The spec
      // pairs an id_RSAES_OAEP identifier for SHA256 with card algorithm byte 0x85, which is also
      // the default that createMSECommand uses for decryption.
      String algorithmRSAOAEPSHA256 = "RSA/NONE/OAEPWithSHA256AndMGF1Padding";
      listKeyAlgorithms.add(new Algorithm<>("OCF", usageList, algorithmRSAOAEPSHA256, "RSA/ECB/OAEP-SHA256", //$NON-NLS-1$
              new CardExecutionDecryptRSAParameterSpec(algorithmRSAOAEPSHA256,
                      new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, AlgorithmIdentifierHelper
                              .createRSAOAEPByHashAlgorithm("SHA256")), finder.findURI(algorithmRSAOAEPSHA256),
                      null, HexUtil.parse(ALGORITHM_ID_RSA_DECIPHER_OAEP))));
    } catch (Exception e) {
      LOG.debug(e);
    }

    return createAlgorithmProvider(listKeyAlgorithms);
  }

  /**
   * Creates a default AlgorithmProvider having the default algorithms for sign
   * and/or authentication
   * 
   * @param usageList usages of the algorithms
   */
  protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignatureAndOrAuthentication(
                                                                          List<UsageRelated.Usage> usageList) {
    final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();

    try {
      // Adds RSA-PSS over SHA256 with the flag false and card algorithm ID 05 for the usages the
      // caller passes in. A failure leaves the list empty.
      listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
              Arrays.asList("SHA256"), Arrays.asList(false), Arrays.asList(ALGORITHM_ID_SIGN_PSS), usageList));
    } catch (Exception e) {
      LOG.debug(e);
    }

    return createAlgorithmProvider(listKeyAlgorithms);
  }

  /** {@inheritDoc} */
  @Override
  protected CommandAPDU createMSECommand(CardChannel channel, OCFCertificateInfo info, int type, String hashAlgorithm,
                  AlgorithmParameters algorithmParameters) //NOSONAR
          throws CardTerminalException, ResponseCodeException {
    CommandAPDU result = null;

    // Signing and authentication share one layout. Decryption differs in the P2 value and in
    // always carrying an algorithm tag.
    switch (type) {
      case SE_SIGN_HASH:
      case SE_AUTHENTIFY:
        try {
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          // For a one-byte key ID k with no parameters, the data is 84 01 k. With parameters and
          // the default algorithm byte it becomes 84 01 k 80 01 05.
          data.write(0x84); // select key
          data.write(info.getKeyID().getID().length);
          data.write(info.getKeyID().getID());
          // The algorithm tag is added only when parameters are given. Without them, only the key
          // reference is sent.
          if (algorithmParameters != null) {
            byte[] algorithm = new byte[] { 0x05 };
            // If the parameters hold a CardExecutionSignAuthenticateParameterSpec, its algorithm
            // ID replaces the default 0x05.
            algorithm = adjustSigAutAlgorithm(algorithmParameters, algorithm);
            data.write(0x80);
            data.write(algorithm.length);
            data.write(algorithm);
          }
          result = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        } catch (IOException ex) {
          LOG.debug(ex);
          // A write failure on the in-memory stream is reported as status 0x6A86, not as an
          // IOException.
          throw new ResponseCodeException(0x6A86, "MSE failed");
        }
        break;
      case SE_DECRYPT:
        try {
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          data.write(0x84); // select key
          data.write(info.getKeyID().getID().length);
          data.write(info.getKeyID().getID());
          // Unlike signing, decryption always writes the algorithm tag. The default byte 0x85 is
          // replaced only when the parameters hold a CardExecutionDecryptRSAParameterSpec.
          byte[] algorithm = HexUtil.parse(EHBAg2Service.ALGORITHM_ID_RSA_DECIPHER_OAEP);
          algorithm = adjustDecryptAlgorithm(algorithmParameters, algorithm);
          data.write(0x80); // select algorithm
          data.write(algorithm.length);
          data.write(algorithm);
          result = APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());
        } catch (IOException ex) {
          LOG.debug(ex);
          throw new ResponseCodeException(0x6A86, "MSE failed");
        }
        break;
      // Any other type yields a null command for the caller to handle.
      default:
        result = null;
        break;
    }
    
    return result;
  }

  /** {@inheritDoc} */
  @Override
  protected final ResultObject decrypt(CardChannel channel, OCFCertificateInfo info, byte[] iEncryptedBytes,
                  AlgorithmParameters algorithmParameters) throws CardTerminalException, ResponseCodeException { //NOSONAR

    // EC is detected from the certificate's public-key algorithm name ("EC" or "ECDSA"). That
    // choice decides both the cryptogram encoding and the padding removal below.
    final boolean ec = isECKey(info.getX509Certificate().getPublicKey().getAlgorithm());
    CommandAPDU cmd = null;
    ResponseAPDU res = null;

    // The command is built inline rather than through createDecryptCommand, with three length
    // bytes: 0x00 followed by the cryptogram length in two bytes. A 256-byte RSA ciphertext
    // becomes a 257-byte cryptogram with Lc 00 01 01.
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      os.write(0x00); // non secure messaging
      os.write(0x2A);
      os.write(0x80);
      os.write(0x86);
      byte[] cryptogram = encodeCipherData(ec, iEncryptedBytes);
      int len = cryptogram.length;
      os.write(0x00);
      os.write((byte) ((len >> 8) & 0xFF));
      os.write((byte) ((len >> 0) & 0xFF));
      os.write(cryptogram);
      // Le 0x01 0x00 asks for up to 256 response bytes.
      os.write(0x01);
      os.write(0x00);
      cmd = new CommandAPDU(os.toByteArray());
    } catch (IOException e) {
      // Failures here, including an empty cryptogram rejected by encodeCipherData, surface as
      // status 0x6700.
      throw new ResponseCodeException(0x6700, APDUCommands.getLocalizedErrorMessage(0x6700), e);
    }
    LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
    res = channel.sendCommandAPDU(cmd);
    
    // reset slot: omnikey workaround
    if (ctReference.getName().toLowerCase().contains("omnikey")
        || ctReference.getName().toLowerCase().contains("xx44")) {
      if (PCSCCardTerminal.class.isInstance(ctReference)) {
        final PCSCCardTerminal pcsc = (PCSCCardTerminal) ctReference;
        try {
          pcsc.resetSlot(0);
        } catch (CardTerminalException e) {
          LOG.debug("reset of slot failed: " + e.getMessage());
        }
      }
    }
    
    if (res == null) {
      throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
    }
    LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));

    // Any status other than NO_ERROR becomes an exception, so a returned ResultObject always
    // carries NO_ERROR.
    if (res.sw() != NO_ERROR) {
      throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
    }

    ResultObject ro = new ResultObject();
    ro.setResultCode(res.sw());
    ro.setResultData(res.data());

    byte[] b = (byte[]) ro.getResultData();
    // Only RSA results of at least three bytes go through padding removal. EC results and shorter
    // data are returned as received.
    if (!ec && b != null && b.length >= 3) {
      return handleRSAPKCS15(ro, b);
    }
    return ro;
  }

  @Override
  protected int evaluateChangePasswordResultCode(String pinName, Integer retries, int resultcode)
      throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
      WrongConfirmedNewPinException, OperationCancelledException {
    // For any failure code this method throws, because handleVerifyChangeError throws on every
    // path. It therefore returns only NO_ERROR.
    if (resultcode != NO_ERROR) {
      String errorMessage = APDUCommands.getChangePasswordErrorMsg(resultcode);
      // A mismatched confirmation of the new PIN is checked before the shared mapping, because
      // that mapping has no case for 0x6402.
      if (0x6402 == resultcode) {
        throw new WrongConfirmedNewPinException(pinName, resultcode, errorMessage);
      }
      handleVerifyChangeError(pinName, resultcode, errorMessage);
    }
    return resultcode;
  }

  @Override
  protected int evaluateVerifyPasswordResultCode(String pinName, Integer retries,
      int resultcode) throws WrongPinException, RetryCounterExpiredException,
      NotYetInitializedException, OperationCancelledException {
    // Same mapping as for a PIN change, minus the confirmation case. Any failure throws, so only
    // NO_ERROR is returned.
    if (NO_ERROR != resultcode) {
      String errorMessage = APDUCommands.getVerifyErrorMsg(resultcode);
      handleVerifyChangeError(pinName, resultcode, errorMessage);
    }
    return resultcode;
  }

  /** {@inheritDoc} */
  @Override
  protected byte[] getHistoricals() {
    // This service reports no historical bytes, and historicalsEquals below accepts any value.
    return new byte[0];
  }
  
  /** {@inheritDoc} */
  @Override
  protected final int getMaximumChunkSize() {
    // Chunk size limit in bytes, fixed for this card.
    return 240;
  }

  /** {@inheritDoc} */
  @Override
  protected final String getOSName() {
    return "generic gematik eHBA";
  }

  /**
   * Returns the padding indicator byte for PKCS#1 v1.5 auto-padded
   * 
   * @return byte for PKCS#1 v1.5 auto-padded
   */
  @Override
  protected byte getPaddingIndicator() {
    // Used by encodeCipherData as the first byte of every RSA cryptogram.
    return 0x00;
  }

  /**
   * Returns the pin state
   * 
   * @param cardChannel
   *          channel for communication
   * @param info
   *          information about the requested pin/puk
   * @return the response of the card
   * @throws ResponseCodeException if the card gives no response
   * @throws CardTerminalException 
   */
  protected final ResponseAPDU getPinState(CardChannel cardChannel, OCFCertificateInfo info)
      throws ResponseCodeException, CardTerminalException {
    // The PIN's or key's directory is selected first. The response is returned whatever its status
    // word, and callers such as isKeyInitialized interpret it.
    selectForPin(info, cardChannel);
    CommandAPDU cmd = createGetRetryCounterCommand(info.getPinID());
    LOG.debug("PS CMD : " + HexString.hexify(cmd.getBuffer(), false));
    ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
    if (res == null) {
      throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
    }
    LOG.debug("PS RESULT : " + HexString.hexify(res.getBuffer(), false));
    return res;
  }

  /** {@inheritDoc} */
  @Override
  protected final int getRetryCount(CardChannel channel, OCFCertificateInfo info)
                  throws RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, ResponseCodeException {
    // Stays -1 when the card answers NO_ERROR or a failure outside the 63Cx range, so -1 means "no
    // count reported", not zero tries.
    int retryCounter = -1;
    String pinName = getPinNameForInfo(info);
    // An uninitialized PIN is reported as 0x6985 without sending the retry-counter command.
    if (!isKeyInitialized(info)) {
      throw new NotYetInitializedException(pinName, 0x6985, "password not initialized");
    }
    CommandAPDU cmd = createGetRetryCounterCommand(info.getPinID());
    LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
    ResponseAPDU res = channel.sendCommandAPDU(cmd);
    if (res == null) {
      throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
    }
    LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
    String message = APDUCommands.getVerifyErrorMsg(res.sw());
    // Only statuses outside 63Cx are logged as messages, since 63Cx is the normal counter answer.
    if ((res.sw() & 0xFFF0) != 0x63C0) {
      LOG.debug("RC RESULT : " + message);
    }

    int errorCode = res.sw();
    if (errorCode == PASSWORD_COUNTER_EXPIRED) {
      throw new RetryCounterExpiredException(pinName, errorCode, message);
    }
    if (errorCode != NO_ERROR) {
      // The low nibble is the remaining count. For example, 0x63C2 gives 2, and 0x63C0 gives 0,
      // which throws as an expired counter.
      if ((errorCode & 0xFFF0) == 0x63C0) {
        retryCounter = errorCode - 0x63C0;
        if (retryCounter == 0) {
          throw new RetryCounterExpiredException(pinName, errorCode, message);
        }
      }
    }
    return retryCounter;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean historicalsEquals(byte[] historicals) {
    return true;
  }
  
  protected boolean isECKey(String keyAlgorithm) {
    // Both names are treated as EC. Any other algorithm name, RSA included, counts as non-EC.
    return "EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm);
  }
  
  /** {@inheritDoc} */
  @Override
  protected final synchronized boolean isKeyInitialized(CardChannel channel, OCFCertificateInfo info)
      throws ResponseCodeException, CardTerminalException {
    final ResponseAPDU res = getPinState(channel, info);
    int errorCode = res.sw();
    // Only the two transport-state codes mean uninitialized. Any other status, errors included, is
    // treated as initialized.
    return !(errorCode == TRANSPORT_STATE_PIN_SET || errorCode == TRANSPORT_STATE_PIN_EMPTY);
  }

  /** {@inheritDoc} */
  @Override
  protected void resetAuthentication(CardChannel channel) {
    try {
      // Sends the same command bytes that reset() sends.
      CommandAPDU cmd = new CommandAPDU(HexUtil.parse("00 22 f3 01"));
      LOG.debug("EHBA RESET CMD : " + HexString.hexify(cmd.getBytes(), false));
      ResponseAPDU res = channel.sendCommandAPDU(cmd);
      if (res == null) {
        throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
      }
      LOG.debug("EHBA RESET RES : " + HexString.hexify(res.getBytes(), false));
      // The superclass reset runs only after the card command has been answered.
      super.resetAuthentication(channel);
    } catch (Exception e) {
      // Every failure, a missing response included, becomes a RuntimeException, which is why
      // reset() avoids this method.
      throw new RuntimeException("reset failed: " + e.getMessage(), e);
    }
  }

  protected final void selectForPin(OCFCertificateInfo info, CardChannel cardChannel)
      throws ResponseCodeException, CardTerminalException {
    // PIN reference 0x81 selects the directory of the PIN's application. Any other reference
    // selects the directory of the key's application.
    if (info.getPinID() == (byte) 0x81) {
      selectSubDirectory(cardChannel, info.getPin().getParentApplication().getFileEntry()
          .getDirectory());
    } else {
      selectSubDirectory(cardChannel, info.getKey().getParentApplication().getFileEntry()
          .getDirectory());
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void selectMasterFile(CardChannel channel) throws ResponseCodeException, CardTerminalException {
    // Returns quietly when the terminal reports no card in this slot. A null terminal reference
    // does not stop the selection.
    if ((ctReference != null) && !ctReference.isCardPresent(slotID)) {
      return;
    }
    // Up to three select variants are tried in order. A null command from any variant ends the
    // method without an error.
    CommandAPDU cmd = createSelectMasterFile();
    if (cmd == null) {
      return;
    }
    LOG.debug(LOG_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));
    ResponseAPDU res = channel.sendCommandAPDU(cmd);
    if (res == null) {
      throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
    }
    LOG.debug(LOG_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
    int err = res.sw();
    // A variant counts as accepted on NO_ERROR or FCI_NO_ISO7816_4. Only then are later variants
    // skipped.
    if ((err != NO_ERROR) && (err != FCI_NO_ISO7816_4)) {
      cmd = createSelectMasterFile1();
      if (cmd == null) {
        return;
      }
      LOG.debug(LOG_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));
      res = channel.sendCommandAPDU(cmd);
      if (res == null) {
        throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
      }
      LOG.debug(LOG_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
      err = res.sw();
      if ((err != NO_ERROR) && (err != FCI_NO_ISO7816_4)) {
        cmd = createSelectMasterFile2();
        if (cmd == null) {
          return;
        }
        LOG.debug(LOG_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));
        res = channel.sendCommandAPDU(cmd);
        if (res == null) {
          throw new ResponseCodeException(RESOURCES.getString(MSG_RESOURCE_BUNDLE_NO_RESPONSE));
        }
        LOG.debug(LOG_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
        err = res.sw();
        if ((err != NO_ERROR) && (err != FCI_NO_ISO7816_4)) {
          // Only the third variant's failure is thrown, with its own status word.
          throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
      }
    }
  }
  
  protected final ResultObject signHashServerInt(OCFCertificateInfo info, byte[] hashValue, char[] pin, String hashAlgorithm, ProgressSession session, AlgorithmParameters algorithmParameters)
          throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
          ResponseCodeException, OperationCancelledException {
    // loop drives the sign attempts, and reverified allows the PIN-verify-and-retry branch to run
    // at most once.
    boolean loop = true;
    boolean reverified = false;
    ResultObject ro = new ResultObject();
    CardChannelManager cardChannelManager = new CardChannelManager();
    // Taken before init, so it reflects whether a transaction was already open when this call
    // began.
    final boolean externalTransaction = !cardChannelManager.isTransactionLocallyStarted();
    CardChannel channel = null;
    try {
      this.fireProgressEvent(session, "get connection to the device");
      channel = cardChannelManager.init(this);
      this.fireProgressEvent(session, "select application on card");
      // Selection is skipped when the channel state already matches this certificate.
      if (!checkChannelState(channel, info)) {
        selectForPin(info, channel);
      }
      this.fireProgressEvent(session, "install corresponding security environment");
      ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
      if (ro.getResultCode() != NO_ERROR) {
        LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
        return ro;
      }
      // The signature is attempted first. Only when the card answers 0x6982 is the PIN verified,
      // the security environment set again and the signature retried once. Any other code, including
      // an error or a second 0x6982, ends the loop and is returned to the caller.
      while (loop) {
        this.fireProgressEvent(session, "sign the given hash value");
        ro = signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
        // 0x6982: password not verified yet
        if (ro.getResultCode() == 0x6982 && !reverified) {
          reverified = true;
          // Before the PIN is verified, the channel state is cleared, the signature counter is
          // logged without enforcement, and the file is selected.
          resetChannelState(channel);
          logCheckSignatureCount(channel);
          selectFile(channel, info, false);
          this.fireProgressEvent(session, "verify the corresponding password");
          ro.setResultCode(verifyPassword(channel, info, pin));
          if (ro.getResultCode() != NO_ERROR) {
            LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
            return ro;
          }
          // Channel state is stored only when the transaction was started outside this method, so
          // a later call can skip selection.
          if (externalTransaction) {
            setChannelState(channel, info);
          }
          this.fireProgressEvent(session, "install corresponding security environment");
          ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
          if (ro.getResultCode() != NO_ERROR) {
            LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
            return ro;
          }
          // after successful PIN verification call signing again
          loop = true;
        } else {
          this.fireProgressEvent(session, "operation finished!");
          loop = false;
        }
      }
      return ro;
    } catch (WrongPinException | RetryCounterExpiredException | NotYetInitializedException
        | OperationCancelledException | ResponseCodeException e) {
      // These card exceptions reach the caller unchanged.
      throw e;
    } catch (CardTerminalException ex) {
      LOG.debug("", ex);
      // Terminal failures and any other Throwable are logged and returned as result code 0 instead
      // of being thrown.
      ro.setResultCode(0);
      return ro;
    } catch (Throwable ex) { // NOSONAR
      LOG.debug("", ex);
      ro.setResultCode(0);
      return ro;
    } finally {
      // The channel manager is always destroyed. When a listener is set, the session is stepped up
      // to its step count and the stop events fire, which closes the session that signHashServer
      // opened.
      cardChannelManager.destroy();
      if (this.progressSessionListener != null) {
        while (session.getCurrentStep() != session.getStepCount()) {
          session.increaseCurrentStep();
        }
        session.setProgressMessage("done!"); //$NON-NLS-1$
        this.progressSessionListener.progressSessionWillStop(session);
        this.progressSessionListener.progressSessionStopped(session);
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  protected final boolean usesASN1HeaderWithSignHash() {
    // The hash is sent to the card without an ASN.1 header.
    return false;
  }

  private byte[] adjustDecryptAlgorithm(AlgorithmParameters algorithmParameters, byte[] algorithm) { //NOSONAR
    // The default is kept when the parameters are null or do not hold a
    // CardExecutionDecryptRSAParameterSpec.
    byte[] result = algorithm;
    if (Objects.nonNull(algorithmParameters)) {
      try {
        CardExecutionDecryptRSAParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
        result = parameterSpec.getAlgorithmID();
      } catch (InvalidParameterSpecException e) {
        // no parameters set
        LOG.debug(e);
      }
    }
    return result;
  }
  
  private byte[] adjustSigAutAlgorithm(AlgorithmParameters algorithmParameters, byte[] algorithm) { //NOSONAR
    // Same rule as adjustDecryptAlgorithm, but for CardExecutionSignAuthenticateParameterSpec.
    byte[] result = algorithm;
    if (Objects.nonNull(algorithmParameters)) {
      try {
        CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
        result = parameterSpec.getAlgorithmID();
      } catch (InvalidParameterSpecException e) {
        // no parameters set
        LOG.debug(e); //NOSONAR
      }
    }
    return result;
  }
  
  private CommandAPDU createGetRetryCounterCommand(byte pinID) {
    // Only the first byte changes. The rest of the command comes from APDUCommands unchanged.
    CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);
    // replace CLA with 0x80
    byte[] cb = cmd.getBytes();
    cb[0] = (byte) CLA_PIN_STATE_GEMATIK;
    return new CommandAPDU(cb);
  }
  
  private byte[] encodeCipherData(boolean ec, byte[] iEncryptedBytes) throws ResponseCodeException {
    byte[] result = null;
    // EC data is sent as given. RSA data gets the padding indicator in front, so 256 bytes become
    // 257.
    if (ec) {
      result = iEncryptedBytes;
    } else {
      result = new byte[iEncryptedBytes.length + 1];
      result[0] = getPaddingIndicator();
      System.arraycopy(iEncryptedBytes, 0, result, 1, iEncryptedBytes.length);
    }
    // Only the EC path can reach this check with null or empty data. An RSA cryptogram always has
    // at least the indicator byte.
    if (result == null || result.length == 0) {
      throw new ResponseCodeException(0x6700, APDUCommands.getLocalizedErrorMessage(0x6700));
    }
    return result;
  }

  private ResultObject handleRSAPKCS15(ResultObject ro, byte[] b) throws ResponseCodeException {
    // Applies only when the data starts with 00 02. The first zero from index 2 on ends the
    // padding, for example 00 02 AA BB 00 11 22 stops at index 4 and leaves 11 22 (7 - 4 - 1 = 2
    // bytes).
    if ((b[0] == 0) && (b[1] == 2)) {
      int i = 2;
      for (int count = b.length; i < count; ++i) {
        if (b[i] == 0) {
          break;
        }
      }
      // A 00 02 prefix with no zero separator after it is rejected rather than returned
      // unstripped.
      if (i >= b.length) {
        throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
      }
      byte[] bb = new byte[b.length - i - 1];
      System.arraycopy(b, (i + 1), bb, 0, bb.length);
      ro.setResultData(bb);
    }
    return ro;
  }
  
  private void handleVerifyChangeError(String pinName, int resultcode, String errorMessage)
      throws NotYetInitializedException, WrongPinException, RetryCounterExpiredException, OperationCancelledException {
    // The checks run in order and every path ends in a throw, with OperationCancelledException as
    // the fallback for unknown codes.
    if (0x6401 == resultcode) {
      throw new PinInputCancelledException(pinName, resultcode, errorMessage);
    }
    if (0x62C1 == resultcode || 0x62C7 == resultcode || 0x6985 == resultcode) {
      throw new NotYetInitializedException(pinName, resultcode, errorMessage);
    }
    if (0x6403 == resultcode) {
      throw new PinInputTooShortException(pinName, resultcode, errorMessage);
    }
    if (0x6404 == resultcode) {
      throw new PinInputTooLongException(pinName, resultcode, errorMessage);
    }
    if (0x6400 == resultcode) {
      throw new PinInputTimeoutException(pinName, resultcode, errorMessage);
    }
    // 0x6300 or 63Cx with tries left (for example 0x63C2) means a wrong PIN.
    if (0x6300 == resultcode || (0x63C0 == (resultcode & 0xFFF0) && (resultcode & 0xF) > 0)) {
      throw new WrongPinException(pinName, resultcode, APDUCommands.getChangePasswordErrorMsg(resultcode));
    }
    // 0x6983 or 0x63C0 (no tries left) means the retry counter has expired.
    if (0x6983 == resultcode || (0x63C0 == (resultcode & 0xFFF0) && (resultcode & 0xF) == 0)) {
      throw new RetryCounterExpiredException(pinName, resultcode, errorMessage);
    }
    throw new OperationCancelledException(pinName, resultcode, "card operation failed");
  }
  
  private void logCheckSignatureCount(CardChannel channel) {
    try {
      // Counter check with false as its second argument. Only MaxSignatureCountReachedException is
      // swallowed, and any other exception propagates.
      checkSignCounter(channel, false);
    } catch (MaxSignatureCountReachedException e) {
      LOG.debug("maximum of signatures reached - never happens in server mode and method");
    }
  }

  /**
   * This is the method that should be called for server side environments. We have to make sure, that the whole
   * signHash process is called continuously without card reset!
   * 
   * @param info        certificate to use
   * @param hashValue   the hash value
   * @param pin         optional PIN/PUK to use
   * @param hashAlgorithm   hash algorithm to use
   * @return  ResponseCode and signature
   * @throws ResponseCodeException
   * @throws WrongPinException
   * @throws RetryCounterExpiredException
   * @throws NotYetInitializedException
   * @throws OperationCancelledException
   */
  private final synchronized ResultObject signHashServer(OCFCertificateInfo info, byte[] hashValue, char[] pin,
                  String hashAlgorithm, AlgorithmParameters algorithmParameters) //NOSONAR
          throws ResponseCodeException, WrongPinException, RetryCounterExpiredException,
          NotYetInitializedException, OperationCancelledException {
    // The hash algorithm must be one of the card's available names for this certificate, or the
    // call fails with status 0xFFFF before any card access.
    List<String> algorithms = getAvailableHashAlgorithmNames(info);
    if (algorithms.indexOf(hashAlgorithm) < 0) {
      throw new ResponseCodeException(0xFFFF, "hash algorithm not supported by card: " + hashAlgorithm,
          new NoSuchAlgorithmException("OperationCancelledException"));
    }
    // init progress session
    ProgressSession session = new ProgressSession(2);
    session.setStepCount(6);
    session.setProgressMessage("init sign hash operation");
    if (this.progressSessionListener != null) {
      this.progressSessionListener.progressSessionWillStart(session);
      this.progressSessionListener.progressSessionStarted(session);
    }
    CardChannelManager cm = new CardChannelManager();
    try {
      
      cm.init(this, true, false);
      boolean localTransaction = cm.isTransactionLocallyStarted();
      try {
        // The counter is checked before signing. When the maximum is reached, the card is reset
        // through a freshly allocated channel and the exception is rethrown.
        checkSignCounter(null, localTransaction);
      } catch (MaxSignatureCountReachedException e) {
        cm.allocate();
        // make sure, that a reset on the card will be done
        resetCard(cm.getCardChannel());
        throw e;
      }
      ResultObject ro = signHashServerInt(info, hashValue, pin, hashAlgorithm, session, algorithmParameters);
      // The counter is increased only after a successful signature.
      if (ro.getResultCode() == NO_ERROR) {
        try {
          increaseAndCheckSignCounter(null, localTransaction);
        } catch (MaxSignatureCountReachedException e) {
          cm.allocate();
          resetCard(cm.getCardChannel());
        }
      }
      return ro;
    } finally {
      // Releases the manager initialised at the start, whatever the outcome.
      cm.destroy();
    }
  }
}
