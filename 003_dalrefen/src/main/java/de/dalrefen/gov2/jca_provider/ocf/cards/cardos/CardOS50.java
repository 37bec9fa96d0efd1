package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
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
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RSAPadding;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for CardOS 5.0 based cards.
 */
@SuppressWarnings("restriction")
public abstract class CardOS50 extends GovCS {

    /**
     * Password type parameter for EF.KEYD password.
     */
    public static final byte PWDTYPE_EFKEYD_LOCAL = (byte) 0x98;
    /**
     * Password type parameter for global EF.KEYD password.
     */
    public static final byte PWDTYPE_EFKEYD_GLOBAL = (byte) 0x88;
    /**
     * Key type parameter for entries in EF.KEYD.
     */
    public static final byte KEYTYPE_EFKEYD_LOCAL = (byte) 0x98;
    /**
     * Key type parameter for global entries in EF.KEYD.
     */
    public static final byte KEYTYPE_EFKEYD_GLOBAL = (byte) 0x88;
    /**
     * File ID of file EF.KEYD
     */
    public static final String FID_EFKEYD = "0013";
    /**
     * Algorithm ID for RSA Cipher (only usable for password type
     * <code>PWDTYPE_EFKEYD_LOCAL</code> or <code>PWDTYPE_EFKEYD_GLOBAL</code>
     * when sending commands to the file EF.KEYD.
     */
    public static final String ALGORITHM_ID_CIPHER_RSA = "1130";
    public static final String ALGORITHM_ID_CIPHER_RSA_PKCS1_5 = "1131";
    public static final String ALGORITHM_ID_CIPHER_RSA_OAEP = "1132";

    /**
     * Tag for hash method in compute digital signature command.
     */
    public static final byte CMDO_HASH_METHOD_SHA1 = 0x08;
    /**
     * Tag for hash method in compute digital signature command.
     */
    public static final byte CMDO_HASH_METHOD_SHA224 = 0x10;
    /**
     * Tag for hash method in compute digital signature command.
     */
    public static final byte CMDO_HASH_METHOD_SHA256 = 0x18;
    /**
     * Tag for hash method in compute digital signature command.
     */
    public static final byte CMDO_HASH_METHOD_SHA384 = 0x20;
    /**
     * Tag for hash method in compute digital signature command.
     */
    public static final byte CMDO_HASH_METHOD_SHA512 = 0x28;
    /**
     * Tag for PKCS#1 v1.5 padding in compute digital signature command.
     */
    public static final byte CMDO_PADDING_PKCS1_V15 = 0x02;
    /**
     * Hex text of a data object with tag 0x80, length 1 and value CMDO_PADDING_PKCS1_V15.
     */
    public static final String DO_CM_RSA_PKCS1_5 =
            HexUtil.hexify((byte) 0x80) + "01" + HexUtil.hexify(CMDO_PADDING_PKCS1_V15);
    /**
     * Tag for PKCS#1 PSS padding in compute digital signature command.
     */
    public static final byte CMDO_PADDING_PKCS1_PSS = 0x07;
    /**
     * Algorithm ID for SHA-1 RSA (only usable for password type
     * <code>PWDTYPE_EFKEYD_LOCAL</code> or <code>PWDTYPE_EFKEYD_GLOBAL</code>
     */
    public static final String ALGORITHM_ID_SHA1_RSA_PKCS1_5 =
            HexUtil.hexify(0x0A);
    /**
     * Algorithm ID for SHA-224 RSA (only usable for password type
     * <code>PWDTYPE_EFKEYD_LOCAL</code> or <code>PWDTYPE_EFKEYD_GLOBAL</code>
     */
    public static final String ALGORITHM_ID_SHA224_RSA_PKCS1_5 =
            HexUtil.hexify(0x12);
    /**
     * Each PKCS#1 v1.5 ID is the hash method tag plus CMDO_PADDING_PKCS1_V15, e.g. SHA-256: 0x18 +
     * 0x02 = 0x1A.
     */
    public static final String ALGORITHM_ID_SHA256_RSA_PKCS1_5 =
            HexUtil.hexify(0x1A);
    public static final String ALGORITHM_ID_SHA384_RSA_PKCS1_5 =
            HexUtil.hexify(0x22);
    public static final String ALGORITHM_ID_SHA512_RSA_PKCS1_5 =
            HexUtil.hexify(0x2A);

