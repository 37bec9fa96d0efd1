/*
 * Reads DER produced by BouncyCastle with the project's own ASN.1 classes, and looks up digest and
 * signature algorithms by their JCA names. The parsers take their input through Run.create over a
 * BSource. SignatureTimeStampToken is the exception and takes the BSource itself.
 */
package de.dalrefen.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.cms.ContentType;
import de.dalrefen.ci.asn1.tsp.ContentInfo;
import de.dalrefen.ci.asn1.tsp.SignatureTimeStampToken;
import de.dalrefen.ci.asn1.x509.IssuerSerial;

import java.math.BigInteger;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.Test;

class CiAndAlgorithmServiceTest
{
	@Test
	void issuerSerialAndContentInfoAreRead() throws Exception
	{
		// The issuer is a GeneralNames holding one directory name, so getDisplayName is expected
		// to give back the X.500 string unchanged.
		byte[] is = new org.bouncycastle.asn1.x509.IssuerSerial(
				new GeneralNames(new GeneralName(new X500Name("CN=Test CA,O=Example,C=DE"))), BigInteger.valueOf(4711)).getEncoded();
		IssuerSerial issuerSerial = new IssuerSerial(Run.create(new BSource(is)));
		assertEquals("CN=Test CA,O=Example,C=DE", issuerSerial.getIssuer().getDisplayName());
		assertEquals(BigInteger.valueOf(4711), issuerSerial.getSerialnumber().getValue());

		// A one-byte octet string is enough content, since only the content type is checked.
		byte[] enveloped = new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.envelopedData, new DEROctetString(new byte[1])).getEncoded();
		assertEquals(ContentType.id_pkcs7_enveloped_data, new ContentInfo(Run.create(new BSource(enveloped))).getContentType());
		// Enveloped data is not a time-stamp token, so building one from it must fail with
		// ParseException. The same holds for three bytes that are not a SEQUENCE.
		assertThrows(ParseException.class, () -> new SignatureTimeStampToken(new BSource(enveloped)));
		assertThrows(ParseException.class, () -> new IssuerSerial(Run.create(new BSource(new byte[] { 1, 2, 3 }))));
	}

	@Test
	void algorithmsAreFoundByTheirJcaNames()
	{
		assertEquals(32, AlgorithmService.getDigestForJCAName("SHA-256").getDigestSize());
		assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", AlgorithmService.getDigestForJCAName("SHA-256").getURI());
		assertEquals("1.2.840.10045.4.3.2", AlgorithmService.getSignatureForName("SHA256withECDSA").getOID());
		// A name with no entry gives null rather than an exception.
		assertNull(AlgorithmService.getDigestForJCAName("MD4"));
	}
}
