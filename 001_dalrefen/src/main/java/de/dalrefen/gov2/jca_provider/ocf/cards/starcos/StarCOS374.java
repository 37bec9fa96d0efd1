/*
 * Abstract card layer that builds and sends ISO 7816 APDUs for one card operating system: signing,
 * authentication, decryption, PIN verification, retry counters and password state. Signing either
 * goes to the superclass flow or, in staple or server multi-sign mode, through signHashServer.
 * That path guards the signature counter and calls signHashServerInt, which verifies the password
 * and signs again once when the card answers 0x6982. Password state comes from records in EF.KEYD,
 * found by a matcher and cached per key name. Subclasses supply the card type, the historical
 * bytes and isRSA, which decides the Le of the signature command.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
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
import java.security.interfaces.RSAPublicKey;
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

abstract public class StarCOS374 extends GovCS implements HPCHBAG2Card {

	/**
	 * Tag of the lifecycle child inside an EF.KEYD password record; isKeyInitialized compares the
	 * low nibble of its one-byte value with PWD_LIFECYLE_VALUE_ACTIVATED.
	 */
	public static final byte PWD_LIFECYCLE_TAG = (byte) 0x8a;

	// activated in the lifecycle status is defined as value 5 for the lower 4 bits
	public static final int PWD_LIFECYLE_VALUE_ACTIVATED = 0x5;
	
	/**
	 * Used both as the first byte of an EF.KEYD password record and as the tag of its
	 * password-number child; getPasswordType picks this value for pin IDs with a non-zero high
	 * nibble.
	 */
	public static final byte PWDTYPE_EFKEYD_LOCAL = (byte) 0x98;
	/**
	 * Chosen by getPasswordType when the pin ID's high nibble is zero; such records are searched
	 * after selecting the master file.
	 */
	public static final byte PWDTYPE_EFKEYD_GLOBAL = (byte) 0x88;
	
	/**
	 * File ID selected as a child file in findEFKEYDRecord before any record is read.
	 */
	public static final String FID_EFKEYD = "0013";
	
	private static final String LOG_DESC_SELECT_MF_RES = "SELECT MF RES : ";
	private static final String LOG_DESC_SELECT_MF_CMD = "SELECT MF CMD : ";

	protected static final String DIGEST_ALGORITHM_SHA256 = "SHA256";
	protected static final String DIGEST_ALGORITHM_SHA512 = "SHA512";
	protected static final String DIGEST_ALGORITHM_SHA384 = "SHA384";
	protected static final String DIGEST_ALGORITHM_SHA224 = "SHA224";
	
	protected static final String DIGEST_ALGORITHM_SHA3_256 = "SHA3-256";
	protected static final String DIGEST_ALGORITHM_SHA3_512 = "SHA3-512";
	protected static final String DIGEST_ALGORITHM_SHA3_384 = "SHA3-384";
	protected static final String DIGEST_ALGORITHM_SHA3_224 = "SHA3-224";

	private static final String DIGEST_ALGORITHM_SHA1 = "SHA1";
	
	private static final String RESOURCE_KEY_NO_RESPONSE = "no_response";
	
	public static final Map<String, String> MAP_SIG_ALGORITHM_PKCS1V15;

	public static final Map<String, String> MAP_SIG_ALGORITHM_PKCS1PSS;

	public static final Map<String, String> MAP_SIG_ALGORITHM_DINSIG;

	public static final Map<String, String> MAP_SIG_ALGORITHM_ECDSA;

	public static final Map<String, String> MAP_AUT_ALGORITHM;

	/**
	 * Classifies a record by its first byte; built in the static block below.
	 */
	public static final GDCardHelper.AsymmetricKeyIdentifier ASYMMETRIC_KEY_IDENTIFIER;

	public final static String ALGORITHM_ID_SHA256_RSA_PSS = "133330";

	public final static String ALGORITHM_ID_SHA224_RSA_PSS = "133360";

	public final static String ALGORITHM_ID_SHA384_RSA_PSS = "133340";

	public final static String ALGORITHM_ID_SHA512_RSA_PSS = "133350";

	public final static String ALGORITHM_ID_SHA1_RSA_PSS = "133310";

	// implicit ECDSA algorithm identifiers
	public final static String ALGORITHM_ID_SHA256_ECDSA = "133530";

	public final static String ALGORITHM_ID_SHA512_ECDSA = "133550";

	public final static String ALGORITHM_ID_SHA384_ECDSA = "133540";

	public final static String ALGORITHM_ID_SHA224_ECDSA = "133560";

	public final static String ALGORITHM_ID_SHA3_256_ECDSA = "133530";
	
	public final static String ALGORITHM_ID_SHA3_512_ECDSA = "133550";
	
	public final static String ALGORITHM_ID_SHA3_384_ECDSA = "133540";
	
	public final static String ALGORITHM_ID_SHA3_224_ECDSA = "133560";
	
	// explicit ECDSA algorithm identifier
	public final static String ALGORITHM_ID_SHA1_ECDSA = "13 15 10";

	private static final Log LOG = LogFactory.getLog(StarCOS374.class);

	static {
		// Each table is filled in a LinkedHashMap so iteration follows insertion order, then
		// wrapped unmodifiable before tmp is reused for the next table.
		Map<String,String> tmp = new LinkedHashMap<String,String>();
		tmp.put("b6058903132310", DIGEST_ALGORITHM_SHA1);
		tmp.put("b6058903132360", DIGEST_ALGORITHM_SHA224);
		tmp.put("b6058903132340", DIGEST_ALGORITHM_SHA384);
		tmp.put("b6058903132350", DIGEST_ALGORITHM_SHA512);
		tmp.put("b6058903132330", DIGEST_ALGORITHM_SHA256);
		MAP_SIG_ALGORITHM_PKCS1V15 = Collections.unmodifiableMap(tmp);

		tmp = new LinkedHashMap<String,String>();
		tmp.put("b6058903133310", DIGEST_ALGORITHM_SHA1);
		tmp.put("b6058903133360", DIGEST_ALGORITHM_SHA224);
		tmp.put("b6058903133340", DIGEST_ALGORITHM_SHA384);
		tmp.put("b6058903133350", DIGEST_ALGORITHM_SHA512);
		tmp.put("b6058903133330", DIGEST_ALGORITHM_SHA256);
		MAP_SIG_ALGORITHM_PKCS1PSS = Collections.unmodifiableMap(tmp);

		tmp = new LinkedHashMap<String,String>();
		tmp.put("b6058903131310", DIGEST_ALGORITHM_SHA1);
		tmp.put("b6058903131360", DIGEST_ALGORITHM_SHA224);
		tmp.put("b6058903131340", DIGEST_ALGORITHM_SHA384);
		tmp.put("b6058903131350", DIGEST_ALGORITHM_SHA512);
		tmp.put("b6058903131330", DIGEST_ALGORITHM_SHA256);
		MAP_SIG_ALGORITHM_DINSIG = Collections.unmodifiableMap(tmp);

		tmp = new LinkedHashMap<String,String>();
		tmp.put("a4058903235310", DIGEST_ALGORITHM_SHA1);
		tmp.put("a4058903235360", DIGEST_ALGORITHM_SHA224);
		tmp.put("a4058903235340", DIGEST_ALGORITHM_SHA384);
		tmp.put("a4058903235350", DIGEST_ALGORITHM_SHA512);
		tmp.put("a4058903235330", DIGEST_ALGORITHM_SHA256);
		MAP_AUT_ALGORITHM = Collections.unmodifiableMap(tmp);

		tmp = new LinkedHashMap<String,String>();
		tmp.put("b6058903133530", DIGEST_ALGORITHM_SHA256);
		tmp.put("b6058903133560", DIGEST_ALGORITHM_SHA224);
		tmp.put("b6058903133540", DIGEST_ALGORITHM_SHA384);
		tmp.put("b6058903133550", DIGEST_ALGORITHM_SHA512);
		tmp.put("b6058903133510", DIGEST_ALGORITHM_SHA1);
		MAP_SIG_ALGORITHM_ECDSA = Collections.unmodifiableMap(tmp);

		// Masking with ~0x7b keeps only bits 0x80 and 0x04, so the test holds exactly when both
		// are set in the first byte: 0x84, 0xA4 and 0xFF match, 0x80 and 0x04 do not. A null or
		// empty record gives false.
		ASYMMETRIC_KEY_IDENTIFIER = (recordBytes) -> {
			if (recordBytes == null || recordBytes.length == 0) {
				return false;
			}
			return (byte) (recordBytes[0] & ~0x7b) == (byte) 0x84;
		};
	}

	/**
	 * Configured historical bytes as hex text; parsed in getHistoricals and compared as text in
	 * historicalsEquals.
	 */
	private final String historicals;
	protected Card.CardTypeEnum cardType;

	public Card.CardTypeEnum getCardType() {
		return cardType;
	}

	/**
	 * Selects the PIN's or key's directory first, because the retry-counter command refers to a
	 * pin ID in the current directory. The CLA byte of the built command is replaced by 0x80
	 * before sending. The raw response is returned so callers read its status word; a null
	 * response becomes a ResponseCodeException.
	 */
	protected final ResponseAPDU getPinState(CardChannel c, OCFCertificateInfo info) throws ResponseCodeException,
			CardTerminalException {
		selectForPin(info, c);
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
		byte[] cb = cmd.getBytes();
		cb[0] = (byte) 0x80;
		cmd = new CommandAPDU(cb);
		LOG.debug("PS CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = sendCommandAPDU(c, cmd);
		if (res == null) {
			throw new ResponseCodeException(RESOURCES.getString(RESOURCE_KEY_NO_RESPONSE));
		}
		LOG.debug("PS RESULT : " + HexString.hexify(res.getBuffer(), false));
		return res;
	}

	/**
	 * The send point for getPinState, getRetryCount, selectMasterFile and
	 * verifyPasswordReaderClass1, and subclasses may override it. decrypt, reset and
	 * resetAuthentication send on the channel directly and bypass it.
	 */
	protected ResponseAPDU sendCommandAPDU(CardChannel c, CommandAPDU cmd) throws InvalidCardChannelException,
			CardTerminalException {
		return c.sendCommandAPDU(cmd);
	}

	/**
	 * Pin ID 0x81 selects the directory of the PIN's parent application; any other ID selects the
	 * directory of the key's parent application. Either way info must carry the matching pin or
	 * key object.
	 */
	protected final void selectForPin(OCFCertificateInfo info, CardChannel c) throws ResponseCodeException,
			CardTerminalException {

		if (info.getPinID() == (byte) 0x81) {
			selectSubDirectory(c, info.getPin().getParentApplication().getFileEntry().getDirectory());
		} else {
			selectSubDirectory(c, info.getKey().getParentApplication().getFileEntry().getDirectory());
		}
	}

	/**
	 * A null card type falls back to UNKNOWN_STARCOS35, so getCardType never returns null after
	 * construction.
	 */
	protected StarCOS374(Card.CardTypeEnum cardType, String historicals) {
		this.historicals = historicals;
		
		this.cardType = cardType == null ? Card.CardTypeEnum.UNKNOWN_STARCOS35 : cardType;
	}


	@Override
	protected byte[] getHistoricals() {
		return HexUtil.parse(historicals);
	}

	@Override
	protected boolean historicalsEquals(byte[] foundHistoricals) {
		// Null input never matches.
		if (foundHistoricals == null) {
			return false;
		}
		// in lower case, as the configured value is written
		String hexFoundHistoricals = HexUtil.hexify(foundHistoricals).toLowerCase();
		// List.of with one element makes this an exact, case-sensitive equality. The found bytes
		// are lowercased, so a configured value with upper-case hex letters never matches.
		return List.of(historicals).contains(hexFoundHistoricals);
	}

	@Override
	final protected OCFCertificateInfo[] createCertificateInfos() {
		// Always an empty array.
		return new OCFCertificateInfo[0];
	}

	@Override
	protected final String getOSName() {
		return Card.CardOSTypeEnum.STARCOS374.getName();
	}

	@Override
	protected final int getMaximumChunkSize() {
		// 0xf0 is 240 bytes.
		return 0xf0;
	}

	@Override
	protected final boolean usesASN1HeaderWithSignHash() {
		return false;
	}

	@Override
	protected final void adjustForPaddingByte(ResultObject ro) {
		// intentionally empty
	}

	/**
	 * Three outcomes come from the retry-counter status word. The transport-PIN state means not
	 * initialized. A counter status means initialized. Anything else falls through to the
	 * lifecycle byte of the EF.KEYD password record. If no record or no lifecycle child is found,
	 * the result stays true.
	 */
	@Override
	protected final synchronized boolean isKeyInitialized(CardChannel channel, OCFCertificateInfo info) throws ResponseCodeException, CardTerminalException, InvalidCardChannelException {
		boolean result = true;
		ResponseAPDU res = getPinState(channel, info);
		int errorCode = res.sw();
		
		// The "else if" after this block returns true for any status word with all bits of 0x63C0
		// set, e.g. 0x63C3, without reading the record; its "> 0" test is already implied by the
		// first.
		if (errorCode == STARCOS_TRANSPORT_PIN_STATE) {
			result = false;
		}
		
		else if (((errorCode & 0x63C0) == 0x63C0) && ((errorCode & 0x63C0) > 0))
			return true;
		
		if (result) {
			try {
				// getPwdRecord changes the selected directory: for global passwords it selects the
				// master file, which the finally block undoes.
				ASN1 passwordRecord = getPwdRecord(channel, info);
				if (passwordRecord != null) {
					ASN1 lifeCycle = getASN1Child(passwordRecord, PWD_LIFECYCLE_TAG);
					if (lifeCycle != null) {
						byte[] lifeCycleValue = lifeCycle.getValue();
						LOG.debug("lifeCycle: " + HexUtil.hexify(lifeCycleValue));
						// A lifecycle value that is not exactly one byte is treated as
						// initialized; the finally block still runs before the return.
						if (lifeCycleValue == null || lifeCycleValue.length != 1) {
							return true;
						}
						// Only the low nibble counts: 0x05 and 0x25 give true, 0x03 gives false.
						result = (lifeCycleValue[0] & 0xf) == PWD_LIFECYLE_VALUE_ACTIVATED;
					}
				}
			} finally {
				// A zero high nibble marks a global password, whose record lookup selected the
				// master file. The key's directory is selected again so later commands run where
				// the caller expects.
				if ((info.getPinID() & 0xF0) == 0) {
					selectSubDirectory(channel, info.getDirectory());
				}
			}
		}		
		return result;
	}

	

	/**
	 * Returns the remaining PIN tries, -1 when the card reports no counter, or throws when the PIN
	 * is not initialized or no tries are left.
	 */
	@Override
	protected final int getRetryCount(CardChannel ch, OCFCertificateInfo info)
			throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException,
			CardTerminalException, ResponseCodeException {
		
		String pinName = getPinNameForInfo(info);
		// The initialization check runs first and itself sends the PIN-state command, so two
		// counter queries reach the card.
		if (!isKeyInitialized(info)) {
			throw new NotYetInitializedException(pinName, 0x6985, "password not initialized");
		}
		
		// Unlike getPinState, the command is sent with the CLA byte as APDUCommands builds it, and
		// nothing is selected first.
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
		LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
		
		ResponseAPDU res = sendCommandAPDU(ch, cmd);
		
		if (res == null) {
			throw new ResponseCodeException(RESOURCES.getString(RESOURCE_KEY_NO_RESPONSE));
		}
		LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
		String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// The text is logged only for status words outside the 63Cx range, where it describes an
		// error rather than a count.
		if ((res.sw() & 0xFFF0) != 0x63c0) {
			LOG.debug("RC RESULT : " + message);
		}
		int errorCode = res.sw();
		// PASSWORD_COUNTER_EXPIRED is tested before the range checks so it always throws, whatever
		// its value.
		if (errorCode == PASSWORD_COUNTER_EXPIRED)
		{
			throw new RetryCounterExpiredException(pinName, errorCode, message);
		}
		else if ((errorCode == NO_ERROR) || ((errorCode & 0xFFF0) != 0x63c0))
		{
			return -1;
		}
		else {
			// The low nibble of 63Cx is the count of tries left: 0x63C2 gives 2, while 0x63C0
			// gives 0 and throws as expired.
			int retryCounter = (errorCode - 0x63c0);
			if (retryCounter == 0) {
				throw new RetryCounterExpiredException(pinName, errorCode, message);
			}
			
			return retryCounter;
		}				
	}

	/**
	 * Sign and authenticate use the same MSE P1/P2 for computing a digital signature. The data
	 * holds the key reference as tag 0x84 with length and key ID bytes. When parameters are given,
	 * tag 0x89 follows with length and algorithm ID. Other operation types return null.
	 */
	@Override
	protected CommandAPDU createMSECommand(CardChannel c, OCFCertificateInfo info, int type, String hashAlgorithm,
			AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		switch (type) {
			case SE_SIGN_HASH:
			case SE_AUTHENTIFY:
				try {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(0x84);
					data.write(info.getKeyID().getID().length);
					data.write(info.getKeyID().getID());
					if (algorithmParameters != null) {
						// RSA PSS with SHA256 as default algorithm identifier
						byte[] algorithm = new byte[] { 0x13, 0x33, 0x30 };
						algorithm = determineAlgorithmID(algorithmParameters, algorithm);
						data.write(0x89);
						data.write(algorithm.length);
						data.write(algorithm);
					}
					return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
				} catch (IOException ex) {
					LOG.debug(ex);
					// ByteArrayOutputStream.write(byte[]) declares IOException; any such failure
					// is reported with status 0x6A86.
					throw new ResponseCodeException(0x6A86, "MSE failed");
				}
			default:
				return null;
		}
	}

	/**
	 * Takes the algorithm ID from the parameters' CardExecutionSignAuthenticateParameterSpec. If
	 * getParameterSpec throws InvalidParameterSpecException, the exception is logged and the
	 * default is returned.
	 */
	private byte[] determineAlgorithmID(AlgorithmParameters algorithmParameters, byte[] defaultAlgorithmID) {
		byte[] algorithmID = defaultAlgorithmID;
		try {
			CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters
					.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
			algorithmID = parameterSpec.getAlgorithmID();
		} catch (InvalidParameterSpecException e) {
			LOG.debug(e);
		}
		return algorithmID;
	}

	/**
	 * Builds an extended-length decipher APDU: four header bytes, a zero byte and a two-byte Lc,
	 * then the padding indicator, the ciphertext and a two-byte Le.
	 */
	@Override
	protected final CommandAPDU createDecryptCommand(byte[] encryptedBytes, byte paddingIndicator,  AlgorithmParameters algorithmParameters) {
		// The padding indicator plus the ciphertext, e.g. 257 bytes for a 256-byte ciphertext.
		// Together with the header, three-byte Lc and two-byte Le, this gives a 266-byte buffer.
		int blockSize = encryptedBytes.length + 1;
		byte[] store = new byte[7 + blockSize + 2];

		Arrays.fill(store, (byte) 0xff);

		int i = 0;
		// CLA 00, INS 2A (perform security operation), P1 80, P2 86, then the zero byte that opens
		// the extended Lc.
		store[i++] = 0; 
		store[i++] = 0x2a; 
		store[i++] = (byte) 0x80; 
		store[i++] = (byte) 0x86; 
		store[i++] = 0x00; 

		// longer than 255 byte
		store[i++] = (byte) ((blockSize >> 8) & 0xff); 
		// For a 256-byte ciphertext, blockSize is 257, so the Lc bytes are 0x01 0x01.
		store[i++] = (byte) ((blockSize >> 0) & 0xff); 
		// The indicator is passed in by the caller rather than taken from getPaddingIndicator.
		store[i++] = paddingIndicator; 
		System.arraycopy(encryptedBytes, 0, store, i, encryptedBytes.length);
		i += encryptedBytes.length;
		
		// set max ciphertext length as expected data length
		int resultLength = 0x100;
		
		// longer than 255 byte
		store[i++] = (byte) ((resultLength >> 8) & 0xff); 
		// 0x100 gives Le bytes 0x01 0x00, asking for up to 256 bytes of plaintext.
		store[i] = (byte) ((resultLength >> 0) & 0xff); 
		
		return new CommandAPDU(store);
	}

	@Override
	protected byte getPaddingIndicator() {
		return 0x00;
	}

	/**
	 * Sends its own extended decipher APDU instead of createDecryptCommand. RSA ciphertexts get a
	 * padding-indicator prefix; EC data is sent as is. For RSA results of at least three bytes,
	 * PKCS#1 v1.5 type-2 padding is stripped.
	 */
	@Override
	protected final ResultObject decrypt(final CardChannel c, OCFCertificateInfo info, final byte[] encryptedBytes,
			AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		// Key type comes from the certificate's public key algorithm name, so info must hold an
		// X.509 certificate.
		boolean ec = isECKey(info.getX509Certificate().getPublicKey().getAlgorithm());
		
		CommandAPDU cmd = null;
		ResponseAPDU res = null;
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) 
		{
			os.write(0x00);
			os.write(0x2A);
			os.write(0x80);
			os.write(0x86);
			
			
			byte[] cryptogram = encodeCipherData(ec, encryptedBytes);
			int len = cryptogram.length;
			
			os.write((byte)0x00);
			// Lc counts the cryptogram with its prefix: a 256-byte RSA ciphertext gives 257, i.e.
			// 0x01 0x01.
			os.write((byte)((len >> 8) & 0xff));
			os.write((byte)((len >> 0) & 0xff));
			os.write(cryptogram);
			// Le 0x0100 asks for up to 256 response bytes.
			os.write((byte)0x01);
			os.write((byte)0x00);
			cmd = new CommandAPDU(os.toByteArray());
			
		} catch (IOException e) {			
			throw new ResponseCodeException(0x6700,
				APDUCommands.getLocalizedErrorMessage(0x6700), e);
		}

		LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));		
		res = c.sendCommandAPDU(cmd);
		
		// The name test is case-insensitive and applies only to PC/SC terminals. Slot 0 is reset
		// right after the command, before the response is checked, and a failed reset is only
		// logged.
		if ((ctReference.getName().toLowerCase().contains("omnikey") || ctReference.getName().toLowerCase().contains("xx44"))
				&& ctReference instanceof PCSCCardTerminal) {
			try {
				((PCSCCardTerminal) ctReference).resetSlot(0);
			} catch (CardTerminalException e) {
				LOG.debug("reset of slot failed: " + e.getMessage());
			}
		}

		if (res == null) {
			throw new ResponseCodeException(RESOURCES.getString(RESOURCE_KEY_NO_RESPONSE));
		}
		
		LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));		
		// Any status other than NO_ERROR throws, so the result object below always carries
		// NO_ERROR.
		if (res.sw() != NO_ERROR) {
			throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));			
		}
		ResultObject ro = new ResultObject();
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());
		byte[] b = (byte[]) ro.getResultData();
		// EC results and very short RSA results are returned untouched.
		if (!ec && (b != null) && (b.length >= 3))
		{
			return handleRSAPKCS15(ro, b);
		}
		return ro;
	}

	/**
	 * Removes PKCS#1 v1.5 type-2 padding. For 00 02 AA BB 00 11 22, the scan stops at the zero at
	 * index 4 and the 7 - 4 - 1 = 2 bytes 11 22 are kept. Data not starting with 00 02 is returned
	 * unchanged.
	 */
	private ResultObject handleRSAPKCS15(ResultObject ro, byte[] b) throws ResponseCodeException {
		if ((b[0] == 0x00) && (b[1] == 0x02)) {
			int i = 2;
			int count = b.length;
			while (i < count) {
				if (b[i] == 0) {
					break;
				}
				i++;
			}
			// Padding bytes with no zero separator cannot be split, so the data is rejected rather
			// than returned with its padding.
			if (i >= count) {
				throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
			}
			byte[] bb = new byte[b.length - i - 1];
			System.arraycopy(b, i + 1, bb, 0, bb.length);
			ro.setResultData(bb);
			return ro;
		}
		return ro;
	}

	/**
	 * Only the names "EC" and "ECDSA" count as elliptic-curve keys; any other name is handled as
	 * RSA in decrypt.
	 */
	protected boolean isECKey(String keyAlgorithm) {
		return "EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm);
	}
	
	/**
	 * For RSA the indicator from getPaddingIndicator (0x00 here, overridable) is prepended, so the
	 * result is one byte longer than the input. The empty check can only fire for EC input of zero
	 * length and maps to status 0x6700.
	 */
	private byte[] encodeCipherData(boolean isEC, byte[] encryptedBytes) throws ResponseCodeException {
		byte[] result = null;
		if (isEC) {
			result = encryptedBytes;
		} else {
			result = new byte[encryptedBytes.length + 1];
			result[0] = getPaddingIndicator();
			System.arraycopy(encryptedBytes, 0, result, 1, encryptedBytes.length);
		}
		if (result == null || result.length == 0) {
			throw new ResponseCodeException(0x6700,
				APDUCommands.getLocalizedErrorMessage(0x6700));
		}
		return result;
	}


	/**
	 * Short APDU: four header bytes, a one-byte Lc, the hash and a trailing Le of 0. A 32-byte
	 * hash gives a 38-byte command.
	 */
	@Override
	protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
		byte[] store = new byte[6 + hashValue.length];
		store[0] = 0;
		store[1] = 0x2a;
		store[2] = (byte) 0x86;
		store[3] = (byte) 0x80;
		// The cast keeps only the low 8 bits, so the hash must be at most 255 bytes to be encoded
		// correctly.
		store[4] = (byte) hashValue.length;
		System.arraycopy(hashValue, 0, store, 5, hashValue.length);
		store[store.length - 1] = 0;
		return new CommandAPDU(store);
	}

	/**
	 * Returns at once when no card is present. Otherwise it opens a channel, sends 00 22 F3 01 and
	 * clears the channel state. Every exception is only logged, and the channel manager is
	 * destroyed in all cases.
	 */
	@Override
	public final synchronized void reset() {
		if (!super.isCardPresent()) {
			return;
		}
		
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(this);
			channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01"))); // reset
			channel.setState(null);		
		} catch (Exception e) {
			LOG.debug("reset failed: " + e.getMessage());			
		} finally {
			cardChannelManager.destroy();
		}
	}

	// sign hash in multi sign / staple sign mode
	private final synchronized ResultObject signHashServer(OCFCertificateInfo info, byte[] hashValue, char[] pin, String hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
			OperationCancelledException {

		// An unsupported hash name fails before any progress event or card access.
		if (getAvailableHashAlgorithmNames(info).indexOf(hashAlgorithm) < 0) {
			throw new ResponseCodeException(0xFFFF, "hash algorithm not supported by card: " + hashAlgorithm,
					new NoSuchAlgorithmException("OperationCancelledException"));
		}

		// Six steps match the fireProgressEvent calls in signHashServerInt; its finally block
		// advances any skipped steps.
		ProgressSession session = new ProgressSession(2);
		session.setStepCount(6);
		session.setProgressMessage("init sign hash operation");
		if (progressSessionListener != null) {
			progressSessionListener.progressSessionWillStart(session);
			progressSessionListener.progressSessionStarted(session);
		}

		CardChannelManager cm = new CardChannelManager();
		try {
			cm.init(this, true, false);
			// Records whether this call opened the transaction, so the counter checks can leave an
			// outer transaction open.
			boolean localTransaction = cm.isTransactionLocallyStarted();
			try {
				// stay in transaction, if it was open before
				checkSignCounter(null, localTransaction);
			} catch (MaxSignatureCountReachedException e) {
				// When the counter limit is already reached, the channel is allocated again and
				// the card reset before the exception propagates, so nothing is signed.
				cm.allocate(); // reset and re-open connection for select file
				resetCard(cm.getCardChannel());
				throw e;
			}
			ResultObject ro = signHashServerInt(info, hashValue, pin, hashAlgorithm, session, algorithmParameters);
			if (ro.getResultCode() == NO_ERROR) {
				// stay in transaction, if it was open before
				try {
					// The counter is raised only after a successful signature. Reaching the limit
					// here resets the card, but the signature already made is still returned.
					increaseAndCheckSignCounter(null, localTransaction);
				} catch (MaxSignatureCountReachedException e) {
					cm.allocate(); // reset and re-open connection for select file
					resetCard(cm.getCardChannel());
				}
			}
			return ro;
		} finally {
			cm.destroy();
		}
	}

	/**
	 * Selects the PIN's directory, then delegates to the superclass channel-based signHash;
	 * hashAlgorithm and parameters are passed through unchanged.
	 */
	@Override
	protected ResultObject authentify(CardChannel channel, OCFCertificateInfo info, byte[] hashValue, String hashAlgorithm,
			AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException,
			OperationCancelledException {
		selectForPin(info, channel);
		return super.signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
	}

	@Override
	public final synchronized ResultObject signHash(OCFCertificateInfo info, byte[] hashValue, char[] pin,
			String hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, OperationCancelledException {
		// && binds tighter than ||, so the server path is taken for staple signing with staple
		// enabled, or for multi-sign with a server environment.
		if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign())
				|| OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign()) {
			return signHashServer(info, hashValue, pin, hashAlgorithm, algorithmParameters);
		} else {
			return super.signHash(info, hashValue, pin, hashAlgorithm, algorithmParameters);
		}
	}

	/**
	 * Tries up to three select-master-file commands in order, skipping null ones, and stops at the
	 * first answer of NO_ERROR or FCI_NO_ISO7816_4. If none succeeds, it returns without error
	 * after the last attempt; only a null response throws.
	 */
	@Override
	protected void selectMasterFile(CardChannel channel) throws ResponseCodeException,
			InvalidCardChannelException, CardTerminalException {
		// With a terminal reference and no card in the slot, nothing is sent and no exception is
		// raised.
		if (this.ctReference != null && !(this.ctReference.isCardPresent(this.slotID))) {
			return; // card not present
		}
		List<CommandAPDU> commands = List.of(
				createSelectMasterFile(), 
				createSelectMasterFile1(),
				createSelectMasterFile2()				
				);
		
		for (CommandAPDU cmd : commands) {
			if (cmd == null) {
				continue;
			}
			
			LOG.debug(LOG_DESC_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));			
			ResponseAPDU res = sendCommandAPDU(channel, cmd);
			if (res == null) {
				throw new ResponseCodeException(RESOURCES.getString(RESOURCE_KEY_NO_RESPONSE));
			}
			LOG.debug(LOG_DESC_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
			
			int err = res.sw(); 
			if (err == NO_ERROR || err == FCI_NO_ISO7816_4)  
				break; 
		}
	}

	/**
	 * Signs on a channel of its own. The directory is selected only when the channel state does
	 * not already match info. The security environment is installed before the first attempt; an
	 * MSE failure returns its result code without signing.
	 */
	protected final ResultObject signHashServerInt(OCFCertificateInfo info, byte[] hashValue, char[] pin,
			String hashAlgorithm, ProgressSession session, final AlgorithmParameters algorithmParameters)
			throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
			ResponseCodeException, OperationCancelledException {
		ResultObject ro = new ResultObject();
		
		CardChannelManager cardChannelManager = new CardChannelManager();
		// Read from a manager that is not yet initialized, before init opens the channel.
		boolean externalTransaction = !cardChannelManager.isTransactionLocallyStarted(); 
		CardChannel channel = null;
		try {
			fireProgressEvent(session, "get connection to the device");
			channel = cardChannelManager.init(this); 
			
			fireProgressEvent(session, "select application on card");
			if (!checkChannelState(channel, info)) {				
				selectForPin(info, channel);
			}
			
			boolean loop = true;
			boolean reverified = false;
			fireProgressEvent(session, "install corresponding security environment");
			ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
				return ro;
			}
			
			while (loop) {
				fireProgressEvent(session, "sign the given hash value");
				ro = signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);
				// 0x6982 (security status not satisfied) leads to password verification,
				// reinstalling the environment and one more signing attempt. A failed verify or MSE
				// returns that result and ends the loop, as does a second 0x6982.
				if (ro.getResultCode() == 0x6982 && !reverified) {
					reverified = true;
					// The order matters: channel state is cleared and the file selected before
					// VERIFY, and the environment is set again afterwards, because signing runs
					// against the environment installed last.
					resetChannelState(channel);
					checkSignCounterInt(channel);
					selectFile(channel, info, false);
					
					fireProgressEvent(session, "verify the corresponding password");					
					ro.setResultCode(verifyPassword(channel, info, pin));
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
						return ro;
					}
					
					// Channel state is stored only when this manager did not start the transaction
					// itself.
					if (externalTransaction) {
						setChannelState(channel, info);
					}
					
					fireProgressEvent(session, "install corresponding security environment");
					ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
						return ro;
					}
					
					loop = true;
				} else {
					fireProgressEvent(session, "operation finished!");
					loop = false;
				}
			}
			return ro;
		} catch (WrongPinException | RetryCounterExpiredException | NotYetInitializedException | OperationCancelledException | ResponseCodeException e) {
			// rethrow known exceptions unchanged
			throw e;
		} catch (Exception ex) {
			// Any other exception is logged and yields the result object with code 0x0000 instead
			// of propagating.
			LOG.debug("", ex);
			ro.setResultCode(0x0000);
			return ro;
		} finally {
			cardChannelManager.destroy();
			if (progressSessionListener != null) {
				// Steps not reached because of an early return or exception are filled up, so
				// listeners always see a complete session.
				while (session.getCurrentStep() != session.getStepCount()) {
					session.increaseCurrentStep();
				}
				session.setProgressMessage("done!");
				progressSessionListener.progressSessionWillStop(session);
				progressSessionListener.progressSessionStopped(session);
			}
		}
	}

	/**
	 * Runs the sign-counter check on the given channel without ending a transaction. A limit
	 * reached here is only logged, so the re-verification path keeps going.
	 */
	private void checkSignCounterInt(CardChannel channel) { 	
		try {
			checkSignCounter(channel, false);
		} catch (MaxSignatureCountReachedException e) {
			LOG.debug("maximum of signatures reached - never happens in server mode and method");
		}
	}

	@Override
	protected CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {		
		// Shouldn't be reached, because we implement the method with certificate
		throw new IllegalArgumentException("call with info only supported");
	}

	/**
	 * @return true, if this key is RSA, false if this is an EC key
	 */
	protected abstract boolean isRSA();

	/**
	 * INS 2A with P1 9E and P2 9A computes a digital signature over the hash as the data field.
	 */
	@Override
	protected CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters, OCFCertificateInfo info) {		
		int le = 0;
		if (isRSA()) {
			// Le is the modulus length in whole bytes: a 2048-bit key gives 256. EC keys leave Le
			// at 0.
			le = ((RSAPublicKey) info.getX509Certificate().getPublicKey()).getModulus().bitLength() / Byte.SIZE;
		}
		return new GISOCommandAPDU((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, hashValue, le);		
	}	

	/**
	 * Gets the PIN from the argument or from the dialog, sends VERIFY and maps the status word
	 * with evaluateVerifyPasswordResultCode. The PIN buffer is zeroed on every path, including
	 * when the send throws.
	 */
	@Override
	public int verifyPasswordReaderClass1(final CardChannel channel, OCFCertificateInfo info, char[] pin, Integer retryCount, String pinName, GovCHVDialog chvDialog)
			throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
			CardTerminalException, OperationCancelledException, PinDeactivatedException {
		char[] tmpPin = null;
		CommandAPDU cmd = null;
		
		ResponseAPDU res;
		try {
			if (pin == null) {
				chvDialog.show();
				int result = chvDialog.getResult();
				// Dialog result 2 is handled as cancellation and raises PinInputCancelledException
				// before anything is sent.
				if (result == 2) {
					throw new PinInputCancelledException(pinName, CardErrorUtil.getErrorCodeForRetries(retryCount), APDUCommands.getVerifyErrorMsg(0));
				}
				tmpPin = chvDialog.getPIN();
			} else {
				// A copy is made so zeroing in finally clears only this method's buffer, not the
				// caller's array.
				tmpPin = new char[pin.length];
				System.arraycopy(pin, 0, tmpPin, 0, tmpPin.length);
			}				
			cmd = createVerifyPasswordCommand(info, tmpPin);				
			// Only the first at most five bytes, the header and length, are logged, so the PIN
			// data bytes never reach the log.
			LOG.debug("VP CMD : " + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));		
			res = sendCommandAPDU(channel, cmd);
			LOG.debug("VP RES : " + (res == null ? null : HexString.hexify(res.getBuffer(), false)));
		} finally {
			// remove pin from memory
			if (tmpPin != null) {
				// Clears the copy or the array returned by the dialog after the command has been
				// built and sent.
				for (int i = 0; i < tmpPin.length; i++) {
					tmpPin[i] = 0;
				}
			}
		}

		if (res == null) {
			throw new ResponseCodeException(RESOURCES.getString(RESOURCE_KEY_NO_RESPONSE));
		}
		
		return evaluateVerifyPasswordResultCode(pinName, retryCount, res.sw());
	}
	
	
	/**
	 * Selects where the record lives: the master file for global passwords, otherwise the PIN's or
	 * key's directory. It then searches EF.KEYD there. The key name, when present, serves as the
	 * record-number cache key.
	 */
	protected ASN1 getPwdRecord(CardChannel cardChannel, OCFCertificateInfo info)
			throws CardTerminalException, ResponseCodeException {
		byte passwordType = getPasswordType(info.getPinID());

		if (passwordType == PWDTYPE_EFKEYD_GLOBAL) {
			selectMasterFile(cardChannel);
		} else {
			selectForPin(info, cardChannel);
		}

		return findEFKEYDRecord(cardChannel, new PwdRecordMatcher(info.getPinID()), info.getKey() != null ? info.getKey().getName() : null);
	}

	/**
	 * Returns the parsed record when it belongs to the searched object, otherwise null so the
	 * search moves on.
	 */
	interface ASN1RecordMatcher {
		ASN1 match(byte[] asn1RecordData);
	}
	
	/**
	 * Matches password records by type byte and password number, both taken from a pin ID. Pin ID
	 * 0x81 gives type 0x98 and number 1; a record starting with 98 whose 98 child holds 01 xx
	 * matches.
	 */
	static class PwdRecordMatcher implements ASN1RecordMatcher {
		private static final Log LOG2 = LogFactory.getLog(PwdRecordMatcher.class);

		private final byte passwordNo;
		private final byte passwordType;
		
		public PwdRecordMatcher(byte pinID) {
			// Only the low nibble is the password number, so 0x81 and 0x01 both look for number 1,
			// with different types.
			this.passwordNo = (byte) (pinID & 0xF);
			this.passwordType = getPasswordType(pinID);
		}
		
		@Override
		public ASN1 match(byte[] asn1RecordData) {
			if (asn1RecordData != null && asn1RecordData.length != 0) {			
				// Records whose first byte is not the expected type are skipped without parsing.
				if (asn1RecordData[0] == passwordType) { // filter the correct ASN.1 children
					// The record bytes are wrapped under tag 0x30 so getASN1Child can search them
					// as children of one element.
					ASN1 asn1 = new ASN1((byte) 0x30, asn1RecordData);
					
					ASN1 asn1PwdNo = getASN1Child(asn1, passwordType);
					if (asn1PwdNo != null) {
						byte[] pwdNoValue = asn1PwdNo.getValue();
						// The number child must be exactly two bytes long; only its first byte is
						// compared. A two-byte value with another number is logged, other lengths
						// are silent.
						if (pwdNoValue != null && pwdNoValue.length == 2 && pwdNoValue[0] == passwordNo) {
							return asn1;
						} else if (pwdNoValue != null && pwdNoValue.length == 2) {
							LOG2.debug("found record for another password: " + HexUtil.hexify(pwdNoValue[0]));
						}
					}
				}
			}
			return null;
		}		
	}


	/**
	 * Cached EF.KEYD record numbers by key name.
	 */
	private final Map<String, Integer> cacheKeyNameEFKEYDRecordNo = new LinkedHashMap<>();

	/**
	 * Reads EF.KEYD records one by one until the matcher accepts one. It starts at record 1, or at
	 * the cached number for the key name, so records before a cached number are not read again.
	 * The first status other than NO_ERROR, such as the end of the file, ends the search with
	 * null.
	 */
	protected ASN1 findEFKEYDRecord(CardChannel cardChannel, ASN1RecordMatcher matcher, String cacheKeyName)
			throws CardTerminalException, ResponseCodeException {
		selectFile(cardChannel, new FileReference(SELECT_P1_CHILD_FILE, FID_EFKEYD));
		int recordNo = 1;
		if (cacheKeyName != null && cacheKeyNameEFKEYDRecordNo.containsKey(cacheKeyName)) {
			recordNo = cacheKeyNameEFKEYDRecordNo.get(cacheKeyName);
			LOG.debug("using cached record no: " + cacheKeyName + " -> " + recordNo);
		}
		ResponseAPDU readRecord = null;
		ASN1 result = null;
		while (result == null) {
			LOG.debug("read record: " + recordNo);
			try {
				readRecord = readRecord(cardChannel, recordNo);
			} catch (InvalidCardChannelException | CardTerminalException e) {
				// A channel or terminal failure while reading is treated as no password record and
				// yields null rather than an exception.
				return null; // password is not required
			}

			if (NO_ERROR != readRecord.sw()) {
				return null;
			}

			LOG.debug("dump record data:\n" + HexUtil.dump(readRecord.data()));
			ASN1 select = matcher.match(readRecord.data());			
			if (select != null) {
				if (cacheKeyName != null) {
					LOG.debug("caching record no: " + cacheKeyName + " -> " + recordNo);
					// The matching record number is cached under the key name, so the next lookup
					// for that key starts there.
					cacheKeyNameEFKEYDRecordNo.put(cacheKeyName, recordNo);
				}
				result = select;
			}
			recordNo++;
		}

		return result;
	}
	
	
	/**
	 * Pin ID 0x01 (high nibble zero) gives the global type 0x88; 0x81 gives the local type 0x98.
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
	 * Walks a path of tags, taking one unique child per step. A missing or ambiguous step yields
	 * null, null dtags yield null, and an empty path returns asn1 itself.
	 */
	protected static ASN1 getASN1Child(ASN1 asn1, byte[][] dtags) {
		if (dtags != null) {
			ASN1 tmpAsn1 = asn1;
			for (int i = 0; i < dtags.length; ++i) {
				tmpAsn1 = getASN1Child(tmpAsn1, dtags[i]);
				if (tmpAsn1 == null) {
					return null;
				}
			}
			return tmpAsn1;
		}
		return null;
	}
	
	protected static ASN1 getASN1Child(ASN1 asn1, byte dtag) {
		return getASN1Child(asn1, new byte[] { dtag });
	}
	
	/**
	 * A child counts only when its tag occurs exactly once: zero or two or more matches give null,
	 * as does a parse failure or a null element.
	 */
	protected static ASN1 getASN1Child(ASN1 asn1, byte[] dtag) {
		if (asn1 == null) {
			return null;
		}
		try {
			ASN1[] tagChildren = asn1.getChildElementsByDTagBytes(dtag);
			LOG.debug("children count of tag " + HexUtil.hexify(dtag) + ": " + (tagChildren == null ? "-" : String.valueOf(tagChildren.length)));
			if (tagChildren == null || tagChildren.length == 0 || tagChildren.length >= 2) {
				return null; // ASN.1 contains not 1 children
			}
			return tagChildren[0];
		} catch (IOException e) {
			LOG.debug("ASN.1 analyzation failed: " + e.getMessage());
			return null; // analyzation failed
		}
	}

	/**
	 * Builds RSA-PSS algorithms for SHA-256, SHA-512, SHA-384 and SHA-224. The three lists are
	 * parallel, so the digest, flag and ID at the same index belong together. A failure while
	 * building is only logged, and the provider is then built from an empty list.
	 */
	final protected AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignatureAndOrAuthentication(
			List<UsageRelated.Usage> usageList) {

		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

		try {
			listKeyAlgorithms.addAll(
					DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
							Arrays.asList(
									new String[] { DIGEST_ALGORITHM_SHA256, DIGEST_ALGORITHM_SHA512, DIGEST_ALGORITHM_SHA384, DIGEST_ALGORITHM_SHA224 }),
							Arrays.asList(new Boolean[] { false, false, false, false }),
							Arrays.asList(new String[] { ALGORITHM_ID_SHA256_RSA_PSS, ALGORITHM_ID_SHA512_RSA_PSS, ALGORITHM_ID_SHA384_RSA_PSS, ALGORITHM_ID_SHA224_RSA_PSS }),
							usageList));
		} catch (Exception e) {
			LOG.debug(e);
		}

		return createAlgorithmProvider(listKeyAlgorithms);
	}

	/**
	 * Builds ECDSA signature algorithms for eight digests with IDs paired by position. The
	 * provider may be null if building fails, see createAlgorithmProvider2.
	 */
	public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderSignature(List<UsageRelated.Usage> usageList01) {
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

			addECSignatureAuthenticationAlgorithms(usageList01, listKeyAlgorithms01,
					List.of(DIGEST_ALGORITHM_SHA256, DIGEST_ALGORITHM_SHA512, DIGEST_ALGORITHM_SHA384, DIGEST_ALGORITHM_SHA224,
							DIGEST_ALGORITHM_SHA3_256, DIGEST_ALGORITHM_SHA3_512, DIGEST_ALGORITHM_SHA3_384, DIGEST_ALGORITHM_SHA3_224),
					List.of(ALGORITHM_ID_SHA256_ECDSA, ALGORITHM_ID_SHA512_ECDSA, ALGORITHM_ID_SHA384_ECDSA, ALGORITHM_ID_SHA224_ECDSA,
							ALGORITHM_ID_SHA3_256_ECDSA, ALGORITHM_ID_SHA3_512_ECDSA, ALGORITHM_ID_SHA3_384_ECDSA, ALGORITHM_ID_SHA3_224_ECDSA));
		
		return createAlgorithmProvider2(listKeyAlgorithms01);
	}

	/**
	 * Returns null instead of throwing when the builder fails.
	 */
	protected static AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider2(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
		try {
			return DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(listKeyAlgorithms);
		} catch (Exception e) {
			LOG.debug(e);
		}
		return null;
	}	

	/**
	 * For each digest, four algorithms are added, one per separator and format. An exception ends
	 * the loop, dropping that digest and all later ones while keeping those already added.
	 */
	private static void addECSignatureAuthenticationAlgorithms(List<UsageRelated.Usage> usageAlgorithms, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms, List<String> hashAlgorithms, List<String> algorithmIDs) {
		try {
			for (String hashAlgorithm : hashAlgorithms) {
				// The ID is looked up by the digest's position, so the two lists must have equal
				// order and length. A repeated digest name would reuse the first ID.
				String algorithmID = algorithmIDs.get(hashAlgorithms.indexOf(hashAlgorithm));
				
				String providerName = "OCF";
				String[] separators = new String[] { "with", "hashedWith" };				
				String[] formats = new String[] {"ECDSA", "CVC-ECDSA"};
				
				// create algorithms for all possible algorithm names
				for (String separator : separators) {
					for (String format : formats) {
						// Produces names such as SHA256withECDSA, SHA256withCVC-ECDSA,
						// SHA256hashedWithECDSA and SHA256hashedWithCVC-ECDSA. Each name is also
						// used as its alternative name.
						String sigAutAlgorithmName = hashAlgorithm + separator + format;
						String sigAutAlternativeAlgorithmName = sigAutAlgorithmName;
						listAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(providerName, usageAlgorithms,
								sigAutAlgorithmName,
								sigAutAlternativeAlgorithmName,
								new CardExecutionSignAuthenticateParameterSpec(sigAutAlgorithmName,
										OCFDefaultAlgorithmFinder.getInstance().find(sigAutAlgorithmName),
										OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName),
										Boolean.valueOf(false), HexUtil.parse(algorithmID))));
					}
				}				
			}
		} catch (Exception e) {
			// ignore unsupported hash algorithms
		}
	}
	
	
	/**
	 * Only the BNOTK3_BEA_STAPLE card type sends 00 22 F3 01 and then runs the superclass reset.
	 * Other card types do nothing, not even the superclass reset.
	 */
	@Override
	protected void resetAuthentication(CardChannel channel) {
		if (cardType == Card.CardTypeEnum.BNOTK3_BEA_STAPLE) {
			try {
				CommandAPDU cmd = new CommandAPDU(HexUtil.parse("00 22 f3 01"));
				LOG.debug("RESET CMD : " + HexString.hexify(cmd.getBytes(), false));
				ResponseAPDU res = channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(RESOURCES.getString(RESOURCE_KEY_NO_RESPONSE));
				}		
				LOG.debug("RESET RES : " + HexString.hexify(res.getBytes(), false));
				super.resetAuthentication(channel);			
			} catch (Exception e) {
				// Every failure, including a null response, reaches callers as an unchecked
				// RuntimeException carrying the original cause.
				throw new RuntimeException("reset failed: " + e.getMessage(), e);
			}
		}
	}
}