    public static final String ALGORITHM_ID_SHA1_RSA_PSS =
            HexUtil.hexify(0x0F);
    /**
     * Algorithm ID for SHA-224 RSA PSS (only usable for password type
     * <code>PWDTYPE_EFKEYD_LOCAL</code> or <code>PWDTYPE_EFKEYD_GLOBAL</code>
     */
    public static final String ALGORITHM_ID_SHA224_RSA_PSS =
            HexUtil.hexify(0x17);
    /**
     * Each PSS ID is the hash method tag plus CMDO_PADDING_PKCS1_PSS, e.g. SHA-256: 0x18 + 0x07 =
     * 0x1F.
     */
    public static final String ALGORITHM_ID_SHA256_RSA_PSS =
            HexUtil.hexify(0x1F);
    public static final String ALGORITHM_ID_SHA384_RSA_PSS =
            HexUtil.hexify(0x27);
    public static final String ALGORITHM_ID_SHA512_RSA_PSS =
            HexUtil.hexify(0x2F);
    private final static Log LOG = LogFactory.getLog(CardOS50.class);
    /**
     * Find the correct historical bytes:
     * <p>
     * List of all possible historical bytes for CardOS50-based cards.
     */
    private final static byte[][] HISTORICALS = new byte[][]{
            HexString.parseHexString("C9 01"),
    };
    /**
     * FOR SPEED UP ONLY: remember the historical bytes element to save
     * time on the next request for the historical bytes.
     */
    private int historicalsIndex = 0;
    /**
     * The card model enum type.
     */
    protected final Card.CardTypeEnum cardType;

    /**
     * Selects the directory of the application holding the PIN (for the
     * PIN ID 0x81) or the key of the given OCFCertificateInfo.
     */
    protected final void selectForPin(final OCFCertificateInfo _info,
                                      final CardChannel cardChannel)
            throws ResponseCodeException,
            CardTerminalException {
        // -127 is the PIN ID 0x81 read as a signed byte; every other PIN ID selects the directory
        // of the key's application instead.
        if (_info.getPinID() == -127) {
            selectSubDirectory(cardChannel, _info.getPin().getParentApplication().getFileEntry().getDirectory());
        } else {
            selectSubDirectory(cardChannel, _info.getKey().getParentApplication().getFileEntry().getDirectory());
        }
    }

    /**
     * Creates a new instance of this class for the given card model enum value.
     *
     * @param cardType The card model enum type.
     */
    public CardOS50(final Card.CardTypeEnum cardType) {
        // A null card type falls back to UNKNOWN_CARDOS50, so cardType is never null.
        this.cardType = cardType == null ? Card.CardTypeEnum.UNKNOWN_CARDOS50 : cardType;
    }

