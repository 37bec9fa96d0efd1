package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated.Usage;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The Class JCOPAlgorithmHelper.
 */
public final class JCOPAlgorithmHelper {
	
	/** The Constant LOG. */
	private static final Log LOG = LogFactory.getLog(JCOPAlgorithmHelper.class);
	
	/**
	 * Private constructor.
	 */
	private JCOPAlgorithmHelper() {
		// not used
	}
	
	/**
	 * The Constant JCE_DIGEST_ALGORITHM_SHA512.
	 */
	public static final String JCE_DIGEST_ALGORITHM_SHA512 = "SHA512";
	
	/** The Constant JCE_DIGEST_ALGORIHM_SHA384. */
	public static final String JCE_DIGEST_ALGORIHM_SHA384 = "SHA384";

	/** The Constant JCE_DIGEST_ALGORITHM_SHA256. */
	public static final String JCE_DIGEST_ALGORITHM_SHA256 = "SHA256";

	/**
	 * The Constant ALGORITHM_ID_MASK_FUNCTION. Bits 8-11 indicate algorithm
	 * function
	 */
	public static final int ALGORITHM_ID_MASK_FUNCTION = 0xf00;

	/**
	 * The Constant ALGORITHM_ID_MASK_PADDING. Bits 4-7 indicate algorithm
	 * padding
	 */
	public static final int ALGORITHM_ID_MASK_PADDING = 0x0f0;

	/**
	 * The Constant ALGORITHM_ID_MASK_DIGEST. Bits 0-3 indicate algorithm digest
	 */
	public static final int ALGORITHM_ID_MASK_DIGEST = 0x00f;

	/** The Constant ALGORITHM_ID_FUNCTION_SIGN. */
	public static final int ALGORITHM_ID_FUNCTION_SIGN = 0x100;

	/** The Constant ALGORITHM_ID_FUNCTION_CIPHER. */
	public static final int ALGORITHM_ID_FUNCTION_CIPHER = 0x200;

	/** The Constant ALGORITHM_ID_PADDING_PKCS1_V15. */
	public static final int ALGORITHM_ID_PADDING_PKCS1_V15 = 0x10;

	/** The Constant ALGORITHM_ID_PADDING_PKCS1_PSS. */
	public static final int ALGORITHM_ID_PADDING_PKCS1_PSS = 0x20;

	/** The Constant ALGORITHM_ID_PADDING_PKCS1_OAEP. */
	public static final int ALGORITHM_ID_PADDING_PKCS1_OAEP = 0x20;

	/** The Constant ALGORITHM_ID_SHA256. */
	public static final int ALGORITHM_ID_SHA256 = 0x2;

	/** The Constant ALGORITHM_ID_SHA384. */
	public static final int ALGORITHM_ID_SHA384 = 0x4;

	/** The Constant ALGORITHM_ID_SHA512. */
	public static final int ALGORITHM_ID_SHA512 = 0x8;

	/*
	 * ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA256:
	 * ALGORITHM_ID_FUNCTION_SIGN|ALGORITHM_ID_PADDING_PKCS1_V15
	 * |ALGORITHM_ID_SHA256
	 */
	/** The Constant ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA256. */
	public static final int ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA256 = 0x112;

	/*
	 * ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA384:
	 * ALGORITHM_ID_FUNCTION_SIGN|ALGORITHM_ID_PADDING_PKCS1_V15
	 * |ALGORITHM_ID_SHA384
	 */
	/** The Constant ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA384. */
	public static final int ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA384 = 0x114;

	/*
	 * ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA512:
	 * ALGORITHM_ID_FUNCTION_SIGN|ALGORITHM_ID_PADDING_PKCS1_V15
	 * |ALGORITHM_ID_SHA512
	 */
	/** The Constant ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA512. */
	public static final int ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA512 = 0x118;
	/*
	 * ALGORITHM_ID_SIGN_RSA_PSS_SHA256: ALGORITHM_ID_FUNCTION_SIGN|
	 * ALGORITHM_ID_PADDING_PKCS1_PSS|ALGORITHM_ID_SHA256
	 */
	/** The Constant ALGORITHM_ID_SIGN_RSA_PSS_SHA256. */
	public static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA256 = 0x122;

	/*
	 * ALGORITHM_ID_SIGN_RSA_PSS_SHA384: ALGORITHM_ID_FUNCTION_SIGN|
	 * ALGORITHM_ID_PADDING_PKCS1_PSS|ALGORITHM_ID_SHA384
	 */
	/** The Constant ALGORITHM_ID_SIGN_RSA_PSS_SHA384. */
	public static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA384 = 0x124;

	/*
	 * ALGORITHM_ID_SIGN_RSA_PSS_SHA512: ALGORITHM_ID_FUNCTION_SIGN|
	 * ALGORITHM_ID_PADDING_PKCS1_PSS|ALGORITHM_ID_SHA512
	 */
	/** The Constant ALGORITHM_ID_SIGN_RSA_PSS_SHA512. */
	public static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA512 = 0x128;

