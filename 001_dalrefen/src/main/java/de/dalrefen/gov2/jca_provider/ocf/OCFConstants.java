/*
 * Shared constants for an OCF-named JCA provider. They cover digest names, ECDSA signature OIDs in
 * X9.62 and plain R‖S form, provider property key prefixes, and name fragments that callers join
 * into full algorithm names. For example, "SHA256" + "with" + "RSA" + "andMGF1" yields a key that
 * OCFDefaultAlgorithmFinder maps to an XML signature URI.
 */
package de.dalrefen.gov2.jca_provider.ocf;

public interface OCFConstants {
	/*
	 * Algorithm names and OIDs
	 */
	/* Digest hash algorithm names */
	String DIGEST_ALGORITHM_JCE_MD5 = "MD5";
	String DIGEST_ALGORITHM_JCE_SHA1 = "SHA1";
	/**
	 * Hyphenated and unhyphenated spellings both exist because the MGF1 map accepts either form,
	 * such as "SHA-1" and "SHA1".
	 */
	String DIGEST_ALGORITHM_JCE_SHA1H = "SHA-1";
	String DIGEST_ALGORITHM_JCE_RIPEMD160 = "RIPEMD160";
	String DIGEST_ALGORITHM_JCE_SHA2_224 = "SHA224";
	String DIGEST_ALGORITHM_JCE_SHA2_256 = "SHA256";
	String DIGEST_ALGORITHM_JCE_SHA2_384 = "SHA384";
	String DIGEST_ALGORITHM_JCE_SHA2_512 = "SHA512";
	String DIGEST_ALGORITHM_JCE_SHA2_224H = "SHA-224";
	String DIGEST_ALGORITHM_JCE_SHA2_256H = "SHA-256";
	String DIGEST_ALGORITHM_JCE_SHA2_384H = "SHA-384";
	String DIGEST_ALGORITHM_JCE_SHA2_512H = "SHA-512";
	String DIGEST_ALGORITHM_JCE_SHA3_224 = "SHA3-224";
	String DIGEST_ALGORITHM_JCE_SHA3_256 = "SHA3-256";
	String DIGEST_ALGORITHM_JCE_SHA3_384 = "SHA3-384";
	String DIGEST_ALGORITHM_JCE_SHA3_512 = "SHA3-512";
	String DIGEST_ALGORITHM_JCE_WHIRLPOOL = "WHIRLPOOL";

	/*
	 * Signature algorithms
	 *
	 * 1. Signature algorithms using ECDSA in X.962 format
	 */
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA1 = "1.2.840.10045.4.1";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_224 = "1.2.840.10045.4.3.1";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_256 = "1.2.840.10045.4.3.2";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_384 = "1.2.840.10045.4.3.3";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_512 = "1.2.840.10045.4.3.4";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_224 = "2.16.840.1.101.3.4.3.9";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_256 = "2.16.840.1.101.3.4.3.10";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_384 = "2.16.840.1.101.3.4.3.11";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_512 = "2.16.840.1.101.3.4.3.12";
	/*
	 * 2. Signature algorithms using ECDSA in plain (concatenated R and S)
	 * format
	 */
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA1_PLAIN = "0.4.0.127.0.7.1.1.4.1.1";
	String SIGNATURE_ALGORITHM_OID_ECDSA_RIPEMD160_PLAIN = "0.4.0.127.0.7.1.1.4.1.6";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_224_PLAIN = "0.4.0.127.0.7.1.1.4.1.2";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_384_PLAIN = "0.4.0.127.0.7.1.1.4.1.4";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_256_PLAIN = "0.4.0.127.0.7.1.1.4.1.3";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA2_512_PLAIN = "0.4.0.127.0.7.1.1.4.1.5";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_224_PLAIN = "0.4.0.127.0.7.1.1.4.1.8";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_256_PLAIN = "0.4.0.127.0.7.1.1.4.1.9";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_384_PLAIN = "0.4.0.127.0.7.1.1.4.1.10";
	String SIGNATURE_ALGORITHM_OID_ECDSA_SHA3_512_PLAIN = "0.4.0.127.0.7.1.1.4.1.11";

