/*
 * Builds the RSA signature and decryption algorithms offered for OCF private keys on this card,
 * each paired with a card-side algorithm ID packed from function, padding and digest fields.
 * getBeaSupportedAlgorithms is the public entry: it calls the PSS helper, then the PKCS#1 v1.5
 * helper, then the cipher helper, so the list follows that order. Names are resolved through the
 * shared OCFDefaultAlgorithmFinder instance. A failure inside a try block is logged at debug level
 * and drops the entries of that block instead of failing the whole list. IDs become bytes through
 * BigInteger.toByteArray, which gives two bytes for the values used here.
 */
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

public final class JCOPAlgorithmHelper {
	private static final Log LOG = LogFactory.getLog(JCOPAlgorithmHelper.class);

	public static final String JCE_DIGEST_ALGORITHM_SHA512 = "SHA512";	
	public static final String JCE_DIGEST_ALGORIHM_SHA384 = "SHA384";	
	public static final String JCE_DIGEST_ALGORITHM_SHA256 = "SHA256";	

	
	/**
	 * Masks pick one field out of an ID, e.g. 0x0112 & 0x0F00 = 0x0100 (sign) and 0x0112 & 0x000F
	 * = 0x0002 (SHA-256).
	 */
	public final static int ALGORITHM_ID_MASK_FUNCTION	= 0x0F00;
	public final static int ALGORITHM_ID_MASK_PADDING	= 0x00F0;
	public final static int ALGORITHM_ID_MASK_DIGEST 	= 0x000F;

//	Algorithm ID layout: function in bits 8-11, padding in bits 4-7, digest in bits 0-3.
//	Example 1: SIGN, PKCS#1 v1.5 padding, SHA-256, Algorithm-ID: 0x0112
//	Example 2: DECIPHER, PKCS#1 v1.5 padding, Algorithm-ID: 0x0210

	/** PKCS#1 v1.5 padding */
	public final static int ALGORITHM_ID_PADDING_PKCS1_V15 = 0x0010;

	public final static int ALGORITHM_ID_PADDING_PKCS1_PSS = 0x0020;
	public final static int ALGORITHM_ID_PADDING_PKCS1_OAEP = 0x0020;
	
	/**
	 * Digest codes occupy the low four bits.
	 */
	public final static int ALGORITHM_ID_SHA256 = 0x0002;
	public final static int ALGORITHM_ID_SHA384 = 0x0004;
	public final static int ALGORITHM_ID_SHA512 = 0x0008;
	
	public final static int ALGORITHM_ID_FUNCTION_SIGN = 0x0100;
	public final static int ALGORITHM_ID_FUNCTION_CIPHER = 0x0200;

	/**
	 * SHA-384 gives 0x0100 | 0x0010 | 0x0004 = 0x0114.
	 */
	public static final int ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA256 = ALGORITHM_ID_FUNCTION_SIGN
			| ALGORITHM_ID_PADDING_PKCS1_V15 | ALGORITHM_ID_SHA256;
	public static final int ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA384 = ALGORITHM_ID_FUNCTION_SIGN
			| ALGORITHM_ID_PADDING_PKCS1_V15 | ALGORITHM_ID_SHA384;
	public static final int ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA512 = ALGORITHM_ID_FUNCTION_SIGN
			| ALGORITHM_ID_PADDING_PKCS1_V15 | ALGORITHM_ID_SHA512;
	/**
	 * With the PSS value 0x0020, SHA-512 gives 0x0100 | 0x0020 | 0x0008 = 0x0128.
	 */
	public static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA256 = ALGORITHM_ID_FUNCTION_SIGN
			| ALGORITHM_ID_PADDING_PKCS1_PSS | ALGORITHM_ID_SHA256;
	public static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA384 = ALGORITHM_ID_FUNCTION_SIGN
			| ALGORITHM_ID_PADDING_PKCS1_PSS | ALGORITHM_ID_SHA384;
	public static final int ALGORITHM_ID_SIGN_RSA_PSS_SHA512 = ALGORITHM_ID_FUNCTION_SIGN
			| ALGORITHM_ID_PADDING_PKCS1_PSS | ALGORITHM_ID_SHA512;

	public static final int ALGORITHM_ID_CIPHER_RSA_PKCS1V15 = ALGORITHM_ID_FUNCTION_CIPHER
			| ALGORITHM_ID_PADDING_PKCS1_V15;
	public static final int ALGORITHM_ID_CIPHER_RSA_OAEP = ALGORITHM_ID_FUNCTION_CIPHER
			| ALGORITHM_ID_PADDING_PKCS1_OAEP;	
	
	private JCOPAlgorithmHelper() {

	}

	/**
	 * Returns a new mutable list on each call. With every lookup succeeding it holds 14 entries:
	 * six PSS, six PKCS#1 v1.5 and two cipher entries.
	 */
	public static List<Algorithm<OCFPrivateKey, ?>> getBeaSupportedAlgorithms() {
		// One fixed-size list is shared by all signature entries, so each of them is marked for
		// both signature and authentication.
		List<Usage> usageList01 = Arrays.asList(Usage.SIGNATURE, Usage.AUTHENTICATION);

		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

		addRSAPKCS1PSSSignAlgorithm(listKeyAlgorithms, usageList01, JCE_DIGEST_ALGORITHM_SHA256, JCE_DIGEST_ALGORIHM_SHA384, JCE_DIGEST_ALGORITHM_SHA512);
		addRSAPKCS1v15SignAlgorithm(listKeyAlgorithms, usageList01, JCE_DIGEST_ALGORITHM_SHA256, JCE_DIGEST_ALGORIHM_SHA384, JCE_DIGEST_ALGORITHM_SHA512);
		addRSAPKCS1v12OAEPCipher(listKeyAlgorithms);
		
		return listKeyAlgorithms;
	}	

