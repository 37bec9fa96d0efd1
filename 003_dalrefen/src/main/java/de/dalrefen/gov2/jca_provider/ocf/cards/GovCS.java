package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Constants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.CertificateLoader;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSessionListener;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.TransmitParameter;
import de.dalrefen.gov2.jca_provider.ocf.TransmitResult;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.OLDEPO;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.opencard.terminal.bcs.OCFBCSClass3Terminal;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

@SuppressWarnings("deprecation")
public abstract class GovCS extends CardService implements APDUErrorConstants, APDUConstants, Pcsc20Constants, PinInformationProvider, CryptoCardService {

	public static final String CONTENT_INDICATOR_BASE64_BINARY_CERTIFICATE = "-----BEGIN";

	/**
	 * Creates a PSO command with an extended length APDU which carries a
	 * PKCS#1 v1.5 padded block for a 2048 bit key (padding indicator plus 256
	 * bytes).
	 */
	public CommandAPDU createPKCS1v15SignExtendedCommand2048(byte[] digestInfo) {

		// padding indicator + 2048 bit block
		int blockSize = 256 + 1;
		// Worked size: 4 header bytes, 3 Lc bytes, a 257-byte block (padding indicator plus 256)
		// and 2 Le bytes, so 7 + 257 + 2 = 266 bytes.
		byte[] store = new byte[7 + blockSize + 2]; /* le */
		// The 0xff prefill is the padding. Later steps only overwrite the header, the block start,
		// the separator, the DigestInfo and Le, and the bytes skipped in between stay 0xff.
		Arrays.fill(store, (byte) 0xff);
		int i = 0;

		// header
		store[i++] = 0x00;
		store[i++] = CMD_INS_PERFORM_SECURITY_OPERATION;
		store[i++] = (byte) 0x80;
		store[i++] = (byte) 0x86;

		// lc (3 byte extended coding)
		store[i++] = (byte) 0x00;
		// Extended Lc is a zero byte followed by the length on two bytes: 257 gives 00 01 01.
		store[i++] = (byte) (blockSize >> 8 & 0xff);
		store[i++] = (byte) (blockSize >> 0 & 0xff);

		// data
		store[i++] = getPaddingIndicator();
		store[i++] = 0x00;
		store[i++] = 0x01;

		// skip ff
		i += (blockSize - 3 - digestInfo.length - 1);

		// Zero separator in front of the DigestInfo. The skip above is 257 - 4 -
		// digestInfo.length, so digestInfo must be at most 253 bytes. For a 51-byte DigestInfo,
		// 202 bytes of 0xff are skipped: 3 + 202 + 1 + 51 = 257.
		store[i++] = 0x00;
		System.arraycopy(digestInfo, 0, store, i, digestInfo.length);
		i += digestInfo.length;

		// le
		int resultLength = 256;
		// Extended Le takes two bytes when Lc is extended: 256 gives 01 00, the last byte written
		// at index 265.
		store[i++] = (byte) (resultLength >> 8 & 0xff);
		store[i] = (byte) (resultLength >> 0 & 0xff);

		return new CommandAPDU(store);
	}

	/**
	 * Creates a PSO command with a short APDU which carries a PKCS#1 v1.5
	 * padded block for a 1024 bit key (padding indicator plus 128 bytes).
	 * 
	 * @param digestInfo
	 * @return
	 */
	public CommandAPDU createPKCS1v15SignShortCommand1024(byte[] digestInfo) {

		// padding indicator + 1024 bit block
		int blockSize = 256 / 2 + 1;
		// Worked size: 4 header bytes, 1 Lc byte, a 129-byte block (padding indicator plus 128)
		// and 1 Le byte, so 135 bytes. The Lc byte cast from 129 is 0x81.
		byte[] store = new byte[5 + blockSize + 1]; /* le */
		Arrays.fill(store, (byte) 0xff);
		int i = 0;

		// header
		store[i++] = 0x00;
		store[i++] = CMD_INS_PERFORM_SECURITY_OPERATION;
		store[i++] = (byte) 0x80;
		store[i++] = (byte) 0x86;
		// lc
		store[i++] = (byte) blockSize;
		// data
		store[i++] = getPaddingIndicator();
		store[i++] = 0x00;
		store[i++] = 0x01;

		// skip ff
		i += (blockSize - 3 - digestInfo.length - 1);

		// The skip above is 129 - 4 - digestInfo.length, so digestInfo must be at most 125 bytes.
		// For a 35-byte DigestInfo, 90 bytes of 0xff remain: 3 + 90 + 1 + 35 = 129.
		store[i++] = 0x00;
		System.arraycopy(digestInfo, 0, store, i, digestInfo.length);
		i += digestInfo.length;
		// le
		store[i++] = 0x00;

		return new CommandAPDU(store);
	}

	private static final Log LOG = LogFactory.getLog(GovCS.class);

