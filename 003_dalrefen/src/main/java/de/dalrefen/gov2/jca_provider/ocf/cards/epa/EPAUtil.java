package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Static helpers for card commands: fixed APDU parts as hex strings, APDU building and checking,
 * and converting EC public keys between Bouncy Castle objects and a tagged encoding (outer tag
 * 0x7F49, children 0x81 to 0x87).
 */
public class EPAUtil
{
	// PIN identifiers
	public final static byte PIN_ID_MRZ = (byte) 0x01;
	public final static byte PIN_ID_CAN = (byte) 0x02;
	public final static byte PIN_ID_PIN = (byte) 0x03;
	public final static byte PIN_ID_PUK = (byte) 0x04;
	public final static String COMMAND_CHAINING_ENABLED = "10";
	public final static String COMMAND_CHAINING_DISABLED = "00";
	public final static String MSE_INS = "22";
	public final static String MSE_SET_AT_PARAM_PACE = "C1 A4";
	public final static String MSE_SET_AT_PARAM_TA = "81 A4";
	public final static String MSE_SET_AT_PARAM_CA = "41 A4";
	/**
	 * Same P1-P2 bytes as MSE_SET_AT_PARAM_CA.
	 */
	public final static String MSE_SET_AT_PARAM_RI = "41 A4";
	public final static String MSE_SET_AT_OID_TAG = "80";
	public final static String MSE_SET_AT_PUBLIC_KEY_REFERENCE_TAG = "83";
	public final static String MSE_SET_AT_PRIVATE_KEY_REFERENCE_TAG = "84";
	public final static String MSE_SET_AT_EPHEMERAL_PUBLIC_KEY_TAG = "91";
	public final static String MSE_SET_DST_PARAM = "81 B6";
	public final static String MSE_SET_DST_PUBLIC_KEY_REFERENCE_TAG = "83";
	public final static String GENERAL_AUTHENTICATE_HEADER = "86 00 00";
	public final static String GA_DATA_TAG = "7C";
	public final static String EXTERNAL_AUTHENTICATE_HEADER = "82 00 00";
	public final static String GET_CHALLENGE_HEADER = "84 00 00";
	public final static String PSO_INS = "2A";
	public final static String PSO_VERIFY_CERT_PARAM = "00 BE";
	public final static String LENGTH_EXPECTED_MAX = "00";
	/**
	 * A null Le makes commandFromString leave the Le field out entirely, unlike
	 * LENGTH_EXPECTED_MAX.
	 */
	public final static String LENGTH_EXPECTED_NONE = null;  // null means no parameter at all

	// PIN management commands
	public final static String PIN_CMD_CHANGE_HEADER = "002c0203";
	public final static String PIN_CMD_RESUME_HEADER = "002c0303";
	public final static String PIN_CMD_GET_RETRY_COUNT = "00200003";
	public final static String PIN_CMD_ACTIVATE = "00441003";
	public final static String PIN_CMD_DEACTIVATE = "00041003";

	public final static String CMD_SELECT_FILE_HEADER = "00a4020c";
	public final static String CLA_INS_READ = "00b0";

