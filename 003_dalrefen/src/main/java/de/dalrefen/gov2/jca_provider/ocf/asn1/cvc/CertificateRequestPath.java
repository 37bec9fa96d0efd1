/*
 * Declares a fixed tree of ASN1Path constants that locate elements of a certificate request. Each
 * path is a tag, given as a byte, hex string, byte array or BigInteger, plus either a sibling
 * index or a filter, plus a parent. The root is the outer 67 template. It holds the inner 7f21
 * certificate, the outer CA reference and the outer signature. The body 7f4e carries the profile,
 * references, 7f49 public key and 65 extensions. The 73 discretionary data templates inside the
 * extensions are chosen either by position or by their OID child.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import de.dalrefen.common.Filter;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.ASN1Encoder;
import de.dalrefen.common.asn1.ASN1Path;
import de.dalrefen.common.asn1.ASN1PathType;
import de.dalrefen.common.asn1.FindElementByOIDChildFilter;
import de.dalrefen.common.asn1.OID;

import java.math.BigInteger;

public class CertificateRequestPath extends ASN1Path {

	/**
	 * The single-byte tag form, used below for the tag 6 OID children together with the OID
	 * encoder class.
	 */
	public CertificateRequestPath(String name, byte tag, int index,
			ASN1Path parent, Class<? extends ASN1Encoder> encoderClass) {
		super(name, tag, index, parent, encoderClass);
	}

	/**
	 * Unlike the other overloads, this one passes ASN1PathType.NO_INFORMATION to the superclass
	 * explicitly.
	 */
	public CertificateRequestPath(String name, BigInteger tag, int index,
			ASN1Path parent, Class<? extends ASN1Encoder> encoderClass) {
		super(name, tag, index, parent, encoderClass,
				ASN1PathType.NO_INFORMATION);
	}

	public CertificateRequestPath(String name, byte[] tagBytes, int index,
			ASN1Path parent, Class<? extends ASN1Encoder> encoderClass) {
		super(name, tagBytes, index, parent, encoderClass);
	}

	/**
	 * The tag is a hex string such as "7f21". Most constants below use this form.
	 */
	public CertificateRequestPath(String name, String tagByteString,
			int index, ASN1Path parent,
			Class<? extends ASN1Encoder> encoderClass) {
		super(name, tagByteString, index, parent, encoderClass);
	}

	public CertificateRequestPath(String name, byte[] tagBytes, int index,
			ASN1Path parent) {
		super(name, tagBytes, index, parent);
	}

	public CertificateRequestPath(String name, String tagByteString,
			int index, ASN1Path parent) {
		super(name, tagByteString, index, parent);
	}

	protected CertificateRequestPath(String name, BigInteger tag, int index,
			ASN1Path parent) {
		super(name, tag, index, parent);
	}

	/**
	 * Builds a CertificateRequestPath from any existing ASN1Path by handing it to the superclass
	 * constructor.
	 */
	public CertificateRequestPath(ASN1Path path) {
		super(path);
	}

	/**
	 * The root path has a null parent. Every other constant hangs below it, directly or through
	 * intermediate parents.
	 */
	public static final CertificateRequestPath AUTHENTICATION = new CertificateRequestPath(
			"CERTIFICATE_REQUEST", "67", 0, null);

	// body
	public static final CertificateRequestPath CV_CERTIFICATE = new CertificateRequestPath(
			"CV_CERTIFICATE", "7f21", 0, AUTHENTICATION);
	public static final CertificateRequestPath CV_CERTIFICATE_BODY = new CertificateRequestPath(
			"CV_CERTIFICATE_BODY", "7f4e", 0, CV_CERTIFICATE);

	// body-childs
	public static final CertificateRequestPath PROFILE_IDENTIFIER = new CertificateRequestPath(
			"PROFILE_IDENTIFIER", "5f29", 0, CV_CERTIFICATE_BODY);
	public static final CertificateRequestPath CA_REFERENCE = new CertificateRequestPath(
			"CA_REFERENCE", "42", 0, CV_CERTIFICATE_BODY);
	public static final CertificateRequestPath HOLDER_REFERENCE = new CertificateRequestPath(
			"HOLDER_REFERENCE", "5f20", 0, CV_CERTIFICATE_BODY);

	// body-childs-child's for public key
	public static final CertificateRequestPath PUBLIC_KEY = new CertificateRequestPath(
			"PUBLIC_KEY", "7f49", 0, CV_CERTIFICATE_BODY);
	/**
	 * Tag 6 is the ASN.1 OBJECT IDENTIFIER tag. OID.class is given as the encoder, so the element
	 * is handled as an OID.
	 */
	public static final CertificateRequestPath PUBLIC_KEY_OID = new CertificateRequestPath(
			"OID", (byte) 6, 0, PUBLIC_KEY, OID.class);
	/**
	 * Tags 81 to 87 under the public key template hold the EC domain parameters and the public
	 * point. For example, 86 holds the public point Y.
	 */
	public static final CertificateRequestPath PUBLIC_KEY_PRIME_MODULUS = new CertificateRequestPath(
			"PUBLIC_KEY_PRIME_MODULUS", "81", 0, PUBLIC_KEY);
	public static final CertificateRequestPath PUBLIC_KEY_COEFFICIENT_A = new CertificateRequestPath(
			"PUBLIC_KEY_COEFFICIENT_A", "82", 0, PUBLIC_KEY);
	public static final CertificateRequestPath PUBLIC_KEY_COEFFICIENT_B = new CertificateRequestPath(
			"PUBLIC_KEY_COEFFICIENT_B", "83", 0, PUBLIC_KEY);
	public static final CertificateRequestPath PUBLIC_KEY_BASE_POINT_G = new CertificateRequestPath(
			"PUBLIC_KEY_BASE_POINT_G", "84", 0, PUBLIC_KEY);
	public static final CertificateRequestPath PUBLIC_KEY_ORDER_OF_BASE_POINT_R = new CertificateRequestPath(
			"PUBLIC_KEY_ORDER_OF_BASE_POINT_R", "85", 0, PUBLIC_KEY);
	public static final CertificateRequestPath PUBLIC_KEY_PUBLIC_POINT_Y = new CertificateRequestPath(
			"PUBLIC_KEY_PUBLIC_POINT_Y", "86", 0, PUBLIC_KEY);
	public static final CertificateRequestPath PUBLIC_KEY_CO_FACTOR_F = new CertificateRequestPath(
			"PUBLIC_KEY_CO_FACTOR_F", "87", 0, PUBLIC_KEY);

	// certificate-child
	public static final CertificateRequestPath SIGNATURE = new CertificateRequestPath(
			"SIGNATURE", "5f37", 0, CV_CERTIFICATE);
	
	// body-childs-extensions path
	public static final CertificateRequestPath CERTIFICATE_EXTENSIONS = new CertificateRequestPath(
			"BODY_CERTIFICATE_EXTENSIONS", "65", 0, CV_CERTIFICATE_BODY);
	
	// extensions-discretionary-data 1
	public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_FIRST = new CertificateRequestPath(
			"EXTENSIONS_DISCRETIONARY_DATA_FIRST", "73", 0, CERTIFICATE_EXTENSIONS);
	public static final CertificateRequestPath DISCRETIONARY_DATA_FIRST_OID = new CertificateRequestPath(
			"DISCRETIONARY_DATA_FIRST_OID", (byte) 6, 0, EXTENSIONS_DISCRETIONARY_DATA_FIRST, OID.class);
	public static final CertificateRequestPath DISCRETIONARY_DATA_FIRST_HASH = new CertificateRequestPath(
			"DISCRETIONARY_DATA_FIRST_HASH", "80", 0, EXTENSIONS_DISCRETIONARY_DATA_FIRST);
	public static final CertificateRequestPath DISCRETIONARY_DATA_FIRST_HASH2 = new CertificateRequestPath(
			"DISCRETIONARY_DATA_FIRST_HASH2", "81", 0, EXTENSIONS_DISCRETIONARY_DATA_FIRST);
	
	// extensions-discretionary-data 2
	public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_SECOND = new CertificateRequestPath(
			"EXTENSIONS_DISCRETIONARY_DATA_SECOND", "73", 1, CERTIFICATE_EXTENSIONS);
	public static final CertificateRequestPath DISCRETIONARY_DATA_SECOND_OID = new CertificateRequestPath(
			"DISCRETIONARY_DATA_SECOND_OID", (byte) 6, 0, EXTENSIONS_DISCRETIONARY_DATA_SECOND, OID.class);
	public static final CertificateRequestPath DISCRETIONARY_DATA_SECOND_HASH = new CertificateRequestPath(
			"DISCRETIONARY_DATA_SECOND_HASH", "80", 0, EXTENSIONS_DISCRETIONARY_DATA_SECOND);
	public static final CertificateRequestPath DISCRETIONARY_DATA_SECOND_HASH2 = new CertificateRequestPath(
			"DISCRETIONARY_DATA_SECOND_HASH2", "81", 0, EXTENSIONS_DISCRETIONARY_DATA_SECOND);

	/**
	 * These reuse tags 42 and 5f37 from the inner body and certificate. The root parent is what
	 * separates them from CA_REFERENCE and SIGNATURE.
	 */
	public static final CertificateRequestPath OUTER_CA_REFERENCE = new CertificateRequestPath(
			"OUTER_CA_REFERENCE", "42", 0, AUTHENTICATION);
	public static final CertificateRequestPath OUTER_SIGNATURE = new CertificateRequestPath(
			"OUTER_SIGNATURE", "5f37", 0, AUTHENTICATION);

	public static final String OID_TERMINAL_SECTOR = "0.4.0.127.0.7.3.1.3.2";
	public static final String OID_CERTIFICATE_DESCRIPTION = "0.4.0.127.0.7.3.1.3.1";
	
	/**
	 * The filters must be initialised before the filter-based paths below. Static fields are
	 * initialised in textual order, so moving these further down would leave those paths with null
	 * filters.
	 */
	public static final Filter<ASN1> TERMINAL_SECTOR_FILTER = new FindElementByOIDChildFilter(OID_TERMINAL_SECTOR);
	public static final Filter<ASN1> CERTIFICATE_DESCRIPTION_FILTER = new FindElementByOIDChildFilter(OID_CERTIFICATE_DESCRIPTION);
	
	// terminal sector childs
		public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR = new CertificateRequestPath(
				"EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR", "73", TERMINAL_SECTOR_FILTER, CERTIFICATE_EXTENSIONS);
		public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR_FIRST_HASH = new CertificateRequestPath(
				"EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR_FIRST_HASH", "80", 0, EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR);
		public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR_SECOND_HASH = new CertificateRequestPath(
				"EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR_SECOND_HASH", "81", 0, EXTENSIONS_DISCRETIONARY_DATA_TERMINAL_SECTOR);
		
	// certificate description childs
		public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_CERTIFICATE_DESCRIPTION = new CertificateRequestPath(
				"EXTENSIONS_DISCRETIONARY_DATA_CERTIFICATE_DESCRIPTIONS", "73", CERTIFICATE_DESCRIPTION_FILTER, CERTIFICATE_EXTENSIONS);
		public static final CertificateRequestPath EXTENSIONS_DISCRETIONARY_DATA_CERTIFICATE_DESCRIPTION_HASH = new CertificateRequestPath(
				"EXTENSIONS_DISCRETIONARY_DATA_CERTIFICATE_DESCRIPTION_HASH", "80", 0, EXTENSIONS_DISCRETIONARY_DATA_CERTIFICATE_DESCRIPTION);
	
		
	/**
	 * The filter-based constructor is private, so only the constants in this class can select
	 * elements by filter.
	 */
	private CertificateRequestPath(String name, String tagByteString,
			Filter<ASN1> filter, CertificateRequestPath parent) {
		super(name, tagByteString, filter, parent);
	}
}
