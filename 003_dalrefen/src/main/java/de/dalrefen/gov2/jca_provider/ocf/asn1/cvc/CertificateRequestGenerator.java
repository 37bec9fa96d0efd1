/*
 * Builds an encoded CV certificate request and returns it together with the new private key and
 * the description. generateRequest first derives the holder and CA references and has
 * CVCKeyPairBuilder create the key. It then assembles the tagged body and gets the inner signature
 * from the HSM service under the holder reference. For a renewal it adds an outer signature made
 * with the old key. The HSM signature call depends on the key pair already existing under that
 * same holder reference.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.asn1.cvc.ECCVCPath;
import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.AdditionalDataType;
import de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestInputType;
import de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestOutputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.hsm.HSMServiceFactory;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.JCEECPublicKey;

/**
 * Makes a CV certificate request (authentication '67' around the CV certificate '7F21') from the
 * input of {@link CertificateRequestDialog}: a new EC key pair on the curve of the root
 * certificate ({@link CVCKeyPairBuilder}, kept in the HSM under the holder reference), the body
 * with profile identifier, CA reference, public key with domain parameters, holder reference and,
 * with a certificate description, its hash as extension; the inner signature by the new key and,
 * for a renewal (old certificate and old private key given), the outer CA reference and signature
 * by the old key.
 */
public final class CertificateRequestGenerator
{
	private CertificateRequestGenerator()
	{
	}

