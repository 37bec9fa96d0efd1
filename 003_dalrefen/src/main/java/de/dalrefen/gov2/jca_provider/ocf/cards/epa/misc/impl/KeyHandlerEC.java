/*
 * Builds EC key material for TR-03110 protocols with Bouncy Castle. Domain parameters come from
 * SecurityInfos entries, from a card verifiable certificate or from a parameter spec, and each
 * key-pair route ends in generateKeyPair(ECParameterSpec). Public keys are decoded from raw or
 * TLV-wrapped points, ECDH gives the x coordinate of the shared point, and convertPublicKey builds
 * the 7F49 object that authentication tokens are computed over. The only shared state is the
 * static SecureRandom, and keys are created as JCE keys labelled ECDH.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.KeyHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Key handling on elliptic curves for PACE, chip authentication and card verifiable
 * certificates: key pairs on given domain parameters, keys from point encodings, ECDH.
 */
public class KeyHandlerEC implements KeyHandler {

	private static final String ALGORITHM = "ECDH";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The EC domain parameters of a card verifiable certificate's public key (tags 81 to 85 and 87
	 * of its public key object) as BC or JCA parameter spec.
	 */
	public static <T extends AlgorithmParameterSpec> T parameterSpecFromCVC(ECCVCertificate cvc, Class<T> specClass)
			throws IllegalArgumentException, IOException {
		// The search walks the whole certificate tree, so 7F49 is found wherever it is nested.
		ASN1 publicKey = find(cvc, BigInteger.valueOf(0x7F49));
		if (publicKey == null) {
			throw new IllegalArgumentException("certificate holds no public key");
		}
		// Values are read as unsigned, so a prime whose first byte is 0x80 or more stays positive.
		BigInteger p = number(publicKey, 0x81);
		BigInteger a = number(publicKey, 0x82);
		BigInteger b = number(publicKey, 0x83);
		ASN1[] g = publicKey.getChildElementsByDTag(BigInteger.valueOf(0x84));
		BigInteger n = number(publicKey, 0x85);
		BigInteger h = number(publicKey, 0x87);
		// The cofactor 87 is optional and defaults to 1; if there are several 84 generators, only
		// the first is used.
		if (p == null || a == null || b == null || g.length == 0 || n == null) {
			throw new IllegalArgumentException("certificate holds no domain parameters");
		}
		BigInteger cofactor = h == null ? BigInteger.ONE : h;
		ECCurve curve = new ECCurve.Fp(p, a, b, n, cofactor);
		ECParameterSpec spec = new ECParameterSpec(curve, curve.decodePoint(g[0].getValue()), n, cofactor);
		// Order matters: any class the BC spec is an instance of, AlgorithmParameterSpec included,
		// gets the BC spec; the JCA ECParameterSpec gets a converted copy, and any other class is
		// rejected.
		if (specClass.isInstance(spec)) {
			return specClass.cast(spec);
		}
		if (specClass.isAssignableFrom(java.security.spec.ECParameterSpec.class)) {
			return specClass.cast(EC5Util.convertSpec(EC5Util.convertCurve(curve, null), spec));
		}
		throw new IllegalArgumentException("unsupported parameter spec: " + specClass.getName());
	}

	/**
	 * Depth-first, pre-order search that returns the first element with the tag and only descends
	 * into constructed elements. Example: 7F49 has first tag byte 0x7F, whose 0x20 bit is set, so
	 * its children are searched; 86 has first byte 0x86, bit clear, so it is compared but not
	 * entered.
	 */
	private static ASN1 find(ASN1 element, BigInteger dTag) throws IOException {
		if (dTag.equals(element.getDTag())) {
			return element;
		}
		if (!isConstructed(element)) {
			return null;
		}
		for (ASN1 child : element.getChildElements()) {
			ASN1 found = find(child, dTag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean isConstructed(ASN1 element) {
		byte[] tag = element.getDTagBytes();
		return tag != null && tag.length > 0 && (tag[0] & 0x20) != 0;
	}

	private static BigInteger number(ASN1 parent, int dTag) throws IOException {
		ASN1[] found = parent.getChildElementsByDTag(BigInteger.valueOf(dTag));
		// Only the first child with the tag counts; a missing tag gives null, which
		// parameterSpecFromCVC rejects for every value except the cofactor.
		return found.length == 0 ? null : new BigInteger(1, found[0].getValue());
	}

	/**
	 * The domain parameters of a standardized ID, or of an explicit or named parameter set.
	 */
	public ECParameterSpec parameterSpec(SecurityInfos.GeneralDomainParameterInfo info) throws IOException {
		// There are four sources: a standardized ID in the SecurityInfos map, a
		// DomainParameterInfo whose OID marks standardized parameters and whose parameters hold
		// that ID, a named curve OID in the BC table, or explicit X9.62 parameters. An unknown ID
		// or curve, or any other info type, leaves x9 null.
		X9ECParameters x9 = null;
		if (info instanceof SecurityInfos.StandardDomainParameterInfo) {
			x9 = SecurityInfos.getDomainParameterMap().get(((SecurityInfos.StandardDomainParameterInfo) info).getdpiID());
		} else if (info instanceof SecurityInfos.DomainParameterInfo) {
			SecurityInfos.AlgorithmIdentifier id = ((SecurityInfos.DomainParameterInfo) info).getDomainParameter();
			OID algorithm = new OID(id.getAlgorithm().getEncoded());
			ASN1Primitive parameters = ASN1Primitive.fromByteArray(id.getParameters().getEncoded());
			if (algorithm.equals(OIDConstants.OID_STANDARDIZED_DOMAIN_PARAMETERS)) {
				// intValueExact throws ArithmeticException for an ID outside the int range instead
				// of truncating it.
				x9 = SecurityInfos.getDomainParameterMap().get(ASN1Integer.getInstance(parameters).intValueExact());
			} else if (parameters instanceof ASN1ObjectIdentifier) {
				x9 = ECNamedCurveTable.getByOID((ASN1ObjectIdentifier) parameters);
			} else {
				x9 = X9ECParameters.getInstance(parameters);
			}
		}
		if (x9 == null) {
			throw new IllegalArgumentException("unknown domain parameters");
		}
		return new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
	}

	@Override
	public KeyPair generateKeyPair(SecurityInfos.GeneralDomainParameterInfo aParameterSpec) throws IllegalArgumentException,
			IOException, InvalidAlgorithmParameterException {
		return generateKeyPair(parameterSpec(aParameterSpec));
	}

	@Override
	public KeyPair generateKeyPair(ECCVCertificate aCVC) throws IllegalArgumentException, IOException,
			InvalidAlgorithmParameterException {
		return generateKeyPair(parameterSpecFromCVC(aCVC, ECParameterSpec.class));
	}

	@Override
	public KeyPair generateKeyPair(AlgorithmParameterSpec params) throws IllegalArgumentException,
			InvalidAlgorithmParameterException {
		if (params instanceof ECParameterSpec) {
			return generateKeyPair((ECParameterSpec) params);
		}
		if (params instanceof java.security.spec.ECParameterSpec) {
			return generateKeyPair(EC5Util.convertSpec((java.security.spec.ECParameterSpec) params));
		}
		throw new InvalidAlgorithmParameterException("no EC parameters: " + params);
	}

	/**
	 * A new key pair d, d*G on the given domain parameters.
	 */
	public KeyPair generateKeyPair(ECParameterSpec params) {
		BigInteger n = params.getN();
		BigInteger d;
		// Rejection sampling keeps d uniform in 1 to n-1: each draw has n's bit length, so with a
		// 256-bit n a try lands below n with probability n/2^256, which is at least one half, and
		// zero or values of n or more are drawn again.
		do {
			d = new BigInteger(n.bitLength(), RANDOM);
		} while (d.signum() == 0 || d.compareTo(n) >= 0);
		// Normalizing stores the point in affine coordinates before it goes into the key spec.
		ECPoint q = params.getG().multiply(d).normalize();
		return new KeyPair(new JCEECPublicKey(ALGORITHM, new ECPublicKeySpec(q, params)),
				new JCEECPrivateKey(ALGORITHM, new ECPrivateKeySpec(d, params)));
	}

	@Override
	public PublicKey generateKeyFromBytes(SecurityInfos.GeneralDomainParameterInfo aParameterSpec, byte[] keyBytes)
			throws IllegalArgumentException, IOException, InvalidKeySpecException {
		return generateKeyFromBytes(parameterSpec(aParameterSpec), keyBytes);
	}

	/**
	 * The public key of an encoded point (04 X Y), also when wrapped in a public key object 7F49
	 * or a data object with tag 86.
	 */
	public PublicKey generateKeyFromBytes(ECParameterSpec params, byte[] keyBytes) throws IllegalArgumentException,
			IOException, InvalidKeySpecException {
		if (keyBytes == null || keyBytes.length == 0) {
			throw new IllegalArgumentException("null or empty key not permitted");
		}
		byte[] point = keyBytes;
		// A first byte of 04, 02 or 03 is taken as a bare uncompressed or compressed point;
		// anything else is parsed as TLV, using a top-level 86 directly or else the first 86 found
		// inside it. A TLV therefore must not start with one of those three bytes.
		if (keyBytes[0] != 0x04 && keyBytes[0] != 0x02 && keyBytes[0] != 0x03) {
			ASN1 asn1 = new ASN1(keyBytes);
			ASN1 found = asn1.getDTag().intValue() == 0x86 ? asn1 : find(asn1, BigInteger.valueOf(0x86));
			if (found == null) {
				throw new InvalidKeySpecException("no public point in key data");
			}
			point = found.getValue();
		}
		try {
			// Invalid encodings and points off the curve make Bouncy Castle throw a
			// RuntimeException, which is reported here as InvalidKeySpecException.
			ECPoint q = params.getCurve().decodePoint(point);
			return new JCEECPublicKey(ALGORITHM, new ECPublicKeySpec(q, params));
		} catch (RuntimeException e) {
			throw new InvalidKeySpecException("point not on curve", e);
		}
	}

	/**
	 * ECDH as point: the card's public point times the own private key.
	 */
	public ECPoint calcSharedSecret(JCEECPrivateKey privateKey, JCEECPublicKey publicKey) {
		// Returns the whole point with no check for infinity; agreeSharedSecret below returns only
		// the x coordinate and rejects infinity.
		return publicKey.getQ().multiply(privateKey.getD()).normalize();
	}

	@Override
	public byte[] agreeSharedSecret(PrivateKey privateKey, PublicKey publicKey) throws IllegalArgumentException {
		// Only Bouncy Castle EC key interfaces are accepted; EC keys from another provider fail
		// this check.
		if (!(privateKey instanceof ECPrivateKey) || !(publicKey instanceof ECPublicKey)) {
			throw new IllegalArgumentException("EC keys required");
		}
		ECPoint s = ((ECPublicKey) publicKey).getQ().multiply(((ECPrivateKey) privateKey).getD()).normalize();
		if (s.isInfinity()) {
			throw new IllegalArgumentException("shared secret is the point at infinity");
		}
		// The shared secret is the x coordinate encoded at the field's byte length, 32 bytes for a
		// 256-bit prime, with leading zeros kept.
		return s.getAffineXCoord().getEncoded();
	}

	@Override
	public byte[] ephemeralKeyBytes(PublicKey publicKey) throws IllegalArgumentException {
		// Uncompressed encoding 04 || X || Y, which is 65 bytes on a 256-bit curve.
		return point(publicKey).getEncoded(false);
	}

	/**
	 * The compressed form of TR-03110: the x coordinate of the point.
	 */
	@Override
	public byte[] compressKey(PublicKey publicKey) throws IllegalArgumentException {
		return point(publicKey).normalize().getAffineXCoord().getEncoded();
	}

	@Override
	public byte[] compressKeyFromBytes(byte[] publicKey) {
		// Expects an uncompressed point. For a 65-byte point, (65 - 1) / 2 is 32, so the bounds
		// passed to subbytes are 1 and 33, around the X bytes after the 04 prefix.
		if (publicKey == null || publicKey.length < 3 || publicKey[0] != 0x04) {
			throw new IllegalArgumentException("uncompressed point required");
		}
		return ByteUtil.subbytes(publicKey, 1, 1 + (publicKey.length - 1) / 2);
	}

	/**
	 * The public key data object 7F49 over which PACE and CA authentication tokens are computed:
	 * with all domain parameters when useCompressed is set (PACE version 1), else OID and public
	 * point only.
	 */
	@Override
	public byte[] convertPublicKey(PublicKey publicKey, OID algorithmOID, boolean useCompressed)
			throws IllegalArgumentException {
		if (publicKey == null || algorithmOID == null) {
			throw new IllegalArgumentException("null not permitted");
		}
		if (useCompressed) {
			// This branch casts to JCEECPublicKey, so any other key class ends in
			// ClassCastException.
			ASN1 full = EPAUtil.convertPublicKey((JCEECPublicKey) publicKey, algorithmOID.getValue());
			if (full == null) {
				throw new IllegalArgumentException("key not encodable");
			}
			return full.getEncoded();
		}
		// Reduced form: 7F49 containing 06 with the algorithm OID and 86 with the uncompressed
		// point.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.writeBytes(new ASN1(0x06, algorithmOID.getValue()).getEncoded());
		content.writeBytes(new ASN1(0x86, ephemeralKeyBytes(publicKey)).getEncoded());
		return new ASN1(0x7F49, content.toByteArray()).getEncoded();
	}

	private static ECPoint point(PublicKey publicKey) {
		if (!(publicKey instanceof ECPublicKey)) {
			throw new IllegalArgumentException("EC public key required");
		}
		return ((ECPublicKey) publicKey).getQ();
	}
}
