/*
 * Card-specific logic for CardOS 5.4 smart cards, plugged into GovCS: it recognizes the card by
 * its historical bytes, reads transport state and PIN retry counters, and builds the MSE, decrypt
 * and authenticate APDUs. Decryption sends either an extended-length RSA command with a padding
 * indicator or an EC command that wraps the point as data object 0x9C, then strips PKCS#1 v1.5
 * type 2 padding from the answer. Signing goes through GovCS unless staple or server multi-sign
 * mode applies. In that case signHashServer checks the sign counter, runs signHashServerInt (set
 * security environment, sign, re-verify the PIN once on 6982), then advances the counter.
 * historicalsEquals stores the matched index that getHistoricals later reads, and subclasses fix
 * cardType and isRsa through the constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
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
import java.security.cert.X509Certificate;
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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Gemeinsame Implementation für alle Basiskarten, die CardOS in Version 5.4 benutzen.
 */
public abstract class CardOS54 extends GovCS {
	/** Verify Password Type */
	public static final byte PWDTYPE_EFKEYD_LOCAL = (byte) 0x98;
	/** Verify Password Type */
	public static final byte PWDTYPE_EFKEYD_GLOBAL = (byte) 0x88;
	/** Key Reference */
	public static final byte KEYTYPE_EFKEYD_LOCAL = (byte) 0x98;
	/** Key Reference */
	public static final byte KEYTYPE_EFKEYD_GLOBAL = (byte) 0x88;
	/** File Identifier */
	public static final String FID_EFKEYD = "0013";
// Algorithm identifier
	/**
	 * Algorithm identifier Ciphering with RSA alias RSA without padding
	 */
	public static final String ALGORITHM_ID_CIPHER_RSA = "1130";
	/**
	 * Algorithm identifier Ciphering with RSA PKCS#1 version 1.5
	 */
	public static final String ALGORITHM_ID_CIPHER_RSA_PKCS1_5 = "1131";
	/**
	 * Algorithm identifier Ciphering with RSA OAEP
	 */
	public static final String ALGORITHM_ID_CIPHER_RSA_OAEP = "1132";
// Hash algorithm DO values
	/**
	 * Algorithm identifier Hash algorithm SHA1
	 */
	public static final byte CMDO_HASH_METHOD_SHA1 = (byte) 0x08;
	/**
	 * Algorithm identifier Hash algorithm SHA224
	 */
	public static final byte CMDO_HASH_METHOD_SHA224 = (byte) 0x10;
	/**
	 * Algorithm identifier Hash algorithm SHA256
	 */
	public static final byte CMDO_HASH_METHOD_SHA256 = (byte) 0x18;
	/**
	 * Algorithm identifier Hash algorithm SHA384
	 */
	public static final byte CMDO_HASH_METHOD_SHA384 = (byte) 0x20;
	/**
	 * Algorithm identifier Hash algorithm SHA512
	 */
	public static final byte CMDO_HASH_METHOD_SHA512 = (byte) 0x28;
// Message concatenation and Padding mechanism
	/**
	 * Message Concatenation and padding algorithm PKCS#1 version 1.5
	 */
	public static final byte CMDO_PADDING_PKCS1_V15 = (byte) 0x2;
	/**
	 * Algorithm reference data object PKCS#1 version 1.5 (Tag 0x80)
	 */
	public static final String DO_CM_RSA_PKCS1_5 = HexUtil.hexify((byte) 0x80) + "01" + HexUtil
			.hexify(CMDO_PADDING_PKCS1_V15);
	/**
	 * Message Concatenation and padding algorithm PKCS#1 PSS
	 */
	public static final byte CMDO_PADDING_PKCS1_PSS = (byte) 0x7;
	/**
	 * Algorithm identifier SHA1/RSA PKCS#1 version 1.5
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA1_RSA_PKCS1_5 = HexUtil.hexify(CMDO_HASH_METHOD_SHA1 | CMDO_PADDING_PKCS1_V15);
	/**
	 * Algorithm identifier SHA224/RSA PKCS#1 version 1.5
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA224_RSA_PKCS1_5 = HexUtil.hexify(CMDO_HASH_METHOD_SHA224 | CMDO_PADDING_PKCS1_V15);
	/**
	 * Algorithm identifier SHA256/RSA PKCS#1 version 1.5
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA256_RSA_PKCS1_5 = HexUtil.hexify(CMDO_HASH_METHOD_SHA256 | CMDO_PADDING_PKCS1_V15);
	/**
	 * Algorithm identifier SHA384/RSA PKCS#1 version 1.5
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA384_RSA_PKCS1_5 = HexUtil.hexify(CMDO_HASH_METHOD_SHA384 | CMDO_PADDING_PKCS1_V15);
	/**
	 * Algorithm identifier SHA512/RSA PKCS#1 version 1.5
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA512_RSA_PKCS1_5 = HexUtil.hexify(CMDO_HASH_METHOD_SHA512 | CMDO_PADDING_PKCS1_V15);
	/**
	 * Algorithm identifier SHA1/RSA PKCS#1 PSS
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA1_RSA_PSS = HexUtil.hexify(CMDO_HASH_METHOD_SHA1 | CMDO_PADDING_PKCS1_PSS);
	/**
	 * Algorithm identifier SHA224/RSA PKCS#1 PSS
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA224_RSA_PSS = HexUtil.hexify(CMDO_HASH_METHOD_SHA224 | CMDO_PADDING_PKCS1_PSS);
	/**
	 * Algorithm identifier SHA256/RSA PKCS#1 PSS
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA256_RSA_PSS = HexUtil.hexify(CMDO_HASH_METHOD_SHA256 | CMDO_PADDING_PKCS1_PSS);
	/**
	 * Algorithm identifier SHA384/RSA PKCS#1 PSS
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA384_RSA_PSS = HexUtil.hexify(CMDO_HASH_METHOD_SHA384 | CMDO_PADDING_PKCS1_PSS);
	/**
	 * Algorithm identifier SHA512/RSA PKCS#1 PSS
	 * Hash algorithm and padding mechanism
	 * Used for the manage security environment command (Tag 0x80)
	 */
	public static final String ALGORITHM_ID_SHA512_RSA_PSS = HexUtil.hexify(CMDO_HASH_METHOD_SHA512 | CMDO_PADDING_PKCS1_PSS);