	public static CertificateRequestOutputType generateRequest(CertificateRequestInputType crit) throws Exception
	{
		// Fails before any parsing when the input or its root certificate is missing; the root
		// supplies the curve, the algorithm OID and the default CA reference.
		if (crit == null || crit.getRootCVC() == null)
		{
			throw new IllegalArgumentException("root certificate required");
		}
		final ECCVCertificate root = new ECCVCertificate(crit.getRootCVC());
		final ECCVCertificate old = crit.getOldCVC() != null ? new ECCVCertificate(crit.getOldCVC()) : null;
		final AdditionalDataType additional = crit.getAdditionalData();

		// An explicit CHR wins; otherwise the old certificate's reference is counted up, and with
		// neither present nextHolderReference throws.
		final String chr = additional != null && additional.getChr() != null ? additional.getChr() : nextHolderReference(old);
		// Without an explicit CAR, the request names the root's holder reference, read as
		// US-ASCII.
		final String car = additional != null && additional.getCar() != null ? additional.getCar()
				: new String(root.getChildElementByPath(ECCVCPath.HOLDER_REFERENCE).getValue(), StandardCharsets.US_ASCII);
		// The root's public key OID is reused for the new key's encoding, the inner signature and
		// the description hash; the cast assumes that element is an OID.
		final OID oid = (OID) root.getChildElementByPath(ECCVCPath.PUBLIC_KEY_OID);

		final KeyPair keyPair = CVCKeyPairBuilder.generateKeyPair(root, chr, false);
		// Re-decodes the public key through the BC KeyFactory, so the key handed to JCEECPublicKey
		// comes from the BC provider whatever class the builder returned.
		final ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC", "BC")
				.generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));

		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body elements follow in a fixed order: profile identifier with value 0, CA
		// reference, public key, holder reference, then the optional extension.
		body.writeBytes(new ASN1(0x5F29, new byte[] { 0x00 }).getEncoded());
		body.writeBytes(new ASN1(0x42, car.getBytes(StandardCharsets.US_ASCII)).getEncoded());
		body.writeBytes(EPAUtil.convertPublicKey(new JCEECPublicKey(publicKey), oid.getValue()).getEncoded());
		body.writeBytes(new ASN1(0x5F20, chr.getBytes(StandardCharsets.US_ASCII)).getEncoded());
		// The extension is added only when a description is given: its OID and the description
		// hash under tag 0x80, wrapped in 0x73 and then 0x65. For example, a SHA-256 root OID
		// gives a 32-byte hash.
		if (crit.getCertificateDescription() != null)
		{
			final ByteArrayOutputStream description = new ByteArrayOutputStream();
			description.writeBytes(new OID(CertificateRequestPath.OID_CERTIFICATE_DESCRIPTION).getEncoded());
			description.writeBytes(new ASN1(0x80, MessageDigest.getInstance(digestOf(oid)).digest(crit.getCertificateDescription())).getEncoded());
			body.writeBytes(new ASN1(0x65, new ASN1(0x73, description.toByteArray()).getEncoded()).getEncoded());
		}
		// The body is encoded once, and those same bytes are both signed and embedded, so the
		// signature matches what is sent.
		final byte[] bodyEncoded = new ASN1(0x7F4E, body.toByteArray()).getEncoded();

		final HSMService hsm = ServiceRegistry.Util.getServiceRegistry().getService(HSMServiceFactory.class).getHSMService();
		final ByteArrayOutputStream cvc = new ByteArrayOutputStream();
		cvc.writeBytes(bodyEncoded);
		// The HSM signs with the key stored under chr, so this step depends on the key pair
		// generated above for the same chr.
		cvc.writeBytes(new ASN1(0x5F37, hsm.sign(chr, oid, bodyEncoded)).getEncoded());
		final byte[] cvcEncoded = new ASN1(0x7F21, cvc.toByteArray()).getEncoded();

		final ByteArrayOutputStream authentication = new ByteArrayOutputStream();
		authentication.writeBytes(cvcEncoded);
		// The outer signature needs both the old certificate and the old private key; an old
		// certificate alone only feeds the holder reference numbering.
		if (old != null && crit.getOldPrivateKey() != null)
		{
			final byte[] outerCar = old.getChildElementByPath(ECCVCPath.HOLDER_REFERENCE).getValue();
			final OID oldOid = (OID) old.getChildElementByPath(ECCVCPath.PUBLIC_KEY_OID);
			// The signed data is the encoded inner certificate followed by the outer CA reference,
			// the same bytes that are appended to the request below.
			final ByteArrayOutputStream signed = new ByteArrayOutputStream();
			signed.writeBytes(cvcEncoded);
			signed.writeBytes(new ASN1(0x42, outerCar).getEncoded());
			final PrivateKey oldKey = KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(crit.getOldPrivateKey()));
			// The algorithm name comes from the old certificate's OID; for example, SHA-256
			// becomes SHA256withPLAIN-ECDSA, which is ECDSA with the plain r-and-s signature
			// encoding.
			final Signature signature = Signature.getInstance(digestOf(oldOid).replace("-", "") + "withPLAIN-ECDSA", "BC");
			signature.initSign(oldKey);
			signature.update(signed.toByteArray());
			authentication.writeBytes(new ASN1(0x42, outerCar).getEncoded());
			authentication.writeBytes(new ASN1(0x5F37, signature.sign()).getEncoded());
		}

		final CertificateRequestOutputType crot = new CertificateRequestOutputType();
		crot.setRequest(new ASN1(0x67, authentication.toByteArray()).getEncoded());
		final PrivateKey privateKey = keyPair.getPrivate();
		// The private key is returned only in PKCS#8 encoding; a null key or any other format
		// leaves it null in the output.
		crot.setPrivateKey(privateKey != null && "PKCS#8".equals(privateKey.getFormat()) ? privateKey.getEncoded() : null);
		crot.setCertDescription(crit.getCertificateDescription());
		return crot;
	}

	/** The holder reference of the old certificate with its numeric sequence number (last 5 characters) counted up. */
	private static String nextHolderReference(ECCVCertificate old) throws Exception
	{
		// Reached only when no CHR was given; without an old certificate there is nothing to count
		// up.
		if (old == null)
		{
			throw new IllegalArgumentException("holder reference or old certificate required");
		}
		final String oldChr = new String(old.getChildElementByPath(ECCVCPath.HOLDER_REFERENCE).getValue(), StandardCharsets.US_ASCII);
		// The last five characters are the sequence number; a reference shorter than five
		// characters makes substring throw StringIndexOutOfBoundsException.
		final String sequence = oldChr.substring(oldChr.length() - 5);
		if (!sequence.chars().allMatch(Character::isDigit))
		{
			throw new IllegalArgumentException("holder reference required: sequence number of " + oldChr + " is not numeric");
		}
		// Adds one and keeps five digits with leading zeros: 00041 becomes 00042, and 99999 wraps
		// to 00000.
		return oldChr.substring(0, oldChr.length() - 5) + String.format("%05d", (Integer.parseInt(sequence) + 1) % 100000);
	}

	/**
	 * Maps the three supported TA ECDSA OIDs to their digest names; any other OID throws, which
	 * aborts the whole request.
	 */
	private static String digestOf(OID oid)
	{
		if (OIDConstants.OID_TA_ECDSA_SHA_1.equals(oid))
		{
			return "SHA-1";
		}
		if (OIDConstants.OID_TA_ECDSA_SHA_224.equals(oid))
		{
			return "SHA-224";
		}
		if (OIDConstants.OID_TA_ECDSA_SHA_256.equals(oid))
		{
			return "SHA-256";
		}
		throw new UnsupportedOperationException("other algorithms not supported at this time");
	}
}