	/**
	 * Any failure gives null. It is only logged at debug level.
	 */
	protected final AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
		try {
			return DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(listKeyAlgorithms);
		} catch (Exception e) {
			LOG.debug(e);
			return null;
		}
	}

	public final static Integer MAXIMUM_COUNT_OF_STAPLE_SIGNATURES = 500;
	/**
	 * This class represents a result of a card operation.
	 */
	public static class ResultObject {
		/**
		 * The default of 0x9000 matters. Where an operation step is skipped and leaves a fresh
		 * object untouched, the caller reads it as success.
		 */
		private int resultCode = NO_ERROR;
		private Object resultData = null;

		@Override
		public String toString() {
			return HexString.hexify((byte[]) resultData, false)
					+
					Integer.toHexString(resultCode);
		}

		public int getResultCode() {
			return resultCode;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public Object getResultData() {
			return resultData;
		}

		public void setResultData(Object resultData) {
			this.resultData = resultData;
		}
	}
	/**
	 * card object registry for card, terminal and certificate resource management
	 */
	protected static final CardObjectRegistry CARD_OBJECT_REGISTRY = CardObjectRegistryImpl.getInstance();
	// application identifier of PKCS#15 applications
	protected final static byte[] PKCS15AID = HexString.parseHexString("a0 00 00 00 63 50 4b 43 53 2d 31 35");
	/**
	 * the resources available to all of the related card os implementations
	 */
	protected static final ResourceBundle resources = ResourceBundle.getBundle("de.dalrefen.gov2.jca_provider.ocf.cards.GovCS");
	/**
	 * the same resources under the name the newer card services read
	 */
	protected static final ResourceBundle RESOURCES = resources;
	/**
	 * security environment to prepare authentification
	 */
	public static final int SE_AUTHENTIFY = 2;
	/**
	 * security environment to prepare decryption
	 */
	public static final int SE_DECRYPT = 1;
	/**
	 * security environment to prepare signature
	 */
	public static final int SE_SIGN_HASH = 0;
	/**
	 * loader used to create certificates from the bytes read from the card
	 */
	protected CertificateLoader certLoader;
	/**
	 * Implements special handling of some terminal devices for PC/SC stuff
	 */
	protected TerminalOperationHandler terminalHandler = new GovCSTerminalOperationHandler();
	/**
	 * lower case name of the current card terminal
	 */
	private String terminalName = null;

	/**
	 * cache of the certificates read from the card
	 */
	protected Vector<Object> certificates = new Vector<Object>();
	/**
	 * Class implementing the pin dialog
	 */
	protected Class<?> chvDialogClass = null;

	/**
	 * reference to current card terminal instance
	 */
	protected CardTerminal ctReference = null;

	/**
	 * shared certificate infos
	 */
	protected OCFCertificateInfo[] infos = null;

	protected boolean isCyberJack = false;

	protected boolean isCtapiClass3 = false;
	/**
	 * flag indicating that user wants to use keyboard even on having a pinpad
	 */
	protected boolean keybordAllowed = true;

	/**
	 * parent window reference to reuse for each modal dialog creation
	 */
	protected Object parentWindow = null;

	/**
	 * support for pcsc20 configurable card features
	 */
	protected Pcsc20Features pcsc20Features = null;

	/**
	 * flag indicating presence of pinpad
	 */
	protected boolean pinpad = false;
	/**
	 * progress session listener for sign, authentication and other card operations
	 */
	protected ProgressSessionListener progressSessionListener = null;
	/**
	 * the smartcard instance reference
	 */
	protected SmartCard smartcard = null;

	/**
	 * Get the PIN as char array
	 * @param _pin
	 *            byte array of pin
	 * @return _pin as char array
	 */
	protected static char[] toCharArray(byte[] _pin) {
		// Decodes with the platform default charset. A null PIN stays null.
		if (_pin != null) {
			String pinString = new String(_pin);
			return pinString.toCharArray();
		} else {
			return null;
		}
	}

	/**
	 * Only for OLDEPO instances with an empty response. A second command fetches the result, and
	 * its data bytes are reversed while SW1 SW2 stay last.
	 */
	private ResponseAPDU handleOldEPO(CardChannel channel, ResponseAPDU res) throws CardTerminalException {
		if (OLDEPO.class.isInstance(this)) {
			if (res.data() == null) {
				CommandAPDU cmd = new CommandAPDU(HexUtil.parse("80 86 00 00 80"));
				LOG.debug("GET RESPONSE SIGN CMD : " + HexString.hexify(cmd.getBuffer(), false));
				res = channel.sendCommandAPDU(cmd);
				LOG.debug("GET RESPONSE SIGN RES : " + HexString.hexify(res.getBuffer(), false));
				if (res.data() != null && res.data().length > 0) {
					res = new ResponseAPDU(ByteUtil.combine(ByteUtil.flip(res.data()), new byte[] { res.sw1(), res.sw2() }));
					LOG.debug("GET RESPONSE SIGN RES (REVERSED FOR GPK): " + HexString.hexify(res.getBuffer(), false));
				}
			}
		}
		return res;
	}

	/**
	 * Signs the given hash value. To do this, it verifies the corresponding
	 * password, sets the security environment and performs the signature
	 * operation with the signature key indicated by the <code>_info</code>
	 * parameter.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param _pin
	 *            The pin of the signature key.
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the password
	 *             is not yet in use.
	 */
	protected ResultObject signHashClient(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, ProgressSession session, ResultObject ro,
			AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, ResponseCodeException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException, CardTerminalException, OperationCancelledException {
		// Test infos skip selection and verification and are treated as verified.
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			fireProgressEvent(session, "get connection to the device");
			CardChannel channel = cardChannelManager.init(GovCS.this);
			fireProgressEvent(session, "select application on card");
			if (!_info.isTest()) {
				selectFile(channel, _info, false);
				fireProgressEvent(session, "verify the corresponding password");
				ro.resultCode = verifyPassword(channel, _info, _pin);
			} else {
				ro.setResultCode(NO_ERROR);
			}
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
				return ro;
			}
			fireProgressEvent(session, "install corresponding security environment");
			ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
				return ro;
			}
			fireProgressEvent(session, "sign the given hash value");
			ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
			fireProgressEvent(session, "operation finished!");
			return ro;
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException e) {
			LOG.debug("", e);
			throw e;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			// Unexpected errors are reported as result code 0, not thrown.
			ro.setResultCode(0);
			return ro;
		} finally {
			// The finally block advances the progress to its last step so that listeners always
			// see a completed session.
			cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // close missing steps to show fully progress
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
	 * Failures are only logged. The sign count resets only when the commands went through.
	 */
	protected void resetCard(CardChannel channel) {
		try {
			LOG.debug("reset of card");
			selectMasterFile(channel);
			CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f301"));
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

	/**
	 * Signs the given hash value in a server or staple signature environment.
	 * The password is only verified again if the card reports that the
	 * security status is not satisfied.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param _pin
	 *            The pin of the signature key.
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the password
	 *             is not yet in use.
	 */
	protected ResultObject signHashServer(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, ProgressSession session, ResultObject ro,
			AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, ResponseCodeException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException, OperationCancelledException {
		// Unlike signHashClient, the PIN is not verified up front. The MSE and signature are tried
		// first, and verification only follows when the card answers 0x6982.
		CardChannelManager cardChannelManager = new CardChannelManager();
		CardChannel channel = null;
		try {
			fireProgressEvent(session, "get connection to the device");
			channel = cardChannelManager.init(GovCS.this);
			fireProgressEvent(session, "select application on card");
			// Selection is skipped when the channel state already holds this exact info object,
			// which setChannelState records only in server multi-sign or staple-in-transaction
			// mode.
			if (!checkChannelState(channel, _info)) {
				selectFile(channel, _info, false);
			}
			boolean loop = true;
			boolean reverified = false;

			fireProgressEvent(session, "install corresponding security environment");
			// A failing MSE throws ResponseCodeException, so the code check below only sees 0x9000
			// from the default implementation.
			ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
				return ro;
			}
			while (loop) {
				fireProgressEvent(session, "sign the given hash value");
				ro = signHash(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
				// security status not satisfied
				if (ro.getResultCode() == SECURITY_STATUS_NOT_SATISFIED && !reverified) {
					reverified = true;
					// Clears the recorded info, extra and sign count so the selection and
					// verification below start from a known channel state.
					resetChannelState(channel);
					try {
						// Reaching the maximum count here is only logged. The re-verification and
						// the signature still go ahead.
						checkSignCounter(channel, false);
					} catch (MaxSignatureCountReachedException e) {
						LOG.error(e.getMessage());
					}
					// The signature is repeated once after a successful re-verification and MSE.
					// A second 0x6982 or any other code, success or error, ends the loop.
					selectFile(channel, _info, false);
					fireProgressEvent(session, "verify the corresponding password");
					// now verify password
					ro.resultCode = verifyPassword(channel, _info, _pin);
					if (ro.resultCode != NO_ERROR) {
						LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
						return ro;
					}

					fireProgressEvent(session, "install corresponding security environment");
					// security-environment
					ro = setSecurityEnvironment(channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
					if (ro.getResultCode() != NO_ERROR) {
						LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
						return ro;
					} else {
						loop = true;
					}
				} else {
					fireProgressEvent(session, "operation finished!");
					loop = false;
				}
			}
			return ro;
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
			return ro;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
			return ro;
		} finally {
			cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // close missing steps to show fully progress
                while (session.getCurrentStep() != session.getStepCount()) {
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                progressSessionListener.progressSessionWillStop(session);
                progressSessionListener.progressSessionStopped(session);
            }
		}
	}

	@Override
	public boolean isCyberJack() {
		return isCyberJack;
	}

	/**
	 * Requires non-empty byte[] result data. The result is one byte shorter, for example 257 bytes
	 * become 256.
	 */
	protected void adjustForPaddingByte(ResultObject ro) {
		byte[] b = (byte[]) ro.getResultData();
		byte[] bb = new byte[b.length - 1];
		System.arraycopy(b, 1, bb, 0, bb.length);
		ro.setResultData(bb);
	}

	/**
	 * Executes the internal authentification command with the given hash
	 * value. Password and security environment must already be set.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 */
	protected ResultObject authentify(CardChannel _channel, OCFCertificateInfo _info, byte[] hashValue, String hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
		// The raw hash is wrapped into a DigestInfo only when the card asks for it. If encoding
		// fails, the unwrapped value is sent.
		if (hashValue != null && usesASN1HeaderWithAuthentify()) {
			LOG.debug("usesASN1HeaderWithAuthentify=" + usesASN1HeaderWithAuthentify());
			try {
				hashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm), hashValue).getEncoded();
				LOG.debug("pkcs#1=" + HexString.hexify(hashValue));
			} catch (Exception ex) {
				LOG.error("", ex);
			}
		}
		CommandAPDU cmd = createAuthentifyCommand(hashValue, algorithmParameters);
		LOG.debug("AUTH COMMAND : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("AUTH RESULT  : " + (res.getBuffer().length - 2) + " bytes, " + HexString.hexify(res.getBuffer(), false));
		if (res.sw() != NO_ERROR) {

			throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
		}
		ResultObject ro = new ResultObject();

		// Old EPO cards may answer without data. The result is then fetched separately.
		res = handleOldEPO(_channel, res);
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());
		// By default the first byte of the card's response data is dropped.
		authentifyAdjust(ro, algorithmParameters);
		return ro;
	}

	public void authentifyAdjust(ResultObject ro, AlgorithmParameters algorithmParameters) {
		adjustForPaddingByte(ro);
	}

	/**
	 * Verifies the corresponding transport pin or the current pin and modifies
	 * to the current or transport pin. To do this, it shows a dialog to
	 * the user, verifies the corresponding password and modifies to pin.
	 * 
	 * @param _channel
	 *            card channel
	 * @param _info
	 *            Information about the key and the certificate whose pin is
	 *            modified.
	 * @param _pin
	 *            The current pin. If it is not null the GUI is not shown.
	 * @param _newPin
	 *            The transport pin or the current pin. If it is not null the
	 *            GUI is not shown.
	 * @return The result of the pin modification operation.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             current pin. The exception includes the number of retries
	 *             left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws ResponseCodeException
	 *             Signals that the password verification failed, due non
	 *             handled card errors.
	 * @throws CardTerminalException
	 *             Signals that the password verification failed, due a card
	 *             terminal error.
	 * @throws WrongConfirmedNewPinException
	 *             Signals that the pin modification failed, due to a unmatched
	 *             new pin confirmation.
	 * @throws PinInputCancelledException
	 *             Signals that the pin input was cancelled.
	 * @throws PinInputTooShortException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTooLongException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTimeoutException
	 *             Signals that the password verification failed, due to an
	 *             expired timeout.
	 */
	protected int changePassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin, char[] _newPin)
			throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, CardTerminalException, WrongConfirmedNewPinException,
			NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, PinDeactivatedException {
		// A NotYetInitializedException from the retry read switches to the initialization flow.
		// retryCount then stays -1.
		String pinName = getPinNameForInfo(_info);
		int retryCount = -1;
		boolean initCard = false;
		try {
			retryCount = getRetryCount(_channel, _info);
		} catch (NotYetInitializedException e) {
			initCard = true;
		}
		ResponseAPDU res = null;
		// create the dialog object first
		GovCHVDialog chvDialog = null;
		try {
			chvDialog = (GovCHVDialog) chvDialogClass.newInstance();
			chvDialog.setParentWindow(parentWindow);
		} catch (InstantiationException ex) {
			throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
		} catch (IllegalAccessException ex) {
			throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
		}
		if (_pin == null) {
			// then configure it
			GovCHVConfiguration config = new GovCHVConfiguration(retryCount, initCard && (getInitPIN() != null || usesNullPIN()) ? BDialogMode.CARD_INIT_2
					: (initCard ? BDialogMode.CARD_INIT_3 : BDialogMode.CARD_CHANGE), getMinPINLength(_info), getMaxPINLength(_info), _info,
					createTerminalString(_channel), usesNullPIN() ? new char[6] : getInitPIN(), getMinPINLengthInit(_info), getMaxPINLengthInit(_info), getClass());
			// The pseudo display is on when the reader offers ModifyPINStart, unless
			// usePCSCVerifyModifyDirect says the direct variant is used.
			config.setShowPseudoDisplay(pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0);
			if (pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0) {
				config.setShowPseudoDisplay(!TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
			}
			chvDialog.setConfiguration(config);
		}
		// pinpad usage requires a fixed pin length, ascii coded pins and no password block
		boolean pinpadUsable = getMaxPINLength(_info) == getMinPINLength(_info)
				&& getPinEncoder(_info) == PinEncoder.ENCODER_T50 && getPasswordBlockLength(_info) <= 0;
		// The fixed-length rule failed, so the variable-length T50 hook decides, separately for
		// init and change.
		if (!pinpadUsable) {
			pinpadUsable = initCard ? isPinpadUsableInitCaseForT50PinOfVariableLength() : isPinpadUsableChangeCaseForT50PinOfVariableLength();
		}
		// The pinpad is used only when the keyboard is not preferred, no new PIN was passed, and
		// the PIN format allows it.
		if ((!useKeyboard() && _newPin == null && pinpadUsable)) {
			// perform the pin modification on the pinpad
			byte[] firstPin = (_pin != null ? ByteUtil.convert(_pin) : null);
			// In init mode the old PIN sent to the pinpad is the init PIN, or the null-PIN form of
			// six zero bytes. The caller's _pin is ignored.
			if (initCard && !usesNullPIN()) {
				firstPin = ByteUtil.convert(getInitPIN());
			}
			if (initCard && usesNullPIN()) {
				firstPin = new byte[6];
				Arrays.fill(firstPin, (byte) 0);
			}
			res = terminalHandler.modifyPassword(_info, chvDialog, this, firstPin, initCard);
			if (res != null) {
				LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
				LOG.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));
				// on these codes fall back to the dialog
				if (res.sw() != CANT_DISPLAY && res.sw() != UNSUPPORTED_CLA) {
					return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
				}
				// 0x6410 and 0x6E00 from the pinpad path fall through to the dialog and command
				// below. Any other code is final.
				res = null;
			}
		}
		char[] oldPIN = null;
		char[] newPIN = null;
		// Both PINs given means no dialog. They are copied first.
		if (_pin != null && _newPin != null) {
			oldPIN = new char[_pin.length];
			System.arraycopy(_pin, 0, oldPIN, 0, _pin.length);
			newPIN = new char[_newPin.length];
			System.arraycopy(_newPin, 0, newPIN, 0, _newPin.length);
		} else {
			chvDialog.show();
			int result = chvDialog.getResult();
			// Result 2 from the dialog means the user cancelled.
			if (result == 2) {
				throw new PinInputCancelledException(pinName, CardErrorUtil.getErrorCodeForRetries(retryCount), APDUCommands.getVerifyErrorMsg(0));
			}
			// In init mode the old PIN comes from getInitPIN or the six-value null PIN. The
			// dialog's first PIN is used only for a normal change.
			if (initCard && !ArrayUtil.isNullOrEmpty(getInitPIN())) {
				oldPIN = getInitPIN();
			} else if (initCard && usesNullPIN()) {
				oldPIN = new char[6];
			} else {
				oldPIN = chvDialog.getPIN();
			}
			newPIN = chvDialog.getNewPIN();
		}
		// Only the first five bytes of the command, the header and Lc, are logged, so no PIN
		// digits reach the log.
		CommandAPDU cmd = createChangePasswordCommand(_info, oldPIN, newPIN);
		LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 CMD : " + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));
		res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 RES : " + HexString.hexify(res.getBuffer(), false));
		return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
	}

	private Boolean pinpadUsableInitCaseForT50PinOfVariableLength = null;

	/**
	 * Within this class the cached value is only ever set to FALSE, so this returns false unless
	 * overridden. When the keyboard is preferred it is forced to FALSE.
	 */
	public boolean isPinpadUsableInitCaseForT50PinOfVariableLength() {
		if (pinpadUsableInitCaseForT50PinOfVariableLength == null || useKeyboard()) {
			pinpadUsableInitCaseForT50PinOfVariableLength = Boolean.FALSE;
		}
		return pinpadUsableInitCaseForT50PinOfVariableLength;
	}
	private Boolean pinpadUsableChangeCaseForT50PinOfVariableLength = null;


	public boolean isPinpadUsableChangeCaseForT50PinOfVariableLength() {
		if (pinpadUsableChangeCaseForT50PinOfVariableLength == null || useKeyboard()) {
			pinpadUsableChangeCaseForT50PinOfVariableLength = Boolean.FALSE;
		}
		return pinpadUsableChangeCaseForT50PinOfVariableLength;
	}

	/**
	 * Verifies the corresponding transport pin or the current pin of the given
	 * card pin and modifies to the current or transport pin.
	 * 
	 * @param _channel
	 *            card channel
	 * @param _cardPin
	 *            pin.
	 * @param _pin
	 *            The current pin. If it is not null the GUI is not shown.
	 * @param _newPin
	 *            The transport pin or the current pin. If it is not null the
	 *            GUI is not shown.
	 * @return The result of the pin modification operation.
	 */
	protected int changePassword(CardChannel _channel, CardPin _cardPin, char[] _pin, char[] _newPin)
			throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, CardTerminalException, WrongConfirmedNewPinException,
			NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, PinDeactivatedException {
		// Same flow as the info-based variant. The CardPin is wrapped so the info-based length,
		// encoder and block hooks apply, and errors without a retry value carry -1.
		String pinName = getPinName(_cardPin);
		int retryCount = -1;
		boolean initCard = false;
		try {
			retryCount = _cardPin.getRetries(_channel);
		} catch (NotYetInitializedException e) {
			initCard = true;
		}
		ResponseAPDU res = null;
		// create the dialog object first
		GovCHVDialog chvDialog = null;
		try {
			chvDialog = (GovCHVDialog) chvDialogClass.newInstance();
			chvDialog.setParentWindow(parentWindow);
		} catch (InstantiationException ex) {
			throw new OperationCancelledException("", -1, ex.getMessage(), ex);
		} catch (IllegalAccessException ex) {
			throw new OperationCancelledException("", -1, ex.getMessage(), ex);
		}
		// The wrapper supplies only the pin ID. Every other info property keeps its
		// OCFCertificateInfo default.
		CardPinOCFCertificateInfo cpInfo = new CardPinOCFCertificateInfo(_cardPin);
		if (_pin == null) {
			// then configure it
			GovCHVConfiguration config = new GovCHVConfiguration(retryCount, initCard && (getInitPIN() != null || usesNullPIN()) ? BDialogMode.CARD_INIT_2
					: (initCard ? BDialogMode.CARD_INIT_3 : BDialogMode.CARD_CHANGE), getMinPINLength(cpInfo), getMaxPINLength(cpInfo), cpInfo,
					createTerminalString(_channel), usesNullPIN() ? new char[6] : getInitPIN(), getMinPINLengthInit(cpInfo), getMaxPINLengthInit(cpInfo), getClass());
			config.setShowPseudoDisplay(pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0);
			if (pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0) {
				config.setShowPseudoDisplay(!TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
			}
			chvDialog.setConfiguration(config);
		}
		// pinpad usage requires a fixed pin length, ascii coded pins and no password block
		boolean pinpadUsable = getMaxPINLength(cpInfo) == getMinPINLength(cpInfo)
				&& getPinEncoder(cpInfo) == PinEncoder.ENCODER_T50 && getPasswordBlockLength(cpInfo) <= 0;
		if (!pinpadUsable) {
			pinpadUsable = initCard ? isPinpadUsableInitCaseForT50PinOfVariableLength() : isPinpadUsableChangeCaseForT50PinOfVariableLength();
		}
		if ((!useKeyboard() && _newPin == null && pinpadUsable)) {
			// perform the pin modification on the pinpad
			byte[] firstPin = (_pin != null ? ByteUtil.convert(_pin) : null);
			if (initCard && !usesNullPIN()) {
				firstPin = ByteUtil.convert(getInitPIN());
			}
			if (initCard && usesNullPIN()) {
				firstPin = new byte[6];
				Arrays.fill(firstPin, (byte) 0);
			}
			res = terminalHandler.modifyPassword(cpInfo, chvDialog, this, firstPin, initCard);
			if (res != null) {
				LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
				LOG.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));
				// on these codes fall back to the dialog
				if (res.sw() != CANT_DISPLAY && res.sw() != UNSUPPORTED_CLA) {
					return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
				}
				res = null;
			}
		}
		char[] oldPIN = null;
		char[] newPIN = null;
		if (_pin != null && _newPin != null) {
			oldPIN = new char[_pin.length];
			System.arraycopy(_pin, 0, oldPIN, 0, _pin.length);
			newPIN = new char[_newPin.length];
			System.arraycopy(_newPin, 0, newPIN, 0, _newPin.length);
		} else {
			chvDialog.show();
			int result = chvDialog.getResult();
			if (result == 2) {
				throw new PinInputCancelledException(getPinName(_cardPin), -1, APDUCommands.getVerifyErrorMsg(0));
			}
			if (initCard && !ArrayUtil.isNullOrEmpty(getInitPIN())) {
				oldPIN = getInitPIN();
			} else if (initCard && usesNullPIN()) {
				oldPIN = new char[6];
			} else {
				oldPIN = chvDialog.getPIN();
			}
			newPIN = chvDialog.getNewPIN();
		}
		CommandAPDU cmd = createChangePasswordCommand(cpInfo, oldPIN, newPIN);
		LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 CMD : " + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));
		res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 RES : " + HexString.hexify(res.getBuffer(), false));
		return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
	}

	/**
	 * This is to check whether a selected key is the key for which the
	 * authentication data is currently being processed
	 * 
	 * @param _channel
	 *            card channel
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 */
	protected boolean checkChannelState(CardChannel _channel, OCFCertificateInfo _info) {
		// Compares by reference, so an equal but distinct info object still forces reselection.
		return getChannelState(_channel).getInfo() == _info;
	}

	/**
	 * Creates the command APDU for the internal authentification command.
	 * 
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @return The APDU command.
	 */
	protected CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
		// The single-byte Lc limits the hash or DigestInfo to 255 bytes. Le 0x00 follows the data.
		byte[] store = new byte[6 + _hashValue.length];
		store[0] = 0x00; // CLA
		store[1] = CMD_INS_PERFORM_SECURITY_OPERATION; // INS
		store[2] = (byte) 0x86; // P1
		store[3] = (byte) 0x80; // P2
		store[4] = (byte) _hashValue.length; // LC
		System.arraycopy(_hashValue, 0, store, 5, _hashValue.length); // DATA
		store[store.length - 1] = 0x00; // LE
		return new CommandAPDU(store);
	}

	protected abstract Card createCardInt(Terminal terminal, int slotId);

	/**
	 * returns the certificate infos of the card, used as fallback by
	 * getOCFCertificateInfos
	 * 
	 * @return
	 */
	protected abstract de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo[] createCertificateInfos();

	/**
	 * Creates the command APDU for changing a pin.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _oldPIN
	 *            The old pin. If it is null P1 indicates that no old pin is
	 *            given.
	 * @param _newPIN
	 *            The transport pin or the current pin.
	 * @return The APDU command.
	 */
	protected CommandAPDU createChangePasswordCommand(OCFCertificateInfo _info, char[] _oldPIN, char[] _newPIN) {
		// A missing old PIN is sent as six zero bytes. After this line oldPIN is never null.
		byte[] oldPIN = getPaddedPIN(_info, _oldPIN);
		if (oldPIN == null) {
			oldPIN = new byte[6];
		}
		byte[] newPIN = getPaddedPIN(_info, _newPIN);
		// Header only when the new PIN pads to null. Otherwise 4 + 1 + old + new. Example: 6 + 6
		// gives 17 bytes with Lc 12.
		byte[] commandBytes = new byte[4 + ((oldPIN == null || newPIN == null) ? 0 : (1 + oldPIN.length + newPIN.length))];
		int i = 0;
		commandBytes[i++] = 0x00;
		commandBytes[i++] = CMD_INS_CHANGE_PASSWORD;
		// P1 tells the card whether the caller supplied an old PIN.
		commandBytes[i++] = (byte) (_oldPIN != null ? 0x00 : 0x01);
		commandBytes[i++] = _info.getPinID();
		if (oldPIN != null && newPIN != null) {
			commandBytes[i++] = (byte) (oldPIN.length + newPIN.length);
			System.arraycopy(oldPIN, 0, commandBytes, i, oldPIN.length);
			i += oldPIN.length;
			System.arraycopy(newPIN, 0, commandBytes, i, newPIN.length);
		}
		return new CommandAPDU(commandBytes);
	}

	/**
	 * Creates the command APDU for the decrypt command.
	 * 
	 * @param _encryptedBytes
	 *            The encrypted bytes that should be decrypted.
	 * @param algorithmParameters
	 *            used for operation
	 * @return The APDU command.
	 */
	protected CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters) {
		// The padding indicator byte is put in front of the ciphertext, and Le 0 asks for all
		// response data.
		return new GISOCommandAPDU(Byte.valueOf((byte) 0x00), Byte.valueOf(CMD_INS_PERFORM_SECURITY_OPERATION), Byte.valueOf(PSO_P1_DECRYPT), Byte.valueOf(PSO_P2_PASS_ENCRYPTED_TEXT),
				ByteUtil.combine(new byte[] { _paddingIndicator }, _encryptedBytes), Integer.valueOf(0));
	}

	/**
	 * Creates the command APDU for the decrypt command.
	 * 
	 * @param _encryptedBytes
	 *            The encrypted bytes that should be decrypted.
	 * @param algorithmParameters
	 *            used for operation
	 * @return The APDU command.
	 */
	protected CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters,
			OCFCertificateInfo certificate) {
		return createDecryptCommand(_encryptedBytes, _paddingIndicator, algorithmParameters);
	}

	/**
	 * creates the get challenge APDU command for a 24 byte value
	 * 
	 * @return
	 */
	protected CommandAPDU createGetRandomCommand() {
		// Requests a 24-byte challenge.
		byte[] store = new byte[5];
		store[0] = 0x00; // CLA
		store[1] = CMD_INS_ASK_RANDOM; // INS
		store[2] = 0x00; // P1
		store[3] = 0x00; // P2
		store[4] = 24; // LE
		return new CommandAPDU(store);
	}

	/**
	 * Creates the command APDU that initializes the card to prepare following
	 * signature or authentification operations.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _type
	 *            The operation the security environment is prepared for
	 * @param _hashAlgorithm
	 *            The name of the hash algortithm
	 * @param algorithmParameters
	 *            used for operation
	 * @return MSE APDU command
	 */
	protected abstract CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException, ResponseCodeException;

	/**
	 * creates a read binary command.
	 * 
	 * @param _offset
	 *            The offset of the data to read
	 * @param _length
	 *            the length of the data to read
	 * @return the apdu command
	 */
	protected CommandAPDU createReadBinaryCommand(int _offset, int _length) {
		return APDUCommands.createReadBinaryCommand(_offset, _length);
	}

	/**
	 * creates select master file command to turn card into initial state for
	 * loading files or operating with different applications.
	 * 
	 * @return the apdu command
	 */
	protected CommandAPDU createSelectMasterFile() {
		return new CommandAPDU(HexString.parseHexString("00 a4 00 0c"));
	}

	protected CommandAPDU createSelectMasterFile1() {
		return new CommandAPDU(HexString.parseHexString("00 a4 00 0c 02 3f 00"));
	}

	protected CommandAPDU createSelectMasterFile2() {
		return new CommandAPDU(HexString.parseHexString("00 a4 00 00 00"));
	}

	/**
	 * Creates the command APDU for the signature creation command.
	 * 
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @return The APDU command.
	 */
	protected CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters, OCFCertificateInfo info) {
		return createSignHashCommand(_hashValue, algorithmParameters);
	}

	/**
	 * Creates the command APDU for the signature creation command.
	 * 
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @return The APDU command.
	 */
	protected CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
		// Without a hash the APDU is 5 bytes and the last one is Le. With a hash it is 6 + length
		// bytes, and the single Lc byte limits the hash to 255 bytes.
		byte[] store = new byte[5 + ((_hashValue == null) ? 0 : (1 + _hashValue.length))];
		store[0] = 0x00; // CLA
		store[1] = CMD_INS_PERFORM_SECURITY_OPERATION; // INS
		store[2] = PSO_P1_SIGN_HASH; // P1
		store[3] = PSO_P2_PASS_HASHVALUE; // P2
		if (_hashValue != null) {
			store[4] = (byte) _hashValue.length; // LC
			System.arraycopy(_hashValue, 0, store, 5, _hashValue.length); // DATA
		}
		store[store.length - 1] = 0x00; // LE
		return new CommandAPDU(store);
	}

	/**
	 * creates an expressive terminal name
	 * 
	 * @param _channel
	 * @return
	 */
	protected String createTerminalString(CardChannel _channel) {
		String result = "";
		try {
			CardTerminal ct = _channel == null ? getCardTerminal() : _channel.getCardTerminal();
			result += ct.getName();
			if (ct.getAddress() != null && ct.getAddress().length() > 0) {
				result += " (" + ct.getAddress() + ")";
			}
		} catch (Throwable t) {
			LOG.debug("just trace: " + t.getMessage());
		}
		return result;
	}

	/**
	 * Creates the command APDU for the password verification command.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _pin
	 *            The pin. If the padded pin is null no pin is sent.
	 * @return The APDU command.
	 */
	protected CommandAPDU createVerifyPasswordCommand(OCFCertificateInfo _info, char[] _pin) {
		byte[] pin = getPaddedPIN(_info, _pin);
		// A null padded PIN yields the bare 4-byte header with no Lc or data.
		byte[] commandBytes = new byte[4 + (pin == null ? 0 : (1 + pin.length))];
		int i = 0;
		commandBytes[i++] = 0x00;
		commandBytes[i++] = CMD_INS_VERIFY_PASSWORD;
		commandBytes[i++] = 0x00;
		commandBytes[i++] = _info.getPinID();
		if (pin != null) {
			commandBytes[i++] = (byte) pin.length;
			System.arraycopy(pin, 0, commandBytes, i, pin.length);
		}
		return new CommandAPDU(commandBytes);
	}

	/**
	 * Sends the decrypt command for the given encrypted bytes. Password and
	 * security environment must already be set.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _encryptedBytes
	 *            The encrypted bytes that should be decrypted.
	 * @param algorithmParameters
	 *            used for operation
	 * 
	 * @return The session key as a byte array.
	 */
	protected ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
		CommandAPDU cmd = createDecryptCommand(_encryptedBytes, getPaddingIndicator(), algorithmParameters, _info);
		LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
		if (res.sw() != NO_ERROR) {
			throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
		}
		ResultObject ro = new ResultObject();
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());
		return ro;
	}

	/**
	 * evaluates a change password result code and throws the matching
	 * exception on errors
	 * 
	 * @param pinName
	 *            for pin identification in success/failure exceptions
	 * @param retries
	 *            retry counter before the operation
	 * @return the resultcode for further usage
	 */
	protected int evaluateChangePasswordResultCode(String pinName, Integer retries, int _resultcode) throws WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, WrongConfirmedNewPinException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
			PinInputTimeoutException, OperationCancelledException {
		// 0x9000 returns normally. Every other code throws, with unknown codes giving
		// OperationCancelledException.
		if (_resultcode != NO_ERROR) {
			String errorMessage = APDUCommands.getChangePasswordErrorMsg(_resultcode);
			if (_resultcode == INPUT_CANCELLED) {
				throw new PinInputCancelledException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == NOT_YET_INITIALIZED) {
				throw new NotYetInitializedException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == PASSWORD_OUTOF_RANGE) {
				throw new PinInputTooShortException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == PASSWORD_OUTOF_RANGE2) {
				throw new PinInputTooLongException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == PASSWORDS_DIFFER) {
				throw new WrongConfirmedNewPinException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == INPUT_TIMEOUT) {
				throw new PinInputTimeoutException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == WRONG_PASSWORD || ((_resultcode & 0xfff0) == 0x63C0 && (_resultcode & 0xf) > 0)) {
				throw new WrongPinException(pinName, _resultcode, APDUCommands.getChangePasswordErrorMsg(_resultcode));
			} else if ((_resultcode == PASSWORD_COUNTER_EXPIRED) || ((_resultcode & 0xfff0) == 0x63C0 && (_resultcode & 0xf) == 0)) {
				throw new RetryCounterExpiredException(pinName, _resultcode, errorMessage);
			} else {
				throw new OperationCancelledException(pinName, _resultcode, "card operation failed");
			}
		}
		return _resultcode;
	}

	/**
	 * evaluates a verify password result code and throws the matching
	 * exception on errors
	 * 
	 * @param pinName
	 *            for pin identification in success/failure exceptions
	 * @param retries
	 *            retry counter before the operation
	 * @return the resultcode for further usage
	 */
	protected int evaluateVerifyPasswordResultCode(String pinName, Integer retries, int _resultcode) throws WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, PinInputTimeoutException, PinInputTooLongException, PinInputTooShortException, PinInputCancelledException,
			OperationCancelledException {
		// Same mapping as the change variant, without the 0x6402 mismatch case.
		if (_resultcode != NO_ERROR) {
			String errorMessage = APDUCommands.getVerifyErrorMsg(_resultcode);
			if (_resultcode == INPUT_CANCELLED) {
				throw new PinInputCancelledException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == NOT_YET_INITIALIZED) {
				throw new NotYetInitializedException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == PASSWORD_OUTOF_RANGE) {
				throw new PinInputTooShortException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == PASSWORD_OUTOF_RANGE2) {
				throw new PinInputTooLongException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == INPUT_TIMEOUT) {
				throw new PinInputTimeoutException(pinName, _resultcode, errorMessage);
			} else if (_resultcode == WRONG_PASSWORD || ((_resultcode & 0xfff0) == 0x63C0 && (_resultcode & 0xf) > 0)) {
				throw new WrongPinException(pinName, _resultcode, APDUCommands.getChangePasswordErrorMsg(_resultcode));
			} else if ((_resultcode == PASSWORD_COUNTER_EXPIRED) || ((_resultcode & 0xfff0) == 0x63C0 && (_resultcode & 0xf) == 0)) {
				throw new RetryCounterExpiredException(pinName, _resultcode, errorMessage);
			} else {
				throw new OperationCancelledException(pinName, _resultcode, "card operation failed");
			}
		}
		return _resultcode;
	}

	/** returns the result code unchanged if no retries are given, else the error code for the retries */
	public static int getAlternativeResultCode(Integer retries, int _resultcode) {
		if (retries == null) {
			return _resultcode;
		}
		return CardErrorUtil.getErrorCodeForRetries(retries);
	}

	/**
     * increases the current step of the session, sets the message and
     * notifies the progress session listener, if one is registered.
     * 
     * @param session
     *            the progress session
     * @param message
     *            the progress message
     */
    protected void fireProgressEvent(ProgressSession session, String message) {
        // Without a listener the session step is not advanced.
        if (progressSessionListener != null) {
            session.increaseCurrentStep();
            session.setProgressMessage(message);
            progressSessionListener.progressSessionUpdate(session);
        }
    }

	/**
	 * converts card channel state to channel state
	 * 
	 * @param _channel
	 * @return
	 */
	protected ChannelState getChannelState(CardChannel _channel) {
		// A foreign state object is wrapped instead of replaced. An OCFCertificateInfo becomes the
		// info, anything else non-null becomes the extra.
		Object s = _channel.getState();
		if (ChannelState.class.isInstance(s)) {
			return (ChannelState) s;
		} else {
			ChannelState state = new ChannelState();
			if (OCFCertificateInfo.class.isInstance(s)) {
				state.setInfo((OCFCertificateInfo) s);
			} else if (s != null) {
				state.setExtra(s);
			}
			// The wrapper is stored back on the channel, so later calls get the same ChannelState.
			_channel.setState(state);
			return state;
		}
	}

	protected abstract byte[] getHistoricals();

	/**
	 * depending on precondition the transport pin could be required
	 * 
	 * @return
	 */
	protected char[] getInitPIN() {
		return null;
	}

	/**
	 * returns a constant identifying the issuer
	 * 
	 * @return
	 */
	protected abstract String getIssuerConstant();

	/**
	 * maximum number of bytes read with a single read binary command
	 */
	protected int getMaximumChunkSize() {
		// Default chunk size for READ BINARY. Subclasses can lower it for cards with smaller
		// responses.
		return 240;
	}

	/**
	 * Obtain certificates infos
	 */
	protected final OCFCertificateInfo[] getOCFCertificateInfos() {
		// Infos come from the registered card and are cached. createCertificateInfos is only used
		// when the registry gives none.
		if (infos == null) {
			Card card = CardObjectRegistryImpl.getInstance().getCard(super.getCard());
			if (card != null) {
				infos = card.getAllCertificates();
				StringBuffer sb = new StringBuffer();
				sb.append("Keys/Files:\n");
				if (infos != null && infos.length > 0) {
					for (OCFCertificateInfo oi : infos) {
						sb.append(oi.getNameString() + "\n");
					}
				}
				LOG.debug(sb.toString());
			} else {
				LOG.error(getClass().getName() + " has created no card: fix it - " + GovCS.class.getSimpleName());
			}
			if (infos == null) {
				// fallback
				LOG.error(getClass().getName() + " has created got no infos: fix it - " + GovCS.class.getSimpleName());
				infos = createCertificateInfos();
			}
		}
		if (infos == null) {
			return new OCFCertificateInfo[0];
		}
		// The array is copied, but the info objects are shared.
		OCFCertificateInfo[] result = new OCFCertificateInfo[infos.length];
		System.arraycopy(infos, 0, result, 0, infos.length);
		return result;
	}

	/**
	 * return the os name to be available for ui.
	 * 
	 * @return
	 */
	protected String getOSName() {
		return "(v.0.9b)";
	}

	@Override
	public byte[] padPin(OCFCertificateInfo _info, char[] _pin) {
		return getPaddedPIN(_info, _pin);
	}

	/**
	 * Converts a char array to a padded byte array. The padded blocks is
	 * determined by {@link #getPasswordBlockLength(OCFCertificateInfo)}.
	 * 
	 * @param _info
	 *            info of the key whose pin is padded.
	 * @param _pin
	 *            _pin the pin to convert.
	 * @return _pin as padded byte array.
	 */
	protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
		// With no block length (-1) the result is as long as the PIN. Otherwise it is exactly
		// blockLength bytes, filled after the PIN. Example: block 8, PIN "1234", filler 0xff gives
		// 31 32 33 34 ff ff ff ff.
		int blockLength = getPasswordBlockLength(_info);
		if (blockLength == -1 && (_pin == null || _pin.length == 0)) {
			// no block and no pin
			return null;
		}
		byte[] result = new byte[blockLength == -1 ? _pin.length : blockLength];
		int i = 0;
		if (_pin != null) {
			for (; i < _pin.length; i++) {
				// Each char is cast to its low 8 bits, so only single-byte characters keep their
				// value.
				result[i] = (byte) _pin[i];
			}
		}
		// fill up the rest of the block
		byte filler = getPasswordBlockFiller(_info);
		// With blockLength -1 this loop does nothing.
		for (; i < blockLength; i++) {
			result[i] = filler;
		}
		return result;
	}

	protected byte getPaddingIndicator() {
		return PADDING_TYP_PKCS1;
	}

	/**
	 * Returns the retry counter of the given pin; used by
	 * pin.getRetries(CardChannel).
	 * 
	 * @param _channel
	 * @param pin
	 * @return -1 if unknown
	 * @throws RetryCounterExpiredException
	 * @throws NotYetInitializedException
	 * @throws InvalidCardChannelException
	 * @throws CardTerminalException
	 * @throws ResponseCodeException
	 */
	protected int getRetryCount(CardChannel _channel, CardPin pin) throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException, ResponseCodeException, PinDeactivatedException {
		return -1;
	}

	/**
	 * reads out the actual retry counter value
	 * 
	 * @param _info
	 *            Information about the key and the certificate whose
	 *            retry counter should be read out.
	 * @return the actual retry counter
	 */
	protected abstract int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException, ResponseCodeException, PinDeactivatedException;

	/**
	 * Checks the historical bytes for a set of own specific values.
	 * 
	 * @param _historicals
	 *            historicals to compare
	 * @return true if the historical bytes match the own specific values, else false.
	 */
	protected boolean historicalsEquals(byte[] _historicals) {
		// Exactly 10 bytes are required. Positions 2, 3 and 5 are not compared and may hold any
		// value.
		if (_historicals == null || _historicals.length == 0) {
			return false;
		}
		if (_historicals.length != 10) {
			return false;
		}
		if (_historicals[0] != (byte) 0x00) {
			return false;
		}
		if (_historicals[1] != (byte) 0x64) {
			return false;
		}
		if (_historicals[4] != (byte) 0x02) {
			return false;
		}
		if (_historicals[6] != (byte) '1') {
			return false;
		}
		if (_historicals[7] != (byte) 0x80) {
			return false;
		}
		if (_historicals[8] != (byte) 0x90) {
			return false;
		}
		if (_historicals[9] != (byte) 0x00) {
			return false;
		}
		return true;
	}
	protected int slotID = 0;

	private CardServiceScheduler scheduler = null;

	@Override
	protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
		super.initialize(scheduler, smartcard, blocking);
		this.smartcard = smartcard;
		// The slot number feeds isCardPresent and selectMasterFile.
		slotID = scheduler.getSlotChannel().getSlotNumber();
		this.scheduler = scheduler;
	}

	/**
	 * close to be called on card removement
	 * 
	 * @param ctEvent
	 */
	public final void close(CardTerminalEvent ctEvent) {
		// After the first call the scheduler is null. A repeated call fails inside the try, and
		// that failure is ignored.
		try {
			scheduler.cardRemoved(ctEvent);
		} catch (Exception e) {
			// ignored, e.g. on terminal disconnection
		} finally {
			scheduler = null;
		}
	}

	protected boolean isIssuerReadRequired() {
		return false;
	}

	/**
	 * @param _channel
	 *            card channel to use
	 * @param _pin
	 *            Information about the pin and the application.
	 * @return true if the password is currently intialized.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password is blocked.
	 * @throws ResponseCodeException
	 *             Signals that no response was received.
	 * @throws CardTerminalException
	 *             Signals a card terminal error.
	 * @throws InvalidCardChannelException
	 *             Signals that the channel is invalid.
	 */
	protected synchronized boolean isInitialized(CardChannel _channel, CardPin _pin) throws RetryCounterExpiredException, ResponseCodeException,
			CardTerminalException, InvalidCardChannelException {
		String pinName = getPinName(_pin);
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_pin.getPinID());
		LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err == PASSWORD_COUNTER_EXPIRED) {
			throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
		} else {
			// 0x6983 throws and 0x6985 means not initialized. Every other status word, errors
			// included, counts as initialized.
			return err != NOT_YET_INITIALIZED;
		}
	}

	/**
	 * @param _channel
	 *            card channel to use
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @return true if the password is currently intialized.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password is blocked.
	 * @throws ResponseCodeException
	 *             Signals that no response was received.
	 * @throws CardTerminalException
	 *             Signals a card terminal error.
	 * @throws InvalidCardChannelException
	 *             Signals that the channel is invalid.
	 */
	protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException,
			CardTerminalException, InvalidCardChannelException {
		String pinName = getPinNameForInfo(_info);
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
		LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err == PASSWORD_COUNTER_EXPIRED) {
			throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
		} else {
			return err != NOT_YET_INITIALIZED;
		}
	}

	/**
	 * Reads the certificate from the file specified by the <code>_info</code>
	 * parameter.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @return The certificate as a byte array.
	 */
	protected ResultObject readCertificate(CardChannel _channel, OCFCertificateInfo _info) throws ResponseCodeException, CardTerminalException,
			InvalidCardChannelException {
		selectFile(_channel, _info, true);
		return readSelectedFile(_channel, 0, GENERAL_READ_FULLY);
	}

	/**
	 * Reads arbitrary data from the file specified by the <code>_fileEntry</code>
	 * parameter.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _fileEntry
	 *            Information about the file
	 * @return The filedata as a byte array.
	 */
	protected ResultObject readFile(CardChannel _channel, FileEntry _fileEntry) throws ResponseCodeException, CardTerminalException,
			InvalidCardChannelException {
		selectFile(_channel, _fileEntry, true);
		return readSelectedFile(_channel, 0, GENERAL_READ_FULLY);
	}

	/**
	 * Reads the issuer of the given card from the file 2F02 or, if that
	 * fails, via get data.
	 * 
	 * @return the issuer of the given card
	 */
	protected String readIssuerFromATR(CardChannel _channel) {
		return readIssuerFromATR(_channel, 7);
	}

	protected String readIssuerFromATR(CardChannel _channel, int bytes) {
		try {
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			int err = NO_ERROR;
			boolean tryGetData = false;
			// Any failing step, including an exception, yields null. Falls back to GET DATA when
			// either the MF or the 2F02 selection fails.
			cmd = createSelectMasterFile();
			if (cmd != null) {
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					tryGetData = true;
				}
				err = res.sw();
				if (err != NO_ERROR) {
					tryGetData = true;
				}
			}
			res = _channel.sendCommandAPDU((new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 2f 02"))));
			if (res == null) {
				tryGetData = true;
			}
			err = res.sw();
			if (err != NO_ERROR) {
				tryGetData = true;
			}
			if (tryGetData) {
				cmd = new CommandAPDU(HexString.parseHexString("00 ca 01 80 00"));
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				err = res.sw();
				if (err != NO_ERROR) {
					throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
				}
				// A trailing zero byte is dropped from the GET DATA result.
				if (res.data() != null && res.data().length > 1 &&
						res.data()[res.data().length - 1] == 0x00) {
					return HexString.hexify(ByteUtil.subbytes(res.data(), 0, res.data().length - 1));
				} else {
					return HexString.hexify(res.data());
				}
			}
			cmd = createReadBinaryCommand(0, bytes);
			res = _channel.sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(resources.getString("no_response"));
			}
			err = res.sw();
			if (err != NO_ERROR) {
				throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
			}
			// all bytes read, a last 00 included (MICARDO's issuer "5a 0d d2 76 00 00 00" ends in it)
			return res.data() == null ? null : HexString.hexify(res.data(), false);
		} catch (Throwable ex) {
			LOG.debug("readIssuer failed: " + ex.getMessage());
			return null;
		}
	}

	protected String readCIATokenInfoFromCard(CardChannel _channel) {
		return readApplicationFileFromCard(_channel, "A0 00 00 02 45 53 69 67 6E", "50 32");
	}

	protected String readCIAEFDIR(CardChannel _channel) {
		return readApplicationFileFromCard(_channel, "A0 00 00 02 45 53 69 67 6E", "43 20");
	}

	protected String readPKCS15TokenInfoFromCard(CardChannel _channel) {
		return readApplicationFileFromCard(_channel, "a0 00 00 00 63 50 4b 43 53 2d 31 35", "50 32");
	}

	protected byte[] readPKCS15ODF(CardChannel _channel) {
		return readApplicationFileBytesFromCard(_channel, "a0 00 00 00 63 50 4b 43 53 2d 31 35", "50 31");
	}

	protected String readPKCS15EFDIR(CardChannel _channel) {
		return readApplicationFileFromCard(_channel, "a0 00 00 00 63 50 4b 43 53 2d 31 35", "43 20");
	}

	protected String readMFFileFromCard(CardChannel _channel, String fid) {
		try {
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			int err = NO_ERROR;
			// A failing MF select yields "", while an exception yields null.
			cmd = createSelectMasterFile();
			if (cmd != null) {
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					return "";
				}
				err = res.sw();
				if (err != NO_ERROR) {
					return "";
				}
			}
			return readFileFromCard(_channel, fid);
		} catch (Throwable ex) {
			LOG.error("", ex);
			return null;
		}
	}

	protected String readApplicationFileFromCard(CardChannel _channel, String aid, String fid) {
		try {
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			int err = NO_ERROR;
			cmd = createSelectMasterFile();
			if (cmd != null) {
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					return "";
				}
				err = res.sw();
				if (err != NO_ERROR) {
					return "";
				}
			}
			String lAid = aid.replaceAll(" ", "").toLowerCase();
			// %h prints the byte count of the AID as hex after a fixed "0", so only AIDs of 1 to
			// 15 bytes produce a two-digit Lc. A 12-byte AID gives "0c".
			res = _channel.sendCommandAPDU((new CommandAPDU(HexString.parseHexString(String.format("00a4040c0%h" + lAid, lAid.length() / 2)))));
			if (res == null) {
				return "";
			}
			err = res.sw();
			if (err != NO_ERROR) {
				return "";
			}
			return readFileFromCard(_channel, fid);
		} catch (Throwable ex) {
			LOG.error("", ex);
			return null;
		}
	}

	protected byte[] readApplicationFileBytesFromCard(CardChannel _channel, String aid, String fid) {
		try {
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			int err = NO_ERROR;
			cmd = createSelectMasterFile();
			if (cmd != null) {
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					return null;
				}
				err = res.sw();
				if (err != NO_ERROR) {
					return null;
				}
			}
			String lAid = aid.replaceAll(" ", "").toLowerCase();
			res = _channel.sendCommandAPDU((new CommandAPDU(HexString.parseHexString(String.format("00a4040c0%h" + lAid, lAid.length() / 2)))));
			if (res == null) {
				return null;
			}
			err = res.sw();
			if (err != NO_ERROR) {
				return null;
			}
			return readFileBytesFromCard(_channel, fid);
		} catch (Throwable ex) {
			LOG.error("", ex);
			return null;
		}
	}

	protected String readFileFromCard(CardChannel _channel, String fid) {
		byte[] data = readFileBytesFromCard(_channel, fid);
		return data == null ? null : new String(data);
	}

	protected byte[] readFileBytesFromCard(CardChannel _channel, String fid) {
		try {
			String lFid = fid.replaceAll(" ", "").toLowerCase();
			// Lc is fixed at 02, so the FID must be two bytes. The format argument is not used by
			// the pattern.
			ResponseAPDU res = _channel.sendCommandAPDU((new CommandAPDU(HexString.parseHexString(String.format("00a4020c02" + lFid, lFid.length() / 2)))));
			if (res == null) {
				return null;
			}
			int err = res.sw();
			if (err != NO_ERROR) {
				return null;
			}
			// Only the first 240 bytes of the file are read.
			CommandAPDU cmd = createReadBinaryCommand(0, 240);
			res = _channel.sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(resources.getString("no_response"));
			}
			err = res.sw();
			// Besides 0x9000, every status word whose bits include 0x6200 is accepted and its data
			// returned.
			if (err != NO_ERROR && (err & 0x6200) != 0x6200) {
				throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
			}
			return res.data();
		} catch (Throwable ex) {
			LOG.error("", ex);
			return null;
		}
	}

	/**
	 * reads certificate binaries which are stored base64 coded on the card;
	 * not supported by default
	 * 
	 * @param _channel
	 * @return
	 */
	protected ResultObject readBase64BinaryCerFile(CardChannel _channel) throws InvalidCardChannelException, CardTerminalException {
		ResultObject ro = new ResultObject();
		ro.setResultCode(END_OF_FILE);
		ro.setResultData(null);
		return ro;
	}

	/**
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @return The certificate as a byte array.
	 */
	protected ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException {
		// first read binary
		CommandAPDU cmd = createReadBinaryCommand(0, 10);
		// Only the first 10 bytes are read to find the total length from the DER header before the
		// whole file is read.
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		int err = res.sw();
		// 0x6282 on the first read is reported as a result with no data, not as an exception.
		if (err == END_OF_FILE) {
			ResultObject ro = new ResultObject();
			ro.setResultCode(END_OF_FILE);
			ro.setResultData(null);
			return ro;
		}
		byte[] responseData = res.data();
		if (responseData == null || responseData.length < 5) {
			throw new IllegalArgumentException(resources.getString("insufficient_data") + HexString.hexify(responseData, false));
		}
		// A file that starts with the PEM "-----BEGIN" marker is handed to
		// readBase64BinaryCerFile, which by default returns 0x6282 and no data.
		if (Arrays.equals(CONTENT_INDICATOR_BASE64_BINARY_CERTIFICATE.getBytes(), ByteUtil.subbytes(responseData, 0,
				CONTENT_INDICATOR_BASE64_BINARY_CERTIFICATE.length()))) {
			LOG.debug("not ASN.1 code file content - base64 binary coding, not really recommended");
			return readBase64BinaryCerFile(_channel);
		}
		int fileSize = 0;
		// Determine the length of the size bytes of the certificate.
		if (responseData[0] != (byte) 0xff && (responseData[1] & 0x80) == 0x80) {
			// Only the long DER length form is parsed, and the length field is capped at two
			// bytes. Example: 30 82 04 A1 gives 0x04A1 = 1185, plus 2 + 2 header bytes = 1189. A
			// short-form length or a first byte of 0xff leaves the size at 0.
			int length = (responseData[1] & 0x7f);
			length = Math.min(length, 2);
			LOG.debug("fst 10 bytes: " + HexString.hexify(responseData));
			// Determine the size of the certificate.
			for (int j = 0; j < length; j++) {
				fileSize <<= 8;
				fileSize += (responseData[2 + j] & 0xff);
			}
			fileSize += 2 + length;
		}
		// A size of 0 returns null rather than a ResultObject, so callers must handle null.
		if (fileSize == 0) {
			// empty certificate file
			return null;
		}
		LOG.debug("cert size: " + fileSize);

		// _length GENERAL_READ_FULLY (2048) means read the full file
		boolean readFully = _length == GENERAL_READ_FULLY;
		// The buffer is the full DER size when GENERAL_READ_FULLY is asked, otherwise exactly _length bytes.
		// Chunks never exceed getMaximumChunkSize().
		byte[] readBytes = new byte[readFully ? fileSize : _length];
		int chunkSize = Math.min(readBytes.length, getMaximumChunkSize());
		int offset = _offset;
		boolean ignoreErrorCode = false;
		while (true) {
			cmd = createReadBinaryCommand(offset, chunkSize);
			res = _channel.sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(resources.getString("no_response"));
			}
			err = res.sw();
			if (err != NO_ERROR) {
				// 0x6A86 stops reading and is reported as success with the bytes gathered so far.
				// Any other error except 0x6B00 and 0x6282 stops reading and reports that status
				// word.
				if (err == INVALID_PARAMETER) {
					ignoreErrorCode = true;
					break;
				} else if (err != ILLEGAL_OFFSET &&
						err != END_OF_FILE) {
					break;
				}
			}
			byte[] buffer = res.data();
			if (buffer == null) {
				break;
			}
			// The chunk lands at its file offset in the buffer. The loop ends once the buffer is
			// full.
			System.arraycopy(buffer, 0, readBytes, offset, buffer.length);
			offset += buffer.length;
			if (offset == readBytes.length) {
				break;
			}
			chunkSize = Math.min(readBytes.length - offset, getMaximumChunkSize());
			// 0x6B00 and 0x6282 still deliver their data, then end the loop as success.
			if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
				LOG.debug("pricicely when it means to ...");
				/**
				 * end of file reached, so return the data read so far and
				 * let the parsing act without the correct return code
				 */
				ignoreErrorCode = true;
				break;
			}
		}
		ResultObject ro = new ResultObject();
		// With an ignored error code the result is 0x9000. Otherwise it is the status of the last
		// response, which may be an error while the data is partial.
		ro.setResultCode(ignoreErrorCode ? NO_ERROR : res.sw());
		ro.setResultData(readBytes);
		String hashString = "- no hash generated -";
		try {
			// The SHA-1 digest from the BC provider is only for the log. Any failure leaves the
			// placeholder text.
			MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
			hashString = HexUtil.hexify(md.digest(readBytes));
		} catch (Throwable t) {
			// just stay with the no hash generated value
		}
		LOG.debug("cert size: " + fileSize);
		LOG.debug("read bytes length: " + readBytes.length);
		LOG.debug("sha1 of read bytes: " + (hashString));
		return ro;
	}

	/**
	 * reads the selected file from the card in chunks and returns the data
	 * concatenated in a single response apdu.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @return The concatenated filedata with status word.
	 */
	public ResponseAPDU readSelectedFileChunked(CardChannel _channel) {
		LOG.debug("reading file chunked...");
		ResponseAPDU res = null;
		try {
			// No total size is known here. Reading goes on in full chunks until an end or error
			// code, or a response without data.
			int chunkSize = getMaximumChunkSize();
			int offset = 0;
			CommandAPDU cmd = null;
			int err = NO_ERROR;
			boolean ignoreErrorCode = false;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {

				cmd = createReadBinaryCommand(offset, chunkSize);
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				err = res.sw();
				if (err != NO_ERROR) {
					if (err == INVALID_PARAMETER) {
						ignoreErrorCode = true;
						break;
					} else if (err != ILLEGAL_OFFSET &&
							err != END_OF_FILE) {
						break;
					}
				}
				byte[] buffer = res.data();
				if (buffer == null) {
					break;
				}
				baos.write(buffer, 0, buffer.length);
				offset += buffer.length;
				if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
					LOG.debug("pricicely when it means to ...");
					/**
					 * end of file reached, so return the data read so far
					 * without the correct return code
					 */
					ignoreErrorCode = true;
					break;
				}
			}
			// An ignored end code is replaced by 90 00 so callers see success with the gathered
			// data. Otherwise the last status word is appended.
			if (ignoreErrorCode) {
				baos.write(HexUtil.parse(HexUtil.hexify(NO_ERROR)));
			} else {
				baos.write(new byte[] { res.sw1(), res.sw2() });
			}
			return new ResponseAPDU(baos.toByteArray());
		} catch (Exception e) {
			LOG.debug("error reading binary data chunked: " + e.getMessage());
			// Any exception yields a response made only of the status 62 82, without data.
			return new ResponseAPDU(HexUtil.parse(HexUtil.hexify(END_OF_FILE)));
		}
	}

	/**
	 * Selects the file specified by <code>_fileEntry</code> parameter.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _fileEntry
	 *            The file that should be selected.
	 * @throws ResponseCodeException
	 *             Signals that the file selection failed, due non handled
	 *             errors.
	 * @throws CardTerminalException
	 *             Signals that the file selection failed, due a card terminal
	 *             error, e.g. pc/sc errors.
	 * @throws InvalidCardChannelException
	 *             Signals that the file selection failed, due no card.
	 */
	protected void selectFile(CardChannel _channel, FileEntry _fileEntry, boolean _selectFile)
			throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		selectMasterFile(_channel);
		if (_fileEntry.getDirectory() != null) {
			selectSubDirectory(_channel, _fileEntry.getDirectory());
		}
		if (_selectFile) {
			selectFile(_channel, _fileEntry.getFile());
		}
	}

	/**
	 * Selects the given file reference.
	 * 
	 * @param _file
	 * @throws ResponseCodeException
	 * @throws InvalidCardChannelException
	 * @throws CardTerminalException
	 */
	protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		if (_file == null) {
			return;
		}
		CommandAPDU cmd = APDUCommands.createSelectCommand(_file.referenceType, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
		LOG.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("SELECT FILE RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err != NO_ERROR) {
			throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
		}
	}

	/**
	 * Selects master file and application which includes specified pin or key.
	 * 
	 * @param _channel
	 *            The card channel
	 * @param _info
	 *            The file that should be selected or null.
	 * @throws ResponseCodeException
	 *             Signals that the file selection failed, due non handled
	 *             errors.
	 * @throws CardTerminalException
	 *             Signals that the file selection failed, due a card terminal
	 *             error, e.g. pc/sc errors.
	 * @throws InvalidCardChannelException
	 *             Signals that the file selection failed, due no card.
	 */
	protected void selectFile(CardChannel _channel, OCFCertificateInfo _info, boolean _selectFile)
			throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		selectMasterFile(_channel);
		if (_info != null) {
			if (_info.getDirectory() != null) {
				selectSubDirectory(_channel, _info.getDirectory());
			}
			if (_selectFile) {
				selectFile(_channel, _info.getFile());
			}
		}
		// Also called with a null info, which then resets nothing but may record null as the
		// selected info.
		setChannelState(_channel, _info);
	}

	/**
	 * Selects the master file, trying alternative select commands if the
	 * first one fails.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @throws ResponseCodeException
	 *             Signals that the file selection failed, due non handled
	 *             errors.
	 * @throws CardTerminalException
	 *             Signals that the file selection failed, due a card terminal
	 *             error, e.g. pc/sc errors.
	 * @throws InvalidCardChannelException
	 *             Signals that the file selection failed, due no card.
	 */
	protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		// With no card in the slot the method returns silently, and nothing is selected.
		if (ctReference != null) {
			if (!ctReference.isCardPresent(slotID)) {
				return;
			}
		}
		CommandAPDU cmd = createSelectMasterFile();
		if (cmd == null) {
			return;
		}
		LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		// 0x6284 counts as success. Three select variants are tried in order, and only the third
		// one's failure throws.
		if (err != NO_ERROR && err != FCI_NO_ISO7816_4) {
			cmd = createSelectMasterFile1();
			if (cmd == null) {
				return;
			}
			LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));
			res = _channel.sendCommandAPDU(cmd);
			if (res == null) {
				throw new ResponseCodeException(resources.getString("no_response"));
			}
			LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));
			err = res.sw();
			if (err != NO_ERROR && err != FCI_NO_ISO7816_4) {
				cmd = createSelectMasterFile2();
				if (cmd == null) {
					return;
				}
				LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));
				res = _channel.sendCommandAPDU(cmd);
				if (res == null) {
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));
				err = res.sw();
				if (err != NO_ERROR && err != FCI_NO_ISO7816_4) {
					throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
				}
			}
		}
	}

	/**
	 * Selects sub directory.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _directory
	 *            The sub directory that should be selected or null.
	 * @throws ResponseCodeException
	 *             Signals that the sub directory selection failed, due non
	 *             handled errors.
	 * @throws CardTerminalException
	 *             Signals that the file selection failed, due a card terminal
	 *             error, e.g. pc/sc errors.
	 * @throws InvalidCardChannelException
	 *             Signals that the file selection failed, due no card.
	 */
	protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		if (_directory == null) {
			return;
		}
		CommandAPDU cmd = APDUCommands.createSelectCommand(_directory.referenceType, SELECT_P2_NONE_REPLY, _directory.reference, GENERAL_LC_UNUSED);
		LOG.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
		int err = res.sw();
		if (err != NO_ERROR) {
			throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
		}
	}

	/**
	 * Stores extra information in the channel state
	 */
	protected void setChannelState(CardChannel _channel, Object o) {
		getChannelState(_channel).setExtra(o);
	}

	/**
	 * Stores the selected info in the channel state, only in server
	 * environment with multi sign or in staple signature mode within a
	 * transaction.
	 * 
	 * @param _channel
	 * @param _info
	 */
	protected void setChannelState(CardChannel _channel, OCFCertificateInfo _info) {
		// The info is recorded only in server multi-sign mode, or in staple mode inside a started
		// transaction. Elsewhere nothing is kept and every signature reselects.
		if (isMultiSign() && OCFProvider.Settings.getInstance().isServerEnvironmentActive()
				|| (isStapleSign() && OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && CardTerminalManager.isTransactionStarted(ctReference))) {
			getChannelState(_channel).setInfo(_info);
		}
	}

	/**
	 * open a channel
	 */
	@Override
	protected final void allocateCardChannel() throws InvalidCardChannelException {
		super.allocateCardChannel();
	}

	/**
	 * close a channel
	 */
	@Override
	protected final void releaseCardChannel() throws InvalidCardChannelException {
		releaseCardChannel(true);
	}

	/**
	 * close a channel
	 */
	protected final void releaseCardChannel(boolean resetChannelState) throws InvalidCardChannelException {
		try {
			if (resetChannelState) {
				// Outside a transaction, staple and server modes drop the channel state on
				// release, so no verified state outlives the channel.
				if (!CardTerminalManager.isTransactionStarted(ctReference)
						&& (isStapleSign() && OCFProvider.Settings.getInstance().isStapleSignatureEnabled()
								|| (isMultiSign() && OCFProvider.Settings.getInstance().isServerEnvironmentActive()))) {
					reset();
				}
			}
		} catch (Exception e) {
			// must not break the channel release
		}
		// Earlier failures are swallowed so the underlying channel is always released.
		super.releaseCardChannel();
	}

	/**
	 * Sets the security environment for signature and decryption operation.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _type
	 *            The typ of the key. <code>SE_DECRYPT</code> should be used
	 *            for decryption keys and <code>SE_SIGN_HASH</code> for
	 *            signature keys.
	 * @param algorithmParameters
	 *            used for operation
	 * @throws ResponseCodeException
	 *             Signals that the ordering security environment failed, due
	 *             non handled card errors.
	 */
	protected ResultObject setSecurityEnvironment(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException {
		LOG.debug("entered");
		ResultObject ro = new ResultObject();
		// A null MSE command from a subclass counts as success without card traffic.
		CommandAPDU cmdMSO = createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
		if (cmdMSO == null) {
			ro.setResultCode(NO_ERROR);
			return ro;
		}
		LOG.debug("MSE " + (_type) + " CMD : " + HexString.hexify(cmdMSO.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmdMSO);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("MSE " + (_type) + " RES : " + HexString.hexify(res.getBuffer(), false));
		// Only 0x9000 is returned. Every failure arrives as ResponseCodeException.
		if (res.sw() != NO_ERROR) {
			throw new ResponseCodeException(res.sw(), APDUCommands.getManageSecurityEnvironmentErrorMsg(res.sw()));
		}
		return ro;
	}

	/**
	 * Sends the signature command for the given hash value. Password and
	 * security environment must already be set.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 * @throws InvalidCardChannelException
	 */
	protected ResultObject signHash(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException, ResponseCodeException, OperationCancelledException {
		boolean hashValuePresent = _hashValue != null;
		LOG.debug("hash/digestInfo present: " + hashValuePresent);
		if (hashValuePresent) {
			boolean digestInfo = true;
			if (digestInfo) {
				try {
					// With no spec, or a spec that leaves the choice open, the card default from
					// usesASN1HeaderWithSignHash decides.
					CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters == null ? null
							: algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
					// the parameter spec decides, if given; otherwise the card default
					Boolean specDigestInfo = parameterSpec == null ? null : parameterSpec.isDigestInfoUsed();
					if (specDigestInfo != null) {
						digestInfo &= specDigestInfo.booleanValue();
					} else {
						LOG.debug("usesASN1HeaderWithSignHash=" + usesASN1HeaderWithSignHash());
						digestInfo &= usesASN1HeaderWithSignHash();
					}
				} catch (InvalidParameterSpecException e) {
					LOG.debug(e);
					digestInfo &= usesASN1HeaderWithSignHash();
				}
			}
			LOG.debug("using hash: " + !digestInfo);
			LOG.debug("using DigestInfo: " + digestInfo);
			if (digestInfo) {
				try {
					_hashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(_hashAlgorithm), _hashValue).getEncoded();
					LOG.debug("pkcs#1=" + HexString.hexify(_hashValue));
				} catch (Exception ex) {
					// If DigestInfo encoding fails, the plain hash is signed.
					LOG.error("", ex);
				}
			}
		}
		CommandAPDU cmd = createSignHashCommand(_hashValue, algorithmParameters, _info);
		LOG.debug("SIGN CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("SIGN RES  : " + HexString.hexify(res.getBuffer(), false));
		ResultObject ro = new ResultObject();

		res = handleOldEPO(_channel, res);
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());
		return ro;
	}

	/**
	 * Encodes a DigestInfo structure from the given algorithm identifier and
	 * hash value.
	 * 
	 * @param algorithmIdentifier
	 * @param _hashValue
	 * @return
	 * @throws IOException
	 */
	public static byte[] createMessageDigestInfo(AlgorithmIdentifier algorithmIdentifier,
			byte[] _hashValue) throws IOException {
		// DER SEQUENCE of the AlgorithmIdentifier and an OCTET STRING of the hash, the DigestInfo
		// layout of PKCS#1.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(algorithmIdentifier);
		v.add(new DEROctetString(_hashValue));
		return new DERSequence(v).getEncoded();
	}

	/**
	 * returns true if the pin is entered via keyboard: no pinpad present or
	 * keyboard explicitly allowed.
	 * 
	 * @return
	 */
	protected boolean useKeyboard() {
		// The keyboard is used when there is no pinpad or when it is explicitly allowed, even with
		// a pinpad.
		return !hasPinPad() || isKeybordAllowed();
	}

	/**
	 * @return whether the hash is wrapped into a DigestInfo for authentication
	 */
	protected boolean usesASN1HeaderWithAuthentify() {
		return false;
	}

	/**
	 * @return whether the hash is wrapped into a DigestInfo for signatures
	 */
	protected boolean usesASN1HeaderWithSignHash() {
		return true;
	}

	/**
	 * @return whether the card uses a null pin as transport pin
	 */
	protected boolean usesNullPIN() {
		return false;
	}

	/**
	 * Verifies the corresponding password.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _pin
	 *            The current pin. If it is null the GUI is shown to enter the
	 *            current pin.
	 * @return The result code.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the
	 *             password is not yet in use.
	 * @throws ResponseCodeException
	 *             Signals that the password verification failed, due non
	 *             handled card errors.
	 * @throws CardTerminalException
	 *             Signals that the password verification failed, due a card
	 *             terminal error.
	 * @throws PinInputCancelledException
	 *             Signals that the pin input was cancelled.
	 * @throws PinInputTooShortException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTooLongException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTimeoutException
	 *             Signals that the password verification failed, due to an
	 *             expired timeout.
	 */
	protected int verifyPassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
			CardTerminalException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, PinDeactivatedException {
		return verifyPassword(_channel, _info, _pin, null);
	}

	/**
	 * Verifies the corresponding password.
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _pin
	 *            The current pin. If it is null the GUI is shown to enter the
	 *            current pin.
	 * @param retryCount
	 *            the known retry counter; if null, initialization state and
	 *            retry counter are read from the card first
	 * @return The result code.
	 */
	protected int verifyPassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin, Integer retryCount)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
			CardTerminalException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, PinDeactivatedException {
		String pinName = getPinNameForInfo(_info);
		// A null retryCount means the state is unknown. The card is asked first, and an
		// uninitialized or zero-retry PIN fails before any dialog or pinpad input.
		if (retryCount == null) {
			if (!isKeyInitialized(_channel, _info)) {
				throw new NotYetInitializedException(pinName, NOT_YET_INITIALIZED, APDUCommands.getVerifyErrorMsg(NOT_YET_INITIALIZED));
			}
			retryCount = Integer.valueOf(getRetryCount(_channel, _info));
			if (retryCount.intValue() == 0) {
				throw new RetryCounterExpiredException(pinName, PASSWORD_COUNTER_EXPIRED, APDUCommands
						.getVerifyErrorMsg(PASSWORD_COUNTER_EXPIRED));
			}
		}
		// create the dialog object first
		GovCHVDialog chvDialog = null;
		try {
			chvDialog = (GovCHVDialog) chvDialogClass.newInstance();
			chvDialog.setParentWindow(parentWindow);
		} catch (InstantiationException ex) {
			throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
		} catch (IllegalAccessException ex) {
			throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
		}
		if (_pin == null) {
			// then configure it
			GovCHVConfiguration config = new GovCHVConfiguration(retryCount, BDialogMode.CARD_VERIFY, getMinPINLength(_info), getMaxPINLength(_info), _info,
					createTerminalString(_channel),
					getInitPIN(), null, null, getClass());
			config.setShowPseudoDisplay(pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0);
			if (pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0) {
				config.setShowPseudoDisplay(!TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
			}
			chvDialog.setConfiguration(config);
		}
		ResponseAPDU res = null;
		// The pinpad is used only when no PIN was passed and the keyboard is not preferred.
		if (_pin == null && !useKeyboard()) {
			// verify via pinpad
			res = terminalHandler.verifyPassword(_info, chvDialog, this);
			if (res != null) {
				LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
				LOG.debug("VP RES : " + APDUCommands.getVerifyErrorMsg(res.sw()));
				// on these codes fall back to the dialog
				if (res.sw() != CANT_DISPLAY && res.sw() != UNSUPPORTED_CLA) {
					return evaluateVerifyPasswordResultCode(pinName, retryCount, res.sw());
				}
				res = null;
			}
		}
		// Reached with the caller's PIN, or after the pinpad answered 0x6410 or 0x6E00, or when no
		// pinpad response came back.
		return verifyPasswordReaderClass1(_channel, _info, _pin, retryCount, pinName, chvDialog);
	}

	/**
	 * Verifies the password given or entered in the dialog by sending it to
	 * the card.
	 * @param _channel
	 * @param _info
	 * @param _pin
	 * @param retryCount
	 * @param pinName
	 * @param chvDialog
	 * @return
	 * @throws ResponseCodeException
	 * @throws WrongPinException
	 * @throws RetryCounterExpiredException
	 * @throws NotYetInitializedException
	 * @throws ResponseCodeException
	 * @throws CardTerminalException
	 * @throws PinInputCancelledException
	 * @throws PinInputTooShortException
	 * @throws PinInputTooLongException
	 * @throws PinInputTimeoutException
	 * @throws OperationCancelledException
	 * @throws PinDeactivatedException
	 */
	public int verifyPasswordReaderClass1(CardChannel _channel, OCFCertificateInfo _info, char[] _pin, Integer retryCount, String pinName, GovCHVDialog chvDialog)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
			CardTerminalException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException, PinDeactivatedException {
		char[] pin = null;
		CommandAPDU cmd = null;
		ResponseAPDU res;
		try {
			// The PIN is sent from a local array that the finally block zeroes. In the dialog case
			// that is the array returned by getPIN().
			if (_pin == null) {
				// then with dialog
				chvDialog.show();
				int result = chvDialog.getResult();
				if (result == 2) {
					throw new PinInputCancelledException(pinName, CardErrorUtil.getErrorCodeForRetries(retryCount), APDUCommands.getVerifyErrorMsg(0));
				}
				pin = chvDialog.getPIN();
			} else {
				// work on a copy of the pin
				pin = new char[_pin.length];
				System.arraycopy(_pin, 0, pin, 0, pin.length);
			}
			cmd = createVerifyPasswordCommand(_info, pin);
			// Only the five-byte header is logged, never the PIN data.
			LOG.debug("VP CMD : " + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));
			res = _channel.sendCommandAPDU(cmd);
			LOG.debug("VP RES : " + (res == null ? null : HexString.hexify(res.getBuffer(), false)));
		} finally {
			// clear the pin copy
			if (pin != null) {
				for (int i = 0; i < pin.length; i++) {
					pin[i] = 0;
				}
			}
		}
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		return evaluateVerifyPasswordResultCode(pinName, retryCount, res.sw());
	}

	public static String getPinNameForInfo(OCFCertificateInfo _info) {
		return (_info != null && _info.getPin() != null ? _info.getPin().getName() : "");
	}

	public static String getPinName(CardPin _pin) {
		return (_pin != null ? _pin.getName() : "");
	}

	/**
	 * Analizes attributes of card terminal.
	 * 
	 * @param _ct
	 *            The card terminal to analize
	 * @param _keyboardAllowed
	 *            Flag to indicate if always keyboard should be used, even if a
	 *            pinpad exist.
	 * @throws CardTerminalException
	 *             an unexpected exception.
	 */
	public void analizeCardTerminal(CardTerminal _ct, boolean _keyboardAllowed) throws CardTerminalException {
		ctReference = _ct;
		terminalName = _ct.getName().toLowerCase();
		LOG.debug("terminal : " + terminalName);
		// Both substrings must appear in the lower-cased terminal name.
		isCyberJack = terminalName.indexOf("cyberjack") != -1 && terminalName.indexOf("e-com") != -1;
		isCtapiClass3 = OCFBCSClass3Terminal.class.isInstance(_ct);
		if (_ct instanceof PCSCCardTerminal) {
			PCSCCardTerminal terminal = (PCSCCardTerminal) _ct;
			pcsc20Features = terminal.getPcsc20Features();
		} else {
			pcsc20Features = Pcsc20Features.createEmptyPCSC20Features();
		}
		// After this line pcsc20Features is never null, which the pseudo display checks rely on.
		if (pcsc20Features == null) {
			pcsc20Features = Pcsc20Features.createEmptyPCSC20Features();
		}
		terminalHandler.update(_ct, pcsc20Features, terminalName);
		// A pinpad is assumed for CT-API class 3 readers or when a verify feature is reported. The
		// readers named below are always treated as having none.
		setHasPinPad(isCtapiClass3 || pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0 ||
				pcsc20Features.getVerifyPINDirect().valueAsNumber().intValue() != 0);
		// these readers are treated as having no pinpad
		if (_ct.getName().toLowerCase().contains("sdi 010") || _ct.getName().toLowerCase().contains("sdi010")
				|| _ct.getName().toLowerCase().contains("sdi011")) {
			setHasPinPad(false);
		}
		setKeyboardAllowed(_keyboardAllowed);
		LOG.debug("card : " + this);
		LOG.debug("terminal: " + pcsc20Features.toString());
	}

	/**
	 * Authenticates with the given hash value, using the key indicated by the
	 * <code>_key</code> parameter.
	 * 
	 * @param _key
	 *            Key that should be used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param _pin
	 *            The pin of the key.
	 * @param _hashAlgorithm
	 *            The name of the hash algortithm
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 */
	@Override
	public synchronized ResultObject authentify(CardKey _key, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException, OperationCancelledException {
		return authentify(_key.getInfo(), _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	}

	/**
	 * Authenticates with the given hash value. To do this, it verifies the
	 * corresponding password, sets the security environment and performs the
	 * authentification with the key indicated by the <code>_info</code>
	 * parameter.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param _pin
	 *            The pin of the key.
	 * @param _hashAlgorithm
	 *            The name of the hash algortithm
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the
	 *             password is not yet in use.
	 */
	@Override
	public synchronized ResultObject authentify(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException, CardTerminalException {
		// Multi authentication applies only inside a started terminal transaction and only for
		// keys whose isMultiAuthenticate is true.
		boolean multiAuthenticateEnabled = isTransactionStarted() && isMultiAuthenticate(_info);
		LOG.debug("multi authentication enabled: " + multiAuthenticateEnabled);
		CardChannelManager cardChannelManager = new CardChannelManager();
        ProgressSession session = new ProgressSession(3);
        session.setStepCount(6);
        session.setProgressMessage("init authentification operation");
		if (progressSessionListener != null) {
	        progressSessionListener.progressSessionWillStart(session);
	        progressSessionListener.progressSessionStarted(session);
		}
		ResultObject ro = new ResultObject();
		ChannelState state = null;
		AuthenticationChannelState astate = null;
		try {
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("get connection to the device");
	            progressSessionListener.progressSessionUpdate(session);
			}
			CardChannel channel = cardChannelManager.init(GovCS.this);
			// A fresh ChannelState is put on the channel so that updateAuthenticationChannelState
			// has a place to record the step in the extra.
			state = (ChannelState) channel.getState();
			if (state == null) {
				state = new ChannelState();
				state.setMaximumCountOfSignatures(null);
				state.setExtra(null); 
				channel.setState(state);
			}
			astate = (AuthenticationChannelState) state.getExtra();
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("select application on card");
	            progressSessionListener.progressSessionUpdate(session);
			}
			astate = updateAuthenticationChannelState(channel,
									multiAuthenticateEnabled,
									AuthenticationChannelState.PRE_SELECTION_DONE);
			// The step runs when tracking is off (null) or when this call just entered the step.
			// If an earlier call left AUTHENTICATION, it is skipped.
			if (astate == null ||
				AuthenticationChannelState.PRE_SELECTION_DONE == astate) {
				selectFile(channel, _info, false);
			}
			astate = updateAuthenticationChannelState(channel,
					multiAuthenticateEnabled,
					AuthenticationChannelState.POST_SELECTION_DONE);
			if (!_info.isTest()) {
				if (progressSessionListener != null) {
		            session.increaseCurrentStep();
		            session.setProgressMessage("verify the corresponding password");
		            progressSessionListener.progressSessionUpdate(session);
				}
				astate = updateAuthenticationChannelState(channel,
						multiAuthenticateEnabled,
						AuthenticationChannelState.PRE_PASSWORD_VERIFIED);
				// When verification is skipped, ro keeps its default 0x9000 and the flow
				// continues.
				if (astate == null ||
					AuthenticationChannelState.PRE_PASSWORD_VERIFIED == astate) {
					ro.resultCode = verifyPassword(channel, _info, _pin);
				}
				astate = updateAuthenticationChannelState(channel,
						multiAuthenticateEnabled,
						AuthenticationChannelState.POST_PASSWORD_VERIFIED);
			} else {
				ro.setResultCode(NO_ERROR);
			}
			if (ro.getResultCode() != NO_ERROR) {
				LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
				return ro;
			}
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("install corresponding security environment");
	            progressSessionListener.progressSessionUpdate(session);
			}
			astate = updateAuthenticationChannelState(channel,
					multiAuthenticateEnabled,
					AuthenticationChannelState.PRE_SECURITY_ENVIRONMENT_PREPARED);
			if (astate == null ||
				AuthenticationChannelState.PRE_SECURITY_ENVIRONMENT_PREPARED == astate) {
				ro = setSecurityEnvironment(channel, _info, SE_AUTHENTIFY, _hashAlgorithm, algorithmParameters);
			}
			astate = updateAuthenticationChannelState(channel,
					multiAuthenticateEnabled,
					AuthenticationChannelState.POST_SECURITY_ENVIRONMENT_PREPARED);
			if (ro.getResultCode() != NO_ERROR) {
				return ro;
			}
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("sign the given hash value");
	            progressSessionListener.progressSessionUpdate(session);
			}
			astate = updateAuthenticationChannelState(channel,
					multiAuthenticateEnabled,
					AuthenticationChannelState.AUTHENTICATION);
			if (astate == null ||
				AuthenticationChannelState.AUTHENTICATION == astate) {
				ro = authentify(channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
			}
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("operation finished!");
	            progressSessionListener.progressSessionUpdate(session);
			}
			// A failed authenticate result resets the card so that no half-prepared security state
			// remains.
			if (NO_ERROR != ro.resultCode) {
				resetCard(channel);
			}
			return ro;
		} catch (WrongPinException e) {
			// With tracking off, astate is null and getErrorState returns null. In that case the
			// finally block does not reset the card after an error.
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (RetryCounterExpiredException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (NotYetInitializedException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (PinInputTooShortException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (PinInputTooLongException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (PinInputTimeoutException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (PinInputCancelledException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (OperationCancelledException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (ResponseCodeException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			throw e;
		} catch (CardTerminalException e) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			LOG.debug("", e);
			throw e;
		} catch (Throwable ex) {
			astate = updateAuthenticationChannelState(cardChannelManager.getCardChannel(),
					multiAuthenticateEnabled,
					AuthenticationChannelState.getErrorState(astate));
			LOG.debug("", ex);
			ro.setResultCode(0);
			return ro;
		} finally {
			// an error after password verification must not leave the card authenticated
			if (astate == AuthenticationChannelState.ERROR_PASSWORD_VERIFIED) {
				resetCard(cardChannelManager.getCardChannel());
				reset();
			}
			cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // close missing steps to show fully progress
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
	 * Returns null, so the caller runs every step, when the channel state is not a ChannelState or
	 * multi authentication is off. Otherwise the requested state is stored as the channel extra
	 * and returned. Once the extra is AUTHENTICATION it stays AUTHENTICATION, so later calls in
	 * the same transaction skip selection, verification and MSE and only send the authenticate
	 * command.
	 */
	private AuthenticationChannelState updateAuthenticationChannelState(CardChannel channel,
			boolean multiAuthenticateEnabled,
			AuthenticationChannelState nextAuthenticationChannelState) {
		Object channelStateObject = channel.getState();
		AuthenticationChannelState astate = null;
		if (channelStateObject instanceof ChannelState) {
			astate = AuthenticationChannelState.getNextState(multiAuthenticateEnabled, nextAuthenticationChannelState);
			if (astate == null) {
				return astate;
			}
			ChannelState channelState = (ChannelState) channelStateObject;
			Object extra = channelState.getExtra();
			if (AuthenticationChannelState.AUTHENTICATION == extra) {
				astate = AuthenticationChannelState.AUTHENTICATION;
			}
			channelState.setExtra(astate);
		}
		return astate;
	}

	/**
	 * Changes to the given new pin. To do this, it verifies the corresponding
	 * password and modifies to the new pin.
	 * 
	 * @param _info
	 *            Information about the key and the certificate whose pin is
	 *            modified.
	 * @param _pin
	 *            The current pin. If it is not null the GUI is not shown.
	 * @param _newPIN
	 *            The new pin.
	 * @return The result of the pin modification operation.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws ResponseCodeException
	 *             Signals that the password verification failed, due non
	 *             handled card errors.
	 * @throws WrongConfirmedNewPinException
	 *             Signals that the new pin confirmation did not match.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the
	 *             password is not yet in use.
	 * @throws PinInputCancelledException
	 *             Signals that the pin input was cancelled.
	 * @throws PinInputTooShortException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTooLongException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTimeoutException
	 *             Signals that the password verification failed, due to an
	 *             expired timeout.
	 */
	public synchronized int changePassword(OCFCertificateInfo _info, char[] _pin, char[] _newPIN)
			throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException, PinDeactivatedException {
		CardChannelManager cardChannelManager = new CardChannelManager();
        ProgressSession session = new ProgressSession(5);
        session.setStepCount(6);
        session.setProgressMessage("change password operation");
		if (progressSessionListener != null) {
	        progressSessionListener.progressSessionWillStart(session);
	        progressSessionListener.progressSessionStarted(session);
		}
		try {
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("get connection to the device");
	            progressSessionListener.progressSessionUpdate(session);
			}
			CardChannel channel = cardChannelManager.init(GovCS.this);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("select application on card");
	            progressSessionListener.progressSessionUpdate(session);
			}
			selectFile(channel, _info, false);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("verify and change the password");
	            progressSessionListener.progressSessionUpdate(session);
			}
			int result = changePassword(channel, _info, _pin, _newPIN);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("operation finished!");
	            progressSessionListener.progressSessionUpdate(session);
			}
			return result;
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (WrongConfirmedNewPinException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException ex) {
			LOG.debug("", ex);
			// Terminal and unexpected errors give 0 instead of an exception.
			return 0;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			return 0;
		} finally {
			cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // close missing steps to show fully progress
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
	 * Changes the given card pin to the given new pin. To do this, it
	 * verifies the corresponding password and modifies to the new pin.
	 * 
	 * @param _cardPin
	 *            the pin to change
	 * @param _pin
	 *            The current pin. If it is not null the GUI is not shown.
	 * @param _newPIN
	 *            The new pin.
	 * @return The result of the pin modification operation.
	 */
	public synchronized int changePassword(CardPin _cardPin, char[] _pin, char[] _newPIN) throws WrongPinException, RetryCounterExpiredException,
			ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
		CardChannelManager cardChannelManager = new CardChannelManager();
        ProgressSession session = new ProgressSession(5);
        session.setStepCount(6);
        session.setProgressMessage("change password operation");
		if (progressSessionListener != null) {
	        progressSessionListener.progressSessionWillStart(session);
	        progressSessionListener.progressSessionStarted(session);
		}
		try {
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("get connection to the device");
	            progressSessionListener.progressSessionUpdate(session);
			}
			CardChannel channel = cardChannelManager.init(GovCS.this);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("select application on card");
	            progressSessionListener.progressSessionUpdate(session);
			}
			selectFile(channel, _cardPin.getParentApplication().getFileEntry(), false);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("verify and change the password");
	            progressSessionListener.progressSessionUpdate(session);
			}
			int result = changePassword(channel, _cardPin, _pin, _newPIN);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("operation finished!");
	            progressSessionListener.progressSessionUpdate(session);
			}
			return result;
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (WrongConfirmedNewPinException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException ex) {
			LOG.debug("", ex);
			return 0;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			return 0;
		} finally {
			cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // close missing steps to show fully progress
                while (session.getCurrentStep() != session.getStepCount()) {
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                progressSessionListener.progressSessionWillStop(session);
                progressSessionListener.progressSessionStopped(session);
            }
		}
	}

	private Card card = null;

	public final Card getCardObject() {
		return card;
	}

	/**
	 * creates the card model object for the inserted card
	 * 
	 * @return
	 */
	public final Card createCard(CardTerminalEvent ctEvent) {
		try {
			Terminal terminal = CardObjectRegistryImpl.getInstance().getTerminal(ctEvent.getCardTerminal());
			card = createCardInt(terminal, ctEvent.getSlotID());
			return card;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Decrypts the given session key with the key indicated by the
	 * <code>_key</code> parameter.
	 * 
	 * @param _key
	 *            key that should be used.
	 * @param _encryptedBytes
	 *            The encrypted bytes that should be decrypted.
	 * @param _pin
	 *            The pin of the encryption key.
	 * @param algorithmParameters
	 *            used for operation
	 * 
	 * @return The session key as a byte array.
	 */
	@Override
	public synchronized ResultObject decrypt(CardKey _key, byte[] _encryptedBytes, char[] _pin, AlgorithmParameters algorithmParameters) throws ResponseCodeException,
			WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
		return decrypt(_key.getInfo(), _encryptedBytes, _pin, algorithmParameters);
	}

	/**
	 * Decrypts the given session key. To do this, it verifies the corresponding
	 * password, sets the security environment and performs the decryption
	 * operation with the encryption key indicated by the <code>_info</code>
	 * parameter.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _encryptedBytes
	 *            The encrypted bytes that should be decrypted.
	 * @param _pin
	 *            The pin of the encryption key.
	 * @param algorithmParameters
	 *            used for operation
	 * 
	 * @return The session key as a byte array.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the
	 *             password is not yet in use.
	 * @throws PinInputCancelledException
	 *             Signals that the pin input was cancelled.
	 * @throws PinInputTooShortException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTooLongException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTimeoutException
	 *             Signals that the password verification failed, due to an
	 *             expired timeout.
	 */
	@Override
	public synchronized ResultObject decrypt(OCFCertificateInfo _info, byte[] _encryptedBytes, char[] _pin, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
		CardChannelManager cardChannelManager = new CardChannelManager();
        ProgressSession session = new ProgressSession(3);
        session.setStepCount(6);
        session.setProgressMessage("init authentification operation");
		if (progressSessionListener != null) {
	        progressSessionListener.progressSessionWillStart(session);
	        progressSessionListener.progressSessionStarted(session);
		}
		ResultObject ro = new ResultObject();
		try {
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("get connection to the device");
	            progressSessionListener.progressSessionUpdate(session);
			}
			CardChannel channel = cardChannelManager.init(GovCS.this);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("select application on card");
	            progressSessionListener.progressSessionUpdate(session);
			}
			selectFile(channel, _info, false);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("verify the corresponding password");
	            progressSessionListener.progressSessionUpdate(session);
			}
			// Test infos still select the file but skip verification.
			if (!_info.isTest()) {
				ro.resultCode = verifyPassword(channel, _info, _pin);
				if (ro.getResultCode() != NO_ERROR) {
					LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
					return ro;
				}
			} else {
				ro.setResultCode(NO_ERROR);
			}
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("install corresponding security environment");
	            progressSessionListener.progressSessionUpdate(session);
			}
			// Decryption sends no hash algorithm to the MSE.
			ro = setSecurityEnvironment(channel, _info, SE_DECRYPT, null, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR) {
				return ro;
			}
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("decrypt the given session key");
	            progressSessionListener.progressSessionUpdate(session);
			}
			ro = decrypt(channel, _info, _encryptedBytes, algorithmParameters);
			if (progressSessionListener != null) {
	            session.increaseCurrentStep();
	            session.setProgressMessage("operation finished!");
	            progressSessionListener.progressSessionUpdate(session);
			}
			return ro;
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
			return ro;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			ro.setResultCode(0);
			return ro;
		} finally {
			cardChannelManager.destroy();
            if (progressSessionListener != null) {
                // close missing steps to show fully progress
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
	 * Obtain informations about all available certificates. This method reads
	 * all available certificates from the card. It skips files with OCFErrors.
	 * 
	 * @return List of available certificates.
	 */
	public OCFCertificateInfo[] getAllCertificates() {
		Map<String, Object> certificateReadCache = new HashMap<String, Object>();
		OCFCertificateInfo[] result;
		// The certificates list doubles as the cache and the lock. The card is only read while the
		// list is empty, so a card where nothing loads is read again on every call.
		synchronized (certificates) {
			if (certificates.isEmpty()) {
				OCFCertificateInfo[] infos = getOCFCertificateInfos();
				int attrCertCount = 0;
				for (int i = 0; i < infos.length; i++) {
					attrCertCount += infos[i].getAttributeCertificateFileEntries() != null ? infos[i].getAttributeCertificateFileEntries().length : 0;
				}
				// Progress
				ProgressSession session = new ProgressSession(6);
				// One progress step per info plus one per attribute certificate entry, counted
				// before reading.
				session.setStepCount(infos.length + attrCertCount);
		        session.setProgressMessage("read certificates");
				if (progressSessionListener != null) {
			        progressSessionListener.progressSessionWillStart(session);
			        progressSessionListener.progressSessionStarted(session);
				}
				CardChannelManager cardChannelManager = new CardChannelManager();
				try {
					CardChannel channel = cardChannelManager.init(GovCS.this);
					// The PC/SC features are refreshed from the channel's terminal before any
					// reads.
					if (PCSCCardTerminal.class.isInstance(channel.getCardTerminal())) {
						pcsc20Features = ((PCSCCardTerminal)channel.getCardTerminal()).getPcsc20Features();
					}
					for (int i = 0; i < infos.length; i++) {
						OCFCertificateInfo info = infos[i];
						ResultObject ro = null;
						// Update session and listener
						session.setProgressMessage(info.getFile() + " (" + info.getChainEntry() + ")");
						if (progressSessionListener != null) {
				            progressSessionListener.progressSessionUpdate(session);
						}
						try {
							// several infos may share the same certificate file
							String certificateFileCacheKey = ((info.getDirectory() == null ? "" : HexUtil.hexify(info.getDirectory().reference)) + HexUtil.hexify(info.getFile().reference));
							// Infos with the same directory and file reference share one read. The
							// key is the hex of both references.
							if (!certificateReadCache.containsKey(certificateFileCacheKey)) {
								ro = readCertificate(channel, info);
							} else {
								LOG.debug("using cached certificate");
								ro = new ResultObject();
								Object cacheValue = certificateReadCache.get(certificateFileCacheKey);
								if (Integer.class.isInstance(cacheValue)) {
									// it was an error
									ro.resultCode = Integer.class.cast(cacheValue).intValue();
									ro.setResultData(null);
								} else if (byte[].class.isInstance(cacheValue)) {
									ro.setResultCode(NO_ERROR);
									ro.setResultData(cacheValue);
								}
							}
							// Results without data are skipped before caching, so a failed read of
							// a shared file is repeated for the next info.
							if (ro == null || ro.resultData == null) {
								continue;
							}
							// Successful reads are cached as the byte array. Other codes that came
							// with data are cached as an Integer and returned as that code with no
							// data.
							if (!certificateReadCache.containsKey(certificateFileCacheKey)) {
								if (ro.resultCode == NO_ERROR) {
									certificateReadCache.put(certificateFileCacheKey, ro.resultData);
								} else {
									certificateReadCache.put(certificateFileCacheKey, ro.resultCode);
								}
							}
							if (ro.getResultCode() != NO_ERROR) {
								LOG.debug(HexString.hexify(ro.getResultCode()) + " -> " +
										APDUCommands.getReadBinaryErrorMsg(ro.getResultCode()));
							} else {
								Certificate c = null;
								if (certLoader != null) {
									LOG.debug("creating certificate: " + info.getNameString());
									// A configured loader takes precedence over
									// APDUCommands.createCertificate. Only infos whose certificate
									// was created are added to the result.
									c = certLoader.loadCertificate((byte[]) ro.resultData);
								} else {
									c = APDUCommands.createCertificate((byte[]) ro.resultData);
								}
								if (c != null) {
									info.setX509Certificate((X509Certificate) c);
									certificates.add(info);
									LOG.debug("actual : " + c.getEncoded().length);
								}
								// Attribute certificates are read only after the main certificate
								// file read succeeded. Their raw bytes are kept even when no
								// certificate object could be made.
								FileEntry[] attrCertFiles = infos[i].getAttributeCertificateFileEntries();
								// Read attribute certificates if present
								if (attrCertFiles != null && attrCertFiles.length > 0) {
									LOG.debug("reading attribute certificates: " + attrCertFiles.length);
									ResultObject attrCertRO = null;
									List<Certificate> certList = new ArrayList<Certificate>();
									List<byte[]> certByteArrayList = new ArrayList<byte[]>();
									for (int j = 0; j < attrCertFiles.length; j++) {
										FileEntry fileEntry = attrCertFiles[j];
										// Update session and listener
										session.setProgressMessage(fileEntry.getFile() + " (Attribute Certificate " + (j+1) + " / " + attrCertFiles.length + ")");
										if (progressSessionListener != null) {
								            progressSessionListener.progressSessionUpdate(session);
										}
										attrCertRO = readFile(channel, fileEntry);
										if (attrCertRO != null) {
											if (attrCertRO.resultCode != NO_ERROR) {
												LOG.debug(HexString.hexify(attrCertRO.resultCode) + " -> " +
														APDUCommands.getReadBinaryErrorMsg(attrCertRO.resultCode));
											} else {
												certByteArrayList.add((byte[]) attrCertRO.resultData);
												c = null;
												if (certLoader != null) {
													c = certLoader.loadCertificate((byte[]) attrCertRO.resultData);
												} else {
													c = APDUCommands.createCertificate((byte[]) attrCertRO.resultData, true);
												}
												if (c != null) {
													LOG.debug("add attribute certificate: " + c.getEncoded().length);
													certList.add(c);
												}
											}
										}
									}
									LOG.debug("setting attribute certificate: " + certList.size());
									Certificate[] certs = certList.toArray(new Certificate[certList.size()]);
									info.setAttributeCertificates(certs);
									LOG.debug("setting attribute certificate byte arrays: " + certByteArrayList.size());
									byte[][] certByteArrays = certByteArrayList.toArray(new byte[certByteArrayList.size()][]);
									info.setAttributeCertificatesByteArrays(certByteArrays);
								}
							}
						} catch (ResponseCodeException ex) {
							LOG.debug(("file not found : " + (info.getDirectory() == null ? "" : HexString.hexify(info.getDirectory().reference)) + " : " +
									HexString.hexify(info.getFile().reference) + " (" + ex.getLocalizedMessage() + ")"));
						} catch (Throwable ex) {
							LOG.debug("", ex);
						} finally {
							session.increaseCurrentStep();
							// Update session and listener
							if (progressSessionListener != null) {
					            progressSessionListener.progressSessionUpdate(session);
							}
						}
					}
				} catch (Throwable ex) {
					LOG.debug(ex);
				} finally {
					cardChannelManager.destroy();
					for (int i = session.getCurrentStep(); i < session.getStepCount(); i++) {
						session.increaseCurrentStep();
					}
					session.setProgressMessage(null);
					if (progressSessionListener != null) {
						progressSessionListener.progressSessionWillStop(session);
						progressSessionListener.progressSessionStopped(session);
					}
				}
			}
			// The returned array is new on each call, but the info objects are shared with the
			// cache.
			result = new OCFCertificateInfo[certificates.size()];
			certificates.toArray(result);
		}
		return result;
	}

	/**
	 * Obtain available hash algorithm names.
	 * 
	 * @param _info
	 *            certificate info to use
	 * @return All available hash algorithm names.
	 */
	public abstract java.util.List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info);

	public CardTerminal getCardTerminal() {
		return ctReference;
	}

	public String getDisplayName() {
		return "";
	}

	/**
	 * Obtain the ICCSN of the inserted card.
	 * 
	 * @throws CardTerminalException
	 * @throws ResponseCodeException
	 * @return Card Serial Number as byte array.
	 */
	public byte[] getICCSN() throws CardTerminalException, ResponseCodeException {
		byte[] result = Card.NO_ICCSN;
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(GovCS.this);
			channel.setState(null);
			selectMasterFile(channel);
			// The channel state is cleared first so that the later state-based checks start
			// afresh. The serial is read from file 2F02.
			selectFile(channel, new FileReference(SELECT_P1_CHILD_FILE, "2f02"));
			CommandAPDU command = createReadBinaryCommand(0, 20);
			ResponseAPDU response = channel.sendCommandAPDU(command);
			// 0x6282 still counts when data came back. The first two bytes of the response are
			// dropped.
			if ((response.sw() == NO_ERROR || response.sw() == END_OF_FILE) && response.data() != null && response.data().length > 0) {
				// skip the first two bytes
				result = response.data();
				byte[] tmp = new byte[result.length-2];
				System.arraycopy(result, 2, tmp, 0, tmp.length);
				result = tmp;
			}
		} catch (InvalidCardChannelException e) {
			throw e;
		} finally {
			cardChannelManager.destroy();
		}
		return result;
	}

	/**
	 * Obtain the ICCSN, hex coded in String
	 */
	public final String getICCSNAsHexString() throws CardTerminalException, ResponseCodeException {
		String result = "";
		byte[] efgdoBytes = getICCSN();
		// Identity comparison with the NO_ICCSN marker decides whether anything was read.
		if (efgdoBytes != Card.NO_ICCSN) {
			result = HexString.hexify(efgdoBytes).trim().replaceAll(" ", "");
		}
		return result;
	}

	public String getIndentifier() {
		return new String(getHistoricals()) + getIssuerConstant();
	}

	/**
	 * returns the maximum pin length
	 * 
	 * @return The maximum pin length
	 */
	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		return 12;
	}

	/**
	 * returns the minimum pin length
	 * 
	 * @return The minimum pin length
	 */
	@Override
	public int getMinPINLength(OCFCertificateInfo _info) {
		return 6;
	}

	/**
	 * filling byte to fill up the password block.
	 * 
	 * @return the filling byte.
	 */
	@Override
	public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
		return 0;
	}

	/**
	 * Returns the size of the padded password blocks.
	 * 
	 * @return The size of the padded password blocks or -1 if no padding is
	 *         used.
	 */
	@Override
	public int getPasswordBlockLength(OCFCertificateInfo _info) {
		return -1;
	}

	/**
	 * returns the pin encoder
	 * 
	 * @return The pin encoder
	 */
	@Override
	public PinEncoder getPinEncoder(OCFCertificateInfo _info) {
		return PinEncoder.ENCODER_T50;
	}

	public synchronized byte[] getRandom() {
		byte[] random = null;
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel cardChannel = cardChannelManager.init(GovCS.this);
			CommandAPDU getRND = createGetRandomCommand();
			ResponseAPDU res = cardChannel.sendCommandAPDU(getRND);
			random = res.data();
		} catch (Throwable ex) {
			LOG.debug("", ex);
			return random;
		} finally {
			cardChannelManager.destroy();
		}
		return random;
	}

	/**
	 * Returns the retry counter of the corresponding password.
	 * 
	 * @param _info
	 *            Information about the key and the certificate whose retries
	 *            should be determined.
	 * @return The retry counter of the corresponding password or -1 if
	 *         unknown.
	 * @throws NotYetInitializedException
	 *             Signals that the password is not yet in use.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password is blocked.
	 */
	@Override
	public synchronized int getRetryCount(OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException {
		// Without a certificate, or in server multi-sign or staple mode, -1 is returned without
		// card traffic.
		if (!checkExecuteRetryCountKeyInitialized(_info)) {
			return -1;
		}
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel cardChannel = cardChannelManager.init(GovCS.this);
			selectFile(cardChannel, _info, false);
			return getRetryCount(cardChannel, _info);
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			return -1;
		} finally {
			cardChannelManager.destroy();
		}
	}

	protected boolean checkExecuteRetryCountKeyInitialized(OCFCertificateInfo _info) {
		if (_info.getX509Certificate() == null) {
			return false;
		}
		if (isMultiSign() && OCFProvider.Settings.getInstance().isServerEnvironmentActive()) {
			return false;
		} else if (isStapleSign() && OCFProvider.Settings.getInstance().isStapleSignatureEnabled()) {
			return false;
		}
		return true;
	}

	/**
	 * @param _pin
	 *            pin to check
	 * @return The retry counter of the corresponding password or -1 if
	 *         unknown.
	 * @throws NotYetInitializedException
	 *             Signals that the password is not yet in use.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password is blocked.
	 */
	public synchronized int getRetryCount(CardPin _pin) throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException {
		if (_pin == null) {
			return -1;
		}
		// Unlike the info variant, an active server environment alone returns -1, whether or not
		// the card is multi-sign.
		if (OCFProvider.Settings.getInstance().isServerEnvironmentActive()) {
			return -1;
		}
		if (isStapleSign()) {
			return -1;
		}
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(GovCS.this);
			selectFile(channel, _pin.getParentApplication().getFileEntry(), false);
			return getRetryCount(channel, _pin);
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (Throwable ex) {
			LOG.debug("Unexpected Exception - value of retry counter unknown: " + ex.getMessage());
			return -1;
		} finally {
			cardChannelManager.destroy();
		}
	}

	/**
	 * @return maximum count of staple signatures, null if unlimited
	 */
	public Integer getStapleSignCounter() {
		return null;
	}

	/**
	 * @param _info
	 * @return the last of the available hash algorithm names
	 */
	public String getStrongestHashAlgorithmName(OCFCertificateInfo _info) {
		List<?> algorithmNames = getAvailableHashAlgorithmNames(_info);
		if (algorithmNames.isEmpty()) {
			return null;
		} else {
			// The list must have the strongest name last. An empty list gives null.
			return (String) algorithmNames.get(algorithmNames.size() - 1);
		}
	}

	/**
	 * @return
	 */
	public String getTerminalString() {
		return createTerminalString(getCardChannel());
	}

	/**
	 * return true if terminal has pinpad
	 * 
	 * @return true if terminal has pinpad
	 */
	public boolean hasPinPad() {
		return pinpad;
	}

	/**
	 * sets the pin of the card for the first time
	 * 
	 * @param _pin
	 *            Information about the pin and the application.
	 * @param _transportPin
	 *            The transport pin. If it is null the GUI is shown to enter
	 *            the transport pin and the new pin.
	 * @param _newPIN
	 *            The new pin that should be set.
	 * @return The result of the pin modification operation.
	 */
	public synchronized int initPassword(CardPin _pin, char[] _transportPin, char[] _newPIN) throws WrongPinException, RetryCounterExpiredException,
			ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
		// Init is a change whose old PIN is the transport PIN. changePassword detects the
		// uninitialized state itself.
		return changePassword(_pin, _transportPin, _newPIN);
	}

	/**
	 * sets the pin of the card for the first time
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _transportPin
	 *            The transport pin. If it is null the GUI is shown to enter
	 *            the transport pin and the new pin.
	 * @param _newPIN
	 *            The new pin that should be set.
	 * @return The result of the pin modification operation.
	 */
	public synchronized int initPassword(OCFCertificateInfo _info, char[] _transportPin, char[] _newPIN) throws WrongPinException,
			RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException, PinDeactivatedException {
		return changePassword(_info, _transportPin, _newPIN);
	}

	/**
	 * returns whether the user wants to use the keyboard only or not.
	 */
	public boolean isKeybordAllowed() {
		return keybordAllowed;
	}

	/**
	 * Returns true if a password is initialized.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            checked.
	 * @return True if the key is initialized, else false.
	 */
	public synchronized boolean isKeyInitialized(OCFCertificateInfo _info) throws ResponseCodeException, CardTerminalException {
		// In the cases where checkExecuteRetryCountKeyInitialized is false, the key counts as
		// initialized without asking the card.
		if (!checkExecuteRetryCountKeyInitialized(_info)) {
			return true;
		}
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(GovCS.this);
			selectFile(channel, _info, false);
			return isKeyInitialized(channel, _info);
		} catch (ResponseCodeException ex) {
			throw ex;
		} catch (CardTerminalException ex) {
			throw ex;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			return false;
		} finally {
			cardChannelManager.destroy();
		}
	}

	/**
	 * Returns true if a password is initialized.
	 * 
	 * @param _info
	 *            the pin that should be checked.
	 * @return True if the pin is initialized, else false.
	 */
	public synchronized boolean isInitialized(CardPin _info) throws ResponseCodeException, CardTerminalException {
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(GovCS.this);
			selectFile(channel, _info.getParentApplication().getFileEntry(), false);
			return isInitialized(channel, _info);
		} catch (ResponseCodeException ex) {
			throw ex;
		} catch (CardTerminalException ex) {
			throw ex;
		} catch (Throwable ex) {
			LOG.debug("", ex);
			return false;
		} finally {
			cardChannelManager.destroy();
		}
	}

	/**
	 * begins a transaction on the card terminal
	 * 
	 * @return whether a transaction was started
	 * */
	public final boolean beginTransaction() {
		return CardTerminalManager.beginTransaction(ctReference);
	}

	public final boolean isTransactionStarted() {
		return CardTerminalManager.isTransactionStarted(ctReference);
	}

	/**
	 * ends the transaction, resetting the card where required
	 * 
	 * @param transactionStarted
	 */
	public final void endTransaction(boolean transactionStarted) {
		CardChannelManager cm = new CardChannelManager();
		try {
			// In staple and server modes the card and channel state are always reset at
			// transaction end. In other modes this happens only when a verified password is
			// recorded.
			if (transactionStarted && (isStapleSign() && OCFProvider.Settings.getInstance().isStapleSignatureEnabled()
					|| (isMultiSign() && OCFProvider.Settings.getInstance().isServerEnvironmentActive()))) {
				CardChannel channel = cm.init(this, false, true);
				if (isResetAuthenticationRequired(channel)) {
					resetAuthentication(channel);
				}
				resetCard(channel);
				reset();
			} else if (transactionStarted) {
				CardChannel channel = cm.init(this, false, true);
				if (isResetAuthenticationRequired(channel)) {
					resetAuthentication(channel);
					resetCard(channel);
					reset();
				}
			}
		} catch (Exception e) {
			LOG.error("failed to end transaction normally: " + e.getMessage(), e);
		} finally {
			// The terminal transaction is ended even when the resets above fail.
			try {
				cm.destroy();
			} finally {
				CardTerminalManager.endTransaction(ctReference, transactionStarted);
			}
		}
	}

	/**
	 * checks if the channel state records a verified password
	 */
	protected boolean isResetAuthenticationRequired(CardChannel channel) {
		Object channelStateObject = channel.getState();
		if (channelStateObject instanceof ChannelState) {
			Object channelStateExtraObject = ((ChannelState) channelStateObject).getExtra();
			if (channelStateExtraObject instanceof AuthenticationChannelState) {
				AuthenticationChannelState acs = (AuthenticationChannelState) channelStateExtraObject;
				if (acs.isPasswordVerified()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * reset the related authentication
	 */
	protected void resetAuthentication(CardChannel channel) {
		try {
			selectMasterFile(channel);
		} catch (Exception e) {
			throw new RuntimeException("reset failed: " + e.getMessage(), e);
		} finally {
			// The channel state is cleared even when the MF select fails.
			channel.setState(null);
		}
	}

	/**
	 * Returns whether the card supports multisign or not.
	 * 
	 * @return if the card supports multisign or not
	 */
	public boolean isMultiSign() {
		return false;
	}

	/**
	 * returns whether multiple authentications are supported for the key
	 * 
	 * @return
	 */
	public final boolean isMultiAuthenticate(CardKey key) {
		return key == null ? false : isMultiAuthenticate(key.getInfo());
	}

	/**
	 * returns whether multiple authentications are supported for the key
	 * 
	 * @return
	 */
	public boolean isMultiAuthenticate(OCFCertificateInfo info) {
		return false;
	}

	/**
	 * Returns whether the card supports staplesign or not
	 * 
	 * @return if the card supports staplesign or not
	 */
	public boolean isStapleSign() {
		return false;
	}

	/**
	 * reads the given record of the current file
	 * 
	 * @param _channel
	 *            Card Channel to comminicate with
	 * @param recordNo
	 *            the record number
	 * @return the response
	 * @throws InvalidCardChannelException
	 * @throws CardTerminalException
	 */
	public ResponseAPDU readRecord(CardChannel _channel, int recordNo) throws InvalidCardChannelException, CardTerminalException {
		CommandAPDU cmdAPDU = new CommandAPDU(HexString.parseHexString("00b2" + HexString.hexify(recordNo) + "0400"));
		return _channel.sendCommandAPDU(cmdAPDU);
	}

	/**
	 * check card present as prerequisite for reset
	 */
	public final boolean isCardPresent() {
		boolean result = false;
		try {
			// A terminal error counts as no card present.
			result = ctReference.isCardPresent(slotID);
		} catch (CardTerminalException e) {
			LOG.debug("no able check card is present for reset");
			result = false;
		}
		return result;
	}

	/**
	 * resets the channel state; can be overwritten
	 */
	public void reset() {
		// Does nothing without a card. Otherwise only the channel state is cleared.
		if (!isCardPresent()) {
			return;
		}
		LOG.debug("no reset implemented");
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			cardChannelManager.init(this);
			resetChannelState(cardChannelManager.getCardChannel());
		} finally {
			cardChannelManager.destroy();
		}
	}

	/**
	 * Sets the certificate loader for this card.
	 * 
	 * @param _certLoader
	 *            The new certificate loader.
	 */
	public void setCertLoader(CertificateLoader _certLoader) {
		certLoader = _certLoader;
	}

	/**
	 * Sets class of the GovCHVDialog that should be used.
	 * 
	 * @param _chvDialogClass
	 *            The gui class.
	 */
	public void setGovCHVDialog(Class _chvDialogClass) {
		chvDialogClass = _chvDialogClass;
	}

	/**
	 * Sets whether the card terminal has a pin pad or not.
	 * 
	 * @param _pinpad
	 *            Indicates whether card terminal has a pin pad or not.
	 */
	public void setHasPinPad(boolean _pinpad) {
		pinpad = _pinpad;
	}

	/**
	 * sets whether the user wants to use the keyboard only or not.
	 */
	public void setKeyboardAllowed(boolean flag) {
		this.keybordAllowed = flag;
	}

	/**
	 * Sets the parent window for password dialogs that could be shown to the
	 * user.
	 * 
	 * @param _parentWindow
	 *            The parent window.
	 */
	public void setParentWindow(Object _parentWindow) {
		parentWindow = _parentWindow;
	}

	public synchronized void setProgressSessionListener(ProgressSessionListener _progressSessionListener) {
		progressSessionListener = _progressSessionListener;
	}

	/**
	 * Signs the given hash value with the key indicated by the
	 * <code>_key</code> parameter.
	 * 
	 * @param _key
	 *            The key that should be used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param _pin
	 *            The pin of the signature key.
	 * @param _hashAlgorithm
	 *            The name of the hash algortithm
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 */
	@Override
	public synchronized ResultObject signHash(CardKey _key, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
		return signHash(_key.getInfo(), _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	}

	/**
	 * Signs the given hash value. To do this, it verifies the corresponding
	 * password, sets the security environment and performs the signature
	 * operation with the signature key indicated by the <code>_info</code>
	 * parameter.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _hashValue
	 *            The hash value (esp. the DigestInfo block) that should be
	 *            signed.
	 * @param _pin
	 *            The pin of the signature key.
	 * @param _hashAlgorithm
	 *            The name of the hash algortithm
	 * @param algorithmParameters
	 *            used for operation
	 * @return The signature as a byte array.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the
	 *             password is not yet in use.
	 * @throws CardTerminalException
	 * @throws ResponseCodeException
	 */
	@Override
	public synchronized ResultObject signHash(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
		// Only names listed by getAvailableHashAlgorithmNames are accepted. The 0xFFFF code marks
		// this as a check made locally, not a card status word.
		if (getAvailableHashAlgorithmNames(_info).indexOf(_hashAlgorithm) < 0) {
			throw new ResponseCodeException(0xFFFF, "hash algorithm not supported by card: " + _hashAlgorithm, new NoSuchAlgorithmException("OperationCancelledException"));
		}
        ProgressSession session = new ProgressSession(2);
        session.setStepCount(6);
        session.setProgressMessage("init sign hash operation");
		if (progressSessionListener != null) {
	        progressSessionListener.progressSessionWillStart(session);
	        progressSessionListener.progressSessionStarted(session);
		}
		CardChannelManager cm = new CardChannelManager();
		try {
			// check card signature counter first
			cm.init(this, true, false);
			// When this call started the transaction itself, the sign counter is neither checked
			// nor increased.
			boolean localTransaction = cm.isTransactionLocallyStarted();
			try {
				// At the limit, the card is reset before the exception propagates, so no signature
				// is made.
				checkSignCounter(null, localTransaction);
			} catch (MaxSignatureCountReachedException e) {
				cm.allocate();
				resetCard(cm.getCardChannel());
				throw e;
			}
			ResultObject ro = new ResultObject();
			// staple and server environments keep the verified state between signatures
			if (OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign()) {
				// The staple check comes before the server check. A card that is both staple and
				// multi-sign in an active server environment takes this branch, with the same
				// server flow.
				ro = signHashServer(_info, _hashValue, _pin, _hashAlgorithm, session, ro, algorithmParameters);
				
			} else if (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign()) {
				ro = signHashServer(_info, _hashValue, _pin, _hashAlgorithm, session, ro, algorithmParameters);
				
			} else {
				ro = signHashClient(_info, _hashValue, _pin, _hashAlgorithm, session, ro, algorithmParameters);
			}
			if (ro.getResultCode() == NO_ERROR) {
				// increase sign counter
				try {
					// The counter rises only after a successful signature. Reaching the limit here
					// resets the card but still returns the signature already made.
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
	 * This rule differs from the instance isStapleSign(): it needs multi-sign support, staple
	 * signatures enabled and no active server environment.
	 */
	public static boolean isStapleSign(GovCS cs) {
		OCFProvider.Settings settings = OCFProvider.Settings.getInstance();
		return cs.isMultiSign() && settings.isStapleSignatureEnabled() && !settings.isServerEnvironmentActive();
	}

	/**
	 * checks the staple signature counter of the channel state
	 * @param cc
	 * @param locallyTransactionStarted
	 * @throws MaxSignatureCountReachedException
	 */
	protected void checkSignCounter(CardChannel cc, boolean locallyTransactionStarted) throws MaxSignatureCountReachedException {
		// Runs only for staple-sign cards when the transaction was not started locally. Without a
		// channel, a short-lived one is opened and released in finally.
		if (!locallyTransactionStarted && isStapleSign()) {
			CardChannelManager cm = new CardChannelManager();
			try {
				CardChannel channel = cc;
				if (channel == null) {
					channel = cm.init(this, false, true);
				}
				ChannelState cs = getChannelState(channel);
				// The limit is set once per channel state. A state cleared by a reset takes the
				// limit again on the next check.
				if (cs.getMaximumCountOfSignatures() == null) {
					Integer max = getStapleSignCounter();
					// A limit above one is stored one lower: 500 becomes 499, while 1 and null
					// stay as they are. null leaves the count unchecked by this code.
					if (max != null && max > 1) {
						max--;
					}
					cs.setMaximumCountOfSignatures(max);
				}
				cs.checkCountOfSignatures();
			} finally {
				cm.destroy();
			}
		}
	}

	protected void increaseAndCheckSignCounter(CardChannel cc, boolean locallyTransactionStarted) throws MaxSignatureCountReachedException {
		if (!locallyTransactionStarted && isStapleSign()) {
			CardChannelManager cm = new CardChannelManager();
			try {
				CardChannel channel = cc;
				if (channel == null) {
					channel = cm.init(this, false, true);
				}
				ChannelState cs = getChannelState(channel);
				cs.increaseAndCheckCountOfSignatures();
			} finally {
				cm.destroy();
			}
		}
	}

	/**
	 * gets a string information about this cardservice for debug usage
	 */
	@Override
	public String toString() {
		String result = getDisplayName() + " " + getOSName() + " [";
		CardTerminal ct = getCardTerminal();
		if (ct != null) {
			String ctresult = "ct[";
			ctresult += "name=" + ct.getName();
			ctresult += ", type=" + ct.getType();
			ctresult += ", address=" + ct.getAddress();
			ctresult += "]";
			result += ctresult;
		}
		// Adds a comma before the closing bracket only when terminal details were written.
		result += (ct == null ? "" : ",") + "]";
		return result;
	}

	/**
	 * Verifies the password of the given card pin, using its first info.
	 * 
	 * @param _cardPin
	 *            the pin to verify
	 * @param _pin
	 *            The pin. If it is null the GUI is shown to enter the pin.
	 * @return The result code.
	 */
	public synchronized int verifyPassword(CardPin _cardPin, char[] _pin)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException, OperationCancelledException {
		// Uses the first info of the pin. A pin without infos fails here.
		return verifyPassword(_cardPin.getInfos()[0], _pin);
	}

	/**
	 * Verifies the corresponding password.
	 * 
	 * @param _info
	 *            Information about the key and the certificate that should be
	 *            used.
	 * @param _pin
	 *            The pin. If it is null the GUI is shown to enter the pin.
	 * @return The result code.
	 * @throws WrongPinException
	 *             Signals that the password verification failed, due a wrong
	 *             password. The exception includes the number of retries left.
	 * @throws RetryCounterExpiredException
	 *             Signals that the password verification failed, due to an
	 *             expired number of retries. The card is blocked and, esp. the
	 *             key cannot be used anymore.
	 * @throws NotYetInitializedException
	 *             Signals that the password verification failed, as the
	 *             password is not yet in use.
	 * @throws PinInputCancelledException
	 *             Signals that the pin input was cancelled.
	 * @throws PinInputTooShortException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTooLongException
	 *             Signals that the password verification failed, due to an
	 *             failure length of pin.
	 * @throws PinInputTimeoutException
	 *             Signals that the password verification failed, due to an
	 *             expired timeout.
	 * @throws CardTerminalException
	 * @throws ResponseCodeException
	 */
	public synchronized int verifyPassword(OCFCertificateInfo _info, char[] _pin)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
			PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException, OperationCancelledException {
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel channel = cardChannelManager.init(GovCS.this);
			selectFile(channel, _info, false);
			return verifyPassword(channel, _info, _pin);
		} catch (WrongPinException e) {
			throw e;
		} catch (RetryCounterExpiredException e) {
			throw e;
		} catch (NotYetInitializedException e) {
			throw e;
		} catch (PinInputTooShortException e) {
			throw e;
		} catch (PinInputTooLongException e) {
			throw e;
		} catch (PinInputTimeoutException e) {
			throw e;
		} catch (PinInputCancelledException e) {
			throw e;
		} catch (OperationCancelledException e) {
			throw e;
		} catch (ResponseCodeException e) {
			throw e;
		} catch (CardTerminalException e) {
			throw e;
		} catch (Throwable e) {
			LOG.debug("", e);
			return 0;
		} finally {
			cardChannelManager.destroy();
		}
	}

	public TransmitResult transmit(TransmitParameter parameter) {
		List<ResponseAPDU> responseList = null;
		Throwable throwable = null;
		boolean transactionStarted = false;
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			// A transaction is begun only when requested. The channel state is cleared before the
			// first command.
			transactionStarted = parameter.isBeginTransaction() ? CardTerminalManager.beginTransaction(ctReference) : false;
			CardChannel channel = cardChannelManager.init(this);
			resetChannelState(channel);
			responseList = new ArrayList<ResponseAPDU>();
			throwable = null;
			for (TransmitCommand c : parameter.getCommandList()) {
				try {
					ResponseAPDU response = channel.sendCommandAPDU(c.getCommand());
					// abort if the status word matches none of the accepted responses
					List<ResponseAPDU> acceptedResponseList = c.getAcceptedResponseList();
					// With a non-empty accepted list, the first response whose status word matches
					// none of the entries is still recorded, and the remaining commands are
					// skipped.
					if (!CollectionUtil.isNullOrEmpty(acceptedResponseList)) {
						boolean accepted = false;
						for (ResponseAPDU r : acceptedResponseList) {
							if (response.sw() == r.sw()) {
								accepted = true;
								break;
							}
						}
						if (!accepted) {
							LOG.debug("not accepted response: " + response);
							responseList.add(response);
							throwable = new InternalError("transmission aborted, not accepted response: " + HexUtil.hexify(response.sw()));
							break;
						}
					}
					responseList.add(response);
				} catch (Throwable t) {
					throwable = t;
					break;
				}
			}
		} finally {
			cardChannelManager.destroy();
			// The transaction is ended when requested, if it was started here or was already
			// running.
			if (transactionStarted || CardTerminalManager.isTransactionStarted(ctReference)) {
				if (parameter.isEndTransaction()) {
					CardTerminalManager.endTransaction(ctReference, true);
				}
			}
		}
		return new TransmitResult(responseList, throwable);
	}

	protected final void resetChannelState(CardChannel channel) {
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			CardChannel cardChannel = cardChannelManager.init(this);
			internalResetChannelState(cardChannel);
		} finally {
			cardChannelManager.destroy();
		}
	}

	private final void internalResetChannelState(CardChannel channel) {
		// Info, extra and sign count are cleared before the state object itself is dropped from
		// the channel.
		if (channel.getState() != null) {
			LOG.debug("channel state reset");
			ChannelState cs = getChannelState(channel);
			if (cs != null) {
				cs.setInfo(null);
				cs.setExtra(null);
				// reset sign counter
				cs.resetCurrentSignCount();
			}
			channel.setState(null);
		}
	}

	@Override
	public char[] getInitPin(OCFCertificateInfo _info) {
		return getInitPIN();
	}

	@Override
	public boolean isInitialized(OCFCertificateInfo _info) throws CardTerminalException, ResponseCodeException {
		return isKeyInitialized(_info);
	}

	@Override
	public boolean usesNullPin(OCFCertificateInfo _info) {
		return usesNullPIN();
	}

	public int getSlotID() {
		return slotID;
	}

	@Override
	public final byte getPinID(OCFCertificateInfo _info) {
		return _info.getPinID();
	}

	@Override
	public Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
		return null;
	}

	@Override
	public Integer getMinPINLengthInit(OCFCertificateInfo _info) {
		return null;
	}

	public class CardPinOCFCertificateInfo extends OCFCertificateInfo {
		private CardPin pin = null;
		public CardPinOCFCertificateInfo (CardPin pin) {
			this.pin = pin;
		}
		@Override
		public byte getPinID() {
			// Only the pin ID comes from the CardPin. Other getters keep the defaults, so getPin()
			// gives the pin name "".
			return pin.getPinID();
		}
	}

	public CardContactMode getCardContactMode() {
		return CardContactMode.CONTACT;
	}

	public static enum CardContactMode {
		CONTACT(false),
		RFID_CONTACTLESS(true);

		public boolean isContactless() {
			return contactless;
		}

		private boolean contactless = false;

		private CardContactMode(boolean contactless) {
			this.contactless = contactless;
		}
	}

	/**
	 * called after the card was initialized; does nothing by default
	 */
	public void postInitializeCard() {
	}

	/**
	 * Steps of an authentication kept in the channel state when multiple
	 * authentications are enabled; records whether the password is verified.
	 */
	protected enum AuthenticationChannelState {
		/**
		 * The flag marks states reached after successful password verification.
		 * isResetAuthenticationRequired and the authentify error path use it to decide on a card
		 * reset.
		 */
		PRE_SELECTION_DONE(false),
		POST_SELECTION_DONE(false),
		PRE_PASSWORD_VERIFIED(false),
		POST_PASSWORD_VERIFIED(true),
		PRE_SECURITY_ENVIRONMENT_PREPARED(true),
		POST_SECURITY_ENVIRONMENT_PREPARED(true),
		AUTHENTICATION(true),
		ERROR(false),
		ERROR_PASSWORD_VERIFIED(true);

		private final boolean passwordVerified;

		AuthenticationChannelState(boolean passwordVerified) {
			this.passwordVerified = passwordVerified;
		}

		public boolean isPasswordVerified() {
			return passwordVerified;
		}

		/**
		 * Maps the state at failure to ERROR_PASSWORD_VERIFIED when the password had already been
		 * verified, so callers can reset the card. A null input stays null, which means untracked.
		 */
		public static AuthenticationChannelState getErrorState(AuthenticationChannelState currentAuthenticationChannelState) {
			if (currentAuthenticationChannelState == null) {
				return null;
			}
			if (currentAuthenticationChannelState.isPasswordVerified()) {
				return ERROR_PASSWORD_VERIFIED;
			}
			return ERROR;
		}

		/**
		 * A null result means tracking is disabled. Callers treat null as "run this step".
		 */
		public static AuthenticationChannelState getNextState(boolean multiAuthenticateEnabled,
				AuthenticationChannelState nextAuthenticationChannelState) {
			if (multiAuthenticateEnabled) {
				return nextAuthenticationChannelState;
			}
			return null;
		}
	}
}