	/**
	 * JCA provider property keys are this prefix plus an algorithm name, such as
	 * "Signature.SHA256withECDSA".
	 */
	String PROVIDER_PREFIX_SIGNATURE = "Signature.";
	String PROVIDER_PREFIX_ALG_ALIAS_SIGNATURE = "Alg.Alias.Signature.";

	String COMPONENTINFO_MCARD_VERSION = "mcard.version";

	/*
	 * Other well known names (can be used instead of constant fields)
	 */

	String EXTERNAL_PROVIDER_NAME = "BC";
	String EC_SIG_SCHEME_DSA = "DSA";
	/**
	 * Prepending this to "ECDSA" gives "CVC-ECDSA", the plain-format scheme name used in
	 * "SHA256withCVC-ECDSA".
	 */
	String EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT = "CVC-";
	String KEY_ALGORITHM_EC = "EC";
	String KEY_ALGORITHM_RSA = "RSA";
	String KEY_ALGORITHM_DSA = "DSA";
	String EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT = "ECDSA";
	String EC_SIGNATURE_ALGORITHM_ECDSA_PLAIN_FORMAT = "CVC-ECDSA";
	String PARAMETERS_OCF_SIGN = "OCFSIGN";
	String PARAMETERS_OCF_DECRYPT_RSA = "OCFDECRYPTRSA";
	String PARAMETERS_OCF_DECRYPT_EC = "OCFDECRYPTEC";
	String PROVIDER_ALGORITHM_PARAMETERS_KEY = "AlgorithmParameters.";
	String PROVIDER_ALG_ALIAS_ALGORITHM_PARAMETERS_KEY = "Alg.Alias.AlgorithmParameters.";

	String COMPONENT_NAME = "MCard Security Provider";

	/**
	 * A single space, because JCA attribute keys place the attribute after the algorithm name and
	 * a space, as in "Signature.X SupportedKeyClasses".
	 */
	String ATTRIBUTE_PREFIX = " ";
	String ATTRIBUTE_SUPPORTED_KEY_CLASSES = ATTRIBUTE_PREFIX + "SupportedKeyClasses";

	/**
	 * OCFDefaultAlgorithmFinder rewrites "hashedWith" to "with", so a pre-hashed signing name
	 * resolves to the same entry as its message-signing form.
	 */
	String HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_HASHES = "hashedWith";
	String HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES = "with";

	String RSA_SCHEME_PKCS1 = "/PKCS1";
	String RSA_SCHEME_ENC_PKCS1_V15 = "/ECB/PKCS1Padding";
	@Deprecated(forRemoval = true, since = "1.0")
	String RSA_SCHEME_PKCS1_V15 = RSA_SCHEME_ENC_PKCS1_V15;
	String RSA_SCHEME_SIG_ISO97962RND = "/ISO9796-2rnd";
	String RSA_SCHEME_SIG_DINSIG = "/DINSIG";
	String RSA_SCHEME_SIG_PSS = "/PSS";
	String RSA_SCHEME_SIG_PSS_MGF1 = "andMGF1";
	String BLOCK_MODE_ECB = "/ECB";
	/**
	 * "RSA" + this gives "RSA/ECB/OAEP", a key in the finder's URI map.
	 */
	String RSA_SCHEME_ENC_OAEP = BLOCK_MODE_ECB + "/OAEP";

	int VERSION_FRACTION_FACTOR = 1000;
	int MINOR_VERSION_FRACTION_FACTOR = 1000;
	/**
	 * The factors step by powers of 1000, and the largest, 1,000,000,000, still fits below the int
	 * maximum of 2,147,483,647.
	 */
	int MAJOR_VERSION_FRACTION_FACTOR = 1000 * 1000;
	int RELEASE_VERSION_FRACTION_FACTOR = 1000 * 1000 * 1000;

	String PROVIDER_NAME = "OCF";
	/**
	 * The keystore type reuses the provider name, so both are "OCF".
	 */
	String KEYSTORE_TYPE = PROVIDER_NAME;
}