	/** The Constant ALGORITHM_ID_CIPHER_RSA_PKCS1V15. */
	public static final int ALGORITHM_ID_CIPHER_RSA_PKCS1V15 = 0x210;

	/**
	 * The Constant ALGORITHM_ID_CIPHER_RSA_OAEP.
	 */
	public static final int ALGORITHM_ID_CIPHER_RSA_OAEP = 0x220;

	/**
	 * Determines the algorithms supported by JCOP cards
	 * 
	 * @return list of supported {@link Algorithm}
	 */
	public static List<Algorithm<OCFPrivateKey, ?>> getBeaSupportedAlgorithms() {
		// Both signature families get this one fixed-size list, so every signature entry reports
		// SIGNATURE and AUTHENTICATION in that order.
		List<Usage> usageList01 = Arrays.asList(Usage.SIGNATURE, Usage.AUTHENTICATION);
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();
		// PSS entries go in before the PKCS#1 v1.5 entries, and the ciphers go last, so the
		// returned list keeps that order. Each digest name adds a "with" and a "hashedWith" entry
		// to each family. That is up to 6 + 6 + 2 = 14 entries.
		addRSAPKCS1PSSSignAlgorithm(listKeyAlgorithms, usageList01, JCE_DIGEST_ALGORITHM_SHA256,	JCE_DIGEST_ALGORIHM_SHA384, 
				JCE_DIGEST_ALGORITHM_SHA512);
		addRSAPKCS1v15SignAlgorithm(listKeyAlgorithms,	usageList01, JCE_DIGEST_ALGORITHM_SHA256, JCE_DIGEST_ALGORIHM_SHA384, 
				JCE_DIGEST_ALGORITHM_SHA512);
		// Cipher entries take no digest list and always use the CIPHER usage only.
		addRSAPKCS1v12OAEPCipher(listKeyAlgorithms);
		return listKeyAlgorithms;
	}

