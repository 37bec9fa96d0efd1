/*
 * Drives smart cards running StarCOS 3.5 through an OpenCard channel. It builds and sends APDUs to
 * read retry counters and password state, set up the security environment, decrypt with RSA and
 * sign or authenticate hashes. It also gives the tables of card algorithm IDs and the algorithm
 * providers that subclasses offer to the JCA layer. Password records are found by reading the
 * key-description file record by record, and each record number that matched is cached per key
 * name for later lookups. Signing goes one of two ways: the superclass path, or a server path that
 * checks and counts signatures around the inner operation. In several operations a directory or
 * master-file select must come before the APDU that depends on it.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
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
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardHelper;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Provides common methods and constants for all cards using StarCOS 3.5
 * operating system. More specialized implementations derived from this class may handle
 * special characteristics of particular card types.
 */
public abstract class StarCOS35 extends GovCS {


    /**
     * Raw APDU byte strings, given as hex with spaces; the image-ID command below is sent with the
     * same bytes as the third one.
     */
    protected static final String HEX_CMD_GET_PROTOCOL_DATA_CHIP = "a0 ca 9f 6b 08";
    protected static final String HEX_CMD_GET_PROTOCOL_DATA_OS_VERSION = "a0 ca 9f 6a 05";
    protected static final String HEX_CMD_READ_IMAGE_ID = "a0 ca 9f 67 04";

    /**
     * Map of algorithm IDs and its related hash algorithm names for all supported PKCS#1 v1.5 RSA signature algorithms
     *
     */
    public static final Map<String, String> MAP_SIG_ALGORITHM_PKCS1V15 = Collections.unmodifiableMap(getMapSigAlgorithmPKCS1V15());
    /**
     * Map of algorithm IDs and its related hash algorithm names for all supported PKCS#1 PSS RSA signature algorithms
     *
     */
    public static final Map<String, String> MAP_SIG_ALGORITHM_PKCS1PSS = Collections.unmodifiableMap(getMapSigAlgorithmPKCS1PSS());
    /**
     * Map of algorithm IDs and its related hash algorithm names for all supported DIN SIG RSA signature algorithms
     *
     */
    public static final Map<String, String> MAP_SIG_ALGORITHM_DINSIG = Collections.unmodifiableMap(getMapSigAlgorithmDINSIG());

    /**
     * Map of algorithm and related hash algorithm names for all supported RSA authentication algorithms
     *
     */
    public static final Map<String, String> MAP_AUT_ALGORITHM = Collections.unmodifiableMap(getMapAutAlgorithm());

    /**
     * Classifies a record as an asymmetric key by its first byte alone; an empty or null record is
     * never a key.
     */
    public static final CardHelper.AsymmetricKeyIdentifier ASYMMETRIC_KEY_IDENTIFIER = new CardHelper.AsymmetricKeyIdentifier() {
        @Override
        public boolean isAsymmetricKey(byte[] recordBytes) {
            if (recordBytes == null || recordBytes.length == 0) {
                return false;
            }

            byte type = recordBytes[0];

            // Clears the bits of 0x6B and compares the rest with 0x94, so any first byte that
            // differs from 0x94 only in those bits matches: 0x94 and 0x95 match (0x95 & 0x94 =
            // 0x94), while 0x84 does not.
            return (type & ~0x6B) == (byte) 0x94;
        };
    };

    /**
     * Three tag steps, the last of them two bytes long, in the form the byte[][] overload of
     * getASN1Child walks one level per step.
     */
    protected static final byte[][] SSEC_PATH = {
        new byte[]{(byte) 0x7B},
        new byte[]{(byte) 0xA4},
        new byte[]{(byte) 0x9F, (byte) 0x22}
    };

    /**
     * The password record's lifecycle child is looked up with this tag, and isKeyInitialized
     * treats the key as initialized only when its single value byte equals the activated value
     * below.
     */
    public static final byte PWD_LIFECYCLE_TAG = (byte) 0x8a;
    public static final int PWD_LIFECYLE_VALUE_ACTIVATED = 0x05;
    /**
     * getPasswordType returns one of these two bytes; PwdRecordMatcher compares each record's
     * first byte with it and also uses it as the tag of the password-number child.
     */
    public static final byte PWDTYPE_EFKEYD_LOCAL = (byte) 0x98;
    public static final byte PWDTYPE_EFKEYD_GLOBAL = (byte) 0x88;
    public static final byte KEYTYPE_EFKEYD_LOCAL = (byte) 0x98;
    public static final byte KEYTYPE_EFKEYD_GLOBAL = (byte) 0x88;
    /**
     * File ID of the key-description file that findEFKEYDRecord selects as a child file before
     * reading its records.
     */
    public static final String FID_EFKEYD = "0013";

