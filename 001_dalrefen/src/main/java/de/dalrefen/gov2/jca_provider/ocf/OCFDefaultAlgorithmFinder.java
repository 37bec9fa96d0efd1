package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.common.crypto.GovDefaultSignatureAlgorithmIdentifierFinder;

import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Default algorithm finder for OCF security provider.
 */
public class OCFDefaultAlgorithmFinder extends GovDefaultSignatureAlgorithmIdentifierFinder {
	/*
	 * Block cipher mode padding combinations
	 */
	/** Constant for URI for block cipher mode RSA/NONE/OAEPWithSHA224AndMGF1Padding */
	public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_224_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha224";
	/** Constant for URI for block cipher mode RSA/NONE/OAEPWithSHA256AndMGF1Padding */
	public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_256_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha256";
	/** Constant for URI for block cipher mode RSA/NONE/OAEPWithSHA384AndMGF1Padding */
	public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_384_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha384";
	/** Constant for URI for block cipher mode RSA/NONE/OAEPWithSHA512AndMGF1Padding */
	public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_512_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha512";

	/** The singleton instance. */
	private static OCFDefaultAlgorithmFinder singletonInstance;

	/**
	 * Map of string to hold the JCE algorithm designators, which are mapped to
	 * the XMLSignature-specific URIs. If an algorithm within a given class is
	 * not contained, it is not supported.
	 */
	public static final Map<String, String> MAP_JCE_URI;

	/**
	 * Map of string to hold the JCE algorithm designators, which are mapped to
	 * BC's {@link AlgorithmIdentifier}.
	 */
	public static final Map<String, AlgorithmIdentifier> MAP_JCE_ALGORITHM_IDENTIFIER;

	/**
	 * Map of string to hold the JCE algorithm designators, which are mapped to
	 * the according {@link MGF1ParameterSpec} implementation.
	 */
	public static final Map<String, MGF1ParameterSpec> MAP_JCE_MGFPARAMETERSPEC;

