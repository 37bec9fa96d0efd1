package de.dalrefen.gov2.jca_provider;

/**
 * Holds the algorithm names as constants, so they are not written out by
 * their name where they are used.
 * 
 */
public class JCAConstants {
	/**
	 * Standard JCA signature algorithm name for RSA over a SHA-1 digest.
	 */
	public static final String SHA1_RSA = "SHA1withRSA";

	public static final String RAW_RSA = "RSA";

	public static final String SHA1 = "SHA1";

	public static final String MD5 = "MD5";

	/**
	 * These padding names are passed as plain strings.
	 */
	public static final String ZERO_PADDING = "ZEROPADDING";

	public static final String PKCS_PADDING = "PKCS#1";

	public static final String PKCS8_PADDING = "PKCS#8";
	
	public static final String ISO_PADDING = "ISO9796";
	
	public static final String DES_CIPHER = "DES";
}
