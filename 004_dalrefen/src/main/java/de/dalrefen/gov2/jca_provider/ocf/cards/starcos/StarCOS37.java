/*
 * Drives StarCOS 3.7 smart cards for a card-backed security provider. It recognises the card by
 * its historical bytes, reads PIN state and retry counters, and builds the MANAGE SECURITY
 * ENVIRONMENT, decrypt and authenticate APDUs; the inherited base class supplies the rest of the
 * card protocol. Signing goes either to the inherited path or, when the staple or multi-sign
 * server settings apply, to signHashServer. signHashServer checks the sign counter and runs
 * signHashServerInt, which installs the security environment, signs, and on status 0x6982 verifies
 * the password once and retries. Password records are looked up in EF.KEYD through
 * PwdRecordMatcher, and record numbers are cached per key name in instance state. Static helpers
 * assemble the RSA and EC algorithm providers whose card algorithm IDs createMSECommand later
 * writes into the security environment.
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
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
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
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GDCardHelper;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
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
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Abstract implementation for StarCOS 3.7 cards.
 * 
 */
public abstract class StarCOS37 extends GovCS implements HPCHBAG2Card
{

    /**
     * APDUs kept as space-separated hex strings; getImageID shows the pattern of turning one into
     * a CommandAPDU with HexUtil.parse and sending it unchanged.
     */
    protected static final String HEX_CMD_GET_PROTOCOL_DATA_CHIP =
            "a0 ca 9f 6b 08";

    protected static final String HEX_CMD_GET_PROTOCOL_DATA_OS_VERSION =
            "a0 ca 9f 6a 05";

    /**
     * Sent by getImageID; only a 9000 status with non-empty data yields an image ID.
     */
    protected static final String HEX_CMD_READ_IMAGE_ID = "a0 ca 9f 67 04";
    
    // valid signature algorithms
    public static final Map<String, String> MAP_SIG_ALGORITHM_PKCS1V15;
    public static final Map<String, String> MAP_SIG_ALGORITHM_PKCS1PSS;
    public static final Map<String, String> MAP_SIG_ALGORITHM_DINSIG;

    /**
     * Holds a single entry, and its key ends with ALGORITHM_ID_SHA256_ECDSA, the card ID that the
     * EC algorithm provider uses.
     */
    public static final Map<String, String> MAP_SIG_ALGORITHM_ECDSA;

    // valid authentication algorithms
    public static final Map<String, String> MAP_AUT_ALGORITHM;

    /**
     * Each map is filled in a LinkedHashMap and wrapped unmodifiable, so callers cannot change the
     * tables. Iteration follows insertion order, which for the RSA maps is SHA1, RIPEMD160,
     * SHA224, SHA384, SHA512, SHA256. Keys are lowercase hex strings, so a lookup only hits when
     * spelled the same way.
     */
    static
    {
        // algorithm tags for signatures with PKCS#1 v1.5 padding mapped to
        // digest type
        Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put("b6058903132310", "SHA1");
        tmp.put("b6058903132320", "RIPEMD160");
        tmp.put("b6058903132360", "SHA224");
        tmp.put("b6058903132340", "SHA384");
        tmp.put("b6058903132350", "SHA512");
        tmp.put("b6058903132330", "SHA256");
        MAP_SIG_ALGORITHM_PKCS1V15 = Collections.unmodifiableMap(tmp);

        // algorithm tags for signatures with PKCS#1 PSS padding mapped to
        // digest type
        tmp = new LinkedHashMap<String, String>();
        // The last six hex digits of each PSS key equal the matching ALGORITHM_ID_*_RSA_PSS
        // constant; the SHA256 key, for instance, ends in 133330. The two sets of values must be
        // kept in step.
        tmp.put("b6058903133310", "SHA1");
        tmp.put("b6058903133320", "RIPEMD160");
        tmp.put("b6058903133360", "SHA224");
        tmp.put("b6058903133340", "SHA384");
        tmp.put("b6058903133350", "SHA512");
        tmp.put("b6058903133330", "SHA256");
        MAP_SIG_ALGORITHM_PKCS1PSS = Collections.unmodifiableMap(tmp);

        // algorithm tags for signatures in DINSIG format mapped to digest
        // type
        tmp = new LinkedHashMap<String, String>();
        tmp.put("b6058903131310", "SHA1");
        tmp.put("b6058903131320", "RIPEMD160");
        tmp.put("b6058903131360", "SHA224");
        tmp.put("b6058903131340", "SHA384");
        tmp.put("b6058903131350", "SHA512");
        tmp.put("b6058903131330", "SHA256");
        MAP_SIG_ALGORITHM_DINSIG = Collections.unmodifiableMap(tmp);

        // algorithm tags for authentication mapped to digest type
        tmp = new LinkedHashMap<String, String>();
        // Likewise each authentication key ends with the matching AUT_ALGORITHM_ID_* value, for
        // instance 235330 for SHA256.
        tmp.put("a4058903235310", "SHA1");
        tmp.put("a4058903235320", "RIPEMD160");
        tmp.put("a4058903235360", "SHA224");
        tmp.put("a4058903235340", "SHA384");
        tmp.put("a4058903235350", "SHA512");
        tmp.put("a4058903235330", "SHA256");
        MAP_AUT_ALGORITHM = Collections.unmodifiableMap(tmp);

        tmp = new LinkedHashMap<String, String>();
        tmp.put("b6058903234153", "SHA256");
        MAP_SIG_ALGORITHM_ECDSA = Collections.unmodifiableMap(tmp);
    }

    /**
     * Classifies key records by their first byte alone; null or empty input is never reported as
     * an asymmetric key.
     */
    public static final GDCardHelper.AsymmetricKeyIdentifier ASYMMETRIC_KEY_IDENTIFIER =
            new GDCardHelper.AsymmetricKeyIdentifier()
            {
                @Override
                public boolean isAsymmetricKey(byte[] recordBytes)
                {
                    if (recordBytes == null || recordBytes.length == 0)
                    {
                        return false;
                    }

                    // The byte is sign-extended, and ~0x7B keeps bits 0x84 plus all upper bits. So
                    // this holds exactly when the first byte has both 0x80 and 0x04 set, whatever
                    // its other bits are. 0x84, 0x8C and 0xFF match; 0x80 and 0x04 do not.
                    return (recordBytes[0] & ~0x7B) == (byte) 0x84;
                }
            };

    /**
     * Tag paths in the shape getASN1Child(ASN1, byte[][]) walks, one tag per level, and each level
     * needs exactly one matching child. SSEC_CONTENT_PATH is SSEC_PATH without its first step.
     */
    protected static final byte[][] SSEC_PATH = new byte[][] { { 0x7B },
            { (byte) 0xA4 }, { (byte) 0x9F, 0x22 } };

    protected static final byte[][] SSEC_CONTENT_PATH = new byte[][] {
            { (byte) 0xA4 }, { (byte) 0x9F, 0x22 } };

    /**
     * Tag of the life-cycle element inside a password record. isKeyInitialized compares only the
     * low nibble of its one-byte value with PWD_LIFECYLE_VALUE_ACTIVATED, so 0x05 and 0x25 both
     * count as activated while 0x03 does not.
     */
    public static final byte PWD_LIFECYCLE_TAG = (byte) 0x8A;
    
    public static final int PWD_LIFECYLE_VALUE_ACTIVATED = 5;

    /**
     * getPasswordType returns one of these two bytes. PwdRecordMatcher expects that byte both as
     * the record's first byte and as the tag of the child carrying the password number.
     */
    public static final byte PWDTYPE_EFKEYD_LOCAL = (byte) 0x98;

    public static final byte PWDTYPE_EFKEYD_GLOBAL = (byte) 0x88;

    public static final byte KEYTYPE_EFKEYD_LOCAL = (byte) 0x98;

    public static final byte KEYTYPE_EFKEYD_GLOBAL = (byte) 0x88;

    /**
     * File ID of EF.KEYD, which findEFKEYDRecord selects as a child of the current directory, so
     * the right directory or master file must already be selected.
     */
    public static final String FID_EFKEYD = "0013";

    /**
     * Card algorithm references as hex strings. HexUtil.parse turns them into raw bytes before
     * they are written after tag 0x89 in the MSE data; "1131", for instance, becomes the two bytes
     * 11 31.
     */
    public static final String ALGORITHM_ID_CIPHER_RSA = "1130";