    /**
     * Card algorithm IDs as hex strings. They are parsed to bytes and written after tag 0x89 in
     * the MSE data, or passed to the algorithm providers.
     */
    public static final String ALGORITHM_ID_CIPHER_RSA = "1130";
    public static final String ALGORITHM_ID_CIPHER_RSA_PKCS1_5 = "1131";
    public static final String ALGORITHM_ID_CIPHER_RSA_OAEP = "1132";
    public static final String ALGORITHM_ID_RSA_PKCS1_5 = "1323";
    public static final String ALGORITHM_ID_SHA256_RSA_PSS = "133330";
    public static final String ALGORITHM_ID_SHA224_RSA_PSS = "133360";
    public static final String ALGORITHM_ID_SHA384_RSA_PSS = "133340";
    public static final String ALGORITHM_ID_SHA512_RSA_PSS = "133350";
    public static final String ALGORITHM_ID_SHA1_RSA_PSS = "133310";
    public static final String AUT_ALGORITHM_ID_RSA_PKCS1_5 = "2353";
    public static final String AUT_ALGORITHM_ID_SHA256_RSA_PKCS_1_5 = "235330";
    public static final String AUT_ALGORITHM_ID_SHA224_RSA_PKCS_1_5 = "235360";
    public static final String AUT_ALGORITHM_ID_SHA384_RSA_PKCS_1_5 = "235340";
    public static final String AUT_ALGORITHM_ID_SHA512_RSA_PKCS_1_5 = "235350";
    public static final String AUT_ALGORITHM_ID_SHA1_RSA_PKCS_1_5 = "235310";
    /**
     * Shared by the instance and static helpers for debug output of APDUs and parsing steps.
     */
    private static final Log LOG = LogFactory.getLog(StarCOS35.class);

    private static Map<String, String> getMapSigAlgorithmPKCS1V15(){
        final Map<String, String> tmp = new LinkedHashMap<String, String>();
        String prefix = "b605890313";
        tmp.put(prefix + "2310", "SHA1");
        tmp.put(prefix + "2320", "RIPEMD160");
        tmp.put(prefix + "2360", "SHA224");
        tmp.put(prefix + "2340", "SHA384");
        tmp.put(prefix + "2350", "SHA512");
        tmp.put(prefix + "2330", "SHA256");
        return tmp;
    }

    private static Map<String, String> getMapSigAlgorithmPKCS1PSS(){
        final Map<String, String> tmp = new LinkedHashMap<String, String>();
        String prefix = "b60589031333";
        tmp.put(prefix + "10", "SHA1");
        tmp.put(prefix + "20", "RIPEMD160");
        tmp.put(prefix + "60", "SHA224");
        tmp.put(prefix + "40", "SHA384");
        tmp.put(prefix + "50", "SHA512");
        tmp.put(prefix + "30", "SHA256");
        return tmp;
    }

    private static Map<String, String> getMapSigAlgorithmDINSIG(){
        final Map<String, String> tmp = new LinkedHashMap<String, String>();
        String prefix = "b605890313";
        tmp.put(prefix + "1310", "SHA1");
        tmp.put(prefix + "1320", "RIPEMD160");
        tmp.put(prefix + "1360", "SHA224");
        tmp.put(prefix + "1340", "SHA384");
        tmp.put(prefix + "1350", "SHA512");
        tmp.put(prefix + "1330", "SHA256");
        return tmp;
    }

    private static Map<String, String> getMapAutAlgorithm(){
        final Map<String, String> tmp = new LinkedHashMap<String, String>();
        String prefix = "a4058903235";
        tmp.put(prefix + "310", "SHA1");
        tmp.put(prefix + "320", "RIPEMD160");
        tmp.put(prefix + "360", "SHA224");
        tmp.put(prefix + "340", "SHA384");
        tmp.put(prefix + "350", "SHA512");
        tmp.put(prefix + "330", "SHA256");
        return tmp;
    }

    /**
     * Returns the raw answer to a retry-counter query with the proprietary class byte, after
     * selecting the directory that holds the PIN. The caller reads the status word; a null answer
     * becomes a ResponseCodeException.
     */
    protected final ResponseAPDU getPinState(
            final CardChannel cardChannel,
            final OCFCertificateInfo info)
            throws ResponseCodeException, CardTerminalException {
       // The query is only meaningful once the directory owning the PIN or key is current, so the
       // select must come first.
       this.selectForPin(info, cardChannel);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
        byte[] cb = cmd.getBytes();
        // Copies the command's bytes and replaces only the class byte with 0x80; everything else
        // from the standard retry-counter command stays as it is.
        cb[0] = (byte) 0x80;
        cmd = new CommandAPDU(cb);
        LOG.debug("PS CMD : " + HexString.hexify(cmd.getBuffer(), false));
        final ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        /* debug the result */
        LOG.debug("PS RESULT : " + HexString.hexify(res.getBuffer(), false));
        return res;
    }

    /**
     * Picks the directory to select from the PIN's parent application when the PIN ID is exactly
     * 0x81, and otherwise from the key's parent application. So the PIN or the key, whichever
     * branch is taken, must be set on the info.
     */
    protected final void selectForPin(final OCFCertificateInfo _info, final CardChannel cardChannel)
            throws ResponseCodeException, CardTerminalException {
        if (_info.getPinID() == (byte) 0x81) {
            /* retry counter of password manager is requested, first set context for retry counter */
            this.selectSubDirectory(cardChannel, _info.getPin().getParentApplication().getFileEntry().getDirectory());
        } else {
            this.selectSubDirectory(cardChannel, _info.getKey().getParentApplication().getFileEntry().getDirectory());
        }
    }
    /**
     * Candidate historical-byte strings in hex; the constructor stores the caller's array as
     * given.
     */
    private final String[] historicals;
    /**
     * Index of the entry that getHistoricals returns. It starts at 0 and is set by
     * historicalsEquals, which leaves it at -1 when nothing matches.
     */
    protected int historicalsIndex = 0;

    public StarCOS35(Card.CardTypeEnum cardType, String[] historicals) {
        this.historicals = historicals;
        // A null card type becomes UNKNOWN_STARCOS35, so getCardType never returns null.
        this.cardType = cardType == null ? Card.CardTypeEnum.UNKNOWN_STARCOS35 : cardType;
    }

    protected Card.CardTypeEnum cardType;

    public Card.CardTypeEnum getCardType() {
        return cardType;
    }