	/**
	 * Both entries use rsaEncryption with NULL parameters and pass null as the fourth spec
	 * argument. Because they share one try block, a failure on the first also skips the second.
	 */
	private static void addRSAPKCS1v12OAEPCipher(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
		List<Usage> usageList02 = Arrays.asList(Usage.CIPHER);
		OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
		
		try {
			// 0x0210 becomes the bytes {0x02, 0x10}.
			listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>("OCF", usageList02, "RSA/ECB/PKCS1Padding", "RSA/PKCS1", new CardExecutionDecryptRSAParameterSpec("RSA/ECB/PKCS1Padding", new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/PKCS1Padding"), null, BigInteger.valueOf(ALGORITHM_ID_CIPHER_RSA_PKCS1V15).toByteArray())));
			listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>("OCF", usageList02, "RSA/ECB/OAEP", "RSA/ECB/OAEP", new CardExecutionDecryptRSAParameterSpec("RSA/ECB/OAEP", new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/OAEP"), null, BigInteger.valueOf(ALGORITHM_ID_CIPHER_RSA_OAEP).toByteArray())));
		} catch (Exception e) {
			LOG.debug(e);
		}
	}
	
	/**
	 * For each digest, picks that digest's ID and adds a "withRSA" entry and a "hashedWithRSA"
	 * entry, both flagged TRUE and sharing that ID. A digest name matching none of the three
	 * constants leaves the ID null, and the entries are still attempted.
	 */
	private static void addRSAPKCS1v15SignAlgorithm(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms, List<Usage> usageList, String... digestNames) {
		for (String digestName : digestNames) {
			byte[] algorithmID = null;			
			if (JCOPAlgorithmHelper.JCE_DIGEST_ALGORITHM_SHA256.equals(digestName)) {
				// 0x0112 becomes the two bytes {0x01, 0x12}.
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA256).toByteArray();
			} else if (JCOPAlgorithmHelper.JCE_DIGEST_ALGORIHM_SHA384.equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA384).toByteArray();
			} else if (JCOPAlgorithmHelper.JCE_DIGEST_ALGORITHM_SHA512.equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PKCS1V15_SHA512).toByteArray();
			}
			
			// Each name has its own try block, so a failed lookup for one does not skip the other.
			// "SHA256" gives "SHA256withRSA" with the second name "SHA256withRSA/PKCS1".
			try {
				final String name = digestName + "withRSA";
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name, name + "/PKCS1", new CardExecutionSignAuthenticateParameterSpec(name, OCFDefaultAlgorithmFinder.getInstance().find(name), OCFDefaultAlgorithmFinder.getInstance().findURI(name), Boolean.TRUE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}

			try {
				final String name = digestName + "hashedWithRSA";
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name, name + "/PKCS1", new CardExecutionSignAuthenticateParameterSpec(name, OCFDefaultAlgorithmFinder.getInstance().find(name), OCFDefaultAlgorithmFinder.getInstance().findURI(name), Boolean.TRUE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}			
		}
	}

	/**
	 * Same per-digest pattern as the PKCS#1 v1.5 helper, but names get the suffix "andMGF1", the
	 * second name ends in "/PSS" and the flag is FALSE.
	 */
	private static void addRSAPKCS1PSSSignAlgorithm(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms, List<Usage> usageList, String... digestNames) {
		for (String digestName : digestNames) {
			byte[] algorithmID = null;
			if (JCOPAlgorithmHelper.JCE_DIGEST_ALGORITHM_SHA256.equals(digestName)) {
				// 0x0122 becomes {0x01, 0x22}.
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PSS_SHA256).toByteArray();
			} else if (JCOPAlgorithmHelper.JCE_DIGEST_ALGORIHM_SHA384.equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PSS_SHA384).toByteArray();
			} else if (JCOPAlgorithmHelper.JCE_DIGEST_ALGORITHM_SHA512.equals(digestName)) {
				algorithmID = BigInteger.valueOf(ALGORITHM_ID_SIGN_RSA_PSS_SHA512).toByteArray();
			}

			try {
				final String name = digestName + "withRSA";
				listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name + "andMGF1", name + "/PSS", new CardExecutionSignAuthenticateParameterSpec(name + "andMGF1", OCFDefaultAlgorithmFinder.getInstance().find(name + "andMGF1"), OCFDefaultAlgorithmFinder.getInstance().findURI(name + "andMGF1"), Boolean.FALSE, algorithmID)));
			} catch (Exception e) {
				LOG.debug(e);
			}
			// Runs once, with "MGF1", giving e.g. "SHA384hashedWithRSAandMGF1".
			for (final String mask : new String[] { "MGF1" }) {
				try {
					final String name = digestName + "hashedWithRSA";
					listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageList, name + "and" + mask, name + "/PSS", new CardExecutionSignAuthenticateParameterSpec(name + "and" + mask, OCFDefaultAlgorithmFinder.getInstance().find(name + "and" + mask), OCFDefaultAlgorithmFinder.getInstance().findURI(name + "and" + mask), Boolean.FALSE, algorithmID)));
				} catch (Exception e) {
					LOG.debug(e);
				}
			}
		}
	}	
}