    public static final String ALGORITHM_ID_CIPHER_RSA_PKCS1_5 = "1131";
    
    public static final String ALGORITHM_ID_CIPHER_RSA_OAEP = "1132";

    public static final String ALGORITHM_ID_RSA_PKCS1_5 = "1323";

    /**
     * The SHA256 value parses to the bytes {0x13, 0x33, 0x30}, the same default that
     * createMSECommand uses for signing when no signature spec can be read.
     */
    public static final String ALGORITHM_ID_SHA256_RSA_PSS = "133330";
    
    public static final String ALGORITHM_ID_SHA224_RSA_PSS = "133360";
    
    public static final String ALGORITHM_ID_SHA384_RSA_PSS = "133340";
    
    public static final String ALGORITHM_ID_SHA512_RSA_PSS = "133350";
    
    public static final String ALGORITHM_ID_SHA1_RSA_PSS = "133310";
 
    /**
     * Used in parallel order with their hash names by
     * createDefaultAlgorithmProviderAuthentication.
     */
    public static final String AUT_ALGORITHM_ID_RSA_PKCS1_5 = "2353";
    
    public static final String AUT_ALGORITHM_ID_SHA256_RSA_PKCS_1_5 = "235330";
    
    public static final String AUT_ALGORITHM_ID_SHA224_RSA_PKCS_1_5 = "235360";
    
    public static final String AUT_ALGORITHM_ID_SHA384_RSA_PKCS_1_5 = "235340";
    
    public static final String AUT_ALGORITHM_ID_SHA512_RSA_PKCS_1_5 = "235350";
    
    public static final String AUT_ALGORITHM_ID_SHA1_RSA_PKCS_1_5 = "235310";

    public static final String ALGORITHM_ID_SHA256_ECDSA = "234153";

    private static final Log LOG = LogFactory.getLog(StarCOS37.class);

    /**
     * Candidate historical-byte strings in hex. historicalsEquals picks the matching entry, and
     * getHistoricals parses the chosen one.
     */
    private final String[] historicals;

    @Override
    public int getMaxPINLength(OCFCertificateInfo info)
    {
        // A null info offers no PIN data to consult, so a fixed maximum of 6 is returned;
        // otherwise the inherited rule applies.
        if (info == null)
        {
            return 6;
        }

        return super.getMaxPINLength(info);
    }

    /**
     * Index into historicals of the entry last matched by historicalsEquals. It is 0 until a match
     * is made and -1 after a comparison that found nothing.
     */
    protected int historicalsIndex = 0;

    /**
     * The type of the card. See {@link Card.CardTypeEnum}.
     */
    protected Card.CardTypeEnum cardType;

    public Card.CardTypeEnum getCardType()
    {
        return cardType;
    }

    /**
     * Gets result code information about the current state of the verification
     * request (pin)
     * 
     * @param cardChannel
     *            connection to the card
     * @param info
     *            information about the certificate
     * 
     * @return the response APDU
     * @throws ResponseCodeException
     *             if response is invalid
     * @throws CardTerminalException
     *             if communication fails
     */
    protected final ResponseAPDU getPinState(CardChannel cardChannel,
            OCFCertificateInfo info) throws ResponseCodeException,
            CardTerminalException
    {
        selectForPin(info, cardChannel);

        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
        byte cb[] = cmd.getBytes();
        // Replaces the class byte of the standard retry-counter command with 0x80 and rebuilds the
        // command from the changed bytes; getRetryCount sends the same command without this
        // change.
        cb[0] = (byte)0x80;
        cmd = new CommandAPDU(cb);
        
        LOG.debug("PS CMD : " +
                  HexString.hexify(cmd.getBuffer(), false));

        // The raw status word is returned without evaluation; isKeyInitialized interprets it.
        ResponseAPDU res = sendCommandAPDU(cardChannel, cmd);
        if (res == null)
        {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        LOG.debug("PS RESULT : " +
                  HexString.hexify(res.getBuffer(), false));
        return res;
    }

    /**
     * Overriding this changes how getPinState, getRetryCount, selectMasterFile and
     * verifyPasswordReaderClass1 send commands. decrypt, reset, getImageID and resetAuthentication
     * bypass it and call the channel directly.
     */
    protected ResponseAPDU sendCommandAPDU(CardChannel cardChannel,
            CommandAPDU cmd) throws InvalidCardChannelException,
            CardTerminalException
    {
        return cardChannel.sendCommandAPDU(cmd);
    }

    protected final void selectForPin(OCFCertificateInfo _info,
            CardChannel cardChannel) throws ResponseCodeException,
            CardTerminalException
    {
        // PIN ID 0x81 takes its directory from the PIN's parent application. Every other ID takes
        // it from the key's parent application, so for those IDs the key entry must be set.
        if (_info.getPinID() == (byte) 0x81)
        {
            selectSubDirectory(cardChannel, _info.getPin()
                    .getParentApplication().getFileEntry().getDirectory());
        }
        else
        {
            selectSubDirectory(cardChannel, _info.getKey()
                    .getParentApplication().getFileEntry().getDirectory());
        }
    }

    /**
     * Creates a new instance of {@link StarCOS37}.
     * 
     * @param cardType
     *            The type of the new card instance. See {@link Card.CardTypeEnum}.
     * @param historicals
     *            identifiers of the card (historical bytes)
     */
    public StarCOS37(Card.CardTypeEnum cardType, String[] historicals)
    {
        // The array is stored by reference, not copied, so later changes made by the caller show
        // through.
        this.historicals = historicals;
        // A null card type falls back to UNKNOWN_STARCOS35, so getCardType never returns null.
        this.cardType =
                cardType == null ? Card.CardTypeEnum.UNKNOWN_STARCOS35
                        : cardType;
    }

    @Override
    protected byte[] getHistoricals()
    {
        // Parses the entry chosen by historicalsEquals; with the initial index 0, the first
        // candidate is used until a match selects another.
        return HexUtil.parse(historicals[historicalsIndex]);
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals)
    {
        // A null argument counts as a match and leaves historicalsIndex untouched.
        if (_historicals == null)
        {
            return true;
        }

        // Reset first, so a search that finds nothing leaves -1 and the method returns false.
        historicalsIndex = -1;
        for (int i = 0; i < historicals.length; ++i)
        {
            // This local variable shadows the field: it holds the parsed bytes of candidate i,
            // while this.historicals still names the string array.
            byte[] historicals = HexUtil.parse(this.historicals[i]);

            if (historicals.length == _historicals.length)
            {
                boolean diff = false;

                // Only candidates of equal length get this far, and the comparison stops at the
                // first differing byte. The first full match wins, so if candidates 0 and 2 both
                // match, index 0 is kept.
                for (int j = 0; j < _historicals.length && !diff; ++j)
                {
                    diff = historicals[j] != _historicals[j];
                }

                if (!diff)
                {
                    historicalsIndex = i;
                    break;
                }
            }
        }

        return historicalsIndex >= 0 && historicalsIndex < historicals.length;
    }

    @Override
    protected final OCFCertificateInfo[] createCertificateInfos()
    {
        // No certificate infos are built here; the returned array is always empty.
        return new OCFCertificateInfo[0];
    }

    @Override
    protected final String getOSName()
    {

        return "StarCOS 3.7";
    }

    @Override
    protected final int getMaximumChunkSize()
    {
        // Chunk size of 240 bytes reported to the base class.
        return 240;
    }

    @Override
    protected final boolean usesASN1HeaderWithSignHash()
    {
        return false;
    }

    /**
     * Leaves the result object unchanged; no padding byte is adjusted for this card.
     */
    @Override
    protected final void adjustForPaddingByte(ResultObject _ro)
    {
    }

    @Override
    protected final synchronized boolean
            isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info)
                                                                            throws ResponseCodeException,
                                                                            CardTerminalException,
                                                                            InvalidCardChannelException
    {
        // getPinState selects the PIN's or key's directory and returns the retry-counter status,
        // which settles most cases without reading the password record.
        ResponseAPDU res = getPinState(_channel, _info);

        int errorCode = res.sw();
        if (errorCode == STARCOS_TRANSPORT_PIN_STATE)
        {
            // error 0x62c5 means deactivated
            return false;
        }

        // Matches any status word whose bits include all of 0x63C0, such as 0x63C3 or 0x63C0. 9000
        // does not match, because 0x9000 & 0x63C0 is 0.
        if ((0x63C0 & errorCode) == 0x63c0 && (0x63C0 & errorCode) > 0)
        {
            // The pin exists.
            return true;
        }

        // The early returns above happen before this try, so the finally block runs only on the
        // record-reading path, the one that may select the master file.
        try
        {
            // A null here means the record was not found or could not be read. Several outcomes
            // below default to true, so only a valid one-byte life cycle whose low nibble is not 5
            // reports the key as uninitialized.
            ASN1 passwordRecord = getPwdRecord(_channel, _info);
            if (passwordRecord == null)
            {
                // password record not found - assume activated
                return true;
            }

            ASN1 lifeCycle =
                    getASN1Child(passwordRecord, PWD_LIFECYCLE_TAG);
            if (lifeCycle == null)
            {
                // activation information not found inside record - assume
                // activated
                return true;
            }

            byte[] lifeCycleValue = lifeCycle.getValue();
            LOG.debug("lifeCycle: " + HexUtil.hexify(lifeCycleValue));
            if (lifeCycleValue == null || lifeCycleValue.length != 1)
            {
                // password life cycle is invalid - assume activated
                return true;
            }

            // check life cycle
            return (lifeCycleValue[0] & 0x0F) == PWD_LIFECYLE_VALUE_ACTIVATED;
        }
        finally
        {
            // A high nibble of 0 marks a global password, for which getPwdRecord selected the
            // master file, so the directory is selected again. PIN ID 0x01, for example, triggers
            // this; 0x81 does not.
            if ((_info.getPinID() & 0xF0) == 0)
            {
                // global password: the master file was selected, so select the
                // directory again
                selectSubDirectory(_channel, _info.getDirectory());
            }
        }
    }