	private final static Log LOG = LogFactory.getLog(CardOS54.class);
	/**
	 * Historical byte patterns accepted for this card family; historicalsEquals searches it and
	 * getHistoricals returns the matched entry.
	 */
	private static final byte[][] HISTORICALS = new byte[][] {
			HexString.parseHexString("C9 04")
	};
	/**
	 * Set by historicalsEquals to the matching row of HISTORICALS, or to -1 when nothing matched;
	 * getHistoricals reads it without a range check.
	 */
	private int historicalsIndex = 0;
	/**
	 * Never null after construction, because the constructor substitutes UNKNOWN_CARDOS50 for a
	 * null argument.
	 */
	protected final Card.CardTypeEnum cardType;
	/**
	 * Chooses the decrypt path: true builds the extended-length RSA command, false the EC command
	 * with the point as data object 0x9C.
	 */
	protected final boolean isRsa;

	/**
	 * Selects the directory that holds the PIN before verification: the PIN's own parent
	 * application when the PIN ID is -127, otherwise the directory of the key's parent
	 * application.
	 */
	protected final void selectForPin(OCFCertificateInfo _info, CardChannel cardChannel) throws ResponseCodeException, CardTerminalException {
		if (_info.getPinID() == -127)
			selectSubDirectory(cardChannel, _info.getPin().getParentApplication().getFileEntry()
					.getDirectory());
		else
			// otherwise select the directory of the key's application
			selectSubDirectory(cardChannel, _info.getKey().getParentApplication().getFileEntry()
					.getDirectory());
	}

