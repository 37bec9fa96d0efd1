package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.DigestUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

/**
 * Certificate description (BSI TR-03110): SEQUENCE { descriptionType OID, [1] issuerName
 * UTF8String, [2] issuerURL PrintableString OPTIONAL, [3] subjectName UTF8String, [4] subjectURL
 * PrintableString OPTIONAL, [5] termsOfUsage, [6] redirectURL PrintableString OPTIONAL,
 * [7] commCertificates SET OF OCTET STRING OPTIONAL }.
 */
public class CertificateDescription extends ASN1 {

	public CertificateDescription(final byte[] encoded) throws IOException {
		super(encoded);
	}

	public CertificateDescription(final InputStream in) throws IOException {
		super(in, false);
	}

	/**
	 * Builds a description. The communication certificates are stored as hashes, made with the
	 * hash of the root CV certificate's key (SHA-256 without root certificate).
	 *
	 * @param termsOfUsageType path naming the form of the terms of usage, e.g.
	 *            {@link CertificateDescriptionPath#TERMS_OF_USAGE_PLAIN_TEXT}
	 */
	public CertificateDescription(final String descriptionType, final String issuerName, final String issuerURL,
			final String subjectName, final String subjectURL, final CertificateDescriptionPath termsOfUsageType,
			final byte[] termsOfUsage, final String redirectURL, final List<byte[]> commCertificates,
			final byte[] rootCVC) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		super((byte) 0x30, encode(descriptionType, issuerName, issuerURL, subjectName, subjectURL, termsOfUsageType,
				termsOfUsage, redirectURL, commCertificates, rootCVC));
	}

	private static byte[] tagged(final int tag, final byte innerTag, final byte[] value) {
		return new ASN1((byte) tag, new ASN1(innerTag, value).getEncoded()).getEncoded();
	}

	private static byte[] encode(final String descriptionType, final String issuerName, final String issuerURL,
			final String subjectName, final String subjectURL, final CertificateDescriptionPath termsOfUsageType,
			final byte[] termsOfUsage, final String redirectURL, final List<byte[]> commCertificates,
			final byte[] rootCVC) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new OID(descriptionType).getEncoded());
		out.write(tagged(0xA1, (byte) 0x0C, issuerName.getBytes(StandardCharsets.UTF_8)));
		if (issuerURL != null) {
			out.write(tagged(0xA2, (byte) 0x13, issuerURL.getBytes(StandardCharsets.US_ASCII)));
		}
		out.write(tagged(0xA3, (byte) 0x0C, subjectName.getBytes(StandardCharsets.UTF_8)));
		if (subjectURL != null) {
			out.write(tagged(0xA4, (byte) 0x13, subjectURL.getBytes(StandardCharsets.US_ASCII)));
		}
		out.write(tagged(0xA5, termsOfUsageType.getTagBytes()[0], termsOfUsage));
		if (redirectURL != null) {
			out.write(tagged(0xA6, (byte) 0x13, redirectURL.getBytes(StandardCharsets.US_ASCII)));
		}
		if (commCertificates != null) {
			final MessageDigest md = rootCVC != null
					? DigestUtil.getDigestByOID((OID) new ECCVCertificate(rootCVC).getChildElementByPath(ECCVCPath.PUBLIC_KEY_OID))
					: MessageDigest.getInstance("SHA-256");
			byte[] hashes = new byte[0];
			for (final byte[] cert : commCertificates) {
				hashes = ByteUtil.combine(hashes, new ASN1((byte) 0x04, md.digest(cert)).getEncoded());
			}
			out.write(tagged(0xA7, (byte) 0x31, hashes));
		}
		return out.toByteArray();
	}

	/**
	 * The part the path leads to, null if it is absent.
	 */
	public ASN1 getCertificateDescriptionPart(final CertificateDescriptionPath path) throws IOException {
		return getChildElementByPath(path);
	}
}