    @Override
    protected final int getRetryCount(CardChannel _channel,
            OCFCertificateInfo _info)
            throws RetryCounterExpiredException, NotYetInitializedException,
            InvalidCardChannelException, CardTerminalException,
            ResponseCodeException
    {
        String pinName = getPinNameForInfo(_info);
        // An uninitialized password is reported with status 0x6985 before any retry-counter query.
        // The call here is the one-argument isKeyInitialized, not the channel overload above.
        if (!isKeyInitialized(_info))
        {
            throw new NotYetInitializedException(pinName,
                    0x6985,
                    "password not initialized");
        }

        // Unlike getPinState, this sends the standard command without changing the class byte and
        // without selecting a directory first.
        CommandAPDU cmd =
                APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        
        LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if (res == null)
        {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));

        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // Only results outside 63Cx are logged with a message; 63Cx statuses are handled as
        // counters below.
        if ((res.sw() & 0xFFF0) != 0x63C0)
        {
            LOG.debug("RC RESULT : " + message);
        }

        int errorCode = res.sw();
        if (errorCode == PASSWORD_COUNTER_EXPIRED)
        {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        }

        // A 9000 status, like any status not covered below, leads to -1 rather than a counter
        // value.
        if (errorCode == NO_ERROR)
        {
            // everything is fine
        }
        else if ((errorCode & 0xFFF0) == 0x63C0)
        {
            // The low nibble is the number of remaining tries: 0x63C2 gives 2, while 0x63C0 gives
            // 0 and is reported as expired.
            int retryCounter = (errorCode - 0x63C0);
            if (retryCounter == 0)
            {
                throw new RetryCounterExpiredException(pinName,
                        errorCode,
                        message);
            }

            return retryCounter;
        }