    /**
     * Returns the historical bytes of the card.
     */
    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS[historicalsIndex];
    }

    /**
     * Returns true if the given historical bytes equal the historical bytes
     * of the card.
     */
    @Override
    protected boolean historicalsEquals(final byte[] _historicals) {
        // Starts at -1 so that a failed match leaves no stale index. getHistoricals then throws
        // ArrayIndexOutOfBoundsException until a later call matches.
        historicalsIndex = -1;
        for (int i = 0; i < HISTORICALS.length; i++) {
            final byte[] historicals = HISTORICALS[i];
            if (historicals.length == _historicals.length) {
                boolean diff = false;
                for (int j = 0; j < _historicals.length && !diff; j++) {
                    // The inner loop stops at the first differing byte; only entries of equal
                    // length are compared at all.
                    diff |= historicals[j] != _historicals[j];
                }
                if (!diff) {
                    historicalsIndex = i;
                    break;
                }
            }
        }
        return historicalsIndex >= 0 && historicalsIndex < HISTORICALS.length;
    }

    /**
     * Returns the card model enum type of this card.
     */
    protected final Card.CardTypeEnum getCardTypeEnum() {
        return cardType;
    }

    /**
     * Returns an empty array; no certificate infos are created here.
     */
    @Override
    protected final OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[0];
    }

    /**
     * Returns the OS name string.
     */
    @Override
    protected String getOSName() {
        return "CardOS 5.0";
    }

    /**
     * Returns the maximum chunk size.
     */
    @Override
    protected final int getMaximumChunkSize() {
        // 0xF0 = 240 bytes per chunk, which stays below the 255-byte limit of a one-byte Lc.
        return 0xF0;
    }

    /**
     * Returns <code>false</code>: the ASN.1 header is not added to the hash value.
     */
    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return false;
    }

    /**
     * Overriden to do nothing.
     */
    @Override
    protected final void adjustForPaddingByte(GovCS.ResultObject _ro) {
        /* nop */
    }

    /**
     * Overridden only so that the inherited check is synchronized on this card object.
     */
    @Override
    protected synchronized boolean isKeyInitialized
            (final CardChannel _channel, final OCFCertificateInfo _info)
            throws ResponseCodeException, CardTerminalException,
            InvalidCardChannelException, RetryCounterExpiredException {
        return super.isKeyInitialized(_channel, _info);
    }

    @Override
    protected final int getRetryCount(final CardChannel _channel,
                                      final OCFCertificateInfo _info)
            throws RetryCounterExpiredException, NotYetInitializedException,
            InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        final String pinName = getPinNameForInfo(_info);
        // This uses the overload without a channel, not the synchronized one above.
        if (!isKeyInitialized(_info)) {
            throw new NotYetInitializedException(pinName, 0x6985,
                    "password not initialized");
        }

        // send APDUCommand
        final CommandAPDU cmd = APDUCommands.
                createGetRetryCounterCommand(_info.getPinID());
        LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
        final ResponseAPDU res = _channel.sendCommandAPDU(cmd);

        // verify ResponseAPDU
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
        final String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // A 63Cx word is the normal answer carrying the retry count, so only other status words
        // get their message logged.
        if ((res.sw() & 0xFFF0) != 0x63C0) {
            LOG.debug("RC RESULT : " + message);
        }
        final int errorCode = res.sw();
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        } else if (errorCode != NO_ERROR && (errorCode & 0xFFF0) == 0x63C0) {
            // 63Cx: x is the number of remaining tries
            final int retryCounter = (errorCode - 0x63C0);
            // 0x63C0 means no tries are left and is treated like 0x6983 (blocked). For example,
            // 0x63C3 returns 3.
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            } else {
                return retryCounter;
            }
        }
        // -1 means no count could be read: the card answered 0x9000 or a status word other than
        // 63Cx or 6983.
        return -1;
    }

    @Override
    protected CommandAPDU createMSECommand(final CardChannel _channel,
                                           final OCFCertificateInfo _info,
                                           final int _type,
                                           final String _hashAlgorithm,
                                           AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        ByteArrayOutputStream data;
        // _type 0 builds a signature template (P2 0xB6) with a key reference and an algorithm
        // reference. Type 1 builds a confidentiality template (P2 0xB8). Type 2 builds a signature
        // template with the key reference only. Any other type returns null.
        switch (_type) {
            case SE_SIGN_HASH:
                try {
                    // create command data
                    data = new ByteArrayOutputStream();
                    data.write((byte) 0x84);
                    // write(int) keeps only the low byte, so the key ID must be shorter than 256
                    // bytes for its length to be right. Tag 0x84 is the key reference.
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());

                    // default algorithm ID, replaced by the one of the parameter spec if available
                    byte[] algorithmI = HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5);
                    try {

                        // Without a CardExecutionSignAuthenticateParameterSpec the SHA-256 PKCS#1
                        // v1.5 default stays. For a one-byte key ID 0x01 the data is then 84 01 01
                        // 80 01 1A.
                        final CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
                        algorithmI = parameterSpec.getAlgorithmID();
                    } catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
                    }

                    data.write((byte) 0x80);
                    data.write(algorithmI.length);
                    data.write(algorithmI);


                    // return command
                    return APDUCommands.
                            createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                                    data.toByteArray());
                } catch (IOException ex) {
                    LOG.debug(ex);
                    throw new ResponseCodeException(0x6A86, "MSE failed");
                }
            case SE_DECRYPT:
                try {
                    // create command data
                    data = new ByteArrayOutputStream();
                    data.write((byte) 0x84);
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    // return command
                    return APDUCommands.
                            createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION,
                                    data.toByteArray());
                } catch (IOException ex) {
                    LOG.debug(ex);
                    throw new ResponseCodeException(0x6A86, "MSE failed");
                }
            case SE_AUTHENTIFY:
                try {
                    // create command data
                    data = new ByteArrayOutputStream();
                    data.write((byte) 0x84);
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    // return command
                    return APDUCommands.
                            createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                                    data.toByteArray());
                } catch (IOException ex) {
                    LOG.debug(ex);
                    throw new ResponseCodeException(0x6A86, "MSE failed");
                }
            default:
                return null;
        }
    }

    @Override
    protected final CommandAPDU createDecryptCommand(final byte[] _encryptedBytes,
                                                     final byte _paddingIndicator, AlgorithmParameters algorithmParameters) {
        // Data bytes: one padding indicator byte plus the cryptogram, e.g. 257 for a 256-byte
        // (2048-bit) cryptogram.
        int blockSize = _encryptedBytes.length + 1;

        // 7 header bytes (CLA, INS, P1, P2, 00, Lc MSB, Lc LSB) + data + 2 Le bytes.
        final byte[] store = new byte[(2 + 5) + blockSize + 2];
        // The buffer is sized to the cryptogram, so every byte is overwritten below.
        Arrays.fill(store, (byte) -1);
        int i = 0;
        // build header
        store[i++] = 0x00;                                   // CLA
        store[i++] = 0x2A;                                   // INS
        store[i++] = (byte) 0x80;                            // P1
        store[i++] = (byte) 0x86;                            // P2
        // A zero byte after P2 switches to extended length, so Lc and Le each take two bytes.
        store[i++] = 0x00;                                   // extended length marker
        store[i++] = (byte) ((blockSize >> 8) & 0xFF);       // Lc MSB
        store[i++] = (byte) ((blockSize >> 0) & 0xFF);       // Lc LSB

        // build command data
        // padding indicator
        store[i++] = _paddingIndicator;
        // copy data to decipher
        System.arraycopy(_encryptedBytes, 0, store, i, _encryptedBytes.length);
        i += _encryptedBytes.length;

        // Le
        final int resultLength = 0x100;
        store[i++] = (byte) ((resultLength >> 8) & 0xFF);    // Le MSB
        store[i++] = (byte) ((resultLength >> 0) & 0xFF);    // Le LSB
        return new CommandAPDU(store);
    }

    @Override
    protected final GovCS.ResultObject decrypt(final CardChannel _channel,
                                               final OCFCertificateInfo _info,
                                               final byte[] _encryptedBytes,
                                               AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException,
            CardTerminalException, ResponseCodeException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        // create new data block
        os = new ByteArrayOutputStream();

        // write meta data
        os.write(0x00);                                      // CLA
        os.write(0x2A);                                      // INS
        os.write(0x80);                                      // P1
        os.write(0x86);                                      // P2

        os.write(0x00);                                      // extended length marker
        // Lc counts the padding indicator byte too. For example, a 256-byte cryptogram gives Lc
        // 0x0101 = 01 01.
        os.write((byte) (((_encryptedBytes.length + 1) >> 8)));   // Lc MSB
        os.write((byte) (((_encryptedBytes.length + 1) & 0xFF))); // Lc LSB

        os.write(getPaddingIndicator());

        // write data to decipher
        os.write(_encryptedBytes, 0, _encryptedBytes.length);

        // write Le
        os.write(0x01);
        // Extended Le 01 00 = 256 bytes expected.
        os.write(0x00);

        cmd = new CommandAPDU(os.toByteArray());

        LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        // Readers matched by name get slot 0 reset right after the decipher command. This happens
        // before the response is checked, so it also happens when there is no response. A failed
        // reset is only logged.
        if (ctReference.getName().toLowerCase().contains("omnikey") || ctReference.getName().toLowerCase().contains("xx44")) {
            if (PCSCCardTerminal.class.isInstance(ctReference)) {
                try {
                    ((PCSCCardTerminal) ctReference).resetSlot(0);
                } catch (CardTerminalException e) {
                    LOG.debug("reset of slot failed" + ": " + e.getMessage());
                }
            }
        }

        // verify ResponseAPDU
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException
                    (res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }
        final GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        byte[] b = (byte[]) ro.getResultData();
        // The card may drop the leading zero of a PKCS#1 block. A length that is not a multiple of
        // 8 gets a zero byte added in front, e.g. 255 bytes become 256. Results of 0 to 2 bytes
        // are returned as they are.
        if (b != null && b.length >= 3) { // sometimes size is 2!
            if (b.length % 8 != 0)
                b = ByteUtil.combine(new byte[]{0x00}, b);   // re-add removed 0 byte
            // Only a block of type 2 (00 02 PS 00 M) is unpadded; any other data is returned
            // unchanged.
            if (b[0] == 0 && b[1] == 2) {
                int i = 2;
                for (int count = b.length; i < count && b[i] != 0; i++) {
                    // skip padding bytes
                }
                if (i >= b.length) {
                    throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
                }

                // The message is everything after the first zero byte from index 2 on, e.g. 00 02
                // AA BB 00 11 22 gives 11 22.
                byte[] bb = new byte[b.length - i - 1];
                System.arraycopy(b, i + 1, bb, 0, bb.length);
                ro.setResultData(bb);
            }
        }

        return ro;
    }

    @Override
    protected CommandAPDU createAuthentifyCommand(final byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        // Short APDU: 4 header bytes, a one-byte Lc, the hash and a one-byte Le. The hash must
        // therefore be at most 255 bytes.
        final byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;        // CLA
        store[1] = 0x2A;        // INS
        store[2] = (byte) 0x86; // P1
        store[3] = (byte) 0x80; // P2
        store[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        // A short Le of 0x00 asks for up to 256 response bytes.
        store[store.length - 1] = 0x00; // Le
        return new CommandAPDU(store);
    }

    /**
     * Resets the card.
     */
    @Override
    public synchronized void reset() {
        // Without a card there is nothing to reset. Errors after that are only logged, so reset
        // never throws.
        if (!super.isCardPresent()) {
            return;
        }
        final CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            final CardChannel channel = cardChannelManager.init(this);
            // MSE with P1 0xF3 restores security environment 1 on the card.
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01")));
            // Clears the cached channel state so that the next operation selects its application
            // again.
            channel.setState(null);
        } catch (Exception ex) {
            LOG.debug("reset failed" + ": " + ex.getMessage());
        } finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Signs the hash value in staple or multi sign server mode and tracks the sign counter.
     */
    private final synchronized GovCS.ResultObject signHashServer
    (final OCFCertificateInfo _info, final byte[] _hashValue,
     final char[] _pin, final String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        // The support check is indexOf on the names of getAvailableHashAlgorithmNames.
        if (getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0) {
            throw new ResponseCodeException(0xFFFF,
                    "hash algorithm not supported by card: " + _hashAlgorithm,
                    new NoSuchAlgorithmException("OperationCancelledException"));
        }
        ProgressSession session = new ProgressSession(2);
        // Six steps match the fireProgressEvent calls in signHashServerInt; its finally block
        // advances any steps not reached.
        session.setStepCount(6);
        session.setProgressMessage("init sign hash operation");
        if (progressSessionListener != null) {
            progressSessionListener.progressSessionWillStart(session);
            progressSessionListener.progressSessionStarted(session);
        }
        final CardChannelManager cm = new CardChannelManager();
        try {
            cm.init(this, true, false);
            // check sign counter (valid only when track sign counter setting set to true)
            boolean localTransaction = cm.isTransactionLocallyStarted();
            try {
                // If the limit is already reached, the card is reset and the exception is rethrown
                // before anything is signed.
                checkSignCounter(null, localTransaction);
            } catch (MaxSignatureCountReachedException ex) {
                cm.allocate();
                resetCard(cm.getCardChannel());
                throw ex;
            }
            GovCS.ResultObject ro = signHashServerInt(_info, _hashValue, _pin, _hashAlgorithm, session, algorithmParameters);
            // track and save sign counter information (valid only when track sign counter setting set to true)
            if (ro.getResultCode() == NO_ERROR) {
                try {
                    // The counter is only advanced after a 0x9000 signature. Reaching the limit
                    // here resets the card, but the signature just made is still returned.
                    increaseAndCheckSignCounter(null, localTransaction);
                } catch (MaxSignatureCountReachedException ex) {
                    cm.allocate();
                    resetCard(cm.getCardChannel());
                }
            }
            return ro;
        } finally {
            cm.destroy();
        }
    }

    @Override
    protected GovCS.ResultObject authentify
            (final CardChannel _channel, final OCFCertificateInfo _info,
             final byte[] _hashValue, final String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException,
            CardTerminalException, ResponseCodeException,
            OperationCancelledException {
        try {
            final CardExecutionSignAuthenticateParameterSpec sps = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
            String algorithmName = sps.getAlgorithmName();
            // PSS is chosen by name ("/PSS" or "andMGF1"), otherwise PKCS#1 v1.5. The padding is
            // built on the host from the certificate's public key, and the card then signs the
            // padded block.
            if (algorithmName.contains("/PSS") || algorithmName.contains("andMGF1")) {
                return super.signHash(_channel, _info, RSAPadding.padPKCS1PSS(_info.getX509Certificate().getPublicKey(), _hashAlgorithm, _hashValue), _hashAlgorithm, algorithmParameters);
            } else {
                return super.signHash(_channel, _info, RSAPadding.padPKCS1V15(_info.getX509Certificate().getPublicKey(), _hashAlgorithm, _hashValue), _hashAlgorithm, algorithmParameters);
            }
        } catch (InvalidParameterSpecException e) {
            // A spec of another type turns into a ResponseCodeException, so callers see one
            // failure type.
            throw new ResponseCodeException(e.getMessage());
        }
    }

    @Override
    public final synchronized GovCS.ResultObject signHash
            (final OCFCertificateInfo _info, final byte[] _hashValue,
             final char[] _pin, final String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        // The server path is taken only when the global setting and the card flag agree: staple
        // signing, or multi sign in a server environment.
        if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled()
                && isStapleSign()) || (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign())) {
            return signHashServer(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
        } else {
            return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
        }
    }

    /**
     * Signs the given hash value on the card, verifying the password
     * whenever the card requires it.
     *
     * @param _info the certificate info containing the data to pick the key for signing.
     * @param _hashValue the hash value to sign.
     * @param _pin the PIN to sign the hash value.
     * @param session the progress session to report the steps to.
     * @param algorithmParameters the AlgorithmParameter
     * @return The result containing the result code and signature data if signing succeeded.
     * @throws de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException         thrown if the communication to the smart card failed.
     * @throws de.dalrefen.gov2.jca_provider.ocf.WrongPinException             Thrown if the PIN entered by the user is wrong.
     * @throws de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException  Thrown if the PIN has been blocked due to too many failed login attempts.
     * @throws de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException    Thrown if trying to use a password that has not yet been initialized.
     * @throws de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException   Thrown if operation has been cancelled by user interaction.
     */
    protected final GovCS.ResultObject signHashServerInt
    (final OCFCertificateInfo _info, final byte[] _hashValue,
     final char[] _pin, final String _hashAlgorithm,
     final ProgressSession session, AlgorithmParameters algorithmParameters) throws WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            ResponseCodeException, PinInputCancelledException,
            PinInputTooShortException, PinInputTooLongException,
            PinInputTimeoutException, OperationCancelledException {
        GovCS.ResultObject ro = new GovCS.ResultObject();
        final CardChannelManager cardChannelManager = new CardChannelManager();
        CardChannel channel = null;
        try {
            fireProgressEvent(session, "get connection to the device");
            channel = cardChannelManager.init(this);

            fireProgressEvent(session, "select application on card");
            // The application is selected only if the channel state does not already match this
            // certificate info.
            if (!checkChannelState(channel, _info)) {
                selectForPin(_info, channel);
            }
            boolean loop = true;
            boolean reverified = false;
            fireProgressEvent(session, "install corresponding security environment");
            // install MSE
            ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
            if (ro.getResultCode() != NO_ERROR) {
                LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                return ro;
            }
            while (loop) {
                // now sign the given hash value
                fireProgressEvent(session, "sign the given hash value");
                ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
                // 0x6982 (security status not satisfied) means the PIN must be verified first. The
                // loop then verifies, reinstalls the environment and signs again, once.
                if (ro.getResultCode() == 0x6982 && !reverified) {
                    reverified = true;
                    // reset channel state and reselect the application
                    resetChannelState(channel);
                    // check sign counter
                    try {
                        // In this mode a reached limit is only logged, and signing goes on.
                        checkSignCounter(channel, false);
                    } catch (MaxSignatureCountReachedException ex) {
                        LOG.debug("maximum of signatures reached - never happens in server mode and method");
                    }
                    // EXPLICITLY select the file containing the password
                    selectFile(channel, _info, false);
                    // verify the corresponding password
                    fireProgressEvent(session, "verify the corresponding password");
                    // A status other than 0x9000 from verification ends the operation with that
                    // code; no further attempt is made.
                    ro.setResultCode(verifyPassword(channel, _info, _pin));
                    if (ro.getResultCode() != NO_ERROR) {
                        LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    // install the corresponding security environment
                    fireProgressEvent(session, "install corresponding security environment");
                    ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
                    if (ro.getResultCode() != NO_ERROR) {
                        LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
                        return ro;
                    }
                    // go for another loop and sign the hash
                    loop = true;
                } else {
                    fireProgressEvent(session, "operation finished!");
                    loop = false;
                }
            }
        } catch (WrongPinException ex) {
            throw ex;
        } catch (RetryCounterExpiredException ex) {
            throw ex;
        } catch (NotYetInitializedException ex) {
            throw ex;
        } catch (PinInputTooShortException ex) {
            throw ex;
        } catch (PinInputTooLongException ex) {
            throw ex;
        } catch (PinInputTimeoutException ex) {
            throw ex;
        } catch (PinInputCancelledException ex) {
            throw ex;
        } catch (OperationCancelledException ex) {
            throw ex;
        } catch (ResponseCodeException ex) {
            throw ex;
        } catch (CardTerminalException ex) {
            // Terminal errors and any unexpected Throwable are not thrown. They give result code
            // 0, while the listed card and PIN exceptions pass through unchanged.
            LOG.debug("", ex);
            ro.setResultCode(0);
        } catch (Throwable ex) {
            LOG.debug("", ex);
            ro.setResultCode(0);
        } finally {
            cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // Every exit, including the early returns, drives the session to its last step, so
                // listeners always see it complete.
                while (session.getCurrentStep() != session.getStepCount()) {
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                progressSessionListener.progressSessionWillStop(session);
                progressSessionListener.progressSessionStopped(session);
            }
        }
        return ro;
    }
}