    @Override
    protected byte[] getHistoricals() {
        // Parses the currently selected candidate, which is the first one until historicalsEquals
        // has run.
        return HexUtil.parse(this.historicals[historicalsIndex]);
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // Reset before the search, so a failed match leaves -1 and the method returns false.
        historicalsIndex = -1;
        // Tries the candidates in array order and keeps the first exact match. A candidate is
        // skipped when its length differs; otherwise bytes are compared until the first
        // difference.
        for (int i = 0; i < this.historicals.length; i++) {
            byte[] historicals = HexUtil.parse(this.historicals[i]);
            if (historicals.length == _historicals.length) {
                boolean diff = false;
                for (int j = 0; j < _historicals.length && diff == false; j++) {
                    diff = historicals[j] != _historicals[j];
                }
                if (diff == false) {
                    historicalsIndex = i;
                    break;
                }
            }
        }
        // The upper bound always holds after the loop, so the result depends only on whether a
        // match set a non-negative index.
        return historicalsIndex >= 0 && historicalsIndex < this.historicals.length;
    }

    @Override
    protected final OCFCertificateInfo[] createCertificateInfos() {
        // Returns an empty array; no certificate infos are created at this level.
        return new OCFCertificateInfo[0];
    }

    @Override
    protected final String getOSName() {
        return "StarCOS 3.5";
    }

    @Override
    protected final int getMaximumChunkSize() {
        // Upper bound, in bytes, on the data a single command may carry when the base class splits
        // data into chunks.
        return 240;
    }

    @Override
    protected final boolean usesASN1HeaderWithSignHash() {
        // Tells the base class to send hashes to be signed with their ASN.1 header.
        return true;
    }

    /**
     * there is no paddingByte with StarCOS 3.5
     */
    @Override
    protected final void adjustForPaddingByte(ResultObject _ro) {
    }