	/**
	 * Convert a BC format public key to opencard format.
	 *
	 * @param key the public key
	 * @param oidBytes the AlgorithmIdentifier OID in bytes
	 * @return an ASN1 object representing the ecpk
	 * @throws IllegalArgumentException in case any of the parameters has null
	 */
	public static ASN1 convertPublicKey(final JCEECPublicKey key, final byte[] oidBytes) throws IllegalArgumentException
	{
		// sanity check
		if ((key == null) || (oidBytes == null))
		{
			throw new IllegalArgumentException("null not permitted");
		}

		// prepare all the ASN1 stuff needed for the eccpk
		final ASN1 oid = new ASN1(6, oidBytes);
		// The cast only succeeds for prime-field curves; any other curve throws
		// ClassCastException. toByteArray gives the signed form, so a value whose top bit is set
		// gains a leading zero byte.
		final ASN1 primeModulus = new ASN1(129, ((ECCurve.Fp) key.getParameters().getCurve()).getQ().toByteArray());
		final ASN1 firstCoefficient = new ASN1(130, key.getParameters().getCurve().getA().toBigInteger().toByteArray());
		final ASN1 secondCoefficient = new ASN1(131, key.getParameters().getCurve().getB().toBigInteger().toByteArray());
		// Points are written uncompressed.
		final ASN1 basePoint = new ASN1(132, key.getParameters().getG().getEncoded(false));
		final ASN1 orderOfBasePoint = new ASN1(133, key.getParameters().getN().toByteArray());
		final ASN1 publicPoint = new ASN1(134, key.getQ().getEncoded(false));
		final ASN1 cofactor = new ASN1(135, key.getParameters().getH().toByteArray());

		// concatenate encoded ASN1-objects into inner value of eccpk
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// The write order fixes the child order in the encoding: the OID first, then tags 0x81
			// to 0x87 ascending.
			baos.write(oid.getEncoded());
			baos.write(primeModulus.getEncoded());
			baos.write(firstCoefficient.getEncoded());
			baos.write(secondCoefficient.getEncoded());
			baos.write(basePoint.getEncoded());
			baos.write(orderOfBasePoint.getEncoded());
			baos.write(publicPoint.getEncoded());
			baos.write(cofactor.getEncoded());
		}
		catch (IOException e)
		{
			// An encoding failure yields null rather than an exception, so callers must check for
			// null.
			return null;
		}

