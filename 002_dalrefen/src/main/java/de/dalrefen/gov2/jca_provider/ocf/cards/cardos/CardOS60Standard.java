/*
 * Base class for one family of smart-card services, building and sending the card commands for PIN
 * retry counters, security environments, decryption, authentication and hash signing. Decryption
 * strips PKCS#1 type-2 padding from the card's answer, and authentication pads the hash in
 * software before handing it to the superclass signer. The public signHash routes either to the
 * superclass or to a server path that checks a signature counter, opens its own channel, selects
 * the directory, installs a security environment and signs. On status 0x6982 that path verifies
 * the PIN once and tries again. The inherited terminal reference and progress listener are shared
 * with these paths.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Objects;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CardOS60Standard extends GovCS
{
	/**
	 * Hash-method and padding codes; DO_CM_RSA_PKCS1_5 joins the hex of tag 0x80, the length "01"
	 * and the PKCS#1 v1.5 padding code into one hex string.
	 */
	public static final byte CMDO_HASH_METHOD_SHA1 = 8;
	public static final byte CMDO_HASH_METHOD_SHA224 = 0x10;
	public static final byte CMDO_HASH_METHOD_SHA256 = 0x18;
	public static final byte CMDO_HASH_METHOD_SHA384 = 0x20;
	public static final byte CMDO_HASH_METHOD_SHA512 = 0x28;
	public static final byte CMDO_PADDING_PKCS1_V15 = 2;
	public static final String DO_CM_RSA_PKCS1_5 = HexUtil.hexify((byte) 0x80)
			+ "01" + HexUtil.hexify(CMDO_PADDING_PKCS1_V15);
	public static final byte CMDO_PADDING_PKCS1_PSS = 7;
	/**
	 * Algorithm identifiers kept as hex strings; detectAlgorithmID parses the SHA-256 PKCS#1 v1.5
	 * one as its fallback.
	 */
	public static final String ALGORITHM_ID_SHA1_RSA_PKCS1_5 = HexUtil.hexify(0x0A);
	public static final String ALGORITHM_ID_SHA224_RSA_PKCS1_5 = HexUtil.hexify(0x12);
	public static final String ALGORITHM_ID_SHA256_RSA_PKCS1_5 = HexUtil.hexify(0x1A);
	public static final String ALGORITHM_ID_SHA384_RSA_PKCS1_5 = HexUtil.hexify(0x22);
	public static final String ALGORITHM_ID_SHA512_RSA_PKCS1_5 = HexUtil.hexify(0x2A);
	public static final String ALGORITHM_ID_SHA1_RSA_PSS = HexUtil.hexify(0x0F);
	public static final String ALGORITHM_ID_SHA224_RSA_PSS = HexUtil.hexify(0x17);
	public static final String ALGORITHM_ID_SHA256_RSA_PSS = HexUtil.hexify(0x1F);
	public static final String ALGORITHM_ID_SHA384_RSA_PSS = HexUtil.hexify(0x27);
	public static final String ALGORITHM_ID_SHA512_RSA_PSS = HexUtil.hexify(0x2F);
	private static final Log LOG = LogFactory.getLog(CardOS60Standard.class);
	/**
	 * getHistoricals returns this array itself rather than a copy, so callers share it;
	 * historicalsEquals compares against it.
	 */
	private static final byte[] HISTORICALS = HexString.parseHexString("cb 01");
	/**
	 * Never null after construction, because the constructor replaces null with UNKNOWN_CARDOS50.
	 */
	protected final Card.CardTypeEnum cardType;
	/**
	 * SEID_RSA_PKCS1_5 is parsed as hex in createMSECommand to give the security environment byte
	 * for decryption.
	 */
	public static final String SEID_RSA_OAEP_SHA256 = "32";
	public static final String SEID_RSA_OAEP_SHA384 = "33";
	public static final String SEID_RSA_OAEP_SHA512 = "34";
	public static final String SEID_RSA_PKCS1_5 = "31";

	/**
	 * Chooses the directory of the PIN's parent application when the PIN id equals -127, and
	 * otherwise the directory of the key's parent application. signHashServerInt calls it only
	 * when checkChannelState reports that the channel is not already in the needed state.
	 */
	protected final void selectForPin(OCFCertificateInfo info, CardChannel cardChannel) throws ResponseCodeException, CardTerminalException
	{
		if (info.getPinID() == -127)
		{
			selectSubDirectory(cardChannel, info.getPin().getParentApplication().getFileEntry().getDirectory());
		}
		else
		{
			selectSubDirectory(cardChannel, info.getKey().getParentApplication().getFileEntry().getDirectory());
		}
	}

	protected CardOS60Standard(Card.CardTypeEnum cardType)
	{
		this.cardType = cardType == null ? Card.CardTypeEnum.UNKNOWN_CARDOS50 : cardType;
	}

	@Override
	protected final byte[] getHistoricals()
	{
		return HISTORICALS;
	}

	@Override
	protected final boolean historicalsEquals(byte[] historicals)
	{
		// A null input gives false instead of reaching the comparison; MessageDigest.isEqual then
		// checks the length and every byte.
		if (Objects.isNull(historicals))
		{
			return false;
		}
		return MessageDigest.isEqual(historicals, HISTORICALS);
	}

	protected final Card.CardTypeEnum getCardTypeEnum()
	{
		return cardType;
	}

	@Override
	protected final OCFCertificateInfo[] createCertificateInfos()
	{
		// Returns an empty array, so no certificate infos are predefined at this level.
		return new OCFCertificateInfo[0];
	}

	@Override
	protected final String getOSName()
	{
		return "CardOS 5.0";
	}

	@Override
	protected final int getMaximumChunkSize()
	{
		// Data longer than 240 bytes is split into chunks of at most this size by the inherited
		// transfer code.
		return 240;
	}

	@Override
	protected boolean usesASN1HeaderWithSignHash()
	{
		return false;
	}

	/**
	 * Intentionally empty: result data is left unchanged here, and decrypt does its own padding
	 * handling.
	 */
	@Override
	protected final void adjustForPaddingByte(ResultObject ro)
	{

	}

	@Override
	protected final int getRetryCount(CardChannel channel, OCFCertificateInfo info) throws RetryCounterExpiredException,
																						   NotYetInitializedException,
																						   InvalidCardChannelException,
																						   CardTerminalException, ResponseCodeException
	{
		// The initialization check runs before any command is sent, so an uninitialized PIN throws
		// without touching the card.
		String pinName = getPinNameForInfo(info);
		if (!isKeyInitialized(info))
		{
			throw new NotYetInitializedException(pinName, 0x6985, "password not initialized");
		}
		CommandAPDU cmd;
		ResponseAPDU res;
		cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
		LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
		res = channel.sendCommandAPDU(cmd);
		if (res == null)
		{
			throw new ResponseCodeException(RESOURCES.getString("no_response"));
		}
		LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
		String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// The message is logged only when the status is not a 0x638X retry-counter word.
		if ((res.sw() & 0xFFF0) != 0x6380)
		{
			LOG.debug("RC RESULT : " + message);
		}
		int errorCode = res.sw();
		// PASSWORD_COUNTER_EXPIRED throws at once. A 0x638X word returns its low nibble, or throws
		// when that nibble is zero. NO_ERROR and any other status fall through to -1.
		if (errorCode == PASSWORD_COUNTER_EXPIRED)
		{
			throw new RetryCounterExpiredException(pinName, errorCode, message);
		}
		else if (errorCode != NO_ERROR)
		{
			if ((errorCode & 0xFFF0) == 0x6380)
			{
				// Example: status 0x6383 gives 0x6383 - 0x6380 = 3 remaining tries; 0x6380 gives 0
				// and throws.
				int retryCounter = errorCode - 0x6380;// rest count
				if (retryCounter == 0)
				{
					throw new RetryCounterExpiredException(pinName, errorCode, message);
				}
				else
				{
					return retryCounter;
				}
			}
		}
		// -1 means no counter was reported, both for success and for unrecognised status words.
		return -1;
	}

	@Override
	protected CommandAPDU createMSECommand(CardChannel channel, OCFCertificateInfo info, int type, String hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException, ResponseCodeException
	{
		// Only SE_SIGN_HASH, SE_DECRYPT and SE_AUTHENTIFY build a command; any other type yields
		// null.
		switch (type)
		{
		case SE_SIGN_HASH:
			try
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				// Signing data is tag 0x84 with the key reference, then tag 0x80 with the
				// algorithm id. Each length is written as one byte, so only its low eight bits are
				// kept. Example: key id {0x02} with the SHA-256 PKCS#1 v1.5 id gives 84 01 02 80
				// 01 1A.
				data.write((byte) 0x84);
				data.write(info.getKeyID().getID().length);
				data.write(info.getKeyID().getID());
				byte[] algorithm = detectAlgorithmID(algorithmParameters);
				data.write((byte) 0x80);
				data.write(algorithm.length);
				data.write(algorithm);
				return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
			}
			catch (IOException ex)
			{
				LOG.debug(ex);
				// The stream works in memory; if an IOException is still caught, it becomes a
				// ResponseCodeException with code 27270.
				throw new ResponseCodeException(27270,"MSE failed");
			}
		case SE_DECRYPT:
		{
			// Decryption sends no data: P1 is MSE_P1_RESET and P2 is the byte parsed from
			// SEID_RSA_PKCS1_5.
			byte se = HexUtil.parse(SEID_RSA_PKCS1_5)[0];
			return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);
		}
		// Authentication sets only the key reference (tag 0x84) and no algorithm tag, because
		// authentify pads the hash itself.
		case SE_AUTHENTIFY: // Authentisierung
			try
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write((byte) 0x84);
				data.write(info.getKeyID().getID().length);
				data.write(info.getKeyID().getID());
				return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
			}
			catch (IOException ex)
			{
				LOG.debug(ex);
				throw new ResponseCodeException(27270,"MSE failed");
			}
		default:
			return null;
		}
	}

	/**
	 * Falls back to the SHA-256 PKCS#1 v1.5 id when the parameters do not hold a
	 * CardExecutionSignAuthenticateParameterSpec. Only InvalidParameterSpecException is caught, so
	 * algorithmParameters must not be null.
	 */
	private byte[] detectAlgorithmID(AlgorithmParameters algorithmParameters)
	{
		byte[] algorithm = HexUtil.parse(ALGORITHM_ID_SHA256_RSA_PKCS1_5); // default value PKCS1_5
		try
		{
			CardExecutionSignAuthenticateParameterSpec parameterSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
			algorithm = parameterSpec.getAlgorithmID();
		}
		catch (InvalidParameterSpecException e)
		{
			LOG.debug(e);
		}
		return algorithm;
	}

	@Override
	protected final ResultObject decrypt(CardChannel channel, OCFCertificateInfo info, byte[] encryptedBytes,AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException, ResponseCodeException
	{
		// The command is sent first. For PC/SC terminals whose name contains either of two
		// substrings (ignoring case), slot 0 is then reset before the response is checked. A
		// failed reset is only logged.
		CommandAPDU cmd = createDecryptCommand(encryptedBytes);
		ResponseAPDU res = channel.sendCommandAPDU(cmd);
		if ((ctReference.getName().toLowerCase().contains("omnikey") || ctReference.getName().toLowerCase().contains("xx44")) && ctReference instanceof PCSCCardTerminal)
		{
			try
			{
				((PCSCCardTerminal) ctReference).resetSlot(0);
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
		LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
		// Any status other than NO_ERROR throws, with the perform-security-operation message for
		// that status word.
		if (res.sw() != NO_ERROR)
		{
			throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
		}
		ResultObject ro = new ResultObject();
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());
		byte[] b = (byte[]) ro.getResultData();
		// Answers of fewer than 3 bytes are returned as they are. A length that is not a multiple
		// of 8 gets a leading 0x00 prepended, to restore a dropped zero. Example: a 255-byte
		// answer starting 02 becomes 256 bytes starting 00 02.
		if (b != null && b.length >= 3)
		{
			if (b.length % 8 != 0)
			{
				b = ByteUtil.combine(new byte[]{0}, b);
			}
			// sometimes the result does not start with 0002 and sometimes
			// it has no byte at the end
			if (b[0] == 0x00 && b[1] == (byte) 0x02)
			{
				// The scan starts after 00 02 and stops at the first zero separator. Example: 00
				// 02 A1 B2 C3 00 D4 E5 stops at index 5 and copies 8-5-1 = 2 bytes, D4 E5.
				int i = 2;
				int count = b.length;
				while (i < count && b[i] != 0)
				{
					i++;
				}
				if (i >= count)
				{
					throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
				}
				// rest buff
				byte[] bb = new byte[b.length - i - 1];
				System.arraycopy(b, i + 1, bb, 0, bb.length);
				ro.setResultData(bb);
			}
		}
		return ro;
	}

	/**
	 * Builds an extended-length APDU: header 00 2A 80 86, a 00 marker, then a two-byte Lc counting
	 * the padding indicator plus the cryptogram. Example: a 256-byte cryptogram gives Lc 257 = 01
	 * 01, followed by the indicator, the data and a two-byte Le of 01 00.
	 */
	private CommandAPDU createDecryptCommand(byte[] encryptedBytes)
	{
		CommandAPDU cmd = null;
		try (ByteArrayOutputStream os = new ByteArrayOutputStream())
		{
			os.write(0x00);
			os.write((byte) 0x2A);
			os.write((byte) 0x80);
			os.write((byte) 0x86);
			os.write((byte) 0x00);
			os.write((byte) ((encryptedBytes.length + 1) >> 8));
			os.write((byte) ((encryptedBytes.length + 1) & 0xFF));
			os.write(getPaddingIndicator());
			os.write(encryptedBytes, 0, encryptedBytes.length);
			//final byte ne
			os.write(0x01);
			os.write(0x00);

			cmd = new CommandAPDU(os.toByteArray());
			LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
		}
		catch (IOException e)
		{
		}
		// Null is returned if writing or closing the stream raised an IOException.
		return cmd;
	}

	/**
	 * Builds a short APDU 00 2A 86 80 whose Lc is the hash length in one byte, followed by the
	 * hash and Le 00. Example: a 32-byte hash gives a 38-byte array with Lc 0x20.
	 */
	@Override
	protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters)
	{
		byte[] store = new byte[6 + hashValue.length];
		store[0] = (byte) 0x00; // Class
		store[1] = (byte) 0x2A; // Instruction
		store[2] = (byte) 0x86; // P1
		store[3] = (byte) 0x80; // P2
		store[4] = (byte) hashValue.length;
		System.arraycopy(hashValue, 0, store, 5, hashValue.length);
		store[store.length - 1] = 0;
		return new CommandAPDU(store);
	}

	/**
	 * Does nothing without a card. Otherwise it opens a channel, sends a
	 * manage-security-environment command (INS 0x22) and clears the channel state. Any failure is
	 * only logged, and the channel manager is destroyed in every case.
	 */
	@Override
	public synchronized void reset()
	{
		if (!super.isCardPresent())
		{
			return;
		}
		CardChannelManager cardChannelManager = new CardChannelManager();
		try
		{
			CardChannel channel = cardChannelManager.init(this);
			channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01")));
			channel.setState(null);
		}
		catch (Exception e)
		{
			LOG.debug("reset failed: " + e.getMessage());
			return;
		}
		finally
		{
			cardChannelManager.destroy();
		}

	}

	/**
	 * Rejects the hash name unless it occurs as a substring of the card's available hash names.
	 * The signature counter is checked with the transaction flag from cm.init before signing; if
	 * the limit is already reached, the card is reset and the exception is rethrown. After a
	 * successful signature the counter is increased. Reaching the limit at that point resets the
	 * card, but the signature is still returned.
	 */
	private final synchronized ResultObject signHashServer(OCFCertificateInfo info, byte[] hashValue, char[] pin, String hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, OperationCancelledException
	{
		// check hash algorithm
		if (getAvailableHashAlgorithmNames(info).indexOf(hashAlgorithm) < 0)
		{
			throw new ResponseCodeException(0xFFFF, "hash algorithm not supported by card: "
					+ hashAlgorithm, new NoSuchAlgorithmException("OperationCancelledException"));
		}
		// The listener sees a six-step session. signHashServerInt advances its steps and sends the
		// stop events.
		ProgressSession session = new ProgressSession(2);
		session.setStepCount(6);
		session.setProgressMessage("init sign hash operation");
		if (progressSessionListener != null)
		{
			progressSessionListener.progressSessionWillStart(session);
			progressSessionListener.progressSessionStarted(session);
		}
		CardChannelManager cm = new CardChannelManager();
		try
		{
			cm.init(this, true, false);
			boolean localTransaction = cm.isTransactionLocallyStarted();
			try
			{
				checkSignCounter(null, localTransaction);
			}
			catch (MaxSignatureCountReachedException e)
			{
				cm.allocate();
				resetCard(cm.getCardChannel());
				throw e;
			}
			ResultObject ro = signHashServerInt(info, hashValue, pin, hashAlgorithm, session, algorithmParameters);
			if (ro.getResultCode() == NO_ERROR)
			{
				try
				{
					increaseAndCheckSignCounter(null, localTransaction);
				}
				catch (MaxSignatureCountReachedException e)
				{
					cm.allocate();
					resetCard(cm.getCardChannel());
				}
			}
			return ro;
		}
		finally
		{
			cm.destroy();
		}
	}

	/**
	 * PSS padding is chosen when the algorithm name contains "/PSS" or "andMGF1", and PKCS#1 v1.5
	 * otherwise. Both use the certificate's public key and the hash algorithm. The padded block is
	 * then sent through the superclass signHash on the given channel. A missing parameter spec
	 * becomes a ResponseCodeException.
	 */
	@Override
	protected ResultObject authentify(CardChannel channel, OCFCertificateInfo info, byte[] hashValue, String hashAlgorithm, AlgorithmParameters algorithmParameters) throws
			InvalidCardChannelException, CardTerminalException, ResponseCodeException, OperationCancelledException
	{
		try
		{
			CardExecutionSignAuthenticateParameterSpec sps = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
			String algorithmName = sps.getAlgorithmName();
			if (algorithmName.contains("/PSS") || algorithmName.contains("andMGF1"))
			{
				return super.signHash(channel, info, RSAPadding.padPKCS1PSS(info.getX509Certificate().getPublicKey(),hashAlgorithm, hashValue), hashAlgorithm, algorithmParameters);
			}
			else
			{
				return super.signHash(channel, info, RSAPadding.padPKCS1V15(info.getX509Certificate().getPublicKey(), hashAlgorithm, hashValue), hashAlgorithm, algorithmParameters);
			}
		}
		catch (InvalidParameterSpecException e)
		{
			throw new ResponseCodeException(e.getMessage());
		}
	}
	@Override
	public final synchronized ResultObject signHash(OCFCertificateInfo info, byte[] hashValue, char[] pin, String hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException
	{
		// The server path is taken when staple signatures are enabled and this card is in staple
		// mode, or when a server environment is active and the card is multi-sign. Every other
		// case uses the superclass flow.
		if ((OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && isStapleSign()) || (OCFProvider.Settings.getInstance().isServerEnvironmentActive() && isMultiSign()))
		{
			return signHashServer(info, hashValue, pin, hashAlgorithm, algorithmParameters);
		}
		return super.signHash(info, hashValue, pin, hashAlgorithm, algorithmParameters);
	}

	/**
	 * Order: connect, select the directory if needed, install the signing security environment,
	 * then sign. If the sign result is 0x6982 and no reverification has happened yet, the channel
	 * state is reset, the counter is checked and logged, the file is selected, the PIN is verified
	 * and the environment is reinstalled before signing again. The reverified flag limits this to
	 * two sign attempts; a second 0x6982 is returned as is.
	 */
	protected final ResultObject signHashServerInt(OCFCertificateInfo info, byte[] hashValue, char[] pin, String hashAlgorithm, ProgressSession session, AlgorithmParameters algorithmParameters)
			throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, OperationCancelledException
	{
		ResultObject ro = new ResultObject();
		CardChannelManager cardChannelManager = new CardChannelManager();
		CardChannel channel = null;
		try
		{
			fireProgressEvent(session, "get connection to the device");
			channel = cardChannelManager.init(this);
			fireProgressEvent(session, "select application on card");
			if (!checkChannelState(channel, info))
			{
				selectForPin(info, channel);
			}
			boolean loop = true;
			boolean reverified = false;
			fireProgressEvent(session, "install corresponding security environment");
			ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm, algorithmParameters);
			if (ro.getResultCode() != NO_ERROR)
			{
				LOG.debug(APDUCommands.getManageSecurityEnvironmentErrorMsg(ro.getResultCode()));
				return ro;
			}
			while (loop)
			{
				fireProgressEvent(session, "sign the given hash value");
				ro = signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);

				// 0x6982: the password has to be verified before signing
				if (ro.getResultCode() == 0x6982 && !reverified)
				{
					reverified = true;
					resetChannelState(channel);
					checkLogSignCounter(channel);
					selectFile(channel, info, false);
					// AUTH
					fireProgressEvent(session, "verify the corresponding password");
					ro.setResultCode(verifyPassword(channel, info, pin));
					if (ro.getResultCode() != NO_ERROR)
					{
						LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
						return ro;
					}
					fireProgressEvent(session, "install corresponding security environment");
					ro = setSecurityEnvironment(channel, info, SE_SIGN_HASH, hashAlgorithm,
							algorithmParameters);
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
			return ro;
		}
		catch (WrongPinException | RetryCounterExpiredException | NotYetInitializedException | OperationCancelledException| ResponseCodeException e)
		{
			// The listed exceptions are passed on unchanged. Any other exception is logged and
			// ends with result code 0, returned after the finally block.
			throw e;
		}
		catch (Exception ex)
		{
			LOG.debug("", ex);
			ro.setResultCode(0);
		}
		finally
		{
			cardChannelManager.destroy();
			if (progressSessionListener != null)
			{
				// The remaining progress steps are filled in so that listeners always see the
				// session completed, even after an early return or an exception.
				while (session.getCurrentStep() != session.getStepCount())
				{
					session.increaseCurrentStep();
				}
				session.setProgressMessage("done!");
				progressSessionListener.progressSessionWillStop(session);
				progressSessionListener.progressSessionStopped(session);
			}
		}
		return ro;
	}

	/**
	 * Checks the counter on the given channel outside a local transaction. A reached maximum is
	 * only logged, so reverification continues.
	 */
	private void checkLogSignCounter(CardChannel channel)
	{
		try
		{
			checkSignCounter(channel, false);
		}
		catch (MaxSignatureCountReachedException e)
		{
			LOG.debug("maximum of signatures reached - never happens in server mode and method");
		}
	}

	@Override
	protected CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters, OCFCertificateInfo info)
	{
		// The certificate info is ignored, so the command depends only on the hash and the
		// parameters.
		return createSignHashCommand(hashValue, algorithmParameters);
		}

	@Override
	protected CommandAPDU createSignHashCommand(byte[] hashValue, AlgorithmParameters algorithmParameters)
	{
		// Header 00 2A 9E 9A is the ISO 7816 perform-security-operation compute-digital-signature
		// command; it is wrapped in a GISOCommandAPDU together with the hash value.
		byte[] store = new byte[4];
		store[0] = (byte) 0x00;
		store[1] = (byte) 0x2A;
		store[2] = (byte) 0x9e;
		store[3] = (byte) 0x9a;
		return new GISOCommandAPDU(true, store, hashValue, 0);
	}
}