        return -1;
    }

    @Override
    protected CommandAPDU
            createMSECommand(CardChannel _channel, OCFCertificateInfo _info,
                    int _type, String _hashAlgorithm,
                    AlgorithmParameters algorithmParameters)
                                                            throws
                                                            InvalidCardChannelException,
                                                            CardTerminalException,
                                                            ResponseCodeException
    {
        // Types 0 and 2 share the signing layout and type 1 builds the decryption layout; any
        // other type yields null.
        switch (_type)
        {
        case 0:
        case 2:
            try
            {
            	ByteArrayOutputStream data = new ByteArrayOutputStream();
            	// Data layout: 0x84, one length byte and the key ID, then optionally 0x89, one
            	// length byte and the algorithm reference. write(int) keeps only the low 8 bits,
            	// so a length above 255 cannot be represented.
            	data.write(0x84); //TAG Private key file id
            	// key file id
            	data.write(_info.getKeyID().getID().length);
            	data.write(_info.getKeyID().getID());

            	// Default reference, equal to the bytes of ALGORITHM_ID_SHA256_RSA_PSS. It is used
            	// only when parameters are given but yield no
            	// CardExecutionSignAuthenticateParameterSpec.
            	byte[] algorithm = {0x13, 0x33, 0x30};

                // Without parameters no 0x89 element is written at all, and the MSE data names
                // only the key.
                if (algorithmParameters != null)
                {
                    try
                    {
                        // AlgorithmParameters.getParameterSpec throws
                        // InvalidParameterSpecException when the parameters cannot supply this
                        // spec class; the exception is logged and the default reference stays.
                        CardExecutionSignAuthenticateParameterSpec parameterSpec =
                                algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                        algorithm = parameterSpec.getAlgorithmID();
                    }
                    catch (InvalidParameterSpecException e)
                    {
                        LOG.debug(e);
                    }

                    // For a one-byte key ID 0x02 and a spec whose algorithm ID is 23 41 53, the
                    // data becomes 84 01 02 89 03 23 41 53.
                    data.write(0x89); //TAG algorithm ref
                    data.write(algorithm.length);
                    data.write(algorithm);

                }
            	
            	
            	return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                        MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                        data.toByteArray());
            }
            catch (IOException ex)
            {
                // ByteArrayOutputStream does not fail on writes, but write(byte[]) declares
                // IOException, which is mapped to a 0x6A86 response exception.
                LOG.debug(ex);
                throw new ResponseCodeException(
                        0x6A86,
                        "MSE failed");
            }
        case 1:
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(0x84); //TAG Private key file id
                // key file id
                data.write(_info.getKeyID().getID().length);
                data.write(_info.getKeyID().getID());

                // Decryption always writes an algorithm element and falls back to 11 31 without a
                // usable decrypt spec, so for key ID 0x02 the data is 84 01 02 89 02 11 31.
                byte[] algorithm = HexUtil.parse(ALGORITHM_ID_CIPHER_RSA_PKCS1_5);

                if (algorithmParameters != null) {
                    try {
                        CardExecutionDecryptRSAParameterSpec parameterSpec =
                                algorithmParameters.getParameterSpec(CardExecutionDecryptRSAParameterSpec.class);
                        algorithm = parameterSpec.getAlgorithmID();
                    } catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
                    }
                }

                data.write(0x89); //TAG algorithm ref
                data.write(algorithm.length);
                data.write(algorithm);

                // Uses the same P1 constant as signing but MSE_P2_ENCRYPTION_OPERATION for P2.
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                        MSE_P2_ENCRYPTION_OPERATION,
                        data.toByteArray());
            } catch (IOException ex) {
                LOG.debug(ex);
                throw new ResponseCodeException(
                        0x6A86,
                        "MSE failed");
            }
        default:
            return null;
        }
    }

    /**
     * Creates the decrypt command: one padding indicator byte followed by the
     * cryptogram.
     */
    @Override
    protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes,
            byte _paddingIndicator,
            AlgorithmParameters algorithmParameters)
    {
        // The command is an extended-length APDU: 00 2A 80 86, a zero byte, a two-byte Lc (01 01
        // for a 256-byte cryptogram), the padding indicator, the cryptogram, and a two-byte Le of
        // 256 (01 00). The buffer is sized to the cryptogram.
        int blockSize = _encryptedBytes.length + 1;

        // Seven header bytes, the indicator and cryptogram, and two Le bytes fill the array
        // exactly, so the 0xFF fill is overwritten everywhere. For a 128-byte cryptogram,
        // blockSize is 129 (Lc 00 81) and the array holds 139 bytes.
        byte[] store = new byte[7 + blockSize + 2];
        Arrays.fill(store, (byte) 0xFF);

        int i = 0;
        store[i++] = 0;
        store[i++] = 0x2A;
        store[i++] = (byte) 0x80;
        store[i++] = (byte) 0x86;
        store[i++] = 0;
        store[i++] = (byte) ((blockSize >> 8) & 0xFF);
        store[i++] = (byte) (blockSize >> 0 & 0xFF);
        store[i++] = _paddingIndicator;
        System.arraycopy(_encryptedBytes, 0, store, i, _encryptedBytes.length);
        i += _encryptedBytes.length;

        // The expected length stays 256 whatever the cryptogram length.
        int resultLength = 256;

        store[i++] = (byte) ((resultLength >> 8) & 0xFF);
        store[i++] = (byte) (resultLength >> 0 & 0xFF);

        return new CommandAPDU(store);
    }

    /**
     * Get the Padding Indicator Byte.
     * 
     * @return Padding indicator byte
     */
    @Override
    protected byte getPaddingIndicator()
    {
        // encodeCipherData prepends this byte to RSA cryptograms in decrypt; the method is not
        // final, so subclasses may override it.
        return 0x00;
    }

    @Override
    protected final ResultObject decrypt(CardChannel channel,
            OCFCertificateInfo info, byte[] encryptedBytes,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            ResponseCodeException, CardTerminalException,
            ResponseCodeException
    {
        // The key type comes from the certificate's public key algorithm. It decides both whether
        // the indicator byte is sent and whether the result is stripped of PKCS#1 padding.
        boolean ec =
                isECKey(info.getX509Certificate()
                        .getPublicKey()
                        .getAlgorithm());

        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        // Builds the same extended-length layout as createDecryptCommand, but from
        // encodeCipherData's output, so EC keys get no indicator byte. A 256-byte RSA cryptogram
        // gives 257 data bytes, Lc 01 01, and a 266-byte APDU ending in 01 00.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream())
        {
            os.write(0x00);
            os.write(0x2A);
            os.write(0x80);
            os.write(0x86);

            // data
            byte[] cryptogram = encodeCipherData(ec, encryptedBytes);

            int len = cryptogram.length;
            os.write(0x00);
            os.write((byte) ((len >> 8) & 0xFF));
            os.write((byte) (len >> 0 & 0xFF));
            os.write(cryptogram);

            // expected response length
            os.write(0x01);
            os.write(0x00);

            cmd = new CommandAPDU(os.toByteArray());
        }
        catch (IOException e)
        {
            // Stream errors are mapped to status 0x6700, the same code encodeCipherData uses for
            // an empty cryptogram.
            throw new ResponseCodeException(0x6700,
                    APDUCommands.getLocalizedErrorMessage(0x6700),
                    e);
        }

        LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = channel.sendCommandAPDU(cmd);
        // The slot reset runs right after the response arrives and before the response is checked.
        // It applies only to readers whose name contains one of the two substrings and only to
        // PCSCCardTerminal instances. A failed reset is merely logged, and the response is still
        // processed.
        if (ctReference.getName().toLowerCase().contains("omnikey") ||
            ctReference.getName().toLowerCase().contains("xx44")) {
            // workaround for these readers: reset the slot after the
            // decrypt command
            if (PCSCCardTerminal.class.isInstance(ctReference))
            try
            {
                ((PCSCCardTerminal)ctReference).resetSlot(0);
            }
            catch (CardTerminalException e)
            {
                LOG.debug("reset of slot failed: " + e.getMessage());
            }
        }
        if (res == null)
        {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(),
                false));

        // Any status other than 9000 becomes an exception carrying the card's status, so the
        // result object below always holds 9000.
        if (res.sw() != NO_ERROR)
        {
            throw new ResponseCodeException(res.sw(),
                    APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }

        ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());

        byte[] b = (byte[]) ro.getResultData();

        // do PKCS#1 PKCS1_v1_5 (RFC3447) padding check
        if (ec == false && b != null && b.length >= 3)
        {
            ro = handleRSAPKCS15(ro, b);
        }

        return ro;
    }

    private ResultObject handleRSAPKCS15(ResultObject ro, byte[] b) throws ResponseCodeException
    {
        // RSA PKCS1_v1_5/BT decoding
        if (b[0] == 0x00 && b[1] == 0x02)
        {
            int i = 2;
            int count = b.length;

            do
            {
                if (b[i] == (byte) 0)
                {
                    break;
                }

                i++;
            }
            while (i < count);
            // Running off the end without a zero byte means there is no separator, which is an
            // error rather than unpadded data.
            if (i >= count)
            {
                throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
            }

            // now we should be at first padding end
            byte[] bb = new byte[b.length - i - 1];
            // Copies everything after the separator; a separator in the last position gives an
            // empty result.
            System.arraycopy(b, i + 1, bb, 0, bb.length);
            ro.setResultData(bb);
            return ro;
        }

        // current key is seen to be unpadded
        return ro;
    }

    /**
     * Any other name, including null, is treated as RSA by the callers.
     */
    protected boolean isECKey(String keyAlgorithm)
    {
        return "EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm);
    }

    /**
     * Prepare the cipher data depending on the kind of cipher algorithm. For
     * example we must adjust the padding for RSA algorithms.
     * 
     * @param isEC
     *            whether the key is an EC key
     * @param encryptedBytes
     *            the encrypted bytes
     * @return bytes for the cryptogram
     * @throws ResponseCodeException
     *             if the cryptogram is empty
     */
    private byte[] encodeCipherData(boolean isEC, byte[] encryptedBytes)
            throws ResponseCodeException
    {
        byte[] result = null;

        // EC cryptograms are passed to the card as they are, without copying the array.
        if (isEC)
        {
            result = encryptedBytes;
        }
        else
        {
            // the padding indicator shall not be included for ECDH cipher
            result = new byte[encryptedBytes.length + 1];
            result[0] = getPaddingIndicator();
            System.arraycopy(encryptedBytes, 0, result, 1, encryptedBytes.length);
        }

        // Only the EC path can reach this with null or empty data, since the RSA path always holds
        // the indicator byte; an empty EC cryptogram gives status 0x6700.
        if (result == null || result.length == 0)
        {
            throw new ResponseCodeException(0x6700,
                    APDUCommands.getLocalizedErrorMessage(0x6700));
        }

        return result;
    }

    @Override
    protected CommandAPDU createAuthentifyCommand(byte[] _hashValue,
            AlgorithmParameters algorithmParameters)
    {
    	// perform security operation command
        byte[] store = new byte[6 + _hashValue.length];
        // The layout is 00 2A 86 80, a one-byte Lc, the hash and a zero Le. A 32-byte SHA-256 hash
        // gives Lc 0x20 and a 38-byte APDU; Lc is a single byte, so hashes over 255 bytes cannot
        // be expressed.
        store[0] = 0x00;
        store[1] = (byte) 0x2A;
        store[2] = (byte) 0x86;
        store[3] = (byte) 0x80;
        
        // Lc: number of bytes transmitted
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        store[store.length - 1] = (byte) 0x00; // last byte is Le -> bytes expected back
        return new CommandAPDU(store);
    }


    @Override
    public final synchronized void reset()
    {

        // With no card present nothing is restored and no channel is opened.
        if( !super.isCardPresent())
        {
            return;
        }

        // The manager owns the channel for this call only and is destroyed in the finally block,
        // even when sending fails.
        CardChannelManager cardChannelManager = new CardChannelManager();
        try
        {
            // restore the security environment and clear the channel state
            CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01")));
            // Cleared after the command is sent, so state set earlier through setChannelState does
            // not outlive the reset; an exception while sending skips the clearing.
            channel.setState(null);
        }
        catch (Exception e)
        {
            // ignore silently
            LOG.debug("reset failed: " + e.getMessage());
        }
        finally
        {
            cardChannelManager.destroy();
        }
    }

    /**
     * Signs the given hash on smart card in server mode.
     * 
     * @param _info
     *            information about the certificate
     * @param _hashValue
     *            the hash value to sign
     * @param _pin
     *            the corresponding PIN
     * @param _hashAlgorithm
     *            hash algorithm identifier
     * @return a result object containing the signed hash value
     * @throws WrongPinException
     *             if the pin was wrong
     * @throws RetryCounterExpiredException
     *             if the retry counter is expired
     * @throws NotYetInitializedException
     *             if the password is not yet initialized
     * @throws ResponseCodeException
     *             if a given parameter is not acceptable
     * @throws CardTerminalException
     *             if communication fails
     * @throws OperationCancelledException
     *             if signing was cancelled
     */
    private final synchronized GovCS.ResultObject signHashServer(OCFCertificateInfo _info,
            byte[] _hashValue, char[] _pin, String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException,
            WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException,
            CardTerminalException, OperationCancelledException
    {
        // check algorithm
        if (getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0)
        {
            // The algorithm check runs before any card access or progress event, and an
            // unsupported name fails with result code 0xFFFF.
            throw new ResponseCodeException(0xFFFF, "hash algorithm not supported by card: " +
                    _hashAlgorithm, new NoSuchAlgorithmException("OperationCancelledException"));
        }

        // The step count of 6 is set before listeners are notified, and signHashServerInt fills in
        // any steps not reached by the end.
        ProgressSession session =
                new ProgressSession(2);

        // set progress count
        session.setStepCount(6);

        // set progress message
        session.setProgressMessage("init sign hash operation");

        // fire event that the sign process will start now
        if (progressSessionListener != null)
        {
            progressSessionListener.progressSessionWillStart(session);
            progressSessionListener.progressSessionStarted(session);
        }

        CardChannelManager cm = new CardChannelManager();
        try
        {
            // isTransactionLocallyStarted tells whether this manager began the transaction, and
            // that flag is passed to both sign-counter calls.
            cm.init(this, true, false);
            boolean localTransaction = cm.isTransactionLocallyStarted();
            try
            {
                // The counter is checked before signing. If the limit is already reached, the card
                // is reset through a freshly allocated channel and the exception is rethrown, so
                // no signature is made.
                checkSignCounter(null, localTransaction);
            }
            catch (MaxSignatureCountReachedException e1)
            {
                // do a reconnect to ensure a clean card state in case of an
                // in-use card channel
                cm.allocate();
                resetCard(cm.getCardChannel());
                throw e1;
            }

            ResultObject ro =
                    signHashServerInt(_info,
                            _hashValue,
                            _pin,
                            _hashAlgorithm,
                            session,
                            algorithmParameters);

            // increase sign counter
            if (ro.getResultCode() == NO_ERROR)
            {
                // The counter grows only after a successful signature. Reaching the limit at this
                // point resets the card but still returns the signature just made.
                try
                {
                    increaseAndCheckSignCounter(null, localTransaction);
                }
                catch (MaxSignatureCountReachedException e)
                {
                    // do a reconnect to ensure a clean card state in case of an
                    // in-use card channel
                    cm.allocate();
                    resetCard(cm.getCardChannel());
                }
            }
            return ro;
        }
        finally
        {
            // Destroying the manager releases what init acquired, on every path including thrown
            // exceptions.
            cm.destroy();
        }
    }

    /**
     * Selects the directory for the password and signs the given hash.
     * 
     * @param _channel
     *            connection to the card
     * @param _info
     *            information about the certificate
     * @param _hashValue
     *            the hash value to sign
     * @param _hashAlgorithm
     *            hash algorithm identifier
     * @param algorithmParameters
     *            algorithm parameters
     * @return a result object containing the signed hash value
     * @throws ResponseCodeException
     *             if a given parameter is not acceptable
     * @throws CardTerminalException
     *             if communication fails
     * @throws OperationCancelledException
     *             if signing was cancelled
     * 
     */
    @Override
    protected GovCS.ResultObject authentify(CardChannel _channel,
            OCFCertificateInfo _info,
            byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            ResponseCodeException, CardTerminalException,
            ResponseCodeException, OperationCancelledException
    {
        // select the directory of the key or password
        selectForPin(_info, _channel);

        // selectForPin runs first so that the inherited channel-based signHash starts from the
        // directory of the PIN (ID 0x81) or of the key. This call bypasses this class's PIN and
        // counter handling.
        return super.signHash(_channel,
                _info,
                _hashValue,
                _hashAlgorithm,
                algorithmParameters);
    }

    @Override
    public final synchronized ResultObject signHash(OCFCertificateInfo _info,
            byte[] _hashValue,
            char[] _pin, String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException,
            NotYetInitializedException, CardTerminalException,
            OperationCancelledException
    {
        // check if stapled sign should be used for this sign operation
        if (OCFProvider.Settings.getInstance().isStapleSignatureEnabled() &&
            isStapleSign()
            ||
            OCFProvider.Settings.getInstance().isServerEnvironmentActive() &&
            isMultiSign())
        {
            // && binds tighter than ||, so this path is taken when stapled signing is enabled and
            // the card is a staple card, or when the server environment is active and the card is
            // multi-sign; otherwise the inherited signHash is used.
            return signHashServer(_info,
                    _hashValue,
                    _pin,
                    _hashAlgorithm,
                    algorithmParameters);
        }
        else
        {
            return super.signHash(_info,
                    _hashValue,
                    _pin,
                    _hashAlgorithm,
                    algorithmParameters);
        }
    }

    @Override
    protected void selectMasterFile(CardChannel _channel)
            throws ResponseCodeException, InvalidCardChannelException,
            CardTerminalException
    {
        // With a known terminal and no card in slotID, selection is skipped silently; with no
        // terminal reference the command is still tried.
        if (ctReference != null && !ctReference.isCardPresent(slotID))
        {
            return;
        }

        // Up to three select variants are tried in turn. A null command from any factory ends the
        // method without error, while a null response always throws.
        CommandAPDU cmd = createSelectMasterFile();
        if (cmd == null)
        {
            return;
        }
        LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if (res == null)
        {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));

        int err = res.sw();
        // Both NO_ERROR and FCI_NO_ISO7816_4 count as a successful selection; only other statuses
        // move on to the next variant.
        if (err != NO_ERROR && err != FCI_NO_ISO7816_4)
        {
            // Then try another command
            cmd = createSelectMasterFile1();
            if (cmd == null)
            {
                return;
            }
            LOG.debug("SELECT MF CMD : " +
                      HexString.hexify(cmd.getBuffer(), false));

            res = sendCommandAPDU(_channel, cmd);
            if (res == null)
            {
                throw new ResponseCodeException(RESOURCES.getString("no_response"));
            }
            LOG.debug("SELECT MF RES : " +
                      HexString.hexify(res.getBuffer(), false));

            err = res.sw();
            if (err != NO_ERROR && err != FCI_NO_ISO7816_4)
            {
                // try another command
                cmd = createSelectMasterFile2();
                if (cmd == null)
                {
                    return;
                }
                LOG.debug("SELECT MF CMD : " +
                          HexString.hexify(cmd.getBuffer(), false));

                res = sendCommandAPDU(_channel, cmd);
                if (res == null)
                {
                    throw new ResponseCodeException(RESOURCES.getString("no_response"));
                }
                LOG.debug("SELECT MF RES : " +
                          HexString.hexify(res.getBuffer(), false));

                err = res.sw();
                // Only a failure of the third variant becomes an exception, carrying its status
                // and the select error message.
                if (err != NO_ERROR && err != FCI_NO_ISO7816_4)
                {
                    throw new ResponseCodeException(err,
                            APDUCommands.getSelectErrorMsg(err));
                }
            }
        }
    }

    /**
     * Signs the given hash on card in server mode only.
     * 
     * @param _info
     *            information about the certificate
     * @param _hashValue
     *            the hash value to sign
     * @param _pin
     *            the corresponding PIN
     * @param _hashAlgorithm
     *            hash algorithm identifier
     * @param session
     *            the owner session
     * @param algorithmParameters
     *            algorithm parameters
     * @return a result object containing the signed hash value
     * @throws WrongPinException
     *             if the pin was wrong
     * @throws RetryCounterExpiredException
     *             if the retry counter is expired
     * @throws NotYetInitializedException
     *             if the password is not yet initialized
     * @throws ResponseCodeException
     *             if a given parameter is not acceptable
     * @throws PinInputTooShortException
     *             if the entered pin is too short
     * @throws PinInputTooLongException
     *             if the entered pin is too long
     * @throws PinInputCancelledException
     *             if the pin input was cancelled (by the user)
     * @throws PinInputTimeoutException
     *             if the time for pin input has expired
     * @throws OperationCancelledException
     *             if signing was cancelled
     */
    protected final ResultObject signHashServerInt(OCFCertificateInfo _info,
            byte[] _hashValue, char[] _pin, String _hashAlgorithm,
            ProgressSession session,
            AlgorithmParameters algorithmParameters)
            throws WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException,
            ResponseCodeException, PinInputCancelledException,
            PinInputTooShortException, PinInputTooLongException,
            PinInputTimeoutException, OperationCancelledException
    {
        ResultObject ro = new ResultObject();
        
        CardChannelManager cardChannelManager = new CardChannelManager();
        // Computed from a fresh manager before init; it decides whether the channel state is
        // recorded after a successful password check.
        boolean externalTransaction =
                !cardChannelManager.isTransactionLocallyStarted();
        CardChannel channel = null;
        try
        {
            fireProgressEvent(session, "get connection to the device");
            channel = cardChannelManager.init(this);

            fireProgressEvent(session, "select application on card");
            // If the channel state does not already match this info, the PIN's or key's directory
            // is selected; otherwise the current selection is reused.
            if (!checkChannelState(channel, _info))
            {
                selectForPin(_info, channel);
            }

            boolean loop = true;
            boolean reverified = false;
            fireProgressEvent(session,
                    "install corresponding security environment");
            // The environment is installed once before the loop, and a failing MSE status is
            // returned in the result object rather than thrown.
            ro = setSecurityEnvironment(channel,
                    _info,
                    SE_SIGN_HASH,
                    _hashAlgorithm,
                    algorithmParameters);
            if (ro.getResultCode() != NO_ERROR)
            {
                LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                return ro;
            }

            /*
             * if the security status is not satisfied, verify the password,
             * install the security environment again and repeat the sign
             * operation
             */
            while (loop)
            {
                fireProgressEvent(session, "sign the given hash value");

                ro = signHash(channel,
                        _info,
                        _hashValue,
                        _hashAlgorithm,
                        algorithmParameters);
                // 6982 means the security status is not satisfied. The password is then verified,
                // the environment installed again and the signature retried once. Any other status,
                // or a second 6982, ends the loop, and the result is returned as it is.
                if (ro.getResultCode() == 0x6982 && !reverified)
                {
                    reverified = true;
                    // security status not satisfied
                    // reset channel state if old state has no more relevance
                    resetChannelState(channel);
                    // A reached maximum is only logged here, because signHashServer enforces the
                    // limit before and after calling this method.
                    try
                    {
                        checkSignCounter(channel, false);
                    }
                    catch (MaxSignatureCountReachedException e)
                    {
                        LOG.debug("maximum of signatures reached - never happens in server mode and method");
                    }
                    // selectFile runs before verification, after the channel state was reset
                    // above.
                    selectFile(channel, _info, false);

                    fireProgressEvent(session, "verify the corresponding password");
                    // verifyPassword's status replaces the 6982 in the result, and anything but
                    // 9000 ends the method with that status.
                    ro.setResultCode(verifyPassword(channel, _info, _pin));

                    if (ro.getResultCode() != NO_ERROR)
                    {
                        LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
                        return ro;
                    }

                    // The state is recorded only when this manager did not start the transaction
                    // and the password was accepted.
                    if (externalTransaction)
                    {
                        // set channel state only after password was correct
                        setChannelState(channel, _info);
                    }

                    fireProgressEvent(session,
                            "install corresponding security environment");
                    ro = setSecurityEnvironment(channel,
                            _info,
                            SE_SIGN_HASH,
                            _hashAlgorithm,
                            algorithmParameters);
                    if (ro.getResultCode() != NO_ERROR)
                    {
                        LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                        return ro;
                    }

                    // Going round again repeats the signature; since reverified is now true, a
                    // second 6982 ends the loop and is returned.
                    loop = true;
                }
                else
                {
                    fireProgressEvent(session, "operation finished!");
                    loop = false;
                }
            }
        }
        catch (WrongPinException ex)
        {
            // Exceptions named in the throws clause are passed on unchanged, so the generic
            // handlers below never see them.
            throw ex;
        }
        catch (RetryCounterExpiredException ex)
        {
            throw ex;
        }
        catch (NotYetInitializedException ex)
        {
            throw ex;
        }
        catch (PinInputTooShortException ex)
        {
            throw ex;
        }
        catch (PinInputTooLongException ex)
        {
            throw ex;
        }
        catch (PinInputTimeoutException ex)
        {
            throw ex;
        }
        catch (PinInputCancelledException ex)
        {
            throw ex;
        }
        catch (OperationCancelledException ex)
        {
            throw ex;
        }
        catch (ResponseCodeException ex)
        {
            throw ex;
        }
        catch (CardTerminalException ex)
        {
            // CardTerminalException is not declared by this method, so communication failures
            // reach the caller only as result code 0x0000, which differs from NO_ERROR.
            LOG.debug("", ex);

            // signalize internal error
            ro.setResultCode(0x0000);
        }
        catch (Throwable ex)
        {
            // Any other throwable, including runtime exceptions from lower layers, is likewise
            // reduced to result code 0x0000.
            LOG.debug("", ex);

            // signalize internal error
            ro.setResultCode(0x0000);
        }
        finally
        {
            // The channel is released before listeners learn that the session has stopped.
            cardChannelManager.destroy();
            if (progressSessionListener != null)
            {
                // complete the remaining steps so that the progress reaches
                // 100 %
                while (session.getCurrentStep() != session.getStepCount())
                {
                    // Steps not reached during the operation are added one by one until the
                    // session reaches its step count, the 6 set by signHashServer.
                    session.increaseCurrentStep();
                }

                // set other status
                session.setProgressMessage("done!");

                // inform listener
                progressSessionListener.progressSessionWillStop(session);
                progressSessionListener.progressSessionStopped(session);
            }
        }

        return ro;
    }

    @Override
    public int verifyPasswordReaderClass1(CardChannel _channel,
            OCFCertificateInfo _info, char[] _pin, Integer retryCount,
            String pinName, GovCHVDialog chvDialog)
            throws ResponseCodeException,
            WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException,
            ResponseCodeException, CardTerminalException,
            PinInputCancelledException, PinInputTooShortException,
            PinInputTooLongException, PinInputTimeoutException,
            OperationCancelledException, PinDeactivatedException
    {
        char[] pin = null;
        CommandAPDU cmd = null;
        ResponseAPDU res;

        try
        {
            // With no PIN given, the dialog asks for one. Dialog result 2 is treated as
            // cancellation and thrown with an error code derived from retryCount.
            if (_pin == null)
            {
                chvDialog.show();
                int result = chvDialog.getResult();
                if (result == 2)
                {
                    throw new PinInputCancelledException(pinName,
                            CardErrorUtil.getErrorCodeForRetries(retryCount),
                            APDUCommands.getVerifyErrorMsg(0));
                }
                pin = chvDialog.getPIN();
            }
            else
            {
                // The caller's PIN is copied, so the wipe in the finally block clears only this
                // copy and leaves the caller's array intact.
                pin = new char[_pin.length];
                System.arraycopy(_pin, 0, pin, 0, pin.length);
            }
            cmd = createVerifyPasswordCommand(_info, pin);
            // At most the first five bytes of the verify command are logged, never the rest of its
            // buffer.
            LOG.debug("VP CMD : " + HexString.hexify(cmd.getBuffer(),
                    0,
                    Math.min(5, cmd.getBuffer().length),
                    false));
    
            res = sendCommandAPDU(_channel, cmd);
            LOG.debug("VP RES : " +
                    (res == null ? null : HexString.hexify(res.getBuffer(),
                                    false)));
        }
        finally
        {
            // The PIN array is zeroed whether or not sending succeeded; for a dialog PIN this
            // clears the array returned by getPIN.
            if (pin != null)
            {
                // clear the PIN copy
                for (int i = 0; i < pin.length; i++)
                {
                    pin[i] = '\0';
                }
            }
        }

        if (res == null)
        {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        // The status word, not the response data, decides the outcome through
        // evaluateVerifyPasswordResultCode.
        return evaluateVerifyPasswordResultCode(pinName,
                        retryCount,
                        res.sw());
    }

    /**
     * Per-instance cache from key name to the EF.KEYD record number where its password record was
     * found; this class only adds entries and never removes them.
     */
    private final Map<String, Integer> cacheKeyNameEFKEYDRecordNo =
            new LinkedHashMap<>();

    protected ASN1 getPwdRecord(CardChannel cardChannel, OCFCertificateInfo info)
            throws CardTerminalException, ResponseCodeException
    {
        // PIN ID 0x01 is global, so the master file is selected; PIN ID 0x81 is local, so the
        // PIN's own directory is selected.
        byte passwordType = getPasswordType(info.getPinID());

        if (passwordType == PWDTYPE_EFKEYD_GLOBAL)
        {
            // select MF for global password
            selectMasterFile(cardChannel);
        }
        else
        {
            selectForPin(info, cardChannel);
        }

        // The key name serves as the cache key; without a key nothing is cached and the scan
        // always starts at record 1.
        return findEFKEYDRecord(cardChannel,
                new PwdRecordMatcher(info.getPinID()),
                info.getKey() != null ? info.getKey().getName() : null);
    }

    /**
     * Finds a record in EF.KEYD file.
     * 
     * @param cardChannel
     *            connection to the card
     * @param matcher
     *            decides which record is the searched one
     * @param cacheKeyName
     *            key for caching the found record number, may be null
     * @return the found ASN.1 element or null
     * @throws CardTerminalException
     *             if communication fails
     * @throws ResponseCodeException
     *             if selecting the file fails
     */
    protected ASN1 findEFKEYDRecord(CardChannel cardChannel,
            ASN1RecordMatcher matcher, String cacheKeyName)
            throws CardTerminalException, ResponseCodeException
    {
        // select EF.KEYD
        selectFile(cardChannel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));

        // first record
        int record = 1;
        ResponseAPDU readRecord = null;
        boolean loop = true;
        // A cached number becomes the starting record, so records before it are not read in that
        // call.
        if (cacheKeyName != null &&
            cacheKeyNameEFKEYDRecordNo.containsKey(cacheKeyName))
        {
            record = cacheKeyNameEFKEYDRecordNo.get(cacheKeyName);
            LOG.debug("using cached record no: " + cacheKeyName + " -> " +
                      record);
        }

        while (loop)
        {
            // read next record
            LOG.debug("read record: " + record);
            // Channel or terminal failures end the search with null instead of propagating.
            try
            {
                readRecord = readRecord(cardChannel, record);
            }
            catch (InvalidCardChannelException e)
            {
                // invalid channel
                return null;
            }
            catch (CardTerminalException e)
            {
                return null;
            }

            // The scan has no fixed upper bound: it ends at a match or at the first status other
            // than 9000.
            if (readRecord.sw() != NO_ERROR)
            {
                // something wrong, e.g.
                // "Record address is greater than the last record"
                return null;
            }

            LOG.debug("dump record data:\n" + HexUtil.dump(readRecord.data()));
            
            // The matcher decides; the first record it accepts is cached under cacheKeyName, when
            // one is given, and returned.
            ASN1 select = matcher.match(readRecord.data());
            if (select != null)
            {
                // password entry found
                if (cacheKeyName != null)
                {
                    LOG.debug("caching record no: " + cacheKeyName + " -> " +
                              record);
                    cacheKeyNameEFKEYDRecordNo.put(cacheKeyName, record);
                }
                return select;
            }

            // read next record
            ++record;
        }

        return null;
    }

    protected static byte getPasswordType(byte pinID)
    {
        // Only the high nibble counts: IDs 0x00 to 0x0F are global (0x88), and every other ID is
        // local (0x98).
        byte passwordType;

        // define password type depending on pin id
        if ((pinID & 0xF0) == 0x00)
        {
            passwordType = PWDTYPE_EFKEYD_GLOBAL;
        }
        else
        {
            passwordType = PWDTYPE_EFKEYD_LOCAL;
        }

        return passwordType;
    }

    protected static ASN1 getASN1Child(ASN1 asn1, byte[][] dtags)
    {
        // Walks the tags one level at a time. A missing or ambiguous level gives null, a null path
        // gives null, and an empty path returns the starting element itself.
        if (dtags != null)
        {
            ASN1 tmpAsn1 = asn1;
            for (byte[] dtag : dtags)
            {
                tmpAsn1 = getASN1Child(tmpAsn1, dtag);
                if (tmpAsn1 == null)
                {
                    return null;
                }
            }

            return tmpAsn1;
        }

        return null;
    }

    protected static ASN1 getASN1Child(ASN1 asn1, byte dtag)
    {
        return getASN1Child(asn1, new byte[] { dtag });
    }

    protected static ASN1 getASN1Child(ASN1 asn1, byte[] dtag)
    {
        if (asn1 == null)
        {
            return null;
        }
        try
        {
            ASN1[] tagChildren = asn1.getChildElementsByDTagBytes(dtag);

            LOG.debug("children count of tag " + HexUtil.hexify(dtag) + ": " +
                      (tagChildren == null ? "-" : tagChildren.length));

            // A child is returned only when exactly one element carries the tag; zero or several
            // matches yield null, as does a parsing IOException.
            if (tagChildren != null && tagChildren.length != 0 &&
                tagChildren.length < 2)
            {
                return tagChildren[0];
            }
        }
        catch (IOException e)
        {
            LOG.debug("ASN.1 analyzation failed: " + e.getMessage());
        }

        return null;

    }

    /**
     * Search rule for findEFKEYDRecord: the first record for which match returns non-null ends the
     * scan.
     */
    static interface ASN1RecordMatcher
    {

        /**
         * Determines if an ASN.1 element is the searched one and returns it if
         * so. null is returned otherwise.
         * 
         * @param asn1RecordData
         *            the ASN.1 data to check, maybe null, too
         * @return the searched ASN.1 element or null
         */
        ASN1 match(byte[] asn1RecordData);

    }

    /**
     * Accepts the EF.KEYD record of one password, identified by the PIN ID's low nibble (number)
     * and high nibble (global or local type).
     */
    static class PwdRecordMatcher implements ASN1RecordMatcher
    {

        private static final Log LOG2 =
                LogFactory.getLog(PwdRecordMatcher.class);

        private final byte passwordNo;

        private final byte passwordType;

        public PwdRecordMatcher(byte pinID)
        {
            // PIN ID 0x81 yields number 1 and type 0x98; 0x03 yields number 3 and type 0x88.
            passwordNo = (byte) (pinID & 0x0F);
            passwordType = getPasswordType(pinID);
        }

        @Override
        public ASN1 match(byte[] asn1RecordData)
        {
            if (asn1RecordData == null || asn1RecordData.length == 0)
            {
                return null;
            }

            // Records whose first byte is not the expected type are skipped without parsing.
            if (asn1RecordData[0] == passwordType)
            {
                // record data
                ASN1 asn1 = new ASN1((byte) 0x30, asn1RecordData);

                // search for password no tag
                ASN1 asn1PwdNo = getASN1Child(asn1, passwordType);
                // The child tagged with the type byte must hold exactly two bytes, the first equal
                // to the password number. For PIN ID 0x81 a value 01 xx matches, while 02 xx is
                // only logged.
                if (asn1PwdNo != null)
                {
                    byte[] pwdNoValue = asn1PwdNo.getValue();
                    if (pwdNoValue != null && pwdNoValue.length == 2 &&
                        pwdNoValue[0] == passwordNo)
                    {
                        // password entry found
                        return asn1;
                    }
                    else if (pwdNoValue != null && pwdNoValue.length == 2)
                    {

                        LOG2.debug("found record for another password: " +
                                   HexUtil.hexify(pwdNoValue[0]));
                    }
                }
            }

            return null;
        }

    }

    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryption()
    {
        List<UsageRelated.Usage> usageList01 =
                Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.CIPHER });

        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

        OCFDefaultAlgorithmFinder finder =
                OCFDefaultAlgorithmFinder.getInstance();

        // Offers a single OAEP SHA-256 algorithm whose spec carries ALGORITHM_ID_CIPHER_RSA_OAEP;
        // createMSECommand reads that ID back from the parameters when decrypting.
        try {
            // RSA OAEP algorithm hard-coded
            String algorithmRSAOAEPSHA256 = "RSA/NONE/OAEPWithSHA256AndMGF1Padding";
            listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>(
                "OCF",
                usageList01,
                algorithmRSAOAEPSHA256,
                "RSA/ECB/OAEP-SHA256",
                new CardExecutionDecryptRSAParameterSpec(
                        algorithmRSAOAEPSHA256,
                        new AlgorithmIdentifier(
                                PKCSObjectIdentifiers.id_RSAES_OAEP,
                                AlgorithmIdentifierHelper.createRSAOAEPByHashAlgorithm("SHA256")),
                        finder.findURI(algorithmRSAOAEPSHA256),
                        null,
                        HexUtil.parse(ALGORITHM_ID_CIPHER_RSA_OAEP))
                ));
        } catch (Exception e) {
            // On failure the error is only logged, and the provider is built from the empty list.
            LOG.debug(e);
        }

        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignatureAndOrAuthentication(List<UsageRelated.Usage> usageList)
    {
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

        try
        {
            // Only SHA-256 PSS is offered, with ALGORITHM_ID_SHA256_RSA_PSS; the three lists are
            // parallel, with one entry per algorithm.
            listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
                    Arrays.asList(new String[] { "SHA256" }),
                    Arrays.asList(new Boolean[] { Boolean.FALSE }),
                    Arrays.asList(new String[] { ALGORITHM_ID_SHA256_RSA_PSS }),
                    usageList));
        }
        catch (Exception e)
        {
            LOG.debug(e);
        }

        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    /**
     * Static, so it works without a card instance; it returns null when createAlgorithmProvider2
     * catches a builder failure.
     */
    public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderSignature(List<UsageRelated.Usage> usageList01)
    {
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
        addECSignatureAuthenticationAlgorithms(usageList01, listKeyAlgorithms01);
        return createAlgorithmProvider2(listKeyAlgorithms01);
    }
    
    protected static AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider2(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms)
    {
        try
        {
            return DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(listKeyAlgorithms);
        }
        catch (Exception e)
        {
        	LOG.debug(e);
    	}
        // Returns null on any builder exception, so callers must handle a missing provider.
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void addECSignatureAuthenticationAlgorithms(List<UsageRelated.Usage> usageAlgorithms,
		                                               List<Algorithm<OCFPrivateKey, ?>> listAlgorithms)
    {
        try
        {
    	String hashAlgorithm = "SHA256";
    	String algorithmID = ALGORITHM_ID_SHA256_ECDSA;
        String providerName = "OCF";

    	   String separators[] = new String[]{"with", "hashedWith"};
           String formats[] = new String[]{"ECDSA", "CVC-ECDSA"};

           // Two separators times two formats give four names: SHA256withECDSA,
           // SHA256withCVC-ECDSA, SHA256hashedWithECDSA and SHA256hashedWithCVC-ECDSA, all bound
           // to ALGORITHM_ID_SHA256_ECDSA.
           for (String separator : separators)
           {
               for (String format : formats)
               {
                   String sigAutAlgorithmName = hashAlgorithm + separator + format;
                   String sigAutAlternativeAlgorithmName = sigAutAlgorithmName;
                   @SuppressWarnings("synthetic-access")
                   Algorithm sigAutAlgorithm =
                           new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(providerName,
                                   usageAlgorithms,
                                   sigAutAlgorithmName,
                                   sigAutAlternativeAlgorithmName,
                                   new CardExecutionSignAuthenticateParameterSpec(
                                           sigAutAlgorithmName,
                                           OCFDefaultAlgorithmFinder.getInstance()
                                                   .find(sigAutAlgorithmName),
                                           OCFDefaultAlgorithmFinder.getInstance()
                                                   .findURI(sigAutAlgorithmName),
                                           false,
                                           HexUtil.parse(algorithmID)));

                   // Algorithms added before an exception stay in the list, and the exception
                   // itself is dropped without logging.
                   listAlgorithms.add(sigAutAlgorithm);
               }
           }
           
        }
        catch (Exception e)
        {
    	}
    }
    
    protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderAuthentication()
    {
        List<UsageRelated.Usage> usageList =
                Arrays.asList(new UsageRelated.Usage[] { UsageRelated.Usage.AUTHENTICATION });

        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

        try
        {
            // Hash names, flags and card IDs are parallel lists: SHA256 pairs with
            // AUT_ALGORITHM_ID_SHA256_RSA_PKCS_1_5, SHA512 with the SHA512 ID, and so on. Adding a
            // hash means adding to all three at the same position.
            listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
                    Arrays.asList(new String[] {"SHA256", "SHA512", "SHA224", "SHA384", "SHA1"}),
                    Arrays.asList(new Boolean[] { Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE}),
                    Arrays.asList(new String[] { AUT_ALGORITHM_ID_SHA256_RSA_PKCS_1_5, AUT_ALGORITHM_ID_SHA512_RSA_PKCS_1_5, AUT_ALGORITHM_ID_SHA224_RSA_PKCS_1_5, AUT_ALGORITHM_ID_SHA384_RSA_PKCS_1_5, AUT_ALGORITHM_ID_SHA1_RSA_PKCS_1_5 }),
                    usageList));
        }
        catch (Exception e)
        {
            LOG.debug(e);
        }

        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    /**
     * Returns the image ID as a string in hex format. This method uses the
     * Starcos getProtocol command and returns null if something fails. The
     * description of the image ID found in the given map is logged.
     * 
     * @param cs
     *            the card
     * @param mapImageID
     *            map which contains known images IDs as keys!
     * @return hex format of image ID or null
     */
    public static String getImageID(StarCOS37 cs, Map<String, String> mapImageID)
    {
        String imageID = null;
        CardChannelManager cardChannelManager = new CardChannelManager();
        try
        {
            // Uses its own channel manager, so only a card instance is needed.
            CardChannel channel = cardChannelManager.init(cs);
            ResponseAPDU responseAPDU =
                    channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse(HEX_CMD_READ_IMAGE_ID)));
            byte[] data = responseAPDU.data();
            if (responseAPDU.sw() == NO_ERROR && data != null &&
                data.length > 0)
            {
                // The hex is lowercased before the lookup, so mapImageID keys must be lowercase
                // hex to produce a description; a missing key logs null.
                imageID = HexUtil.hexify(data).toLowerCase();
                LOG.debug("Image-ID: " + imageID +
                          (mapImageID == null || mapImageID.isEmpty() ? ""
                                  : " (" + mapImageID.get(imageID) + ")"));
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null response, yields null rather than an exception.
            imageID = null;
        }
        finally
        {
            // The master file is selected again before the channel is released, and errors from
            // that selection are ignored.
            if (cardChannelManager.getCardChannel() != null)
            {
                try
                {
                    cs.selectMasterFile(cardChannelManager.getCardChannel());
                }
                catch (Exception e)
                {
                    // we do not care
                }
                cardChannelManager.destroy();
            }
        }

        return imageID;
    }
    
    @Override
    protected void resetAuthentication(CardChannel channel)
    {
    	
        // Only BNOTK3_BEA_STAPLE cards act here; for every other type the method does nothing, and
        // the inherited reset is not called.
        if(this.cardType == Card.CardTypeEnum.BNOTK3_BEA_STAPLE)
        {
        	try
        	{
                // restore the security environment before resetting the
                // authentication
                CommandAPDU cmd = new CommandAPDU(HexUtil.parse("00 22 f3 01"));
                LOG.debug("CARDOS50 RESET CMD : "
                          + HexString.hexify(cmd.getBytes(), false));
                ResponseAPDU res = channel.sendCommandAPDU(cmd);
                if (res == null)
                {
                    throw new ResponseCodeException(RESOURCES.getString("no_response"));
                }
                LOG.debug("CARDOS50 RESET RES : "
                         + HexString.hexify(res.getBytes(), false));
                // The inherited reset runs only after the card has answered the restore command.
                super.resetAuthentication(channel);
        	} catch (Exception e) {
        		// All failures, checked or not, are rethrown unchecked because this method's
        		// signature declares no exceptions.
        		throw new RuntimeException("reset failed: " + e.getMessage(), e);
        	}
            
        } 
    }
}
