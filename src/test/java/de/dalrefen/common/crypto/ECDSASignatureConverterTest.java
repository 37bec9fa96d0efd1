/*
 * Checks conversion of ECDSA signatures between the DER SEQUENCE of two INTEGERs (X9.62) and the
 * plain form, where r and s each have a fixed width. This is tested for single signatures and
 * inside a CMS SignedData. Plain signatures are verified with the JDK's P1363-format verifier. The
 * CMS case checks that the rewritten signer info keeps its unsigned attributes.
 */
package de.dalrefen.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import de.dalrefen.common.HexUtil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class ECDSASignatureConverterTest
{
	@Test
	void derAndPlainSignaturesConvertBothWays() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = kpg.generateKeyPair();
		byte[] data = "data".getBytes("UTF-8");
		// ECDSA is randomized, so each pass gives new r and s. DER writes them at varying lengths,
		// adding a leading zero byte when the top bit is set, and several passes cover more of
		// these cases.
		for (int i = 0; i < 8; i++)
		{
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(kp.getPrivate());
			s.update(data);
			byte[] der = s.sign();
			// With the key of a 256-bit curve, r and s fill 32 bytes each, 64 in all.
			byte[] plain = ECDSASignatureConverter.toPlain(der, (ECPublicKey) kp.getPublic());
			assertEquals(64, plain.length);
			// Converting back must restore the exact DER bytes, including the minimal INTEGER
			// encoding.
			assertArrayEquals(der, ECDSASignatureConverter.toX9_62(plain));
			Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
			v.initVerify(kp.getPublic());
			v.update(data);
			assertTrue(v.verify(plain));
		}
	}

	@Test
	void wrongStructuresAreRejected()
	{
		// Only r is present, so the SEQUENCE has no s.
		assertThrows(IllegalArgumentException.class, () -> ECDSASignatureConverter.toPlain(HexUtil.parse("3003020101"), 32));
		// The second element is an OCTET STRING, not an INTEGER.
		assertThrows(IllegalArgumentException.class, () -> ECDSASignatureConverter.toPlain(HexUtil.parse("3006020101040101"), 32));
		// r needs two bytes, so it does not fit a length of one
		assertThrows(IllegalArgumentException.class, () -> ECDSASignatureConverter.toPlain(HexUtil.parse("300702020101020101"), 1));
	}

	@Test
	void cmsSignatureIsConvertedInPlaceKeepingUnsignedAttributes() throws Exception
	{
		BouncyCastleProvider bc = new BouncyCastleProvider();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=signer");
		// A self-signed certificate valid for one day (86400000 ms) from now.
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(kp.getPrivate()));
		Attribute unsigned = new Attribute(new ASN1ObjectIdentifier("1.2.3.4"), new DERSet(new DERUTF8String("note")));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(bc).build())
				.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(unsigned)))
				.build(new JcaContentSignerBuilder("SHA256withPLAIN-ECDSA").setProvider(bc).build(kp.getPrivate()), cert));
		gen.addCertificate(cert);
		byte[] cms = gen.generate(new CMSProcessableByteArray("data".getBytes("UTF-8")), true).getEncoded();
		// The plain signature is read from the original CMS for comparison.
		byte[] plain = new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next().getSignature();

		SignerInformation converted = new CMSSignedData(ECDSASignatureConverter.cmsPlainToX9_62(cms))
				.getSignerInfos().getSigners().iterator().next();
		// The converted signer must hold the DER form of that same plain signature.
		assertArrayEquals(ECDSASignatureConverter.toX9_62(plain), converted.getSignature());
		assertNotNull(converted.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.2.3.4")));
	}
}
