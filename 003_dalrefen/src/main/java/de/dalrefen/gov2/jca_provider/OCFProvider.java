/*
 * Builds a JCA provider named "OCF" whose constructor fills the provider's property table with
 * Signature, Cipher, KeyAgreement, KeyStore and AlgorithmParameters entries. It also adds aliases
 * and SupportedKeyClasses attributes naming OCFPrivateKey. Signature names are assembled as hash +
 * separator + crypto algorithm + suffix, and the same arrays drive both the parameter aliases and
 * the key attributes, so they must stay in step with the explicit put calls. One version double,
 * read at class load, is split into release, major, minor and build parts by powers of 1000. The
 * nested Settings singleton loads providerSettings.xml only after checking its jar location and
 * manifest digest, and falls back to defaults on any failure.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.common.StringUtil;
import de.dalrefen.gov2.jca_provider.eccipher.ECCipher;
import de.dalrefen.gov2.jca_provider.eccipher.OCFECDHKeyAgreementSpi;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSClientFactory;
import de.dalrefen.gov2.jca_provider.params.AbstractAlgorithmParameterSpi;
import de.dalrefen.version.Versioned;
import de.drariren.CompInfo.ComponentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

public class OCFProvider extends Provider {

	/**
	 * Key for the component-info lookups: PROVIDER_VERSION and getComponentVersion both read the
	 * same component entry through it.
	 */
	private static final String COMPONENTINFO_MCARD_VERSION = "mcard.version";

	/**
	 * The name of the external BouncyCastle Provider.
	 */
	public static final String EXTERNAL_PROVIDER_NAME = "BC";

	/**
	 * Signature scheme name for DSA
	 */
	public static final String EC_SIG_SCHEME_DSA = "DSA";
	/**
	 * Signature scheme prefix for ECDSA plain format signature scheme
	 */
	public static final String EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT = "CVC-";

	/**
	 * Key algorithm for creation of EC keys
	 */
	public static final String KEY_ALGORITHM_EC = "EC";

	/**
	 * Key algorithm for creation of RSA keys
	 */
	public static final String KEY_ALGORITHM_RSA = "RSA";

	/**
	 * Key algorithm for creation of DSA keys
	 */
	public static final String KEY_ALGORITHM_DSA = "DSA";

	/**
	 * ECDSA - ECDSA with X9.62 format
	 */
	public static final String EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT = "ECDSA";
	
	/**
	 * ECDSA - ECDSA with plain format
	 */
	public static final String EC_SIGNATURE_ALGORITHM_ECDSA_PLAIN_FORMAT = EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT;

	/**
	 * Standard names of the three AlgorithmParameters implementations registered in
	 * addBaseParameters. Every "Alg.Alias.AlgorithmParameters." entry in this class resolves to
	 * one of them, so renaming one means changing every alias value that uses it.
	 */
	public static final String PARAMETERS_OCF_SIGN = "OCFSIGN";
	public static final String PARAMETERS_OCF_DECRYPT_RSA = "OCFDECRYPTRSA";
	public static final String PARAMETERS_OCF_DECRYPT_EC = "OCFDECRYPTEC";

	
	/**
	 * Provider property prefixes: "AlgorithmParameters.X" maps X to an implementation class name,
	 * while "Alg.Alias.AlgorithmParameters.Y" maps the alias Y to the standard name X.
	 */
	public static final String PROVIDER_ALGORITHM_PARAMETERS_KEY = "AlgorithmParameters.";
	public static final String PROVIDER_ALG_ALIAS_ALGORITHM_PARAMETERS_KEY = "Alg.Alias.AlgorithmParameters.";

	/**
	 * The identifier for the component of this provider
	 */
	public static final String COMPONENT_NAME = "MCard Security Provider";
	/**
	 * Used only at debug level, and only by the nested Settings class when it loads and checks the
	 * settings file.
	 */
	private static final Log LOGGER = LogFactory.getLog(OCFProvider.class);

	/**
	 * Let jce attribute name begin with a ' ' (blank) so it does not interfere
	 * any other attributes.
	 */
	public static final String ATTRIBUTE_PREFIX = " ";

	/**
	 * The attribute for the name of the class (or interface) from which keys can
	 * be used with a certain algorithm.
	 */
	public static final String ATTRIBUTE_SUPPORTED_KEY_CLASSES = ATTRIBUTE_PREFIX
			+ "SupportedKeyClasses";
	
	/**
	 * Separator between hash algorithm and encryption algorithm to define a hash signing algorithm.
	 * Example: hashedWith in SHA1hashedWithRSA
     */
	public static final String HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_HASHES = "hashedWith";
	/**
	 * Separator for names whose implementation hashes the message itself, as in "SHA256withRSA".
	 * By contrast, "SHA256hashedWithRSA" takes a digest that has already been computed.
	 */
	public static final String HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES = "with";

	/**
	 * Turns a message-signing name into its pre-hashed form by replacing every lowercase "with"
	 * with "hashedWith". For example, "SHA256withRSAandMGF1" becomes "SHA256hashedWithRSAandMGF1".
	 * Null, empty and names without "with" come back unchanged. Because "hashedWith" has a capital
	 * W, a name that is already converted no longer contains "with" and is returned as is.
	 */
	public static String toHashSignatureAlgorithmName(String signingAlgorithm) {
		if ((signingAlgorithm == null) || (signingAlgorithm.isEmpty())) {
			return signingAlgorithm;
		}
		// The separator goes to replaceAll as a regular expression, which matches literally here
		// because "with" contains no metacharacters.
		if (signingAlgorithm.contains(HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES)) {
			return signingAlgorithm.replaceAll(HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES, HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_HASHES);
		}
		return signingAlgorithm;
	}

	/**
	 * Inserts the "CVC-" prefix before every "ECDSA" in the name. For example, "SHA256withECDSA"
	 * becomes "SHA256withCVC-ECDSA", which is the key registered for the plain-format classes in
	 * addECDSASignature. Null, empty and names without "ECDSA" are returned unchanged.
	 */
	public static String toPlainFormatSignatureAlgorithmName(String signingAlgorithm) {
		if ((signingAlgorithm == null) || (signingAlgorithm.isEmpty())) {
			return signingAlgorithm;
		}
		if (signingAlgorithm.contains(EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT)) {
			return signingAlgorithm.replaceAll(EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
					EC_SIGNATURE_ALGORITHM_ECDSA_PLAIN_FORMAT);
		}
		return signingAlgorithm;
	}

	/**
	 * Used only to form alias names such as "SHA1withRSA/PKCS1" or "RSA/PKCS1", which resolve to
	 * the entries without the suffix.
	 */
	public static final String RSA_SCHEME_PKCS1 = "/PKCS1";

	/**
	 * The encryption scheme (RSA) label, which specifies padding option PKCS1 v1.5
	 * Example: "/ECB/PKCS1Padding" in RSA/ECB/PKCS1Padding
	 */
	public static final String RSA_SCHEME_ENC_PKCS1_V15 = "/ECB/PKCS1Padding";
    
	/**
	 * The encryption scheme (RSA) label, which specifies padding option PKCS1 v1.5
	 * Example: "/ECB/PKCS1Padding" in RSA/ECB/PKCS1Padding
	 */
	@Deprecated
	public static final String RSA_SCHEME_PKCS1_V15 = RSA_SCHEME_ENC_PKCS1_V15;
    
	/**
	 * RSA signature with label according to ISO96792 random scheme (rnd)
	 */
	public static final String RSA_SCHEME_SIG_ISO97962RND = "/ISO9796-2rnd";
    
	/**
	 * RSA signature with label DIN-SIG, an alias for the ISO96792 random scheme (rnd)
	 * DIN=Deutsches Institut für Normung - Standard
	 */
	public static final String RSA_SCHEME_SIG_DINSIG = "/DINSIG";
	
	/**
	 * RSA signature with label according to PSS with MGF1 digest
	 */
	public static final String RSA_SCHEME_SIG_PSS = "/PSS";
	
	/**
	 * RSA signature with label according to PSS and MGF1 digest
	 * Example: "andMGF1" in SHA256withRSAandMGF1
	 */
	public static final String RSA_SCHEME_SIG_PSS_MGF1 = "andMGF1";

	/**
	 * Block mode ECB (electronic code book)
	 */
	public static final String BLOCK_MODE_ECB = "/ECB";
	
	/**
	 * The encryption scheme (RSA) label, which specifies padding option OAEP
	 * Example: "/ECB/OAEP" in RSA/ECB/OAEP
	 */
	public static final String RSA_SCHEME_ENC_OAEP = BLOCK_MODE_ECB + "/OAEP";

	/**
	 * Evaluated once during class initialization. The constructor hands it to Provider and the
	 * get*Version methods decompose it, so every version string reflects the value read at load
	 * time.
	 */
	public static final double PROVIDER_VERSION = Versioned.Util.getComponentInfoVersion(COMPONENTINFO_MCARD_VERSION);

	static final long serialVersionUID = -4298100515446427739L;

	/**
	 * The name of this provider.
	 */
	public static final String PROVIDER_NAME = "OCF";
	/**
	 * Older spelling kept alongside PROVIDER_NAME; it holds the same value.
	 */
	@Deprecated
	public static final String PROVIDERNAME = PROVIDER_NAME;

	/**
	 * The key store type registered by this provider.
	 */
	public static final String KEYSTORE_TYPE = PROVIDER_NAME;

	/**
	 * addBaseParameters is called first, then key store, ciphers, key agreement and signatures.
	 * Each step writes into this provider's own table through put, and a later put with an equal
	 * key replaces the earlier value. Settings.getInstance discards its result; on the first
	 * construction it loads the settings file, and later constructions reuse the cached instance.
	 */
	public OCFProvider() {
		// The description embeds getVersionString; for a version value of 2003004005 it reads
		// "OCFProvider (MCard 2.3.4)".
		super(PROVIDER_NAME, PROVIDER_VERSION, "OCFProvider (MCard " + getVersionString() + ")");
		addBaseParameters();
		addKeyStore();
		addCipher();
		addKeyAgreement();
		addSignature();

		// add special algorithms for CMS
		OCFECDHKeyAgreementSpi.addCMSEntries(this);
		// The CMS entries are put after all main tables, so a key they share with an earlier entry
		// ends up with their value.
		AbstractAlgorithmParameterSpi.addCMSEntries(this);
		// loads the provider settings
		Settings.getInstance();
	}

	/**
	 * RSA names are registered before ECDSA names; each of the two methods also adds its own
	 * parameter aliases and key attributes.
	 */
	private void addSignature() {
        addRSASignature();
        addECDSASignature();
	}

	/**
	 * RSA Signature entries
	 * 
	 * Registers the RSA signature algorithms, their aliases, algorithm parameters
	 * and supported key classes.
	 */
	private void addRSASignature() {

		// Passed to both grid helpers below, so every generated name ends in "RSA" followed by a
		// suffix.
		String cryptoAlgorithm = KEY_ALGORITHM_RSA;
		// Hash names are written without hyphens ("SHA1", not "SHA-1") because they are
		// concatenated directly into JCA names.
		String[] hashAlgorithms = { "MD5", "SHA1", "RIPEMD160", "SHA224", "SHA256", "SHA384", "SHA512", "WHIRLPOOL" };
		// "with" gives names for signing messages; "hashedWith" gives names for signing digests
		// that are already computed.
		String[] hashAlgCryptoSeparators = { HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES,
				HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_HASHES };
		// Positions matter: signatureAliasIndices below refers to index 1 ("/PKCS1"), 3 ("/PSS")
		// and 5 ("/DINSIG"), the suffixes registered only as aliases. Reordering this array means
		// updating those indices too.
		String[] cryptoAlgorithmSuffixes = { "", RSA_SCHEME_PKCS1, RSA_SCHEME_SIG_PSS_MGF1, RSA_SCHEME_SIG_PSS, 
				RSA_SCHEME_SIG_ISO97962RND, RSA_SCHEME_SIG_DINSIG };
		// Produces 8 × 2 × 6 = 96 entries, each mapping one combination, such as
		// "SHA256hashedWithRSA/PSS" or "MD5withRSA", to the OCFSIGN parameters. alias=true places
		// them under "Alg.Alias.AlgorithmParameters.".
		addParameter(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators, cryptoAlgorithmSuffixes,
				PARAMETERS_OCF_SIGN, true);

		/*
		 * (JCA) hashAlgorithm = MessageDigest algorithm, name fields from MessageDigest
		 * (eg. "SHA1","SHA-1").
		 */
		// RSA_ECB_PKCS1Padding SIGNATURE
		put("Signature." + "MD5withRSA", OCFSignature.MD5.class.getName());
		// Each message-signing RSA name maps to a nested class of OCFSignature chosen by the hash;
		// the hashedWith forms further down use OCF_RAW_Signature instead.
		put("Signature." + "SHA1withRSA", OCFSignature.SHA1.class.getName());
		put("Signature." + "RIPEMD160withRSA", OCFSignature.RIPEMD160.class.getName());
		put("Signature." + "SHA224withRSA", OCFSignature.SHA224.class.getName());
		put("Signature." + "SHA256withRSA", OCFSignature.SHA256.class.getName());
		put("Signature." + "SHA384withRSA", OCFSignature.SHA384.class.getName());
		put("Signature." + "SHA512withRSA", OCFSignature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLwithRSA", OCFSignature.WHIRLPOOL.class.getName());

		// alias labels with the /PKCS1 suffix
		put("Alg.Alias.Signature." + "MD5withRSA/PKCS1", "MD5withRSA");
		// "/PKCS1" aliases point at the unsuffixed names, so "SHA1withRSA/PKCS1" yields the same
		// OCFSignature.SHA1 class as "SHA1withRSA".
		put("Alg.Alias.Signature." + "SHA1withRSA/PKCS1", "SHA1withRSA");
		put("Alg.Alias.Signature." + "RIPEMD160withRSA/PKCS1", "RIPEMD160withRSA");
		put("Alg.Alias.Signature." + "SHA224withRSA/PKCS1", "SHA224withRSA");
		put("Alg.Alias.Signature." + "SHA256withRSA/PKCS1", "SHA256withRSA");
		put("Alg.Alias.Signature." + "SHA384withRSA/PKCS1", "SHA384withRSA");
		put("Alg.Alias.Signature." + "SHA512withRSA/PKCS1", "SHA512withRSA");
		put("Alg.Alias.Signature." + "WHIRLPOOLwithRSA/PKCS1", "WHIRLPOOLwithRSA");

		// RSA_DIN SIGNATURE
		put("Signature." + "MD5withRSA/ISO9796-2rnd", OCFSignature.MD5DINSIG.class.getName());
		// The ISO9796-2rnd names get their own DINSIG classes rather than aliases, which is why
		// index 4 of the suffix array produces "Signature." attribute keys.
		put("Signature." + "SHA1withRSA/ISO9796-2rnd", OCFSignature.SHA1DINSIG.class.getName());
		put("Signature." + "RIPEMD160withRSA/ISO9796-2rnd", OCFSignature.RIPEMD160DINSIG.class.getName());
		put("Signature." + "SHA224withRSA/ISO9796-2rnd", OCFSignature.SHA224DINSIG.class.getName());
		put("Signature." + "SHA256withRSA/ISO9796-2rnd", OCFSignature.SHA256DINSIG.class.getName());
		put("Signature." + "SHA384withRSA/ISO9796-2rnd", OCFSignature.SHA384DINSIG.class.getName());
		put("Signature." + "SHA512withRSA/ISO9796-2rnd", OCFSignature.SHA512DINSIG.class.getName());
		put("Signature." + "WHIRLPOOLwithRSA/ISO9796-2rnd", OCFSignature.WHIRLPOOLDINSIG.class.getName());
		// special alias labels for DIN-SIG
		put("Alg.Alias.Signature." + "MD5withRSA/DINSIG", "MD5withRSA/ISO9796-2rnd");
		// "/DINSIG" names are only aliases of the "/ISO9796-2rnd" entries and carry no class of
		// their own.
		put("Alg.Alias.Signature." + "SHA1withRSA/DINSIG", "SHA1withRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "RIPEMD160withRSA/DINSIG", "RIPEMD160withRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA224withRSA/DINSIG", "SHA224withRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA256withRSA/DINSIG", "SHA256withRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA384withRSA/DINSIG", "SHA384withRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA512withRSA/DINSIG", "SHA512withRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "WHIRLPOOLwithRSA/DINSIG", "WHIRLPOOLwithRSA/ISO9796-2rnd");

		// RSA_PSS_SIGNATURE
		put("Signature." + "MD5withRSAandMGF1", OCF_PSS_Signature.MD5.class.getName());
		// "andMGF1" names are the real PSS entries backed by OCF_PSS_Signature; the "/PSS" names
		// below are aliases of them.
		put("Signature." + "SHA1withRSAandMGF1", OCF_PSS_Signature.SHA1.class.getName());
		put("Signature." + "RIPEMD160withRSAandMGF1", OCF_PSS_Signature.RIPEMD160.class.getName());
		put("Signature." + "SHA224withRSAandMGF1", OCF_PSS_Signature.SHA224.class.getName());
		put("Signature." + "SHA256withRSAandMGF1", OCF_PSS_Signature.SHA256.class.getName());
		put("Signature." + "SHA384withRSAandMGF1", OCF_PSS_Signature.SHA384.class.getName());
		put("Signature." + "SHA512withRSAandMGF1", OCF_PSS_Signature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLwithRSAandMGF1", OCF_PSS_Signature.WHIRLPOOL.class.getName());
		// special alias labels for PSS
		put("Alg.Alias.Signature." + "MD5withRSA/PSS", "MD5withRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA1withRSA/PSS", "SHA1withRSAandMGF1");
		put("Alg.Alias.Signature." + "RIPEMD160withRSA/PSS", "RIPEMD160withRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA224withRSA/PSS", "SHA224withRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA256withRSA/PSS", "SHA256withRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA384withRSA/PSS", "SHA384withRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA512withRSA/PSS", "SHA512withRSAandMGF1");
		put("Alg.Alias.Signature." + "WHIRLPOOLwithRSA/PSS", "WHIRLPOOLwithRSAandMGF1");

		// RSA_RAW_SIGNATURE (PKCS#1 padding requires MessageDigest to already been
		// computed)
		put("Signature." + "MD5hashedWithRSA", OCF_RAW_Signature.MD5.class.getName());
		// Digest-input variants: the same hash list, but with the "hashedWith" separator and
		// OCF_RAW_Signature classes. Callers supply the hash value, not the message.
		put("Signature." + "SHA1hashedWithRSA", OCF_RAW_Signature.SHA1.class.getName());
		put("Signature." + "RIPEMD160hashedWithRSA", OCF_RAW_Signature.RIPEMD160.class.getName());
		put("Signature." + "SHA224hashedWithRSA", OCF_RAW_Signature.SHA224.class.getName());
		put("Signature." + "SHA256hashedWithRSA", OCF_RAW_Signature.SHA256.class.getName());
		put("Signature." + "SHA384hashedWithRSA", OCF_RAW_Signature.SHA384.class.getName());
		put("Signature." + "SHA512hashedWithRSA", OCF_RAW_Signature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLhashedWithRSA", OCF_RAW_Signature.WHIRLPOOL.class.getName());
		// special alias labels for RSA/PKCS#1
		put("Alg.Alias.Signature." + "MD5hashedWithRSA/PKCS1", "MD5hashedWithRSA");
		// The "/PKCS1" aliases of the hashedWith names resolve to the raw PKCS#1 entries just
		// above.
		put("Alg.Alias.Signature." + "SHA1hashedWithRSA/PKCS1", "SHA1hashedWithRSA");
		put("Alg.Alias.Signature." + "RIPEMD160hashedWithRSA/PKCS1", "RIPEMD160hashedWithRSA");
		put("Alg.Alias.Signature." + "SHA224hashedWithRSA/PKCS1", "SHA224hashedWithRSA");
		put("Alg.Alias.Signature." + "SHA256hashedWithRSA/PKCS1", "SHA256hashedWithRSA");
		put("Alg.Alias.Signature." + "SHA384hashedWithRSA/PKCS1", "SHA384hashedWithRSA");
		put("Alg.Alias.Signature." + "SHA512hashedWithRSA/PKCS1", "SHA512hashedWithRSA");
		put("Alg.Alias.Signature." + "WHIRLPOOLhashedWithRSA/PKCS1", "WHIRLPOOLhashedWithRSA");

		// DIN_RAW_SIGNATURE
		put("Signature." + "MD5hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.MD5DINSIG.class.getName());
		// Raw ISO9796-2rnd variants, again with dedicated classes, mirroring the message-signing
		// DINSIG block.
		put("Signature." + "SHA1hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA1DINSIG.class.getName());
		put("Signature." + "RIPEMD160hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.RIPEMD160DINSIG.class.getName());
		put("Signature." + "SHA224hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA224DINSIG.class.getName());
		put("Signature." + "SHA256hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA256DINSIG.class.getName());
		put("Signature." + "SHA384hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA384DINSIG.class.getName());
		put("Signature." + "SHA512hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA512DINSIG.class.getName());
		put("Signature." + "WHIRLPOOLhashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.WHIRLPOOLDINSIG.class.getName());
		// special alias labels for DIN-SIG
		put("Alg.Alias.Signature." + "MD5hashedWithRSA/DINSIG", "MD5hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA1hashedWithRSA/DINSIG", "SHA1hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "RIPEMD160hashedWithRSA/DINSIG", "RIPEMD160hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA224hashedWithRSA/DINSIG", "SHA224hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA256hashedWithRSA/DINSIG", "SHA256hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA384hashedWithRSA/DINSIG", "SHA384hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "SHA512hashedWithRSA/DINSIG", "SHA512hashedWithRSA/ISO9796-2rnd");
		put("Alg.Alias.Signature." + "WHIRLPOOLhashedWithRSA/DINSIG", "WHIRLPOOLhashedWithRSA/ISO9796-2rnd");

		// RSA_RAW_PSS_SIGNATURE
		put("Signature." + "MD5hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.MD5.class.getName());
		// Raw PSS variants use OCF_RAW_PSS_Signature; their "/PSS" aliases follow, matching index
		// 3 of the suffix array.
		put("Signature." + "SHA1hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA1.class.getName());
		put("Signature." + "RIPEMD160hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.RIPEMD160.class.getName());
		put("Signature." + "SHA224hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA224.class.getName());
		put("Signature." + "SHA256hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA256.class.getName());
		put("Signature." + "SHA384hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA384.class.getName());
		put("Signature." + "SHA512hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLhashedWithRSAandMGF1", OCF_RAW_PSS_Signature.WHIRLPOOL.class.getName());
		// special alias labels for PSS
		put("Alg.Alias.Signature." + "MD5hashedWithRSA/PSS", "MD5hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA1hashedWithRSA/PSS", "SHA1hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "RIPEMD160hashedWithRSA/PSS", "RIPEMD160hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA224hashedWithRSA/PSS", "SHA224hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA256hashedWithRSA/PSS", "SHA256hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA384hashedWithRSA/PSS", "SHA384hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "SHA512hashedWithRSA/PSS", "SHA512hashedWithRSAandMGF1");
		put("Alg.Alias.Signature." + "WHIRLPOOLhashedWithRSA/PSS", "WHIRLPOOLhashedWithRSAandMGF1");

		/*
		 * For the signature algorithms 'hash algorithms="X";
		 * rsaCrypto="Y";variation="Z";' set the supported types of key with
		 * Signature.[hash algorithm dot rsa crypto dot variation] [supported key
		 * classes] Because in JCA-version there is no specification of the
		 * corresponding key we have to scan for known rsaCrypto labels
		 */
		Integer[] signatureAliasIndices = { 1, 3, 5 }; /* see cryptoAlgorithmSuffixes list index values! */
		// With 8 hashes, 2 separators and 6 suffixes this writes 96 SupportedKeyClasses
		// attributes. For suffix index 1, 3 or 5 the key lies under "Alg.Alias.Signature.", as in
		// "Alg.Alias.Signature.SHA1withRSA/DINSIG SupportedKeyClasses"; otherwise it lies under
		// "Signature.", matching how each name was registered above.
		addSignatureSupportedKeyAttributes(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators,
				cryptoAlgorithmSuffixes, OCFPrivateKey.class.getName(), Arrays.asList(signatureAliasIndices));
	}

	/**
	 * Walks the same hash × separator × suffix grid as the array form of addParameter and writes
	 * one SupportedKeyClasses attribute per generated name. An empty aliasIndices list makes every
	 * name a "Signature." key. An empty array in any other argument produces no attributes at all.
	 */
	private void addSignatureSupportedKeyAttributes(String cryptoAlgorithm,
		String[] hashAlgorithms, String[] hashAlgCryptoSeparators,
		String[] cryptoAlgorithmSuffixes, String value,
		List<Integer> aliasIndices) {
    	List<String> cryptoAlgorithmSuffixesList = Arrays.asList(cryptoAlgorithmSuffixes);
		for (String hashAlgorithm : hashAlgorithms) {
			for (String hashAlgCryptoSeparator : hashAlgCryptoSeparators) {
				for (String cryptoAlgorithmSuffix : cryptoAlgorithmSuffixes) {
					// The suffix position is found with indexOf, which returns the first match, so
					// the suffixes must be distinct for the alias indices to select the right
					// entries.
					Integer idx = Integer.valueOf(cryptoAlgorithmSuffixesList.indexOf(cryptoAlgorithmSuffix));
					String jceName = (aliasIndices.contains(idx)?"Alg.Alias.Signature.":"Signature.") +
							hashAlgorithm + hashAlgCryptoSeparator + cryptoAlgorithm + cryptoAlgorithmSuffix;
					addSupportedKeyAttribute(jceName, value);
				}
			}
		}
	}

	/**
	 * Writes the JCA attribute form "<type>.<name> SupportedKeyClasses", with a space before the
	 * attribute name, which is the same text as ATTRIBUTE_SUPPORTED_KEY_CLASSES. The value is the
	 * fully qualified OCFPrivateKey class name at every call site in this class.
	 */
	private void addSupportedKeyAttribute(String jceName, String value) {
		put(jceName + " SupportedKeyClasses", value);
	}

	private void addECDSASignature() {
		// "ECDSA" is the only crypto algorithm here; the plain-format "CVC-" marker is carried by
		// the separators below, not by this value.
		String cryptoAlgorithm = EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT;
		String[] hashAlgorithms = { "MD5", "SHA1", "RIPEMD160", "SHA224", "SHA256", "SHA384", "SHA512", "WHIRLPOOL" };
		// Four separators: "with", "hashedWith", "withCVC-" and "hashedWithCVC-". Together with
		// "ECDSA" and the single empty suffix they give names like "SHA256hashedWithCVC-ECDSA",
		// the same spelling toPlainFormatSignatureAlgorithmName produces.
		String[] hashAlgCryptoSeparators = { HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES,
				HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_HASHES, 
				HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_MESSAGES + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT,
				HASH_ALG_CRYPTO_ALG_SEPARATOR_FOR_SIGNING_HASHES + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT };
		String[] cryptoAlgorithmSuffixes = { "" };
		// 8 × 4 × 1 = 32 parameter aliases to OCFSIGN, one for each ECDSA name registered below.
		addParameter(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators, cryptoAlgorithmSuffixes,
				PARAMETERS_OCF_SIGN, true);

		// The dotted OIDs also get parameter aliases to OCFSIGN, so parameters requested by OID
		// resolve; the same OIDs are mapped to signature names further down.
		addParameter("1.2.840.10045.4.1", PARAMETERS_OCF_SIGN, true); // SHA1
		addParameter("1.2.840.10045.4.3.1", PARAMETERS_OCF_SIGN, true); // SHA-224
		addParameter("1.2.840.10045.4.3.2", PARAMETERS_OCF_SIGN, true); // SHA-256
		addParameter("1.2.840.10045.4.3.3", PARAMETERS_OCF_SIGN, true); // SHA-384
		addParameter("1.2.840.10045.4.3.4", PARAMETERS_OCF_SIGN, true); // SHA-512

		// CVC SIGNATURE
		addParameter("0.4.0.127.0.7.1.1.4.1.1", PARAMETERS_OCF_SIGN, true); // SHA-1
		// The RIPEMD-160 OID ends in 6 although it is listed second; each OID must stay paired
		// with the hash named in its comment, here and in the aliases below.
		addParameter("0.4.0.127.0.7.1.1.4.1.6", PARAMETERS_OCF_SIGN, true); // RIPEMD-160
		addParameter("0.4.0.127.0.7.1.1.4.1.2", PARAMETERS_OCF_SIGN, true); // SHA-224
		addParameter("0.4.0.127.0.7.1.1.4.1.3", PARAMETERS_OCF_SIGN, true); // SHA-256
		addParameter("0.4.0.127.0.7.1.1.4.1.4", PARAMETERS_OCF_SIGN, true); // SHA-384
		addParameter("0.4.0.127.0.7.1.1.4.1.5", PARAMETERS_OCF_SIGN, true); // SHA-512

		// EC SIGNATURE
		put("Signature." + "MD5withECDSA", OCFSignature.X962ECDSASignature.MD5.class.getName());
		// X9.62-format signatures: every hash maps to a nested class of
		// OCFSignature.X962ECDSASignature.
		put("Signature." + "SHA1withECDSA", OCFSignature.X962ECDSASignature.SHA1.class.getName());
		put("Signature." + "RIPEMD160withECDSA", OCFSignature.X962ECDSASignature.RIPEMD160.class.getName());
		put("Signature." + "SHA224withECDSA", OCFSignature.X962ECDSASignature.SHA224.class.getName());
		put("Signature." + "SHA256withECDSA", OCFSignature.X962ECDSASignature.SHA256.class.getName());
		put("Signature." + "SHA384withECDSA", OCFSignature.X962ECDSASignature.SHA384.class.getName());
		put("Signature." + "SHA512withECDSA", OCFSignature.X962ECDSASignature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLwithECDSA", OCFSignature.X962ECDSASignature.WHIRLPOOL.class.getName());

		// OID aliases map to X9.62 names; MD5, RIPEMD160 and WHIRLPOOL have no OID alias in this
		// arc.
		put("Alg.Alias.Signature." + "1.2.840.10045.4.1", "SHA1withECDSA");
		put("Alg.Alias.Signature." + "1.2.840.10045.4.3.1", "SHA224withECDSA");
		put("Alg.Alias.Signature." + "1.2.840.10045.4.3.2", "SHA256withECDSA");
		put("Alg.Alias.Signature." + "1.2.840.10045.4.3.3", "SHA384withECDSA");
		put("Alg.Alias.Signature." + "1.2.840.10045.4.3.4", "SHA512withECDSA");

		// CVC SIGNATURE
		put("Signature." + "MD5with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT, OCFSignature.CVCECDSASignature.MD5.class.getName());
		// Plain-format counterparts built from "with" + "CVC-" + "ECDSA", backed by
		// OCFSignature.CVCECDSASignature.
		put("Signature." + "SHA1with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT, OCFSignature.CVCECDSASignature.SHA1.class.getName());
		put("Signature." + "RIPEMD160with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCFSignature.CVCECDSASignature.RIPEMD160.class.getName());
		put("Signature." + "SHA224with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCFSignature.CVCECDSASignature.SHA224.class.getName());
		put("Signature." + "SHA256with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCFSignature.CVCECDSASignature.SHA256.class.getName());
		put("Signature." + "SHA384with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCFSignature.CVCECDSASignature.SHA384.class.getName());
		put("Signature." + "SHA512with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCFSignature.CVCECDSASignature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLwith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCFSignature.CVCECDSASignature.WHIRLPOOL.class.getName());

		// OIDs from the second arc resolve to the plain "withCVC-ECDSA" names, not to the X9.62
		// ones.
		put("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.1", "SHA1with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT);
		put("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.6", "RIPEMD160with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT);
		put("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.2", "SHA224with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT);
		put("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.3", "SHA256with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT);
		put("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.4", "SHA384with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT);
		put("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.5", "SHA512with" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT);

		// EC RAW SIGNATURE
		put("Signature." + "MD5hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.MD5.class.getName());
		// Raw X9.62 variants take a precomputed digest and use
		// OCF_RAW_Signature.X962ECDSASignature.
		put("Signature." + "SHA1hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.SHA1.class.getName());
		put("Signature." + "RIPEMD160hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.RIPEMD160.class.getName());
		put("Signature." + "SHA224hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.SHA224.class.getName());
		put("Signature." + "SHA256hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.SHA256.class.getName());
		put("Signature." + "SHA384hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.SHA384.class.getName());
		put("Signature." + "SHA512hashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLhashedWith" + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.X962ECDSASignature.WHIRLPOOL.class.getName());

		// CVC RAW SIGNATURE
		put("Signature." + "MD5hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.CVCECDSASignature.MD5.class.getName());
		// Raw plain-format variants complete the fourth separator column of the grid.
		put("Signature." + "SHA1hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.CVCECDSASignature.SHA1.class.getName());
		put("Signature." + "RIPEMD160hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT, OCF_RAW_Signature.CVCECDSASignature.RIPEMD160.class
				.getName());
		put("Signature." + "SHA224hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.CVCECDSASignature.SHA224.class.getName());
		put("Signature." + "SHA256hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.CVCECDSASignature.SHA256.class.getName());
		put("Signature." + "SHA384hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.CVCECDSASignature.SHA384.class.getName());
		put("Signature." + "SHA512hashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT + EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT,
				OCF_RAW_Signature.CVCECDSASignature.SHA512.class.getName());
		put("Signature." + "WHIRLPOOLhashedWith" + EC_SIG_SCHEME_PREFIX_PLAIN_FORMAT
				+ EC_SIGNATURE_ALGORITHM_ECDSA_X962_FORMAT, OCF_RAW_Signature.CVCECDSASignature.WHIRLPOOL.class
				.getName());

		// The empty alias list makes all 32 generated names "Signature." keys, which matches the
		// 32 direct Signature entries registered above.
		addSignatureSupportedKeyAttributes(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators,
				cryptoAlgorithmSuffixes, OCFPrivateKey.class.getName(), Arrays.asList(new Integer[0]));
		// The grid does not produce OID names, so each OID alias gets its SupportedKeyClasses
		// attribute individually, under its "Alg.Alias.Signature." key.
		addSupportedKeyAttribute("Alg.Alias.Signature." + "1.2.840.10045.4.1", OCFPrivateKey.class.getName()); // SHA1
		addSupportedKeyAttribute("Alg.Alias.Signature." + "1.2.840.10045.4.3.1", OCFPrivateKey.class.getName()); // SHA-224
		addSupportedKeyAttribute("Alg.Alias.Signature." + "1.2.840.10045.4.3.2", OCFPrivateKey.class.getName()); // SHA-256
		addSupportedKeyAttribute("Alg.Alias.Signature." + "1.2.840.10045.4.3.3", OCFPrivateKey.class.getName()); // SHA-384
		addSupportedKeyAttribute("Alg.Alias.Signature." + "1.2.840.10045.4.3.4", OCFPrivateKey.class.getName()); // SHA-512
		addSupportedKeyAttribute("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.1", OCFPrivateKey.class.getName()); // SHA-1
		addSupportedKeyAttribute("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.6", OCFPrivateKey.class.getName()); // RIPEMD-160
		addSupportedKeyAttribute("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.2", OCFPrivateKey.class.getName()); // SHA-224
		addSupportedKeyAttribute("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.3", OCFPrivateKey.class.getName()); // SHA-256
		addSupportedKeyAttribute("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.4", OCFPrivateKey.class.getName()); // SHA-384
		addSupportedKeyAttribute("Alg.Alias.Signature." + "0.4.0.127.0.7.1.1.4.1.5", OCFPrivateKey.class.getName()); // SHA-512
	}

	private void addKeyStore() {
        // The key store type equals the provider name "OCF", and it resolves to OCFKeyStore.
        put("KeyStore." + KEYSTORE_TYPE, OCFKeyStore.class.getName());
	}

	private void addBaseParameters() {
		// Registers the implementation classes that every AlgorithmParameters alias in this
		// provider eventually names through OCFSIGN, OCFDECRYPTRSA or OCFDECRYPTEC.
		put(PROVIDER_ALGORITHM_PARAMETERS_KEY + PARAMETERS_OCF_SIGN,
				OCFAlgorithmParametersSpi.OCFSignAuthenticateAlgorithmParametersSpi.class.getName());
		put(PROVIDER_ALGORITHM_PARAMETERS_KEY + PARAMETERS_OCF_DECRYPT_RSA,
				OCFAlgorithmParametersSpi.OCFDecryptRSAParametersSpi.class.getName());
		put(PROVIDER_ALGORITHM_PARAMETERS_KEY + PARAMETERS_OCF_DECRYPT_EC, 
				OCFAlgorithmParametersSpi.OCFDecryptECParametersSpi.class.getName());
	}

	/**
	 * Cipher entries
	 * 
	 * Registers the RSA and EC cipher algorithms, their aliases, algorithm parameters
	 * and supported key classes.
	 */
	private void addCipher() {
		//RSA_ECB_PKCS1Padding
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA, PARAMETERS_OCF_DECRYPT_RSA);
		// RSA transformation spellings all share the RSA decryption parameters, whichever padding
		// label the caller uses.
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA + RSA_SCHEME_PKCS1, PARAMETERS_OCF_DECRYPT_RSA);
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA + RSA_SCHEME_ENC_PKCS1_V15, PARAMETERS_OCF_DECRYPT_RSA);

		//RSA_RAW
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA + RSA_SCHEME_ENC_OAEP, PARAMETERS_OCF_DECRYPT_RSA);
        
		//RSA_RAW_OAEP_224
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA 
				+ "/NONE"  + "/" + "OAEPWithSHA224AndMGF1Padding", PARAMETERS_OCF_DECRYPT_RSA);
		//RSA_RAW_OAEP_256
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA 
				+ "/NONE"  + "/" + "OAEPWithSHA256AndMGF1Padding", PARAMETERS_OCF_DECRYPT_RSA);
		//RSA_RAW_OAEP_384
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA 
				+ "/NONE"  + "/" + "OAEPWithSHA384AndMGF1Padding", PARAMETERS_OCF_DECRYPT_RSA);
		//RSA_RAW_OAEP_512
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_RSA 
				+ "/NONE"  + "/" + "OAEPWithSHA512AndMGF1Padding", PARAMETERS_OCF_DECRYPT_RSA);
        
		// /RSA_ECB_PKCS1Padding
		put("Cipher." + KEY_ALGORITHM_RSA, OCFCipher.class.getName());
		// These cipher aliases resolve to the standard name "RSA", which is backed by OCFCipher.
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + RSA_SCHEME_PKCS1, KEY_ALGORITHM_RSA);
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + RSA_SCHEME_ENC_PKCS1_V15, KEY_ALGORITHM_RSA);

		//RSA_RAW_OAEP_1
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + RSA_SCHEME_ENC_OAEP, "Cipher." + KEY_ALGORITHM_RSA);
        
		//RSA_RAW_OAEP_224
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + "/NONE"
				+ "/" + "OAEPWithSHA224AndMGF1Padding", "Cipher." + KEY_ALGORITHM_RSA);
		//RSA_RAW_OAEP_256
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + "/NONE"
				+ "/" + "OAEPWithSHA256AndMGF1Padding", "Cipher." + KEY_ALGORITHM_RSA);
		//RSA_RAW_OAEP_384
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + "/NONE"
				+ "/" + "OAEPWithSHA384AndMGF1Padding", "Cipher." + KEY_ALGORITHM_RSA);
		//RSA_RAW_OAEP_512
		put("Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + "/NONE"
				+ "/" + "OAEPWithSHA512AndMGF1Padding", "Cipher." + KEY_ALGORITHM_RSA);
        
		// Attribute key built from ATTRIBUTE_SUPPORTED_KEY_CLASSES; its text is identical to the
		// key addSupportedKeyAttribute builds for "Cipher.RSA".
		put("Cipher." + KEY_ALGORITHM_RSA + ATTRIBUTE_SUPPORTED_KEY_CLASSES, OCFPrivateKey.class.getName());
		addSupportedKeyAttribute("Cipher." + KEY_ALGORITHM_RSA, OCFPrivateKey.class.getName());
		// Alias names need their own attribute, under their "Alg.Alias.Cipher." key, to advertise
		// the key class.
		addSupportedKeyAttribute(
				"Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + RSA_SCHEME_PKCS1, OCFPrivateKey.class.getName());
		addSupportedKeyAttribute(
				"Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + RSA_SCHEME_ENC_PKCS1_V15, OCFPrivateKey.class.getName());
		addSupportedKeyAttribute(
				"Alg.Alias.Cipher." + KEY_ALGORITHM_RSA + RSA_SCHEME_ENC_OAEP, OCFPrivateKey.class.getName());
        

		//////////////////////////////////////
		// ECIES_ECB_NoPadding
		put("Alg.Alias.AlgorithmParameters." + KEY_ALGORITHM_EC, PARAMETERS_OCF_DECRYPT_EC);	  
		//NONE_ECB_NoPadding
		put("Cipher." + KEY_ALGORITHM_EC, ECCipher.class.getName());
		// "ECIES" is an alias of the EC cipher, so both names yield ECCipher.
		put("Alg.Alias.Cipher." + "ECIES", KEY_ALGORITHM_EC);
		// Both the standard EC cipher name and its ECIES alias advertise OCFPrivateKey.
		addSupportedKeyAttribute("Cipher." + KEY_ALGORITHM_EC, OCFPrivateKey.class.getName());
		addSupportedKeyAttribute("Alg.Alias.Cipher." + "ECIES", OCFPrivateKey.class.getName());

		// The OID of OAEP
		String oaep = "1.2.840.113549.1.1.7";
		// The cipher entry for the OAEP OID points to the same OCFCipher class as "RSA", and it
		// carries its own key attribute.
		put("Cipher." + oaep, OCFCipher.class.getName());
		addSupportedKeyAttribute("Cipher." + oaep, OCFPrivateKey.class.getName());
	}

	/**
	 * The RSA parameter alias put here has the same key and value as the one in addCipher, so the
	 * table is unchanged by it. ECDH parameters map to OCFDECRYPTEC, and KeyAgreement.ECDH maps to
	 * OCFKeyAgreement.
	 */
	private void addKeyAgreement() {
		//RSA_ECB_PKCS1Padding
		put(PROVIDER_ALG_ALIAS_ALGORITHM_PARAMETERS_KEY + KEY_ALGORITHM_RSA, PARAMETERS_OCF_DECRYPT_RSA);
		//ECIES_ECB_NoPadding
		put(PROVIDER_ALG_ALIAS_ALGORITHM_PARAMETERS_KEY + "ECDH", PARAMETERS_OCF_DECRYPT_EC);
		
		//NONE_ECB_NoPadding
		put("KeyAgreement.ECDH", OCFKeyAgreement.class.getName());
		addSupportedKeyAttribute("KeyAgreement.ECDH", OCFPrivateKey.class.getName());				
	}
	
	/**
	 * Puts one parameter entry for every hash × separator × suffix combination, with the hash in
	 * the outer loop and the suffix in the inner one. An empty array in any position yields no
	 * entries.
	 */
	private void addParameter(String cryptoAlgorithm, String[] hashAlgorithms,
			String[] hashAlgCryptoSeparators, String[] cryptoAlgorithmSuffixes, String value, boolean alias) {
		for (String hashAlgorithm : hashAlgorithms) {
			for (String hashAlgCryptoSeparator : hashAlgCryptoSeparators) {
				for (String cryptoAlgorithmSuffix : cryptoAlgorithmSuffixes) {
					String jceName = hashAlgorithm + hashAlgCryptoSeparator
							+ cryptoAlgorithm + cryptoAlgorithmSuffix;
					addParameter(jceName, value, alias);
				}
			}
		}
	}

	/**
	 * With alias=true, value is a standard parameter name the alias resolves to; with false, value
	 * must be an implementation class name.
	 */
	private void addParameter(String jceName, String value, boolean alias) {
		put((alias?"Alg.Alias.AlgorithmParameters.":PROVIDER_ALGORITHM_PARAMETERS_KEY) 
				+ jceName, value);
	}

	/**
	 * "##0" prints each part as a whole number with at least one digit and no grouping, and the
	 * build part is left out. A version value of 2003004005 gives "2.3.4".
	 */
	public static String getVersionString() {
		// release.major.minor, without the build version
		DecimalFormat df = new DecimalFormat("##0");
		return 
			df.format(getReleaseVersion()) + "." +
			df.format(getMajorVersion()) + "." +
			df.format(getMinorVersion());
	}
	
	public static int getReleaseVersion() {
		// Divides by 1,000,000,000 and truncates, so 2003004005 gives 2.
		return ((Double) (PROVIDER_VERSION / RELEASE_VERSION_FRACTION_FACTOR)).intValue();
	}
	
	public static int getMajorVersion() {
		// Removes the release part and divides the rest by 1,000,000: (2003004005 − 2000000000) /
		// 1000000 truncates to 3.
		return ((Double) ((PROVIDER_VERSION - 
				((double) getReleaseVersion() * RELEASE_VERSION_FRACTION_FACTOR)) / MAJOR_VERSION_FRACTION_FACTOR)).intValue();
	}
	
	public static int getMinorVersion() {
		// Removes release and major, then divides by 1000: (3004005 − 3000000) / 1000 truncates to
		// 4.
		return ((Double) ((PROVIDER_VERSION - 
				((double) getReleaseVersion() * RELEASE_VERSION_FRACTION_FACTOR)  - 
				(getMajorVersion() * MAJOR_VERSION_FRACTION_FACTOR)  ) / MINOR_VERSION_FRACTION_FACTOR)).intValue();
	}

	public static int getBuildVersion() {
		// Whatever remains after the three higher parts, here 4005 − 4000 = 5. Each part therefore
		// occupies three decimal digits, and a part above 999 would spill into the next higher
		// one.
		return ((Double) (PROVIDER_VERSION - 
				((double) getReleaseVersion() * RELEASE_VERSION_FRACTION_FACTOR) - 
				(getMajorVersion() * MAJOR_VERSION_FRACTION_FACTOR) - 
				(getMinorVersion() * VERSION_FRACTION_FACTOR) )).intValue();
	}	
	/**
	 * Base step of three decimal digits per version part. The largest factor, 1,000,000,000, still
	 * fits in an int, and the products in the get*Version methods stay below it because each part
	 * is truncated below 1000.
	 */
	private static final int VERSION_FRACTION_FACTOR = 1000;
	private static final int MINOR_VERSION_FRACTION_FACTOR = VERSION_FRACTION_FACTOR;
	private static final int MAJOR_VERSION_FRACTION_FACTOR = MINOR_VERSION_FRACTION_FACTOR * VERSION_FRACTION_FACTOR;
	private static final int RELEASE_VERSION_FRACTION_FACTOR = MAJOR_VERSION_FRACTION_FACTOR * VERSION_FRACTION_FACTOR;
	
	/**
	 * Performs a fresh lookup on every call with the same key as PROVIDER_VERSION and returns the
	 * version as text rather than as a double.
	 */
	public String getComponentVersion() {
		return new ComponentInfo(COMPONENTINFO_MCARD_VERSION)
			.getComponentVersion();
	}

	public String getRevision() {
		// Uses Double.toString, so 2003004005.0 prints as "2.003004005E9", not in the dotted form
		// of getVersionString.
		return String.valueOf(PROVIDER_VERSION);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * Provider settings, can be specified but must be signed and work in JWS and normal client mode.
	 */	
	public static class Settings {

		/**
		 * Created on the first getInstance call and never replaced, so the file is read at most
		 * once per loaded class.
		 */
		private static Settings SINGLETON = null;

		private static final String BASE_JAR_URL_PREFIX = "jar:";
		/**
		 * Both accepted prefixes are 9 characters long; getJarFilename compares computed positions
		 * against these lengths.
		 */
		private static final String JAR_URL_PREFIX = BASE_JAR_URL_PREFIX + "file:";
		private static final String JAR_URL_JAVA_WEB_START_PREFIX = BASE_JAR_URL_PREFIX + "http:";
		private static final String JAR_URL_SEPARATOR_ENTRY = "!";
		private static final String EXTENSION_JAVA_CLASS = ".class";
		private static final String JAVA_PACKAGE_SEPARATOR = ".";
		private static final String JAVA_RESOURCE_SEPARATOR = "/";
		/**
		 * The manifest attribute name is the digest name plus this suffix, for example
		 * "SHA-256-Digest".
		 */
		private static final String MANIFEST_DIGEST_ATTRIBUTE_SUFFIX = "-Digest";

		private static final String EXTENSION_PROPERTIES_DEFAULT = ".properties";
		private static final String EXTENSION_PROPERTIES_XML = ".xml";

		private static final String RESOURCE_ROOT = "/";
		
	    private static final String PROVIDER_SETTINGS_PROPERTIES_XML = "providerSettings.xml";
	    /**
	     * Used both as the MessageDigest name at the BC provider and in the manifest attribute
	     * name, so the spelling must suit both.
	     */
	    private static final String SHA256_ALGORITHM_NAME = "SHA-256";
	    private static final String DEFAULT_HASH_ALGORITHM_NAME = SHA256_ALGORITHM_NAME;
	    
		/**
		 * Keys read from the settings file; cardServiceFactory is also read from the system
		 * properties.
		 */
		private static final String PROPERTY_KEY_SERVER_ENVIRONMENT_ACTIVE = "serverEnvironmentActive";
		private static final String PROPERTY_KEY_STAPLE_SIGNATURE_ENABLED = "stapleSignatureEnabled";
		private static final String PROPERTY_KEY_CARD_SERVICE_FACTORY = "cardServiceFactory";

	    /**
	     * These defaults are restored by init's failure path, so a failed load behaves like an
	     * absent file.
	     */
	    private boolean serverEnvironmentActive = false;
	    private boolean stapleSignatureEnabled = true;
	    private String cardServiceFactory = GovCSClientFactory.class.getName();

	    /**
	     * After init this is either the loaded properties or an empty Properties; it is never left
	     * null.
	     */
	    private Properties properties = null;

	    private Settings() {
			super();
			init();
		}

		/**
		 * Synchronized so that concurrent first calls construct and load only one instance.
		 */
		public static synchronized Settings getInstance() {
			if (SINGLETON == null) {
				SINGLETON = new Settings();
			}
			return SINGLETON;
		}

		public boolean isClientEnvironmentActive() {
			// Defined as the negation of the server flag, so exactly one of the two environments
			// is reported.
			return !isServerEnvironmentActive();
		}

		public boolean isServerEnvironmentActive() {
			return serverEnvironmentActive;
		}

		public boolean isStapleSignatureEnabled() {
			return stapleSignatureEnabled;
		}

		public String getCardServiceFactory() {
			return cardServiceFactory;
		}

	    private synchronized void init() {
			try {
				LOGGER.debug("OCFProvider.initSettings()-loading");
			    properties = 
				    secureLoadProperties(OCFProvider.class, 
				    		PROVIDER_SETTINGS_PROPERTIES_XML, SHA256_ALGORITHM_NAME);
				LOGGER.debug("OCFProvider.initSettings()-loaded");
			    // A missing key keeps the default; a present key is compared with "true"
			    // case-sensitively.
			    String serverEnvironmentPropertyValue = properties.getProperty(PROPERTY_KEY_SERVER_ENVIRONMENT_ACTIVE);
			    // default is false
			    serverEnvironmentActive = (serverEnvironmentPropertyValue != null)?Boolean.TRUE.toString()
			    		.equals(serverEnvironmentPropertyValue):false;
			    String stapleSignatureEnabledPropertyValue = properties.getProperty(PROPERTY_KEY_STAPLE_SIGNATURE_ENABLED);
			    // default is true
			    stapleSignatureEnabled = (stapleSignatureEnabledPropertyValue != null)?Boolean.TRUE.toString()
			    		.equals(stapleSignatureEnabledPropertyValue):true;
			    String cardServiceFactoryPropertyValue = properties.getProperty(PROPERTY_KEY_CARD_SERVICE_FACTORY);
				// default is card service factory based on GovCSClientFactory
			    cardServiceFactory = (StringUtil.isNullOrEmpty(cardServiceFactoryPropertyValue))?
			    		GovCSClientFactory.class.getName():cardServiceFactoryPropertyValue;
			    // a system property overrides the settings file
				cardServiceFactoryPropertyValue = 
			    		System.getProperties().getProperty(PROPERTY_KEY_CARD_SERVICE_FACTORY,"");
			    if (!StringUtil.isNullOrEmpty(cardServiceFactoryPropertyValue)) {
			    	LOGGER.debug("using GovCSClientFactory set by property: " + cardServiceFactoryPropertyValue);
			    	cardServiceFactory = cardServiceFactoryPropertyValue;
			    }
			} catch (Throwable loadFailure) {
			    LOGGER.debug("failed loading '" + PROVIDER_SETTINGS_PROPERTIES_XML + "'", loadFailure);
			    // fall back to defaults
			    properties = new Properties(); // with no entries
			    serverEnvironmentActive = false;
			    stapleSignatureEnabled = true;
				cardServiceFactory = GovCSClientFactory.class.getName();
			    // The system-property override is repeated here so it works whether or not the
			    // file loaded.
			    String cardServiceFactoryPropertyValue = 
			    		System.getProperties().getProperty(PROPERTY_KEY_CARD_SERVICE_FACTORY,"");
			    if (!StringUtil.isNullOrEmpty(cardServiceFactoryPropertyValue)) {
			    	LOGGER.debug("using GovCSClientFactory set by property: " + cardServiceFactoryPropertyValue);
			    	cardServiceFactory = cardServiceFactoryPropertyValue;
			    }
			}
	    }

		/**
		 * Extracts the jar path from a "jar:file:" or "jar:http:" URL. For a file URL, the text
		 * between the 9-character prefix and the first "!" is returned. For an http URL, the host
		 * part is also dropped, leaving the path on the server. Null means the URL is not such a
		 * jar URL or has no entry part.
		 */
		public static String getJarFilename(URL jarEntryURL) {
	        String location = jarEntryURL.toString();
	        // indexOf returns −1 when the prefix is absent, so pathStart equals the prefix length
	        // only when the prefix starts at position 0; a match elsewhere or no match fails the
	        // test.
	        int pathStart = location.indexOf(JAR_URL_PREFIX) + JAR_URL_PREFIX.length();
	        if (pathStart != JAR_URL_PREFIX.length()) {
		        location = jarEntryURL.toString();
		        pathStart = location.indexOf(JAR_URL_JAVA_WEB_START_PREFIX) + JAR_URL_JAVA_WEB_START_PREFIX.length();
		        if (pathStart != JAR_URL_JAVA_WEB_START_PREFIX.length()) {
		        	// not a file or http jar URL
		        	return null;
		        }
		    }
	        // The first "!" ends the jar path, so a path that itself contains "!" is cut at that
	        // point.
	        int pathEnd = location.indexOf(JAR_URL_SEPARATOR_ENTRY);
	        if (pathEnd == -1) {
	        	return null;
	        }
	        // Also rejects an empty path between the prefix and "!".
	        if (pathStart >= pathEnd) {
            	return null;
	        }
	        location = location.substring(pathStart, pathEnd);
	        // An http location starts with "//host". Cutting at the next "/" after index 2 removes
	        // the host; a host with no following slash gives null.
	        pathStart = location.indexOf("//");
	        if (pathStart >= 0) {
	        	pathStart = location.indexOf(JAVA_RESOURCE_SEPARATOR, 2); // skip "//"
	        	if (pathStart == -1) {
	        		return null;
	        	}
	        	location = location.substring(pathStart);
	        }
	        return location;
	    }

	    /**
	     * Secure version of {@link java.util.Properties#load(java.io.InputStream)} which raises a {@link SecurityException}
	     * on misbehavior.
	     * If property and class file are stored in different JARs, a SecurityException will be raised.
	     * The content of the property file is checked against the digest found in the manifest.
	     * 
	     * @param loaderClass the class used to locate the property file
	     * @param propertyFilename the filename to load properties (does <i>not</i> filter the filename) as URL
	     * @param digestAlgorithmName the digest algorithm of the manifest entry
	     * @return the loaded properties
	     * @throws IOException
	     * @throws SecurityException if the sanity check fails 
	     * @throws NoSuchAlgorithmException
	     * @throws NoSuchProviderException 
	     */
	    public static Properties secureLoadProperties(Class<?> loaderClass, String propertyFilename, 
	    		String digestAlgorithmName) 
	    		throws IOException, SecurityException, NoSuchAlgorithmException, NoSuchProviderException {
			// A null class is reported as a SecurityException rather than a NullPointerException,
			// so init's catch sees the same exception type as for other check failures.
			if (loaderClass == null) {
				throw new SecurityException("Class for loading properties expected");
			}
	        // Looks relative to the class's package first, then from the classpath root.
	        URL propertyURL = loaderClass.getResource(propertyFilename);
	        if (propertyURL == null) {
	        	propertyURL = loaderClass.getResource(RESOURCE_ROOT + propertyFilename);
	        }

	        // Turns the class name into its resource path, for example ending in
	        // "jca_provider/OCFProvider.class". Pattern.quote is needed because "." is a regex
	        // wildcard. A relative lookup would prefix the package again, so the root-based second
	        // lookup is what finds the class file.
	        String loaderClassResourcename = loaderClass.getName().
	        		replaceAll(Pattern.quote(JAVA_PACKAGE_SEPARATOR), JAVA_RESOURCE_SEPARATOR) + EXTENSION_JAVA_CLASS;

	        URL loaderClassURL = loaderClass.getResource(loaderClassResourcename);
	        if (loaderClassURL == null) {
	        	loaderClassURL = loaderClass.getResource(RESOURCE_ROOT + loaderClassResourcename);
	        }
	        
			// Both locations pass through getJarFilename; a resource outside a file or http jar
			// yields null and is rejected below.
			String jarFilenamePropertyFile = 
					(propertyURL != null)?getJarFilename(propertyURL):null;
			String jarFilenameClassResourceFile = 
					(loaderClassURL != null)?getJarFilename(loaderClassURL):null;

			if (jarFilenamePropertyFile == null) {
				throw new SecurityException("property file '" + propertyFilename + "' not found in jar");
			}
			if (jarFilenameClassResourceFile == null) {
				throw new SecurityException("class file '" + loaderClass.getName() + 
						"' (Resource: '" + loaderClassResourcename + "') not found in jar");
			}
			
			// Plain string comparison of the two paths: a settings file found anywhere other than
			// the class's own jar is refused before any byte of it is read.
			if (!jarFilenamePropertyFile.equals(jarFilenameClassResourceFile)) {
				throw new SecurityException("property file '" + propertyFilename + 
						"' and class file '" + loaderClass.getName() + 
						"' (Resource: '" + loaderClassResourcename + "') expected to be found at same jar");
			}
			
	        String base64HashPropertyFile = null;
	        try {
				LOGGER.debug("OCFProvider.secureLoadProperties hash search (default)");
		        // Opened with verification enabled. The entry is looked up by the bare filename,
		        // i.e. at the jar root; if it is absent, the null entry throws and control moves
		        // to the catch.
		        try (JarFile jarFile = new JarFile(jarFilenamePropertyFile,true)) {
		            JarEntry jarEntry = jarFile.getJarEntry(propertyFilename);
		            // the digest of the entry is taken from the manifest of the signed jar
		            base64HashPropertyFile = jarEntry.getAttributes().getValue(digestAlgorithmName + MANIFEST_DIGEST_ATTRIBUTE_SUFFIX);
		            try (InputStream jis = jarFile.getInputStream(jarEntry)) {
		        		// readSettingsXml checks the stream against the hash read above, so a
		        		// matching digest is required before the properties are returned.
		        		Properties result = readSettingsXml(propertyFilename, digestAlgorithmName, jis, base64HashPropertyFile);
						LOGGER.debug("OCFProvider.secureLoadProperties hash found (default): " + (base64HashPropertyFile != null));
		        		return result;
		        	}
		        }
			} catch (Throwable alternativeHashSearchFailure) {
				LOGGER.debug("OCFProvider.secureLoadProperties alternative hash search", 
						alternativeHashSearchFailure);
				// "http" in the class URL selects the Java Web Start path, which reads the
				// manifest from OCFProvider's own code-source location rather than from the local
				// jar path.
				if (loaderClassURL.toString().contains("http")) {
					// retrieve the hash from the manifest of the code source jar
					try {
						LOGGER.debug("OCFProvider.secureLoadProperties manifest search (JWS) - " +
								OCFProvider.class.getProtectionDomain().getCodeSource().getLocation());
						LOGGER.debug("OCFProvider.secureLoadProperties hash search (JWS)");
						Manifest m = null;
						try (JarInputStream jis = new JarInputStream(
								OCFProvider.class.getProtectionDomain().getCodeSource().getLocation().openStream())) {
							m = jis.getManifest();
						}
						LOGGER.debug("OCFProvider.secureLoadProperties manifest found (JWS): " + (m != null));
						// The per-entry section is keyed by the filename; a missing section or
						// attribute throws and leads to the manifestFailure branch.
						Attributes as = m.getEntries().get(propertyFilename);
						base64HashPropertyFile = as.get(new Attributes.Name(digestAlgorithmName + MANIFEST_DIGEST_ATTRIBUTE_SUFFIX)).toString();
						LOGGER.debug("OCFProvider.secureLoadProperties (JWS) hash found: " + 
								(base64HashPropertyFile != null));
						try (InputStream urlis = propertyURL.openStream()) {
							return readSettingsXml(propertyFilename, digestAlgorithmName, urlis, base64HashPropertyFile);
						}
				    } catch (Throwable manifestFailure) {
						// Rereads with whatever hash is known so far; a null hash makes
						// readSettingsXml throw a SecurityException.
						LOGGER.debug("OCFProvider.secureLoadProperties alternative hash search failed: " +
								loaderClassURL.toString(), manifestFailure);
						try (InputStream urlis = propertyURL.openStream()) {
							return readSettingsXml(propertyFilename, digestAlgorithmName, urlis, base64HashPropertyFile);
						}
				    }
				}
				// No web-start URL: the last attempt reads from propertyURL using the hash found
				// by the default search, if any.
				LOGGER.debug("OCFProvider.secureLoadProperties alternative hash search failed (no JWS): " + loaderClassURL.toString());
				// read from the URL with whatever hash has been found so far
				try (InputStream urlis = propertyURL.openStream()) {
					return readSettingsXml(propertyFilename, digestAlgorithmName, urlis, base64HashPropertyFile);
				}
	        }
	    }

		/**
		 * Refuses to parse without a non-empty hash, so content is never returned unchecked. The
		 * digest comes from the "BC" provider, which throws NoSuchProviderException if that
		 * provider is not registered. The method then parses the stream according to the file
		 * extension and compares the Base64-decoded manifest hash with the digest of the bytes
		 * read.
		 */
		private static Properties readSettingsXml(String propertyFilename,
				String digestAlgorithmName, InputStream is, String base64HashPropertyFile)
				throws NoSuchAlgorithmException, NoSuchProviderException,
				IOException, InvalidPropertiesFormatException {
			if (StringUtil.isNullOrEmpty(base64HashPropertyFile)) {
				throw new SecurityException("invalid signature of properties, no hash value found at manifest with " + 
						digestAlgorithmName + " for " + propertyFilename);
			}
			Properties result = new Properties();
			MessageDigest md = MessageDigest.getInstance(digestAlgorithmName, EXTERNAL_PROVIDER_NAME);
			// The digest accumulates as load or loadFromXML reads through dis. The caller's stream
			// is also closed when this block ends.
			try (InputStream iis = is; DigestInputStream dis = new DigestInputStream(iis, md)) {
				// plain or XML properties, depending on the file extension
				if (propertyFilename.endsWith(EXTENSION_PROPERTIES_DEFAULT)) {
					result.load(dis);
				} else if (propertyFilename.endsWith(EXTENSION_PROPERTIES_XML)) {
					result.loadFromXML(dis);
				}

				// The comparison happens after parsing, so on a mismatch the parsed result is
				// discarded and a SecurityException is thrown instead.
				if ((base64HashPropertyFile != null) && 
						(!java.util.Arrays.equals(Base64.decode(base64HashPropertyFile), md.digest()))) {
					throw new SecurityException("invalid signature of properties"); 
				}
			}
			return result;
		}

		/**
		 * Gets all loaded settings
		 */
		public synchronized Properties getProperties() {
			// Returns the field itself rather than a copy, so all callers share and can change the
			// same Properties instance.
			return properties;
		}
	    
	}

}
