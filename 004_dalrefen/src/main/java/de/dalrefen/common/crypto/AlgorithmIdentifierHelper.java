package de.dalrefen.common.crypto;

import de.dalrefen.basecard.common.crypto.XMGF1ParameterSpec;
import de.dalrefen.basecard.common.crypto.XOAEPParameterSpec;
import de.dalrefen.basecard.common.crypto.XPSSParameterSpec;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.asn1.HashAlgorithm;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Helper for handling special AlgorithmIdentifier parameters.
 */
public final class AlgorithmIdentifierHelper {

	/**
	 * Private constructor for preventing misuse.
	 */
	private AlgorithmIdentifierHelper() {

	}

	/**
	 * <p>
	 * Creates an {@link AlgorithmIdentifier} for RSA-PSS (mainly used for
	 * signature purpose) with given name of hash algorithm.
	 * </p>
	 * <p>
	 * This method returns an {@link AlgorithmIdentifier} with
	 * <ul>
	 * <li>RSA-PSS as algorithm object identifier
	 * <li>{@link RSASSAPSSparams} as parameters with given hash algorithm
	 * </ul>
	 * <p>
	 * Useful for PSS with SHA-256 as:
	 * 
	 * <pre>
	 * ...
	 * PKCS10CertificationRequest csr = ... (generate CSR)
	 * AlgorithmIdentifier signAlgo = 
	 *     AlgorithmIdentifierHelper.createRSAPSSByHashAlgorithm(&quot;SHA-256&quot;);
	 * byte[] toSign = csr.getEncoded();
	 * Cipher signer = Cipher.getInstance(signAlgo.getAlgorithm(), cardBase);
	 * AlgorithmParameterSpec params = 
	 * 		new javax.crypto.spec.PSSParameterSpec(&quot;SHA-256&quot;, &quot;MGF1&quot;, 
	 *                                         MGF1ParameterSpec.SHA256, 32, 1);
	 * signer.init(Cipher.ENCRYPT_MODE, keystore.getKey(&quot;alias&quot;, &quot;password&quot;), params);
	 * </pre>
	 * 
	 * </p>
	 * 
	 * 
	 * @param hashAlgorithmName
	 *            name of hash algorithm, e.g. defined in
	 *            {@link HashAlgorithm.Algorithm}
	 * @return AlgorithmIdentifier with PSS definition
	 * @throws IllegalArgumentException
	 *             if hash algorithm name is {@literal null} or empty String
	 * @throws NoSuchAlgorithmException
	 *             if given hash algorithm is not supported within used Security
	 *             Provider
	 * @throws NoSuchProviderException
	 *             if the required Security Provider is not supported
	 * @throws InvalidParameterSpecException
	 */
	public static AlgorithmIdentifier createRSAPSSByHashAlgorithm(
			String hashAlgorithmName) 
			throws IllegalArgumentException, NullPointerException, 
			NoSuchAlgorithmException, NoSuchProviderException, 
			InvalidParameterSpecException, IOException {
		// Validates the name first so a null or empty name fails with the assertion's message
		// before any spec is built; the looked-up entry supplies the hash length used as salt
		// length below.
		HashAlgorithm.Algorithm hashAlgorithm = getHashAlgorithm(hashAlgorithmName);

		// Salt length equals the digest length and the trailer field is 1, e.g. "SHA-256" gives
		// salt length 32 with MGF1 over SHA-256 as well.
		AlgorithmIdentifier result = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.id_RSASSA_PSS,
				new XPSSParameterSpec(hashAlgorithmName, 
						AlgorithmType.MGF1OAEP.getName(), 
						new XMGF1ParameterSpec(hashAlgorithmName), 
						hashAlgorithm.getHashLength(), 1).getBouncyCastleParams());
		return result;
	}
	
	/**
	 * <p>
	 * Creates an {@link AlgorithmIdentifier} for RSA-OAEP with given name of
	 * hash algorithm.
	 * </p>
	 * <p>
	 * This method returns an {@link AlgorithmIdentifier} with
	 * <ul>
	 * <li>RSA-OAEP as algorithm object identifier
	 * <li>{@link RSAESOAEPparams} as parameters with given hash algorithm
	 * </ul>
	 * 
	 * @param hashAlgorithmName
	 *            name of hash algorithm, e.g. defined in
	 *            {@link HashAlgorithm.Algorithm}
	 * @return AlgorithmIdentifier with RSA-OAEP definition
	 * @throws NoSuchAlgorithmException
	 *             if given hash algorithm is not supported within used Security
	 *             Provider
	 * @throws NoSuchProviderException
	 *             if the required Security Provider is not supported
	 * @throws InvalidParameterSpecException 
	 */
	public static AlgorithmIdentifier createRSAOAEPByHashAlgorithm(
			String hashAlgorithmName) 
					throws IllegalArgumentException, NullPointerException, 
					NoSuchAlgorithmException, NoSuchProviderException, 
					InvalidParameterSpecException, IOException {
		// The OAEP label source is PSource.PSpecified.DEFAULT, an empty label, so only the hash
		// and the MGF1 hash vary with the given name.
		AlgorithmIdentifier result = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.id_RSAES_OAEP, 
				new XOAEPParameterSpec(
						hashAlgorithmName, 
						AlgorithmType.MGF1PSS.getName(), 
						new XMGF1ParameterSpec(hashAlgorithmName), 
						PSource.PSpecified.DEFAULT).getBouncyCastleParams());
		
		return result;
	}

	/**
	 * Helper method for validation of given hash algorithm name and returning
	 * of known {@link HashAlgorithm.Algorithm}.
	 * 
	 * @param hashAlgorithmName
	 *            name of hash algorithm to get
	 * @return {@link HashAlgorithm.Algorithm} matching with given hash algorithm name
	 */
	private static HashAlgorithm.Algorithm getHashAlgorithm(String hashAlgorithmName) {
		AssertUtil.notNullOrEmpty(hashAlgorithmName, "name of hash algorithm");
		// The returned algorithm is dereferenced by the PSS caller, so a name unknown to
		// HashAlgorithm.Algorithm must not come back as null there.
		HashAlgorithm.Algorithm hashAlgorithm = HashAlgorithm.Algorithm
				.getAlgorithmByName(hashAlgorithmName);
		return hashAlgorithm;
	}

	/**
	 * Returns {@link RSAESOAEPparams} from given
	 * {@link AlgorithmIdentifier OAEP AlgorithmIdentifier}.
	 * 
	 * @param algorithmIdentifier
	 *            AlgorithmIdentifier with OAEP definition
	 * @return {@link RSAESOAEPparams}
	 * @throws InvalidParameterSpecException 
	 * @throws NoSuchProviderException 
	 */
	public static RSAESOAEPparams getOAEPParams(
			AlgorithmIdentifier algorithmIdentifier) throws NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException {
		// Rejects a wrong OID and absent or DERNull parameters before the spec constructor has to
		// parse them.
		checkOAEPPSSAlgorithmIdentifier(algorithmIdentifier,
				PKCSObjectIdentifiers.id_RSAES_OAEP);

		return new XOAEPParameterSpec(algorithmIdentifier).getBouncyCastleParams();
	}

	/**
	 * Checks if given {@link AlgorithmIdentifier} is defined as OAEP. This
	 * method only checks the OID of algorithm, not the values of the parameters
	 * of this {@link AlgorithmIdentifier} and may return {@code true} even if
	 * the parameters are null or DERNull.
	 * 
	 * @param algorithmIdentifier
	 *            {@link AlgorithmIdentifier} to check
	 * @return {@code true} if algorithm is defined as OAEP, {@code false}
	 *         otherwise (including {@literal null} input)
	 * @see PKCSObjectIdentifiers#id_RSAES_OAEP
	 */
	public static boolean isOAEPAlgorithmIdentifier(
			AlgorithmIdentifier algorithmIdentifier) {
		// Only the OID is compared; parameters may still be null or DERNull, so use getOAEPParams
		// when the values are needed.
		return isAlgorithmIdentifier(algorithmIdentifier, PKCSObjectIdentifiers.id_RSAES_OAEP);
	}
	
	/**
	 * Checks if given {@link AlgorithmIdentifier} is defined as RSA-PSS. This
	 * method only checks the OID of algorithm, not the values of the parameters
	 * of this {@link AlgorithmIdentifier} and may return {@code true} even if
	 * the parameters are null or DERNull.
	 * 
	 * @param algorithmIdentifier
	 *            {@link AlgorithmIdentifier} to check
	 * @return {@code true} if algorithm is defined as RSA-PSS, {@code false}
	 *         otherwise (including {@literal null} input)
	 * @see PKCSObjectIdentifiers#id_RSASSA_PSS
	 */
	public static boolean isPSSAlgorithmIdentifier(
			AlgorithmIdentifier algorithmIdentifier) {
		return isAlgorithmIdentifier(algorithmIdentifier, PKCSObjectIdentifiers.id_RSASSA_PSS);
	}
	
	/**
	 * Returns the parameters of this specifies {@link AlgorithmIdentifier} as
	 * {@link ASN1Sequence}.
	 * 
	 * @param algorithmIdentifier
	 *            {@link AlgorithmIdentifier} to get parameters from
	 * @return {@link ASN1Sequence} with parameters
	 * @throws IOException
	 *             if parameters can't be read
	 */
	public static ASN1Sequence getASN1SequenceParameters(
			AlgorithmIdentifier algorithmIdentifier) throws IOException {
		// Parameters are re-encoded as DER and read back as a sequence. Absent parameters are not
		// guarded here, so call this only with an identifier that carries parameters, e.g. one
		// accepted by getOAEPParams or getPSSParams.
		return ASN1Sequence.getInstance(algorithmIdentifier.getParameters()
				.toASN1Primitive().getEncoded("DER"));
	}

	/**
	 * <p>
	 * Returns {@link RSASSAPSSparams} from given {@link AlgorithmIdentifier
	 * PSS AlgorithmIdentifier}.
	 * </p>
	 * <p>
	 * Useful when using PSS with MGF as:
	 * 
	 * <pre>
	 * ...
	 * PKCS10CertificationRequest csr = ... (generate CSR)
	 * AlgorithmIdentifier signAlgo = csr.getSignatureAlgorithm();
	 * RSASSAPSSparams pssParams = AlgorithmIdentifierHelper.getPSSParams(signAlgo);
	 * byte[] toSign = csr.getEncoded();
	 * 
	 * Cipher signer = Cipher.getInstance(signAlgo.getAlgorithm(), cardBase);
	 * AlgorithmParameterSpec params = new javax.crypto.spec.PSSParameterSpec(
	 * 			pssParams.getHashAlgorithm().getAlgorithm().getId(), &quot;MGF1&quot;, 
	 *             MGF1ParameterSpec.SHA256, pssParams.getSaltLength().intValue(), 
	 *             pssParams.getTrailerField().intValue());
	 * signer.init(Cipher.ENCRYPT_MODE, keystore.getKey(&quot;alias&quot;, &quot;password&quot;), params);
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param algorithmIdentifier
	 *            AlgorithmIdentifier with PSS definition
	 * @return {@link RSASSAPSSparams}
	 * @throws InvalidParameterSpecException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws IllegalArgumentException 
	 */
	public static RSASSAPSSparams getPSSParams(
			AlgorithmIdentifier algorithmIdentifier) throws IllegalArgumentException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException {
		// Same checks as for OAEP, but against the RSASSA-PSS OID, so an OAEP identifier is
		// rejected here.
		checkOAEPPSSAlgorithmIdentifier(algorithmIdentifier,
				PKCSObjectIdentifiers.id_RSASSA_PSS);
		return new XPSSParameterSpec(algorithmIdentifier).getBouncyCastleParams();
	}
	
	/**
	 * <p>
	 * Returns {@link XOAEPParameterSpec} from given {@link RSAESOAEPparams OAEPParams}.
	 * </p>
	 * 
	 * @param params
	 *            OAEP params
	 * @return {@link XOAEPParameterSpec}
	 * @throws InvalidParameterSpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 * @throws NoSuchProviderException 
	 */
	public static XOAEPParameterSpec getSpec(RSAESOAEPparams params) 
			throws NoSuchAlgorithmException, IOException, 
			InvalidParameterSpecException, NoSuchProviderException {
		return new XOAEPParameterSpec(params);
	}
	
	/**
	 * <p>
	 * Returns {@link XPSSParameterSpec} from given {@link RSASSAPSSparams PSSParams}.
	 * </p>
	 * 
	 * @param params
	 *            PSS params
	 * @return {@link XPSSParameterSpec}
	 * @throws InvalidParameterSpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 * @throws NoSuchProviderException 
	 */
	public static XPSSParameterSpec getSpec(RSASSAPSSparams params) 
			throws NoSuchAlgorithmException, IOException, 
			InvalidParameterSpecException, NoSuchProviderException {
		return new XPSSParameterSpec(params);
	}

	/**
	 * Checks if given {@link AlgorithmIdentifier} is defined with the expected
	 * OID (OAEP or RSA-PSS) and has parameters which are neither null nor
	 * DERNull.
	 * 
	 * @param algorithmIdentifier
	 *            {@link AlgorithmIdentifier} to check
	 * @param expectedAlgorithmObjectIdentifier The expected algorithm object identifier.
	 * @throws IllegalArgumentException
	 *             if given identifier is null
	 * @throws IllegalArgumentException
	 *             if given identifier has null algorithm or null parameters
	 */
	private static void checkOAEPPSSAlgorithmIdentifier(
			AlgorithmIdentifier algorithmIdentifier, ASN1ObjectIdentifier expectedAlgorithmObjectIdentifier) {
		// Order matters: the identifier must be non-null before getAlgorithm is called on it. Its
		// OID must then match before the parameters are looked at.
		AssertUtil.notNull(algorithmIdentifier, "algorithm identifier");
		ASN1ObjectIdentifier algorithmObjectIdentifier = algorithmIdentifier
				.getAlgorithm();
		AssertUtil.notNull(algorithmObjectIdentifier, "algorithm identifier OID");
		AssertUtil.equals(expectedAlgorithmObjectIdentifier,
				algorithmObjectIdentifier, "algorithm identifier OID");
		AssertUtil.notNull(algorithmIdentifier.getParameters(),
				"OAEP/PSS require parameters, null is invalid");
		// Both null and the explicit ASN.1 NULL are refused, because OAEP and PSS carry their
		// hash, MGF and salt or label in the parameter sequence.
		AssertUtil.notEquals(DERNull.INSTANCE, algorithmIdentifier.getParameters(),
				"OAEP/PSS require parameters, DERNull is invalid");
	}

	/**
	 * Checks if given {@link AlgorithmIdentifier} is defined with the expected
	 * OID. This method only checks the OID of algorithm, not the values of the
	 * parameters of this {@link AlgorithmIdentifier} and may return {@code true}
	 * even if the parameters are null or DERNull. If given identifier is null
	 * or has null OID {@code false} will be returned.
	 * 
	 * @param algorithmIdentifier
	 *            {@link AlgorithmIdentifier} to check
	 * @param expectedAlgorithmObjectIdentifier
	 *            the expected algorithm identifier
	 * @return {@code true} if algorithm is defined with the expected OID,
	 *         {@code false} otherwise (including {@literal null} input)
	 */
	private static boolean isAlgorithmIdentifier(
			AlgorithmIdentifier algorithmIdentifier, ASN1ObjectIdentifier expectedAlgorithmObjectIdentifier) {
		if (algorithmIdentifier == null) {
			return false;
		}
		ASN1ObjectIdentifier algorithmObjectIdentifier = null;
		try {
			// A failure while reading the OID is treated as "not this algorithm" rather than
			// propagated, matching the documented false result for broken input.
			algorithmObjectIdentifier = algorithmIdentifier.getAlgorithm();
		} catch (NullPointerException e) {
			return false;
		}
		// Called on the expected OID, so a null OID from the identifier simply compares unequal.
		return expectedAlgorithmObjectIdentifier.equals(algorithmObjectIdentifier);
	}
}