	static {
		/* Map algorithm URIs */
		Map<String, String> tmp = new LinkedHashMap<String, String>();

		/* Block cipher padding and XMLDSig workaround */
		tmp.put("MGF1", "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
		// This key is "RSA/ECB/OAEP"; it is put again below with the same URI, so the order of the
		// two puts does not change the result.
		tmp.put(OCFConstants.KEY_ALGORITHM_RSA + OCFConstants.RSA_SCHEME_ENC_OAEP,
				"http://www.w3.org/2009/xmlenc11#rsa-oaep");

		/* Block cipher mode padding and AlgorithmFinder workaround */
		tmp.put("RSA/NONE/OAEPWithSHA224AndMGF1Padding",
				ALGO_ID_KEYTRANSPORT_RSA_SHA2_224_MGF1);
		tmp.put("RSA/NONE/OAEPWithSHA256AndMGF1Padding",
				ALGO_ID_KEYTRANSPORT_RSA_SHA2_256_MGF1);
		tmp.put("RSA/NONE/OAEPWithSHA384AndMGF1Padding",
				ALGO_ID_KEYTRANSPORT_RSA_SHA2_384_MGF1);
		tmp.put("RSA/NONE/OAEPWithSHA512AndMGF1Padding",
				ALGO_ID_KEYTRANSPORT_RSA_SHA2_512_MGF1);

		
		/* digest */
		String[] hashAlgorithms = { "SHA1" };
		for (String hashAlgorithm : hashAlgorithms) {
			tmp.put(hashAlgorithm, "http://www.w3.org/2000/09/xmldsig#" + hashAlgorithm.toLowerCase());
		}
		hashAlgorithms = new String[] { "MD5", "SHA224", "SHA384" };
		for (String hashAlgorithm : hashAlgorithms) {
			tmp.put(hashAlgorithm, "http://www.w3.org/2001/04/xmldsig-more#" + hashAlgorithm.toLowerCase());
		}
		hashAlgorithms = new String[] { "WHIRLPOOL" };
		for (String hashAlgorithm : hashAlgorithms) {
			tmp.put(hashAlgorithm, "http://www.w3.org/2007/05/xmldsig-more#" + hashAlgorithm.toLowerCase());
		}
		hashAlgorithms = new String[] { "SHA256", "SHA512", "RIPEMD160" };
		for (String hashAlgorithm : hashAlgorithms) {
			tmp.put(hashAlgorithm, "http://www.w3.org/2001/04/xmlenc#" + hashAlgorithm.toLowerCase());
		}
		/* RSA signature */
		tmp.put("SHA1" + OCFConstants.HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES + "RSA",
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		hashAlgorithms = new String[] { "MD5", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160", "WHIRLPOOL" };
		for (String hashAlgorithm : hashAlgorithms) {
			tmp.put(hashAlgorithm + OCFConstants.HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES + "RSA",
					"http://www.w3.org/2001/04/xmldsig-more#rsa-" + hashAlgorithm.toLowerCase());
		}
		/* RSA PSS padding scheme */
		hashAlgorithms = new String[] { "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160",
				"WHIRLPOOL" };
		for (String hashAlgorithm : hashAlgorithms) {
			// Both spellings map to one URI, e.g. "SHA256withRSAandMGF1" and "SHA256withRSA/PSS"
			// -> "...#sha256-rsa-MGF1".
			tmp.put(hashAlgorithm + OCFConstants.HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES + "RSA"
					+ OCFConstants.RSA_SCHEME_SIG_PSS_MGF1,
					"http://www.w3.org/2007/05/xmldsig-more#" + hashAlgorithm.toLowerCase() + "-rsa-MGF1");
			tmp.put(hashAlgorithm + OCFConstants.HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES + "RSA"
					+ OCFConstants.RSA_SCHEME_SIG_PSS,
					"http://www.w3.org/2007/05/xmldsig-more#" + hashAlgorithm.toLowerCase() + "-rsa-MGF1");
		}
		/* ECDSA */
		hashAlgorithms = new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160", "WHIRLPOOL",
				"SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" };
		for (String hashAlgorithm : hashAlgorithms) {
			// Keys use the plain-format name, e.g. "SHA256withCVC-ECDSA"; findURI rewrites X9.62
			// "ECDSA" names onto these keys.
			tmp.put(hashAlgorithm + OCFConstants.HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES
					+ OCFConstants.EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + OCFConstants.EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
					"http://www.w3.org/2001/04/xmldsig-more#ecdsa-" + hashAlgorithm.toLowerCase());
		}

		/* RSA */
		tmp.put("RSA/ECB/PKCS1Padding", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
		tmp.put("RSA/ECB/OAEP", "http://www.w3.org/2009/xmlenc11#rsa-oaep");
		tmp.put("RSA/PSS", "http://www.w3.org/2007/05/xmldsig-more#rsa-pss");

		/* ECDH */
		tmp.put("ECDH", "http://www.w3.org/2001/04/xmlenc#dh");

		/* ECIES */
		tmp.put("ECIES", "http://www.w3.org/2010/xmlsec-ghc#ecies-kem");

		// The map is read-only after class init; LinkedHashMap keeps insertion order, and a
		// repeated put replaces the value without moving the key.
		MAP_JCE_URI = Collections.unmodifiableMap(tmp);

		/* Map JCE algorithm names to BC algorithm identifiers */
		Map<String, AlgorithmIdentifier> tmp2 = new LinkedHashMap<String, AlgorithmIdentifier>();
		// Plain-format (CVC) names map to their own OIDs; the parameters are absent (null).
		tmp2.put("SHA1withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA1_PLAIN), null));
		tmp2.put("SHA224withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_224_PLAIN), null));
		tmp2.put("SHA256withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_256_PLAIN), null));
		tmp2.put("SHA384withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_384_PLAIN), null));
		tmp2.put("SHA512withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_512_PLAIN), null));
		tmp2.put("RIPEMD160withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_RIPEMD160_PLAIN), null));
		tmp2.put("SHA3-224withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_224_PLAIN), null));
		tmp2.put("SHA3-256withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_256_PLAIN), null));
		tmp2.put("SHA3-384withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_384_PLAIN), null));
		tmp2.put("SHA3-512withCVC-ECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_512_PLAIN), null));

		// X9.62-format names; names missing here, such as "SHA1withECDSA", fall through to the
		// superclass in find().
		tmp2.put("SHA224withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_224), null));
		tmp2.put("SHA256withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_256), null));
		tmp2.put("SHA384withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_384), null));
		tmp2.put("SHA512withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_512), null));
		tmp2.put("SHA3-224withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_224), null));
		tmp2.put("SHA3-256withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_256), null));
		tmp2.put("SHA3-384withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_384), null));
		tmp2.put("SHA3-512withECDSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCFConstants.SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_512), null));
		MAP_JCE_ALGORITHM_IDENTIFIER = Collections.unmodifiableMap(tmp2);

		/* Map algorithm parameter specs */
		Map<String, MGF1ParameterSpec> tmp3 = new LinkedHashMap<String, MGF1ParameterSpec>();
		// Both digest spellings are listed; a digest not listed here, e.g. SHA224, yields null
		// from findMGF1ParameterSpec.
		tmp3.put("SHA1", MGF1ParameterSpec.SHA1);
		tmp3.put("SHA-1", MGF1ParameterSpec.SHA1);
		tmp3.put("SHA256", MGF1ParameterSpec.SHA256);
		tmp3.put("SHA-256", MGF1ParameterSpec.SHA256);
		tmp3.put("SHA384", MGF1ParameterSpec.SHA384);
		tmp3.put("SHA-384", MGF1ParameterSpec.SHA384);
		tmp3.put("SHA512", MGF1ParameterSpec.SHA512);
		tmp3.put("SHA-512", MGF1ParameterSpec.SHA512);
		MAP_JCE_MGFPARAMETERSPEC = Collections.unmodifiableMap(tmp3);
	}

	/**
	 * Private constructor.
	 */
	private OCFDefaultAlgorithmFinder() {
	}

	/**
	 * Gets or creates singleton instance.
	 *
	 * @return singleton instance
	 */
	public static synchronized OCFDefaultAlgorithmFinder getInstance() {
		// The synchronized method ensures that concurrent first calls create only one instance.
		if (singletonInstance == null) {
			singletonInstance = new OCFDefaultAlgorithmFinder();
		}
		return singletonInstance;
	}

	/**
	 * Normalises the name, then lets the local map override the superclass. A null name skips both
	 * rewrites and is passed unchanged to super.find.
	 */
	@Override
	public AlgorithmIdentifier find(String algName) {
		String lAlgName = algName;
		if ((lAlgName != null) && (lAlgName.contains("hashedWith"))) {
			// e.g. "SHA256hashedWithCVC-ECDSA" -> "SHA256withCVC-ECDSA"; the pattern has no regex
			// metacharacters, so replaceAll matches it literally.
			lAlgName = lAlgName.replaceAll("hashedWith", "with");
		}
		if ((lAlgName != null) && (lAlgName.contains("/PSS"))) {
			// e.g. "SHA256withRSA/PSS" -> "SHA256withRSAandMGF1".
			lAlgName = lAlgName.replaceAll("/PSS", "andMGF1");
		}
		if (MAP_JCE_ALGORITHM_IDENTIFIER.containsKey(lAlgName)) {
			return MAP_JCE_ALGORITHM_IDENTIFIER.get(lAlgName);
		} else {
			return super.find(lAlgName);
		}
	}

	/**
	 * Finds URI identifying the given signature scheme and/or hash algorithm
	 * combination
	 *
	 * @param algName
	 *            the algName to find the identifier for
	 * @return the identifier for the given algorithm combination, or
	 *         <code>"-"</code> if algName is <code>null</code> or not mapped
	 */
	public String findURI(String algName) {
		String lAlgName = algName;
		if ((lAlgName != null) && (lAlgName.contains("hashedWith"))) {
			lAlgName = lAlgName.replaceAll("hashedWith", "with");
		}
		if ((lAlgName != null) && (lAlgName.contains("/PSS")) && !MAP_JCE_URI.containsKey(lAlgName)) {
			lAlgName = lAlgName.replaceAll("/PSS", "andMGF1");
		}
		/* CVC combined schemes workaround */
		if ((lAlgName != null) && (!lAlgName.contains("CVC-ECDSA")) && (lAlgName.contains("ECDSA"))) {
			lAlgName = lAlgName.replaceAll("ECDSA", "CVC-ECDSA");
		}
		// A null or unmapped name gets null from the map and is reported as "-".
		String uri = MAP_JCE_URI.get(lAlgName);
		return (uri == null) ? "-" : uri;
	}

	/**
	 * Finds the {@link MGF1ParameterSpec} for the given digest algorithm.
	 *
	 * @param algName
	 *            the algorithm to find the implementation for
	 * @return the instance found or <code>null</code> if none found
	 */
	public MGF1ParameterSpec findMGF1ParameterSpec(String algName) {
		// The match is exact and case-sensitive with no normalisation; a null or unlisted name
		// returns null.
		return MAP_JCE_MGFPARAMETERSPEC.get(algName);
	}
}