    /**
     * Answers in three stages. A transport-PIN status from the retry-counter query means not
     * initialized. A missing password record, a missing lifecycle child or a lifecycle value that
     * is not exactly one byte counts as initialized. Otherwise only the activated value counts.
     */
    @Override
    protected final synchronized boolean isKeyInitialized(
            final CardChannel _channel,
            final OCFCertificateInfo _info)
            throws ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        final ResponseAPDU res = this.getPinState(_channel, _info);
        final int errorCode = res.sw();
        if (errorCode == STARCOS_TRANSPORT_PIN_STATE) {
            /* sw 62c5: password is not initialized */
            return false;
        }
        try {
            // getPwdRecord may select the master file for a global password, which is why the
            // finally block below selects the key's directory again.
            ASN1 passwordRecord = this.getPwdRecord(_channel, _info);
            if (passwordRecord == null) {// password record not found?
                return true;
            }
            ASN1 lifeCycle = this.getASN1Child(passwordRecord, StarCOS35.PWD_LIFECYCLE_TAG);
            if (lifeCycle == null) {// pwd lifecycle not available? => we
                // cannot determine the state
                return true;
            }
            byte[] lifeCycleValue = lifeCycle.getValue();
            LOG.debug("lifeCycle: " + HexUtil.hexify(lifeCycleValue));
            if (lifeCycleValue == null || lifeCycleValue.length != 1) {
                return true;
            }
            // A one-byte lifecycle of 0x05 gives true; any other single byte, for example 0x03,
            // gives false.
            return lifeCycleValue[0] == StarCOS35.PWD_LIFECYLE_VALUE_ACTIVATED;
        } finally {
            // A PIN ID with a zero high nibble, such as 0x01, is global; restoring the directory
            // here keeps later commands working in the directory they expect.
            if ((_info.getPinID() & 0xF0) == 0) {// global?
                this.selectSubDirectory(_channel, _info.getDirectory());
            }
        }
    }

    /**
     * Reads the retry counter for the PIN. An uninitialized PIN, an expired counter and a counter
     * of zero all raise exceptions; a readable count is returned, and -1 means the status held no
     * count.
     */
    @Override
    protected final int getRetryCount(
            final CardChannel _channel,
            final OCFCertificateInfo _info)
            throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {
        final String pinName = this.getPinNameForInfo(_info);
        // Checked first so that an uninitialized PIN raises NotYetInitializedException instead of
        // a misleading counter status.
        if (!this.isKeyInitialized(_info)) {
            throw new NotYetInitializedException(pinName, 0x6985, "password not initialized");
        }
        // Sent with the standard class byte, unlike the variant in getPinState, and to whatever
        // directory is current on the channel.
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
        final ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        /* debug the result */
        LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
        final String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // Statuses of the form 63Cx carry the count, so the message is only logged for other
        // statuses.
        if ((res.sw() & 0xFFF0) != 0x63C0) {
            LOG.debug("RC RESULT : " + message);
        }
        final int errorCode = res.sw();
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        } else if (errorCode != NO_ERROR && (errorCode & 0xFFF0) == 0x63C0) {
            // The low nibble is the count: status 0x63C3 gives 3, and 0x63C0 gives 0, which is
            // treated as expired below.
            int retryCounter = errorCode - 0x63C0;
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            }
            return retryCounter;
        } /* retry counter could not be read */

        return -1;
    }

    /**
     * Builds the Manage Security Environment data as a key reference under tag 0x84 and an
     * algorithm ID under tag 0x89. Sign and authenticate share one P1/P2 pair; decrypt uses the
     * same P1 with the encryption P2. Any other type returns null.
     */
    @Override
    protected CommandAPDU createMSECommand(
            final CardChannel _channel,
            final OCFCertificateInfo _info,
            final int _type,
            final String _hashAlgorithm, 
            final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        switch (_type) {
            case SE_SIGN_HASH:
            case SE_AUTHENTIFY:
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // For a one-byte key ID 0x02 and algorithm "1323" the data becomes 84 01 02 89
                    // 02 13 23; each length is one byte.
                    data.write(0x84);
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    // Used when the parameters hold no CardExecutionSignAuthenticateParameterSpec.
                    byte[] algorithm = HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PSS); //default case

                    // Takes the card algorithm ID from the caller's spec when the parameters can
                    // produce one; only InvalidParameterSpecException is caught, so the default
                    // stays in place for that case alone.
                    try {
                        CardExecutionSignAuthenticateParameterSpec parameterSpec
                                = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                        algorithm = parameterSpec.getAlgorithmID();
                    } catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
                        //fall back to the default algorithm
                    }


                    data.write(0x89);
                    data.write(algorithm.length);
                    data.write(algorithm);
                    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());

                } catch (IOException ex) {
                    LOG.debug(ex);
                    throw new ResponseCodeException(0x6A86, "MSE failed");
                }
            case SE_DECRYPT:
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(0x84);
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    // Kept when the parameters hold no CardExecutionDecryptRSAParameterSpec.
                    byte[] algorithm = HexUtil.parse(ALGORITHM_ID_CIPHER_RSA_PKCS1_5); //default case

                    try {
                        CardExecutionDecryptRSAParameterSpec parameterSpec
                                = algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
                        algorithm = parameterSpec.getAlgorithmID();
                    } catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
                        //fall back to the default algorithm
                    }
                    
                    
                    data.write(0x89);
                    data.write(algorithm.length);
                    data.write(algorithm);
                    // The P1 constant here is the same one used for signing; only P2 differs.
                    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());

                } catch (IOException ex) {
                    LOG.debug(ex);
                    throw new ResponseCodeException(0x6A86, "MSE failed");
                }
            default:
                return null;
        }
    }

    /**
     * Builds the extended-length decrypt APDU from the padding indicator passed in; decrypt below
     * assembles the same layout itself and does not call this method.
     */
    @Override
    protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, 
            final AlgorithmParameters algorithmParameters) {
        // Extended-length layout: 7 header bytes (00 2A 80 86, 00 and a two-byte Lc), then the
        // data bytes (padding indicator plus cryptogram, 257 for 256 cryptogram bytes), then a
        // two-byte Le of 256, which makes 266 bytes in all for a 256-byte cryptogram.
        final int blockSize = _encryptedBytes.length + 1;
        // Seven header bytes plus data plus two Le bytes; a 256-byte cryptogram gives 7 + 257 + 2
        // = 266.
        byte[] store = new byte[7 + blockSize + 2];
        Arrays.fill(store, (byte) 0xFF);
        int i = 0;
        store[i++] = 0x00;
        store[i++] = 0x2A;
        store[i++] = (byte) 0x80;
        store[i++] = (byte) 0x86;
        store[i++] = 0x00;
        // Lc is written as two bytes, high byte first: 257 becomes 01 01.
        store[i++] = (byte) ((blockSize >> 8) & 0xff);
        store[i++] = (byte) ((blockSize >> 0) & 0xff);
        store[i++] = _paddingIndicator;
        System.arraycopy(_encryptedBytes, 0, store, i, _encryptedBytes.length);
        i += _encryptedBytes.length;
        // Le is always 256, whatever the cryptogram length.
        int resultLength = 256;
        store[i++] = (byte) ((resultLength >> 8) & 0xff);
        store[i++] = (byte) ((resultLength >> 0) & 0xff);
        return new CommandAPDU(store);
    }

    /**
     * Sends one extended-length decrypt command, checks the status, then removes PKCS#1 type-2
     * padding when the plaintext starts with 00 02. Other results are returned unchanged.
     */
    @Override
    protected final GovCS.ResultObject decrypt(
            final CardChannel _channel,
            final OCFCertificateInfo _info,
            final byte[] _encryptedBytes, final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException,
            CardTerminalException, ResponseCodeException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        os = new ByteArrayOutputStream();
        /* command header */
        os.write(0x00);
        os.write(0x2A);
        os.write(0x80);
        os.write(0x86);
        os.write(0x00);
        /* data to decrypt */
        os.write((byte) ((_encryptedBytes.length + 1) >> 8));
        os.write((byte) ((_encryptedBytes.length + 1) & 0xFF));
        // The indicator comes from getPaddingIndicator(), not from the parameters.
        os.write(this.getPaddingIndicator());
        os.write(_encryptedBytes, 0, _encryptedBytes.length);
        /* expected length (Le) */
        os.write(0x01);
        os.write(0x00);
        /* create the command */
        cmd = new CommandAPDU(os.toByteArray());
        LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);

        // For a PC/SC terminal whose name contains either of two substrings, case-insensitively,
        // slot 0 is reset after the command. A failed reset is only logged and does not affect the
        // result.
        if((ctReference.getName().toLowerCase().contains("omnikey") 
        		|| ctReference.getName().toLowerCase().contains("xx44"))
        		&& PCSCCardTerminal.class.isInstance(ctReference)) {
        	//reset the slot of these PC/SC readers after the decrypt command
    		try {
    			((PCSCCardTerminal)ctReference).resetSlot(0);
    		} catch (CardTerminalException e) {
    			LOG.debug("reset of slot failed: "+e.getMessage());
    		}
        }

        // Checked after the slot reset, so the reset runs even when no response came back.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        /* check if operation was successful */
        LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
        // Any status other than success becomes an exception carrying that status and its message.
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }
        ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        byte[] b = (byte[]) ro.getResultData();
        // Results shorter than three bytes, or not starting with 00 02, are returned as the card
        // sent them.
        if (b == null || b.length < 3) {
            return ro;
        }
        if (b[0] != 0x00 || b[1] != 0x02) {
            return ro;
        }
        int i = 2;// skip 0x00 and 0x02
        int count = b.length;
        // Scans from index 2 for the first zero byte, which ends the nonzero padding.
        for (; i < count; i++) {
            if (b[i] == 0x00) {
                break;
            }
        }// skip the padding bytes
        // A 00 02 header with no later zero byte is rejected instead of returning padding as data.
        if (i >= count) {
            throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
        }
        // Copies everything after the separator: for 00 02 AA BB 00 11 22 the zero is at index 4,
        // so 7 - 4 - 1 = 2 bytes, 11 22, are returned.
        byte[] bb = new byte[b.length - i - 1];
        System.arraycopy(b, i + 1, bb, 0, bb.length);
        ro.setResultData(bb);
        return ro;
    }

    @Override
    protected CommandAPDU createAuthentifyCommand(byte[] _hashValue, final AlgorithmParameters algorithmParameters) {
        // Short APDU: four header bytes, a one-byte Lc, the hash and a trailing Le of 00. The cast
        // keeps only the low 8 bits of the length, so the hash must not exceed 255 bytes; a
        // 32-byte hash gives a 38-byte command.
        byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;
        store[1] = 0x2A;
        store[2] = (byte) 0x86;
        store[3] = (byte) 0x80;
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        store[store.length - 1] = 0x00;
        return new CommandAPDU(store);
    }

    /**
     * Does nothing when no card is present. Otherwise it sends a fixed environment command on a
     * fresh channel and clears the channel state. Failures are only logged, and the channel
     * manager is always released.
     */
    @Override
    public final synchronized void reset() {
        if (!super.isCardPresent()){
            return;
        }

        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            final CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01")));
            // Clearing the state makes the next user of the channel select the directory again
            // instead of relying on a cached selection.
            channel.setState(null);
        } catch (Exception e) {
            LOG.debug("reset failed: " + e.getMessage());
        }finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Server-mode signing. It rejects hash algorithms the card does not list, checks the signature
     * counter, runs the inner sign, and counts the signature only if the card returned success.
     * Reaching the maximum resets the card: before signing the exception is rethrown, after
     * signing the result is still returned.
     */
    private final synchronized GovCS.ResultObject signHashServer(
            final OCFCertificateInfo _info,
            byte[] _hashValue, char[] _pin, String _hashAlgorithm, final AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        // The name must appear in the card's list; a miss throws with status 0xFFFF before any
        // card access.
        if (this.getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0) {
            throw new ResponseCodeException(0xFFFF, "hash algorithm not supported by card: " + _hashAlgorithm,
                    new NoSuchAlgorithmException("OperationCancelledException"));
        }
        // Six progress steps are announced; signHashServerInt advances them and fills up the rest
        // when it ends.
        final ProgressSession session = new ProgressSession(2);
        session.setStepCount(6);
        session.setProgressMessage("init sign hash operation");
        if (progressSessionListener != null) {
            progressSessionListener.progressSessionWillStart(session);
            progressSessionListener.progressSessionStarted(session);
        }
        CardChannelManager cm = new CardChannelManager();
        try {
            cm.init(this, true, false);
            // Whether this call opened the transaction decides how the counter checks below
            // behave.
            boolean localTransaction = cm.isTransactionLocallyStarted();
            try {
                checkSignCounter(null, localTransaction);
            } catch (MaxSignatureCountReachedException e) {
                // The channel is allocated before the card reset, which needs a live channel.
                cm.allocate();
                resetCard(cm.getCardChannel());
                throw e;
            }
            ResultObject ro = signHashServerInt(_info, _hashValue, _pin, _hashAlgorithm, session, algorithmParameters);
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
            cm.destroy();
        }
    }

    /**
     * Selects the PIN's or key's directory first, then uses the superclass channel-level signHash
     * as the authenticate operation.
     */
    @Override
    protected GovCS.ResultObject authentify(final CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
        this.selectForPin(_info, _channel);
        return super.signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
    }

    @Override
    public final synchronized ResultObject signHash(
            final OCFCertificateInfo _info,
            byte[] _hashValue,
            char[] _pin, String _hashAlgorithm, final AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        // && binds tighter than ||, so the server path is taken when staple signing is enabled for
        // a staple-sign card, or when the server environment is active for a multi-sign card;
        // every other case uses the superclass.
        if (OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && this.isStapleSign() ||
                OCFProvider.Settings.getInstance().isServerEnvironmentActive() && this.isMultiSign()) {
            return this.signHashServer(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
        } else {
            return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
        }
    }

    /**
     * Signs on a fresh channel. It selects the directory when the channel state does not already
     * match, installs the security environment and signs. A 6982 status triggers a single
     * re-verify and retry. CardTerminalException and unexpected errors become result code 0, while
     * PIN and status exceptions propagate.
     */
    protected final ResultObject signHashServerInt(
            final OCFCertificateInfo _info,
            byte[] _hashValue, char[] _pin, String _hashAlgorithm, ProgressSession session, final AlgorithmParameters algorithmParameters)
            throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
            ResponseCodeException, PinInputCancelledException, PinInputTooShortException,
            PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        ResultObject ro = new ResultObject();
        final CardChannelManager cardChannelManager = new CardChannelManager();
        CardChannel channel = null;
        try {
            this.fireProgressEvent(session, "get connection to the device");
            channel = cardChannelManager.init(this);
            this.fireProgressEvent(session, "select application on card");
            // Skips the select when checkChannelState returns true for the channel and info,
            // saving a command on a warm channel.
            if(checkChannelState(channel, _info) == false){
                this.selectForPin(_info, channel);
            }
            /* now sign the hash */
            boolean loop = true;
            boolean reverified = false;
            this.fireProgressEvent(session, "install corresponding security environment");
            // An MSE failure returns at once with the card's status, before any signing attempt.
            ro = this.setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
            if (ro.getResultCode() != NO_ERROR) {// MSE failed
                LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                return ro;
            }
            while (loop) {
                this.fireProgressEvent(session, "sign the given hash value");
                ro = this.signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
                if (ro.getResultCode() == 0x6982 && !reverified) {// security status not satisfied => try to authenticate
                    reverified = true;
                    // After 6982 the channel state is reset, the file selected and the PIN
                    // verified, then the environment is installed again before the next attempt.
                    // This happens once; the loop ends at the next status, 6982 included, and a
                    // failed verify or MSE returns its code at once.
                    this.resetChannelState(channel);
                    try{
                        checkSignCounter(channel, false);
                    } catch (MaxSignatureCountReachedException e){
                        LOG.debug("maximum of signatures reached - never happens in server mode and method");
                    }
                    this.selectFile(channel, _info, false);
                    this.fireProgressEvent(session, "verify the corresponding password");
                    // The verify status overwrites the result code of the failed sign, so a failed
                    // verify returns its own status.
                    ro.setResultCode(this.verifyPassword(channel, _info, _pin));
                    if (ro.getResultCode() != NO_ERROR) {// verify failed
                        LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    this.fireProgressEvent(session, "install corresponding security environment");
                    ro = this.setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
                    if (ro.getResultCode() != NO_ERROR) {// MSE failed
                        LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    loop = true;
                } else {
                    this.fireProgressEvent(session, "operation finished!");
                    loop = false;
                }
            } // end while
            return ro;
        } catch (WrongPinException e){
            throw e;
        } catch (RetryCounterExpiredException e){
            throw e;
        } catch (NotYetInitializedException e){
            throw e;
        } catch (PinInputTooShortException e){
            throw e;
        } catch (PinInputTooLongException e){
            throw e;
        } catch (PinInputTimeoutException e){
            throw e;
        } catch (PinInputCancelledException e){
            throw e;
        } catch (OperationCancelledException e){
            throw e;
        }catch (ResponseCodeException e){
            throw e;
        } catch (CardTerminalException ex) {
            LOG.debug("", ex);
            // A terminal or unexpected failure returns the result with code 0, not an exception.
            ro.setResultCode(0);
            return ro;
        } catch (Throwable ex){
            LOG.debug("", ex);
            ro.setResultCode(0);
            return ro;
        } finally {
            // Runs on every exit: the channel is released, and when a listener exists the
            // remaining steps are advanced so it always sees a complete session.
            cardChannelManager.destroy();
            if (progressSessionListener != null) {
                while (session.getCurrentStep() != session.getStepCount()) {
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                this.progressSessionListener.progressSessionWillStop(session);
                this.progressSessionListener.progressSessionStopped(session);
            }
        }
    }

    /**
     * Maps a key name to the record number where its password record matched. Nothing in the class
     * removes entries, and lookups with a null key name never use or fill it.
     */
    private final Map<String, Integer> cacheKeyNameEFKEYDRecordNo = new LinkedHashMap<String, Integer>();

    /**
     * Selects the master file for a global password or the key's directory for a local one, then
     * searches the key-description file. The key name, when present, is the cache key.
     */
    protected ASN1 getPwdRecord(CardChannel cardChannel, OCFCertificateInfo info) throws CardTerminalException,
            ResponseCodeException {
        byte passwordType = getPasswordType(info.getPinID());
        if (passwordType == PWDTYPE_EFKEYD_GLOBAL) {
            selectMasterFile(cardChannel);
        } else {
            selectForPin(info, cardChannel);
        }
        return findEFKEYDRecord(cardChannel, new PwdRecordMatcher(info.getPinID()),
                info.getKey() != null ? info.getKey().getName() : null);
    }

    /**
     * Matches a password record by type and number derived from a PIN ID: 0x83 gives number 3 with
     * the local type 0x98, and 0x01 gives number 1 with the global type 0x88.
     */
    static class PwdRecordMatcher implements ASN1RecordMatcher {

        private final static Log matcherLog = LogFactory.getLog(PwdRecordMatcher.class);

        private final byte passwordNo;
        private final byte passwordType;

        public PwdRecordMatcher(byte pinID) {
            super();
            this.passwordNo = (byte) (pinID & 0x0F);
            this.passwordType = getPasswordType(pinID);
        }

        @Override
        public ASN1 match(byte[] asn1RecordData) {
            if (asn1RecordData == null || asn1RecordData.length == 0) {
                return null;
            }
            // The first byte must already equal the type tag. The record is then wrapped under tag
            // 0x30 so that getASN1Child can find the type-tagged child.
            if (asn1RecordData[0] == passwordType) {
                ASN1 asn1 = new ASN1((byte) 0x30, asn1RecordData);
                ASN1 asn1PwdNo = StarCOS35.getASN1Child(asn1, passwordType);
                if (asn1PwdNo != null) {
                    byte[] pwdNoValue = asn1PwdNo.getValue();
                    // The child's value must be exactly two bytes with the first equal to the
                    // password number; a two-byte value for another number is only logged.
                    if (pwdNoValue != null && pwdNoValue.length == 2 && pwdNoValue[0] == passwordNo) {
                        return asn1;
                    } else if (pwdNoValue != null && pwdNoValue.length == 2) {
                        matcherLog.debug("found record for another password: " + HexUtil.hexify(pwdNoValue[0]));
                    }
                }
            }
            return null;
        }
    }

    /**
     * Decides whether raw record bytes are the wanted record, returning the parsed record or null.
     */
    interface ASN1RecordMatcher {
        ASN1 match(byte[] asn1RecordData);
    }

    /**
     * Selects the key-description file, then reads records upward until the matcher accepts one or
     * a read fails. The first non-success status ends the search with null. With a cached number
     * the search starts there, so lower records are not read on that call.
     */
    protected ASN1 findEFKEYDRecord(CardChannel cardChannel, ASN1RecordMatcher matcher, String cacheKeyName)
            throws CardTerminalException, ResponseCodeException {
        selectFile(cardChannel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));
        // read all records from card
        boolean loop = true;
        int recordNo = 1;
        // Starting at the cached number usually finds the record with a single read.
        if(cacheKeyName != null && cacheKeyNameEFKEYDRecordNo.containsKey(cacheKeyName)){
            recordNo = cacheKeyNameEFKEYDRecordNo.get(cacheKeyName);
            LOG.debug("using cached record no: " + cacheKeyName + " -> " + recordNo);
        }
        ResponseAPDU readRecord = null;
        while (loop) {
            LOG.debug("read record: " + recordNo);
            try {
                readRecord = readRecord(cardChannel, recordNo);
            } catch (InvalidCardChannelException e) {
                // this must never never happen!
                return null;
            } catch (CardTerminalException e) {
                // this must never never happen!
                return null;
            }
            if (readRecord.sw() != NO_ERROR) {
                // no more data to read
                return null;
            } else {

                LOG.debug("dump record data:\n" + HexUtil.dump(readRecord.data()));
            }

            ASN1 select = matcher.match(readRecord.data());
            if (select != null) {
                if(cacheKeyName != null){
                    LOG.debug("caching record no: " + cacheKeyName + " -> " + recordNo);
                    // Records the position of the hit, so the next lookup for this key name starts
                    // at that record.
                    cacheKeyNameEFKEYDRecordNo.put(cacheKeyName, recordNo);
                }
                return select;
            }
            recordNo++;
        }
        return null;
    }

    /**
     * A zero high nibble means global: 0x01 gives 0x88, and 0x81 gives the local type 0x98.
     */
    protected static byte getPasswordType(byte pinID) {
        byte passwordType;
        if ((pinID & 0xF0) == 0) {
            passwordType = PWDTYPE_EFKEYD_GLOBAL;
        } else {
            passwordType = PWDTYPE_EFKEYD_LOCAL;
        }
        return passwordType;
    }

    /**
     * Walks the tag path one level at a time and returns null as soon as a step is missing; a null
     * path also gives null.
     */
    protected static ASN1 getASN1Child(ASN1 asn1, byte[][] dtags) {
        if (dtags != null) {
            ASN1 tmpAsn1 = asn1;
            for (byte[] dtag : dtags) {
                tmpAsn1 = StarCOS35.getASN1Child(tmpAsn1, dtag);
                if (tmpAsn1 == null) {
                    return null;
                }
            }
            return tmpAsn1;
        }
        return null;
    }

    /**
     * Wraps a one-byte tag so that it goes through the same single-child lookup.
     */
    protected static ASN1 getASN1Child(ASN1 asn1, byte dtag) {
        return StarCOS35.getASN1Child(asn1, new byte[]{dtag});
    }

    protected static ASN1 getASN1Child(ASN1 asn1, byte[] dtag) {
        if (asn1 == null) {
            return null;
        }
        try {
            ASN1[] tagChildren = asn1.getChildElementsByDTagBytes(dtag);
            LOG.debug("children count of tag "
                    + HexUtil.hexify(dtag)
                    + ": "
                    + (tagChildren == null ? "-" : String.valueOf(tagChildren.length)));
            // Only exactly one child counts: zero children or two or more give null, so duplicated
            // tags are treated as not found.
            if (tagChildren == null || tagChildren.length == 0 || tagChildren.length >= 2) {
                return null;
            }

            return tagChildren[0];
        } catch (IOException e) {
            // Parse errors are logged and reported as not found.
            LOG.debug("ASN.1 analyzation failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Offers PKCS#1 v1.5 and OAEP with SHA256 for cipher use, each carrying its card algorithm ID
     * for the MSE step. An exception is logged, and the algorithms added before it are kept.
     */
    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryption() {
        final List<UsageRelated.Usage> usageList = Arrays.asList(
                UsageRelated.Usage.CIPHER
        );
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

        OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
        try {

            listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>
                    ("OCF", usageList, "RSA/ECB/PKCS1Padding", "RSA/PKCS1",
                    new CardExecutionDecryptRSAParameterSpec(
                            "RSA/ECB/PKCS1Padding",
                            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                            finder.findURI("RSA/ECB/PKCS1Padding"), null, HexUtil.parse(ALGORITHM_ID_CIPHER_RSA_PKCS1_5)
                    ))
            );
            listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>
                    ("OCF", usageList, "RSA/ECB/OAEP", "RSA/ECB/OAEP",
                    new CardExecutionDecryptRSAParameterSpec(
                            "RSA/ECB/OAEP",
                            new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP,
                                    AlgorithmIdentifierHelper.createRSAOAEPByHashAlgorithm("SHA256")),
                            finder.findURI("RSA/ECB/OAEP"), null, HexUtil.parse(ALGORITHM_ID_CIPHER_RSA_OAEP)
                    ))
            );
        } catch (Exception e) {
            LOG.debug(e);
        }
        return createAlgorithmProvider(listKeyAlgorithms);
    }

    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignatureAndOrAuthentication(final List<UsageRelated.Usage> usageList) {
        return createDefaultAlgorithmProviderSignatureAndOrAuthentication(usageList, true);
    }

    /**
     * Adds the PSS variants first when pss is true, then the PKCS#1 v1.5 variants. All five PKCS#1
     * entries share one card algorithm ID, while each PSS entry has its own. An exception is
     * logged and the list built so far is still used.
     */
    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignatureAndOrAuthentication(final List<UsageRelated.Usage> usageList, boolean pss) {
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();
        try {
            if (pss) {
                listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
                        Arrays.asList("SHA256", "SHA512", "SHA224", "SHA384", "SHA1"),
                        Arrays.asList(false, false, false, false, false),
                        Arrays.asList(ALGORITHM_ID_SHA256_RSA_PSS, ALGORITHM_ID_SHA512_RSA_PSS, ALGORITHM_ID_SHA224_RSA_PSS, ALGORITHM_ID_SHA384_RSA_PSS, ALGORITHM_ID_SHA1_RSA_PSS),
                        usageList));
            }
            listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
                    Arrays.asList("SHA256", "SHA512", "SHA224", "SHA384", "SHA1"),
                    Arrays.asList(true, true, true, true, true),
                    Arrays.asList(ALGORITHM_ID_RSA_PKCS1_5, ALGORITHM_ID_RSA_PKCS1_5, ALGORITHM_ID_RSA_PKCS1_5, ALGORITHM_ID_RSA_PKCS1_5, ALGORITHM_ID_RSA_PKCS1_5),
                    usageList));
        } catch (Exception e) {
            LOG.debug(e);
        }
        return createAlgorithmProvider(listKeyAlgorithms);
    }

    /**
     * Authentication offers only PKCS#1 v1.5, with a separate card algorithm ID for each hash and
     * the same hash order as the signature list.
     */
    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderAuthentication() {
        final List<UsageRelated.Usage> usageList = Arrays.asList(UsageRelated.Usage.AUTHENTICATION
        );
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

        try {
            listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
                    Arrays.asList("SHA256", "SHA512", "SHA224", "SHA384", "SHA1"),
                    Arrays.asList(true, true, true, true, true),
                    Arrays.asList(
                            AUT_ALGORITHM_ID_SHA256_RSA_PKCS_1_5,
                            AUT_ALGORITHM_ID_SHA512_RSA_PKCS_1_5,
                            AUT_ALGORITHM_ID_SHA224_RSA_PKCS_1_5,
                            AUT_ALGORITHM_ID_SHA384_RSA_PKCS_1_5,
                            AUT_ALGORITHM_ID_SHA1_RSA_PKCS_1_5),
                    usageList));
        } catch (Exception e) {
            LOG.debug(e);
        }
        return createAlgorithmProvider(listKeyAlgorithms);
    }

    /**
     * Static, so it works on any instance passed in. It returns the image ID as lowercase hex, or
     * null on a failed status, empty data or any exception. The map is only used to add a label to
     * the debug log.
     */
    public static String getImageID(final StarCOS35 cs, final Map<String, String> mapImageID) {
        String imageID = null;
        final CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(cs);
            ResponseAPDU responseAPDU = channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse(
                    "A0CA9f6704")));
            final byte[] data = responseAPDU.data();
            if (responseAPDU.sw() == NO_ERROR && data != null && data.length > 0) {
                // Lowercasing keeps the ID in the same case as the map keys it is looked up with.
                imageID = HexUtil.hexify(data).toLowerCase();
                LOG.debug("Image-ID: " + imageID + (mapImageID != null && !mapImageID.isEmpty() ?
                        " (" + mapImageID.get(imageID) + ")" : ""
                ));
            }
        } catch (Exception e) {
            imageID = null;
        } finally {
            // The master file is selected again before release so that later commands start from
            // the root; a failure there is ignored.
            if (cardChannelManager.getCardChannel() != null) {
                try {
                    cs.selectMasterFile(cardChannelManager.getCardChannel());
                } catch (Exception e) {

                }
                cardChannelManager.destroy();
            }
        }
        return imageID;
    }

    /**
     * Acts only for the BNOTK3_BEA_STAPLE card type; for any other type nothing is sent and the
     * superclass is not called.
     */
    @Override
    protected void resetAuthentication(final CardChannel channel) {
        if (this.cardType == Card.CardTypeEnum.BNOTK3_BEA_STAPLE) {
            try {
                CommandAPDU cmd = new CommandAPDU(HexUtil.parse("00 22 f3 01"));
                LOG.debug("CARDOS50 RESET CMD : " + HexString.hexify(cmd.getBytes(), false));
                ResponseAPDU res = channel.sendCommandAPDU(cmd);
                if (res == null) {
                    // A missing response and any other failure are wrapped in a RuntimeException,
                    // so callers see an unchecked error.
                    throw new ResponseCodeException(super.resources.getString("no_response"));
                }
                LOG.debug("CARDOS50 RESET RES : " + HexString.hexify(res.getBytes(), false));
                // The superclass reset runs only after the card has answered the environment
                // command.
                super.resetAuthentication(channel);//finish the super implementation
            } catch (Exception e) {
                throw new RuntimeException("reset failed: "+e.getMessage(), e);
            }
        }
    }
}