		// create eccpk as final ASN1 object
		return new ASN1(32585, baos.toByteArray());
	}

	/**
	 * Convert a BC format public key to opencard format.
	 *
	 * @param curve the elliptic curve
	 * @param g base point
	 * @param y public point
	 * @param n order of the base point
	 * @param h cofactor
	 * @param oid AlgorithmIdentifier OID
	 * @return the encoded ASN1 object representing the ecpk
	 * @throws IllegalArgumentException in case any of the parameters has null
	 */
	public static byte[] convertPublicKey(final ECCurve curve, final ECPoint g,
			final ECPoint y, final BigInteger n, final BigInteger h, final OID oid)
			throws IllegalArgumentException
	{
		// sanity check
		if ((curve == null) || (g == null) || (y == null) || (h == null)
				|| (n == null) || (oid == null))
		{
			throw new IllegalArgumentException("null not permitted");
		}

		// prepare all the ASN1 stuff needed for the eccpk
		final ASN1 primeModulus = new ASN1(129,
				((ECCurve.Fp) curve).getQ().toByteArray());
		final ASN1 firstCoefficient = new ASN1(130,
				curve.getA().toBigInteger().toByteArray());
		final ASN1 secondCoefficient = new ASN1(131,
				curve.getB().toBigInteger().toByteArray());
		final ASN1 basePoint = new ASN1(132, g.getEncoded(false));
		final ASN1 orderOfBasePoint = new ASN1(133,
				n.toByteArray());
		final ASN1 publicPoint = new ASN1(134, y.getEncoded(false));
		final ASN1 cofactor = new ASN1(135, h.toByteArray());

		// concatenate encoded ASN1-objects into inner value of eccpk
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Unlike the byte-array overloads, the OID is written with its own full encoding here
			// rather than being wrapped in tag 6.
			baos.write(oid.getEncoded());
			baos.write(primeModulus.getEncoded());
			baos.write(firstCoefficient.getEncoded());
			baos.write(secondCoefficient.getEncoded());
			baos.write(basePoint.getEncoded());
			baos.write(orderOfBasePoint.getEncoded());
			baos.write(publicPoint.getEncoded());
			baos.write(cofactor.getEncoded());
		}
		catch (IOException e)
		{
			return null;
		}

		// create eccpk as final ASN1 object
		return new ASN1(32585, baos.toByteArray()).getEncoded();
	}

	/**
	 * Convert any bytes of given parameters to ASN1 public key used for ePA.
	 *
	 * @param oidBytes the AlgorithimIdentifier OID split into bytes
	 * @param primeModulus primeModulus of Elliptic Curve Domain Parameter as
	 * byte array
	 * @param firstCoefficient firstCoefficient of Elliptic Curve Domain
	 * Parameter as byte array
	 * @param secondCoefficient secondCoefficient of Elliptic Curve Domain
	 * Parameter as byte array
	 * @param basePoint basePoint of Elliptic Curve Domain Parameter as byte
	 * array
	 * @param orderOfBasePoint orderOfBasePoint of Elliptic Curve Domain
	 * Parameter as byte array
	 * @param publicPoint publicPoint of Elliptic Curve Domain Parameter as byte
	 * array
	 * @param cofactor cofactor of Elliptic Curve Domain Parameter as byte array
	 * @return ASN1 object representing the ECCPK
	 * @throws IllegalArgumentException in case any of the parametes has null
	 */
	public static ASN1 convertPublicKey(final byte[] oidBytes,
			final byte[] primeModulus,
			final byte[] firstCoefficient,
			final byte[] secondCoefficient,
			final byte[] basePoint,
			final byte[] orderOfBasePoint,
			final byte[] publicPoint,
			final byte[] cofactor) throws IllegalArgumentException
	{
		// sanity check
		if ((oidBytes == null)
				|| (primeModulus == null)
				|| (firstCoefficient == null)
				|| (secondCoefficient == null)
				|| (basePoint == null)
				|| (orderOfBasePoint == null)
				|| (publicPoint == null)
				|| (cofactor == null))
		{
			throw new IllegalArgumentException("parameters not permitted as null");
		}

		// prepare all the ASN1 stuff needed for the eccpk
		final ASN1 oid = new ASN1(6, oidBytes);
		// The arrays are taken unchanged, so callers must supply the exact encodings, such as
		// uncompressed points.
		final ASN1 prime = new ASN1(129, primeModulus);
		final ASN1 first = new ASN1(130, firstCoefficient);
		final ASN1 second = new ASN1(131, secondCoefficient);
		final ASN1 base = new ASN1(132, basePoint);
		final ASN1 order = new ASN1(133, orderOfBasePoint);
		final ASN1 publick = new ASN1(134, publicPoint);
		final ASN1 cof = new ASN1(135, cofactor);

		// concatenate encoded ASN1-objects into inner value of eccpk
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			baos.write(oid.getEncoded());
			baos.write(prime.getEncoded());
			baos.write(first.getEncoded());
			baos.write(second.getEncoded());
			baos.write(base.getEncoded());
			baos.write(order.getEncoded());
			baos.write(publick.getEncoded());
			baos.write(cof.getEncoded());
		}
		catch (IOException e)
		{
			return null;
		}

		// create eccpk as final ASN1 object
		return new ASN1(32585, baos.toByteArray());
	}

	/**
	 * Create a public key from a ASN1 representation using the key parameters
	 * from ePA.
	 *
	 * @param keyData ASN1 object containing the public key
	 * @return the public key
	 * @throws IllegalArgumentException in case key is null
	 */
	public static JCEECPublicKey createKeyFromASN1EPA(final ASN1 keyData)
			throws IllegalArgumentException
	{
		// sanity check
		if (keyData == null)
		{
			throw new IllegalArgumentException("null not permitted");
		}

		// get all the parameters from the child elements of the ASN1
		BigInteger primeModulus = null, firstCoefficient = null,
				secondCoefficient = null;
		byte[] basePointBytes = null;
		BigInteger orderOfBasePoint = null;
		byte[] publicPointBytes = null;
		BigInteger cofactor = null;
		try
		{
			// BigInteger(byte[]) reads two's complement, so each scalar passes through
			// ByteUtil.addLeadingZero first. Otherwise a value whose first byte is 0x80 or more
			// would come out negative. Only the first child with each tag is read.
			primeModulus =
					new BigInteger(ByteUtil.addLeadingZero(keyData.getChildElementsByDTag(
					BigInteger.valueOf(129L))[0].getValue()));
			firstCoefficient =
					new BigInteger(ByteUtil.addLeadingZero(keyData.getChildElementsByDTag(
					BigInteger.valueOf(130L))[0].getValue()));
			secondCoefficient =
					new BigInteger(ByteUtil.addLeadingZero(keyData.getChildElementsByDTag(
					BigInteger.valueOf(131L))[0].getValue()));
			// Point bytes stay raw until the curve built below decodes them.
			basePointBytes = keyData.getChildElementsByDTag(
					BigInteger.valueOf(132L))[0].getValue();
			orderOfBasePoint =
					new BigInteger(ByteUtil.addLeadingZero(keyData.getChildElementsByDTag(
					BigInteger.valueOf(133L))[0].getValue()));
			publicPointBytes = keyData.getChildElementsByDTag(
					BigInteger.valueOf(134L))[0].getValue();
			cofactor = new BigInteger(ByteUtil.addLeadingZero(keyData.getChildElementsByDTag(
					BigInteger.valueOf(135L))[0].getValue()));
		}
		catch (IOException e)
		{
			return null;
		}

		// assemble the elliptic curve from the parameters
		final ECCurve curve = new ECCurve.Fp(primeModulus, firstCoefficient,
				secondCoefficient);
		// Bytes that are not a valid point encoding for this curve fail in decodePoint with a
		// runtime exception, not with a null return.
		final ECPoint basePoint = curve.decodePoint(basePointBytes);
		final ECPoint publicPoint = curve.decodePoint(publicPointBytes);

		// assemble the user's public key
		final ECParameterSpec paramSpec = new ECParameterSpec(curve, basePoint,
				orderOfBasePoint, cofactor);
		final ECPublicKeySpec keySpec = new ECPublicKeySpec(publicPoint,
				paramSpec);

		// generate the key and return it
		KeyFactory factory;
		try
		{
			// This needs the Bouncy Castle provider registered as "BC". If it is missing, the
			// method returns null instead of throwing.
			factory = KeyFactory.getInstance("EC", "BC");
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
		catch (NoSuchProviderException e)
		{
			return null;
		}
		JCEECPublicKey key = null;
		try
		{
			// The cast relies on the BC factory returning its own EC key class.
			key = (JCEECPublicKey) factory.generatePublic(keySpec);
		}
		catch (InvalidKeySpecException e)
		{
			return null;
		}
		return key;
	}

	/**
	 * Create a public key from a ASN1 representation using the key parameters
	 * from ePA.
	 *
	 * @param keyData ASN1 object containing the public key
	 * @param paramSpec the elliptic curve parameters of the key
	 * @return the public key
	 * @throws IllegalArgumentException in case key is null
	 */
	public static JCEECPublicKey createKeyFromASN1EPA(final ASN1 keyData,
			final ECParameterSpec paramSpec) throws IllegalArgumentException
	{
		// sanity check
		if (keyData == null)
		{
			throw new IllegalArgumentException("null not permitted");
		}

		// get the publicPoint from the child elements of the keyData
		byte[] publicPointBytes = null;
		try
		{
			publicPointBytes = keyData.getChildElementsByDTag(
					BigInteger.valueOf(134L))[0].getValue();
		}
		catch (IOException e)
		{
			return null;
		}
		// Only tag 0x86 is read. The domain parameters come entirely from paramSpec, and any curve
		// data in keyData is ignored.
		final ECPoint publicPoint = paramSpec.getCurve().decodePoint(publicPointBytes);

		// assemble the user's public key
		final ECPublicKeySpec keySpec = new ECPublicKeySpec(publicPoint,
				paramSpec);

		// generate the key and return it
		KeyFactory factory;
		try
		{
			factory = KeyFactory.getInstance("EC", "BC");
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
		catch (NoSuchProviderException e)
		{
			return null;
		}
		JCEECPublicKey key = null;
		try
		{
			key = (JCEECPublicKey) factory.generatePublic(keySpec);
		}
		catch (InvalidKeySpecException e)
		{
			return null;
		}
		return key;
	}

	/**
	 * Create a APDU tag from a tag and a value both represented as hex String.
	 *
	 * @param tagHexString hex string containing the tag
	 * @param valueHexString hex string containing the value
	 * @return hex string of the full APDU tag
	 * @throws IllegalArgumentException in case any of the parameters are null
	 * (or the tag is empty)
	 */
	public static String makeTag(final String tagHexString,
			final String valueHexString)
			throws IllegalArgumentException
	{
		// sanity checks
		AssertUtil.notNullOrEmpty(tagHexString, "hex string of tag");
		AssertUtil.notNull(valueHexString, "value string of tag");

		// length of value and its length-string
		final int valueLength = valueHexString.length() / 2;
		String additionalLength;
		// The length follows BER: up to 127 bytes as one length byte, 128 to 255 as "81" plus one
		// byte, and above that as "82" plus the length. Example: a 200-byte value gives the tag,
		// "81", the hex of 200, then the value.
		if (valueLength > 255)
		{
			additionalLength = "82";
		}
		else if (valueLength > 127)
		{
			additionalLength = "81";
		}
		else
		{
			additionalLength = "";
		}

		// build tag
		return tagHexString
				+ additionalLength + HexUtil.hexify(valueHexString.length() / 2) // length of value as hexString
				+ valueHexString;
	}

	/**
	 * Build a {@link CommandAPDU} from its textual parts.
	 *
	 * @param header hex string of command header
	 * @param data hex string of command data (may be null)
	 * @param expectedLength hex string of expected length (may be null)
	 * @return {@link CommandAPDU} built
	 * @throws IllegalArgumentException in case of illegal arguments
	 */
	public static CommandAPDU commandFromString(final String header,
			final String data, final String expectedLength)
			throws IllegalArgumentException
	{
		// sanity checks
		AssertUtil.notNullOrEmpty(header, "hex string of header");

		// assemble command from parts and encoded data
		final byte[] headerBytes = HexUtil.parse(header);
		byte[] dataBytes = null;
		byte[] elBytes = null;
		String apduString = header;
		if (data != null)
		{
			// Lc is the data length in bytes cast to one byte, so data must be at most 255 bytes
			// for Lc to be right.
			apduString += HexUtil.hexify((byte) (data.length() / 2)) + data;
			dataBytes = HexUtil.parse(data);
		}
		if (expectedLength != null)
		{
			apduString += expectedLength;
			// The leading zero keeps a one-byte Le of 0x80 or more positive when it becomes an
			// int. Example: "FF" gives 255, not -1, and "00" gives 0.
			elBytes = ByteUtil.addLeadingZero(HexUtil.parse(expectedLength));
		}
		// The header must parse to at least four bytes (CLA, INS, P1, P2), and further bytes are
		// ignored. Le is null when expectedLength was null.
		final CommandAPDU result = new GISOCommandAPDU(Byte.valueOf(headerBytes[0]),
				Byte.valueOf(headerBytes[1]), Byte.valueOf(headerBytes[2]),
				Byte.valueOf(headerBytes[3]), dataBytes, elBytes != null ? Integer.valueOf(
				new BigInteger(elBytes).intValue()) : null);
		return result;
	}

	/**
	 * Build a {@link CommandAPDU} from its textual representation.
	 *
	 * @param command hex string of command
	 * @return {@link CommandAPDU} built
	 * @throws IllegalArgumentException in case of illegal arguments
	 */
	public static CommandAPDU commandFromString(final String command)
			throws IllegalArgumentException
	{
		// sanity checks
		AssertUtil.notNullOrEmpty(command, "hex string of command");
		// The whole APDU, including any Lc and Le, is taken from the hex string as it is.
		return new CommandAPDU(HexUtil.parse(command));
	}

	/**
	 * Log a command and its returned result to the given logger, optionally
	 * prefixed with a given String.
	 *
	 * @param log the logger to write to
	 * @param purpose description of command purpose (may be null)
	 * @param command the {@link CommandAPDU} send to the card
	 * @param response the {@link ResponseAPDU} returned
	 * @throws IllegalArgumentException in case of illegal arguments
	 */
	public static void logCommand(final Log log, final String purpose,
			final CommandAPDU command,
			final ResponseAPDU response)
			throws IllegalArgumentException
	{
		// sanity checks
		if ((log == null) || (command == null) || (response == null))
		{
			throw new IllegalArgumentException("null not permitted");
		}

		// This is written at debug level only, and the purpose line is omitted when purpose is
		// null.
		log.debug((purpose == null ? "" : "\nPurpose: " + purpose)
				+ "\nCommand: "
				+ command + "Response: "
				+ response);
	}

	/**
	 * Check the Responses SW1 and SW2 for expected values and the data for all
	 * or nothing.
	 *
	 * @param response the {@link ResponseAPDU} returned
	 * @param dataExpected do we need data in the response?
	 * @throws IllegalArgumentException in case response is null
	 * @throws IllegalStateException in case either SW is not 0x90 or 0x00, or
	 * response does not fulfill expectations of dataExpected
	 */
	public static void checkResponse(final ResponseAPDU response,
			final boolean dataExpected) throws IllegalArgumentException,
			IllegalStateException
	{
		// sanity checks
		if (response == null)
		{
			throw new IllegalArgumentException("null not permitted");
		}

		// check if everything looks fine
		if (response.sw1() != (byte) 0x90 || response.sw2() != 0x00)
		{
			throw new IllegalStateException("response code not 0x9000");
		}
		// Data presence is judged by null only, so a non-null empty array counts as data present.
		if (dataExpected && (response.data() == null))
		{
			throw new IllegalStateException("response data expected, but nothing present");
		}
		if (!dataExpected && (response.data() != null))
		{
			throw new IllegalStateException("no response data expected, but something present");
		}
	}

	/**
	 * Extract first the DER of the signed data and then the information from it.
	 *
	 * @param cardSecurity DER encoded signed data and content
	 * @return SecurityInfos extracted
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static SecurityInfos extractFromCardSecurity(final byte[] cardSecurity)
			throws IOException, IllegalArgumentException
	{
		// sanity checks
		AssertUtil.notNullOrEmpty(cardSecurity, "bytes of EF.CardSecurity");

		// disassemble the SignedData-part of the envelope-data
		final ASN1Sequence seq = ASN1Sequence.getInstance(cardSecurity);
		final ASN1TaggedObject dto = (ASN1TaggedObject) seq.getObjectAt(1);
		final SignedData signedData =
				new SignedData(
				(ASN1Sequence) dto.getObject());
		// The encapsulated content is an OCTET STRING. Re-encoding it as DER and taking its value
		// yields the raw SecurityInfos bytes.
		final ASN1 octetString = new ASN1(signedData.getContentInfo().getContent().
				toASN1Primitive().
				getEncoded(
				"DER"));

		// decode the content into actual SecurityInfos
		SecurityInfos result = new SecurityInfos(octetString.getValue());
		// The parsed object returned by decode becomes the result, not the instance from the
		// constructor.
		result = (SecurityInfos) result.decode(result);
		return result;
	}
	
	
	// key derivation counter values
	public static final String KDF_MODE_ENC = "00000001";
	public static final String KDF_MODE_MAC = "00000002";
	public static final String KDF_MODE_PI = "00000003";
}