	/**
	 * A null cardType is replaced by UNKNOWN_CARDOS50, so getCardTypeEnum never returns null.
	 */
	public CardOS54(Card.CardTypeEnum cardType, boolean isRsa) {
		this.cardType = (cardType == null ? Card.CardTypeEnum.UNKNOWN_CARDOS50 : cardType);
		this.isRsa = isRsa;
	}

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS[historicalsIndex];
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Reset first so a failed search cannot leave the index of an earlier successful match
		// behind.
		historicalsIndex = -1;
		for (int i = 0; i < HISTORICALS.length; i++) {
			byte[] historicals = HISTORICALS[i];
			// Only equal-length patterns are compared, so a longer or shorter input can never
			// match by prefix.
			if (historicals.length == _historicals.length) {
				boolean diff = false;
				// Compares byte by byte and stops at the first difference; diff stays false only
				// if every byte agrees.
				for (int j = 0; j < _historicals.length && !diff; j++)
					diff = (historicals[j] != _historicals[j]);
				if (!diff) {
					historicalsIndex = i;
					break;
				}
			}
		}
		// True only when the loop found a match and stored a valid index.
		return historicalsIndex >= 0 && historicalsIndex < HISTORICALS.length;
	}

	protected final Card.CardTypeEnum getCardTypeEnum() {
		return cardType;
	}

	@Override
	protected final OCFCertificateInfo[] createCertificateInfos() {
		// No certificate infos are predefined for this card family; the array is empty, not null.
		return new OCFCertificateInfo[0];
	}

	@Override
	protected String getOSName() {
		return "CardOS 5.4";
	}

	@Override
	protected final int getMaximumChunkSize() {
		// Payload of one command is limited to 240 bytes per chunk.
		return 240;
	}

	@Override
	protected boolean usesASN1HeaderWithSignHash() {
		return false;
	}

	@Override
	protected final void adjustForPaddingByte(ResultObject _ro) {
	}

	/**
	 * Returns false without touching the PIN when the card is still in transport state. Otherwise
	 * it reads the retry counter for the PIN ID, throws RetryCounterExpiredException on an expired
	 * counter, and treats status 6984 as "not initialized". Every other status, including 63Cx and
	 * error codes, counts as initialized.
	 */
	@Override
	protected final synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
		if (isTransportStateActive(_channel))
			return false;

		String pinName = getPinNameForInfo(_info);
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        // A missing response is reported as an error rather than read as a status.
        if (res == null)
            throw new ResponseCodeException(resources.getString("no_response"));
        LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err == PASSWORD_COUNTER_EXPIRED)
			throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
		// Only 0x6984 gives false; for example 0x63C3 or 0x9000 both give true.
		return (err != 0x6984);
	}

	/**
	 * Sends a fixed command and reports transport state only when the status is NO_ERROR and the
	 * returned data equals the fixed six-byte pattern exactly. Any other status or data, including
	 * an empty body, gives false.
	 */
	protected boolean isTransportStateActive(CardChannel _channel) throws CardTerminalException {
		final ResponseAPDU transportCheck = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("80ca000b00")));
		if (NO_ERROR == transportCheck.sw()
				&& transportCheck.data() != null
				&& Arrays.equals(HexUtil.parse("E3 04 90 02 00 01"), transportCheck.data())) {
			return true;
		} else
			return false;
	}

	/**
	 * Calls the single-argument isKeyInitialized and throws NotYetInitializedException with 0x6985
	 * if the PIN is not initialized. It then reads the counter again and maps the status: expired
	 * throws, NO_ERROR gives -1, 63Cx gives x, and any other status gives -1.
	 */
	@Override
	protected final int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		String pinName = getPinNameForInfo(_info);
		if (!isKeyInitialized(_info))
			throw new NotYetInitializedException(pinName, 0x6985, "password not initialized");
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
		LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null)
			throw new ResponseCodeException(resources.getString("no_response"));
		LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
		final String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// The verify message is logged only for statuses outside the 63Cx family.
		if ((res.sw() & 0xfff0) != 0x63c0)
			LOG.debug("RC RESULT : " + message);
		final int errorCode = res.sw();
		if (errorCode == PASSWORD_COUNTER_EXPIRED)
			throw new RetryCounterExpiredException(pinName, errorCode, message);
		else if (errorCode == NO_ERROR)
			return -1;
		else if ((errorCode & 0xfff0) == 0x63c0) {
			// The low nibble is the remaining tries, e.g. 0x63C2 gives 2; 0x63C0 means none left
			// and throws instead of returning 0.
			final int retryCounter = errorCode - 0x63c0;
			if (retryCounter == 0)
				throw new RetryCounterExpiredException(pinName, errorCode, message);
			else
				return retryCounter;
		}
		return -1;
	}

	/**
	 * Reads EF.TokenInfo (file 5032) of the application with the fixed AID through GovCS and
	 * returns getIssuerConstant() when the file text contains it, otherwise null.
	 */
	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		// The transport check only logs; a CardTerminalException here is swallowed so the file
		// read is still attempted.
		try {
			if (isTransportStateActive(_channel))
				LOG.error("card at transport state, card not initialized");
		} catch (CardTerminalException e) {
		}

		String signatureAID = "E8 28 BD 08 0F A0 00 00 01 67 45 53 49 47 4E";
		String fileId = "50 32"; // EF.TokenInfo (Pkcs15)
		String readPKCS15TokenInfoString = super.readApplicationFileFromCard(_channel, signatureAID, fileId);
		String issuerConstant = getIssuerConstant();
		if (readPKCS15TokenInfoString != null && readPKCS15TokenInfoString.contains(issuerConstant)) {
			LOG.debug("EF.TokenInfo: " + issuerConstant);
			return issuerConstant;
		}
		return null;
	}

	/**
	 * Builds the MSE data field as tag-length-value objects: tag 84 carries the key ID for all
	 * three types, and only SE_SIGN_HASH adds tag 80 with the algorithm ID. Decrypt uses P2
	 * MSE_P2_ENCRYPTION_OPERATION, while sign and authenticate share the signature P2. An unknown
	 * type returns null.
	 */
	@Override
	protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		switch (_type) {
			case SE_SIGN_HASH:
				try {
					final ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(0x84); // Tag
					// Lengths are written with write(int), which keeps only the low byte, so each
					// ID must be shorter than 256 bytes.
					data.write(_info.getKeyID().getID().length);
					data.write(_info.getKeyID().getID());
					// Default is SHA256 with PKCS#1 v1.5, i.e. 0x18 | 0x02 = 0x1A, used when the
					// parameters carry no CardExecutionSignAuthenticateParameterSpec.
					byte[] algorithm =  HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5);
					try {
						final CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
						algorithm = parameterSpec.getAlgorithmID();
					} catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
					}
					data.write(0x80); // Tag
					data.write(algorithm.length);
					data.write(algorithm);

					return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
				} catch (IOException ex) {
                    LOG.debug(ex);
					throw new ResponseCodeException(27270, "MSE failed");
				}
			case SE_DECRYPT:
				try {
					final ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(0x84); // Tag
					data.write(_info.getKeyID().getID().length);
					data.write(_info.getKeyID().getID());

					return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());
				} catch (IOException ex) {
                    LOG.debug(ex);
					throw new ResponseCodeException(27270, "MSE failed");
				}
			case SE_AUTHENTIFY:
				try {
					final ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(0x84); // Tag
					data.write(_info.getKeyID().getID().length);
					data.write(_info.getKeyID().getID());

					return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
				} catch (IOException ex) {
                    LOG.debug(ex);
					throw new ResponseCodeException(27270, "MSE failed");
				}
		}
		return null;
	}

	@Override
	protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters) {
		// 8 header bytes (00 2A 80 86, extended Lc, padding indicator) + ciphertext + 2 Le bytes
		// (01 00); Lc counts the padding indicator, e.g. 00 01 01 for 256 ciphertext bytes.
		final int blockSize = _encryptedBytes.length + 1;
		// With 256 ciphertext bytes, blockSize is 257 and the array has 7 + 257 + 2 = 266 bytes;
		// every position is written below, so the 0xff fill leaves nothing behind.
		byte[] store = new byte[7 + blockSize + 2];
		Arrays.fill(store, (byte) 0xff);
		int i = 0;
		store[i++] = (byte) 0x00;
		store[i++] = (byte) 0x2a;
		store[i++] = (byte) 0x80;
		store[i++] = (byte) 0x86;
		store[i++] = (byte) 0x00;
		store[i++] = (byte) ((blockSize >> 8) & 0xff);
		store[i++] = (byte) ((blockSize >> 0) & 0xff);
		store[i++] = _paddingIndicator;
		System.arraycopy(_encryptedBytes, 0, store, i, _encryptedBytes.length);
		i += _encryptedBytes.length;
		// Le is always 256, encoded as the two bytes 01 00 regardless of the key size.
		int resultLength = 256;
		store[i++] = (byte) ((resultLength >> 8) & 0xff);
		store[i++] = (byte) ((resultLength >> 0) & 0xff);
		return new CommandAPDU(store);
	}

	/**
	 * Builds the command itself instead of using createDecryptCommand, sends it, and unpads the
	 * answer. A non-success status always throws, so a returned ResultObject always carries
	 * NO_ERROR.
	 */
	@Override
	protected final ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException {
		byte[] lEncryptedBytes = _encryptedBytes;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte paddingIndicator = 0x00;
		byte p2 = (byte) 0x00;
		// Padding indicator and P2 stay 0x00 unless an RSA spec is obtained; then the indicator is
		// the spec's first byte and P2 becomes 0x86.
		if (isRsa)	{
			try {
				final CardExecutionDecryptRSAParameterSpec rsaSpec = algorithmParameters.getParameterSpec(
						CardExecutionDecryptRSAParameterSpec.class);
				if (rsaSpec != null) {
					paddingIndicator = rsaSpec.getPaddingIndicator()[0];
					p2 = (byte) 0x86;
				}
			} catch (Exception e) {
				// ignore
			}
		} else { // EC: the point is sent as data object 0x9C with X and Y coordinates
			p2 = (byte) 0xa6;
			try {
				// The card's certificate is parsed with Bouncy Castle to get the curve, which
				// decodes the incoming encoded point into affine coordinates.
				final X509Certificate bcCertificate = new JcaX509CertificateConverter().setProvider("BC")
						.getCertificate(new X509CertificateHolder(_info.getCertificateBag().getCertificate().getEncoded()));
				final ECPoint decodePoint = ((ECPublicKey)bcCertificate.getPublicKey()).getParameters().getCurve().decodePoint(_encryptedBytes);
				byte[] encodedX;
				byte[] encodedY;
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					encodedX = decodePoint.getAffineXCoord().getEncoded();
					encodedY = decodePoint.getAffineYCoord().getEncoded();
					// A coordinate whose top bit is set gets a leading zero byte; if only one of
					// them needs it, both get one so they keep equal length.
					boolean xWithZero = false;
					boolean yWithZero = false;
					int l = 0;
					if ((encodedX[0] & 0xff) > 0x7f) {
						l++;
						xWithZero = true;
					}
					if ((encodedY[0] & 0xff) > 0x7f) {
						l++;
						yWithZero = true;
					}
					baos.write(0x9c);
					// Example with 32-byte coordinates, X starting 0x8A and Y starting 0x12: l
					// becomes 1, then 2 after this step, giving 9C 42 00 X 00 Y with 0x42 = 66.
					// With neither top bit set the length byte is 64.
					if (xWithZero != yWithZero) {
						l++;
						xWithZero = yWithZero = true;
					}
					// The length is one byte, so the two coordinates plus padding must stay below
					// 256 bytes.
					baos.write(l + encodedX.length + encodedY.length);
					if (xWithZero)
						baos.write(0);
					baos.write(encodedX);
					if (yWithZero)
						baos.write(0);
					baos.write(encodedY);
					lEncryptedBytes = baos.toByteArray();
				}
			} catch (Exception e) {
				LOG.debug("", e);
				// Any failure in certificate parsing or point decoding becomes a
				// ResponseCodeException and nothing is sent.
				throw new ResponseCodeException("EC point decoding failed: " + e.getMessage());
			}
		}
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			os = new ByteArrayOutputStream();
			os.write(0x00);
			os.write(0x2a);
			os.write(0x80);
			os.write(p2);
			// RSA uses extended Lc (00, high, low), which counts the padding indicator that
			// precedes the ciphertext.
			if (isRsa)
			{
			    // decipherRSA
			    os.write(0x00);
			    os.write(((lEncryptedBytes.length + 1) >> 8));
			    os.write((lEncryptedBytes.length + 1) & 0xff);
			    os.write(paddingIndicator);
			} else
			{
				// EC uses a short Lc, so the 0x9C object must be at most 255 bytes.
				os.write((byte) lEncryptedBytes.length); // Lc
			}
			os.write(lEncryptedBytes, 0, lEncryptedBytes.length);
			// The extra zero turns Le into the two-byte form that extended Lc requires; EC keeps a
			// single 00.
			if (isRsa)
				os.write(0x00); // extended length Le
			os.write(0x00);
			cmd = new CommandAPDU(os.toByteArray());
			LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
			res = _channel.sendCommandAPDU(cmd);
			// For PC/SC terminals whose lower-cased name contains either fixed substring, slot 0
			// is reset right after the command, before the response is checked; a failed reset is
			// only logged.
			if (((this.ctReference.getName().toLowerCase().contains("omnikey"))
					|| (this.ctReference.getName().toLowerCase().contains("xx44")))
					&& (PCSCCardTerminal.class.isInstance(this.ctReference))) {
				try {
					((PCSCCardTerminal) this.ctReference).resetSlot(0);
				} catch (CardTerminalException e) {
					LOG.debug("reset of slot failed: " + e.getMessage());
				}
			}
			if (res == null)
				throw new ResponseCodeException(resources.getString("no_response"));
			LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
			// A non-success status throws here, so the unpadding below sees only successful
			// answers.
			if (res.sw() != NO_ERROR)
				throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
			ResultObject ro = new ResultObject();
			ro.setResultCode(res.sw());
			ro.setResultData(res.data());
			byte[] b = (byte[]) ro.getResultData();
			// Requiring three bytes ensures b[1] exists and a type 2 block can be tested.
			if (b != null && b.length >= 3)
			{
				// A length that is not a multiple of 8 gets a leading zero byte, e.g. 255 bytes
				// become 256 bytes starting 00.
				if ((b.length % 8) != 0)
				{
					b = ByteUtil.combine(new byte[]{0}, b);
				}
				// Only blocks starting 00 02 are unpadded; anything else is returned unchanged.
				if ((b[0] == (byte) 0x00) && (b[1] == (byte) 0x02))
				{
					int i = 2;
					final int count = b.length;
					// Finds the first zero separator from index 2 on. For 00 02 R R R 00 M1 M2 it
					// stops at 5 and keeps 8 - 5 - 1 = 2 bytes, M1 M2.
					while ((i < count) && (b[i] != (byte) 0x00))
						i++;
					// A block with no separator throws instead of returning padding bytes.
					if (i >= count)
						throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
					byte[] bb = new byte[b.length - i - 1];
					System.arraycopy(b, i+1, bb, 0, bb.length);
					ro.setResultData(bb);
				}
			}
			return ro;
	}

	@Override
	protected CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
			// Layout is 00 2A 86 80, a one-byte Lc, the hash and Le 00, so a 32-byte hash gives 38
			// bytes; hashes must be under 256 bytes.
			byte[] store = new byte[6 + _hashValue.length];
			store[0] = 0x00;
			store[1] = 0x2a;
			store[2] = (byte) 0x86;
			store[3] = (byte) 0x80;
			store[4] = (byte) _hashValue.length;
			System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
			store[store.length - 1] = 0;
			return new CommandAPDU(store);
	}

	@Override
	public synchronized void reset() {
		// Does nothing when no card is present.
		if(!super.isCardPresent()) {
			return;
		}
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(this);
			// Sends a fixed command and clears the stored channel state; any failure is only
			// logged, and the channel manager is always released in finally.
			channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01")));
			channel.setState(null);
		} catch (Exception e) {
			LOG.debug("reset failed: " + e.getMessage());
		} finally {
			cardChannelManager.destroy();
		}
 
	}

	private final synchronized ResultObject signHashServer(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
		// Rejects hash algorithms the card does not list for this key before any card or user
		// interaction.
		if (getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0)
			throw new ResponseCodeException(0xffff, "hash algorithm not supported by card: " + _hashAlgorithm, new NoSuchAlgorithmException("OperationCancelledException"));
		// Start events fire here; the matching stop events fire in the finally block of
		// signHashServerInt.
		final ProgressSession session = new ProgressSession(2);
		session.setStepCount(6);
		session.setProgressMessage("init sign hash operation");
		if (progressSessionListener != null)
		{
			progressSessionListener.progressSessionWillStart(session);
			progressSessionListener.progressSessionStarted(session);
		}
		CardChannelManager cm = new CardChannelManager();
		try {
			cm.init(this, true, false);
			final boolean localTransaction = cm.isTransactionLocallyStarted();
			// check that operation can be executed before prompting user
			try {
				// The counter is checked before the PIN prompt; when the maximum is reached, the
				// card is reset and the exception is passed on.
				checkSignCounter(null, localTransaction);
			} catch (MaxSignatureCountReachedException e) {
				cm.allocate();
				resetCard(cm.getCardChannel());
				throw e;
			}
			final ResultObject ro = signHashServerInt(_info, _hashValue, _pin, _hashAlgorithm, session, algorithmParameters);
			// The sign counter advances only after a successful signature.
			if (ro.getResultCode() == NO_ERROR) {
				try {
					increaseAndCheckSignCounter(null, localTransaction);
				} catch (MaxSignatureCountReachedException e) {
					// should never happen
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
     * Pads the hash in software with the certificate's public key, using PSS when the algorithm
     * name contains "/PSS" or "andMGF1" and PKCS#1 v1.5 otherwise. It hands the padded block to
     * GovCS.signHash; a missing spec becomes a ResponseCodeException.
     */
    @Override
	protected ResultObject authentify(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
	    try {
	        final CardExecutionSignAuthenticateParameterSpec sps =  algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
            final String algorithmName = sps.getAlgorithmName();
            if (algorithmName.contains("/PSS") || algorithmName.contains("andMGF1")) {
                return super.signHash(_channel, _info,
                    RSAPadding.padPKCS1PSS(_info.getX509Certificate().getPublicKey(),
                        _hashAlgorithm, _hashValue), _hashAlgorithm, algorithmParameters);
            } else
                return super.signHash(_channel, _info,
                        RSAPadding.padPKCS1V15(_info.getX509Certificate().getPublicKey(),
                                _hashAlgorithm, _hashValue), _hashAlgorithm, algorithmParameters);
        } catch (InvalidParameterSpecException e) {
	        throw new ResponseCodeException(e.getMessage());
        }
    }

    @Override
	public final synchronized ResultObject signHash(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
	    // && binds tighter than ||, so either staple signature enabled with isStapleSign, or an
	    // active server environment with isMultiSign, selects the server path.
	    if (OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign()
                || OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign())
			return signHashServer(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
		else 
			return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	}


	/**
	 * Opens its own channel, selects the PIN's application only when checkChannelState reports
	 * false, installs the security environment and signs. A failed MSE or PIN verify returns the
	 * result with the card's status instead of throwing.
	 */
	protected final ResultObject signHashServerInt(OCFCertificateInfo _info, byte[] _hashValue,
			char[] _pin, String _hashAlgorithm, ProgressSession session, AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
		ResultObject ro = new ResultObject();
		CardChannelManager cardChannelManager = new CardChannelManager();
		CardChannel channel = null;
	    try {
			fireProgressEvent(session, "get connection to the device");
			channel = cardChannelManager.init(this);
			fireProgressEvent(session, "select application on card");
			if (!checkChannelState(channel, _info))
				selectForPin(_info, channel);
			boolean loop = true;
			boolean reverified = false;
			fireProgressEvent(session, "install corresponding security environment");
			ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR)
			{
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
				return ro;
			}
			// Status 6982 means the security status is not satisfied. The channel state is
			// cleared, the PIN is verified and the security environment is set again, then signing
			// is retried once. The loop ends on another sign status, a second 6982, a failed verify
			// or a failed MSE, or an exception.
			while (loop)
			{
				fireProgressEvent(session, "sign the given hash value");
				ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
				// Only the first 6982 triggers re-verification; a second 6982 ends the loop and is
				// returned as the result.
				if (ro.getResultCode() == 0x6982 && !reverified)
				{
					reverified = true;
					// The channel state is cleared before verifying so the card's cached state
					// does not decide the retry.
					resetChannelState(channel);
					try {
						checkSignCounter(channel, false);
					} catch (MaxSignatureCountReachedException e) {
						LOG.debug("maximum of signatures reached - never happens in server mode and method");
					}
					// ensure location of PIN is selected
					selectFile(channel, _info, false);
					fireProgressEvent(session, "verify the corresponding password");
					ro.setResultCode(verifyPassword(channel, _info, _pin));
					if (ro.getResultCode() != NO_ERROR)
					{
						LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
						return ro;
					}
					fireProgressEvent(session, "install corresponding security environment");
					// The security environment is installed again after verification, before the
					// next signing attempt.
					ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
					if (ro.getResultCode() != NO_ERROR)
					{
						LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
						return ro;
					}
				}
				else
				{
					fireProgressEvent(session, "operation finished!");
					loop = false;
				}
			}
	    }
	    catch (WrongPinException e)
	    {
	    	throw e;
	    }
	    catch (RetryCounterExpiredException e)
	    {
	    	throw e;
	    }
	    catch (NotYetInitializedException e)
	    {
	    	throw e;
	    }
        catch (PinInputTooShortException e)
        {
        	throw e;
        }
        catch (PinInputTooLongException e)
        {
        	throw e;
        }
        catch (PinInputTimeoutException e)
        {
        	throw e;
        }
        catch (PinInputCancelledException e)
        {
        	throw e;
        }
        catch (OperationCancelledException e)
        {
            throw e;
        }
        catch (ResponseCodeException e)
		{
			throw e;	
		} 
	    catch (CardTerminalException ex)
		{
	    	// Terminal errors and any other throwable are logged, and the method returns ro with
	    	// result code 0 instead of throwing.
	    	LOG.debug("", ex);
	    	ro.setResultCode(0);
		}
		catch (Throwable ex) // just a last fallback
		{
	    	LOG.debug("", ex);
	    	ro.setResultCode(0);
		}
		finally
	    {
	    	// Releases the channel, advances the progress steps to the step count and sends the
	    	// stop events that match the start events in signHashServer.
	    	cardChannelManager.destroy();
	        if (progressSessionListener != null)
	        {
	        	while (session.getCurrentStep() != session.getStepCount())
	        		session.increaseCurrentStep();
	        	session.setProgressMessage("done!");
	            progressSessionListener.progressSessionWillStop(session);
	            progressSessionListener.progressSessionStopped(session);
	        }
	    }
	    return ro;
	}
}