	/**
	 * Adds the RSA PKCS1 and OAEP cipher algorithms to the given list
	 * 
	 * @param listKeyAlgorithms
	 *            the list key algorithms
	 */
	private static void addRSAPKCS1v12OAEPCipher(
			List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
		// This usage list is shared by both cipher entries.
		List<Usage> usageList02 = Arrays.asList(Usage.CIPHER);
		OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
		// Both cipher entries share one try. If the first throws, the OAEP entry is not added
		// either, and the exception is only logged at debug level.
		try {
			// The card ID 0x210 is cipher 0x200 | PKCS1 v1.5 0x10. toByteArray yields the two
			// bytes 0x02 0x10. Both cipher entries use rsaEncryption with NULL parameters as
			// identifier and differ only in name, URI and card ID.
			listKeyAlgorithms
					.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>(
							"OCF",
							usageList02,
							"RSA/ECB/PKCS1Padding",
							"RSA/PKCS1",
							new CardExecutionDecryptRSAParameterSpec(
									"RSA/ECB/PKCS1Padding",
									new AlgorithmIdentifier(
											PKCSObjectIdentifiers.rsaEncryption,
											DERNull.INSTANCE), finder
											.findURI("RSA/ECB/PKCS1Padding"), null,
									BigInteger.valueOf(
											ALGORITHM_ID_CIPHER_RSA_PKCS1V15)
											.toByteArray())));
			// The card ID 0x220 is cipher 0x200 | 0x20, which yields the bytes 0x02 0x20.
			listKeyAlgorithms
				.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>(
					"OCF",
					usageList02,
					"RSA/ECB/OAEP",
					"RSA/ECB/OAEP",
					new CardExecutionDecryptRSAParameterSpec(
						"RSA/ECB/OAEP",
						new AlgorithmIdentifier(
							PKCSObjectIdentifiers.rsaEncryption,
							DERNull.INSTANCE),
						finder.findURI("RSA/ECB/OAEP"),
						null,
						BigInteger.valueOf(
								ALGORITHM_ID_CIPHER_RSA_OAEP)
								.toByteArray())));
		} catch (Exception e) {
			LOG.debug(e);
		}
	}

	/**
	 * Adds the RSAPKCS1v15 signature algorithm to the given list of algorithms.
	 * 
	 * @param listKeyAlgorithms
	 *            the list of known algorithms
	 * @param usageList
	 *            for which purposes should the new algorithms be usable
	 * @param digestAlgorithms
	 *            algorithm identifiers to generate signature algorithms for
	 */
	private static void addRSAPKCS1v15SignAlgorithm(
			List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms,
			List<Usage> usageList, String... digestAlgorithms) {
		// Each name is handled on its own. A name that fails to build is skipped without stopping
		// the loop.
		for (String algo : digestAlgorithms) {
			// This stays null for any digest name other than the three constants. Entries are
			// still built and added with that null ID.
			byte[] algorithmID = null;
			// Example: 0x112 = sign 0x100 | PKCS1 v1.5 0x10 | SHA256 0x2, which toByteArray turns
			// into 0x01 0x12. All IDs here stay below 0x8000, so no extra leading sign byte
			// appears.
			if (JCE_DIGEST_ALGORITHM_SHA256.equals(algo)) {
				algorithmID = BigInteger.valueOf(
						ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA256).toByteArray();
			} else if (JCE_DIGEST_ALGORIHM_SHA384.equals(algo)) {
				algorithmID = BigInteger.valueOf(
						ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA384).toByteArray();
			} else if (JCE_DIGEST_ALGORITHM_SHA512.equals(algo)) {
				algorithmID = BigInteger.valueOf(
						ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA512).toByteArray();
			}
			// There is a separate try per variant, so a failure on the "with" entry still lets the
			// "hashedWith" entry be tried.
			try {
				// "SHA256" gives "SHA256withRSA", with display name "SHA256withRSA/PKCS1". The
				// same string is the lookup key for find and findURI.
				String JCEname = algo + "with" + "RSA";
				listKeyAlgorithms
					.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
						"OCF",
						usageList,
						JCEname,
						JCEname + "/PKCS1",
						new CardExecutionSignAuthenticateParameterSpec(
							JCEname, OCFDefaultAlgorithmFinder
								.getInstance().find(JCEname),
							OCFDefaultAlgorithmFinder
								.getInstance().findURI(JCEname),
							Boolean.TRUE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
			try {
				// "SHA256" gives "SHA256hashedWithRSA". It uses the same card ID as the "with"
				// entry built above.
				String JCEname = algo + "hashedWith" + "RSA";
				listKeyAlgorithms
					.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
						"OCF",
						usageList,
						JCEname,
						JCEname + "/PKCS1",
						new CardExecutionSignAuthenticateParameterSpec(
							JCEname,
							OCFDefaultAlgorithmFinder.getInstance().find(JCEname),
							OCFDefaultAlgorithmFinder.getInstance().findURI(JCEname),
							Boolean.TRUE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
		}
	}

	/**
	 * Adds the RSAPKCS1 pss signature algorithm to the given list of
	 * algorithms.
	 * 
	 * @param listKeyAlgorithms
	 *            the list of known algorithms
	 * @param usageList
	 *            for which purposes should the new algorithms be usable
	 * @param digestAlgorithmNames
	 *            algorithm identifiers to generate signature algorithms for
	 */
	private static void addRSAPKCS1PSSSignAlgorithm(
			List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms,
			List<Usage> usageList, String... digestAlgorithmNames) {
		for (String digestAlgorithmName : digestAlgorithmNames) {
			// Example: 0x122 = sign 0x100 | 0x20 | SHA256 0x2, which gives the bytes 0x01 0x22.
			// The ID stays null for unknown digest names.
			byte[] algorithmID = null;
			if (JCE_DIGEST_ALGORITHM_SHA256.equals(digestAlgorithmName)) {
				algorithmID = BigInteger.valueOf(
						ALGORITHM_ID_SIGN_RSA_PSS_SHA256).toByteArray();
			} else if (JCE_DIGEST_ALGORIHM_SHA384.equals(digestAlgorithmName)) {
				algorithmID = BigInteger.valueOf(
						ALGORITHM_ID_SIGN_RSA_PSS_SHA384).toByteArray();
			} else if (JCE_DIGEST_ALGORITHM_SHA512.equals(digestAlgorithmName)) {
				algorithmID = BigInteger.valueOf(
						ALGORITHM_ID_SIGN_RSA_PSS_SHA512).toByteArray();
			}
			// There is a separate try per variant, so one failing lookup does not keep the other
			// variant out of the list.
			try {
				// The registered name and lookup key get "andMGF1", e.g. "SHA256withRSAandMGF1",
				// while the display name is "SHA256withRSA/PSS". Boolean.FALSE is passed here
				// where the v1.5 entries pass Boolean.TRUE.
				String JCEname = digestAlgorithmName + "with"
						+ "RSA";
				listKeyAlgorithms
						.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
								"OCF",
								usageList,
								JCEname + "andMGF1",
								JCEname + "/PSS",
								new CardExecutionSignAuthenticateParameterSpec(
										JCEname + "andMGF1", OCFDefaultAlgorithmFinder
												.getInstance().find(
														JCEname + "andMGF1"),
										OCFDefaultAlgorithmFinder.getInstance()
												.findURI(JCEname + "andMGF1"),
										Boolean.FALSE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
			try {
				// "SHA256" gives "SHA256hashedWithRSAandMGF1", with display name
				// "SHA256hashedWithRSA/PSS".
				String JCEname = digestAlgorithmName + "hashedWith"
						+ "RSA";
				listKeyAlgorithms
						.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
								"OCF",
								usageList,
								JCEname + "andMGF1",
								JCEname + "/PSS",
								new CardExecutionSignAuthenticateParameterSpec(
										JCEname + "andMGF1", OCFDefaultAlgorithmFinder
												.getInstance().find(
														JCEname + "andMGF1"),
										OCFDefaultAlgorithmFinder.getInstance()
												.findURI(JCEname + "andMGF1"),
										Boolean.FALSE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
		}
	}
}
