/*
 * Checks card-verifiable certificate pieces: a certificate holder authorization template, built
 * from an OID and a rights matrix or decoded from bytes, and element lookup in an EC CV
 * certificate through ECCVCPath. It also checks an encode/decode round trip of a certificate
 * description. Which role and rights a template reports depends on the terminal type OID inside
 * it.
 */
package de.dalrefen.common.asn1.cvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CvcTest
{
	@Test
	void chatRoleAndRightsComeFromTheMatrixBits() throws IOException
	{
		// signature terminal, QES right only
		CertificateHolderAuthorizationTemplate st = CertificateHolderAuthorizationTemplate.createFromOIDAndChatMatrix(
				SignatureTerminals.OID_SIGNATURE_TERMINALS, new byte[] { 0x02 });
		// Length 0x0E is 11 bytes for the OID element plus 3 for the one-byte matrix under tag 53.
		assertEquals("7F4C0E060904007F0007030102035301 02".replace(" ", ""), HexUtil.hexify(st.getEncoded()));
		// With the matrix 0x02 only the qualified signature right is set; the plain electronic
		// signature right stays false.
		assertTrue(st.getAccessRoleAndRights().isRole(SignatureTerminals.AccessRoleEnum.SIGNATURE_TERMINAL));
		assertTrue(st.getAccessRoleAndRights().existsRight(SignatureTerminals.AccessRightEnum.ESIGN_GENERATE_QUALIFIED_ELECTRONIC_SIGNATURE));
		assertFalse(st.getAccessRoleAndRights().existsRight(SignatureTerminals.AccessRightEnum.ESIGN_GENERATE_ELECTRONIC_SIGNATURE));
		// an authentication terminal matrix: role bits are not a signature terminal's, PIN management is bit 5
		CertificateHolderAuthorizationTemplate at = new CertificateHolderAuthorizationTemplate();
		// Length 0x12 is the 11-byte OID element plus 53 05 and a five-byte matrix whose last
		// byte, 0x20, holds the PIN management bit.
		at.decode(HexUtil.parse("7F4C12060904007F00070301020253050000000020"));
		assertFalse(at.getAccessRoleAndRights().isRole(SignatureTerminals.AccessRoleEnum.SIGNATURE_TERMINAL));
		assertTrue(at.getAccessRoleAndRights().existsRight(AuthenticationTerminals.AccessRightEnum.PIN_MANAGEMENT));
		assertFalse(at.getAccessRoleAndRights().existsRight(SignatureTerminals.AccessRightEnum.ESIGN_GENERATE_QUALIFIED_ELECTRONIC_SIGNATURE));
		assertThrows(IllegalArgumentException.class, () -> new CertificateHolderAuthorizationTemplate().decode(HexUtil.parse("7F4C03530101")));
	}

	@Test
	void cvCertificatePartsAndCertificateDescription() throws Exception
	{
		// Body length 0x22 = 34: 4 bytes for 5F29, 6 for the CA reference, 15 for the public key
		// OID and 9 for the holder reference. The outer 0x28 = 40 adds the 3-byte body header and
		// an empty signature, 5F37 00.
		String body = "7F4E" + "22" + "5F290100" + "420444454341" + "7F490C" + "060A04007F00070202020203" + "5F2006444554455354";
		ECCVCertificate cvc = new ECCVCertificate(HexUtil.parse("7F21" + "28" + body + "5F3700"));
		assertEquals("DETEST", new String(cvc.getChildElementByPath(ECCVCPath.HOLDER_REFERENCE).getValue(), StandardCharsets.US_ASCII));
		assertEquals("DECA", new String(cvc.getChildElementByPath(ECCVCPath.CA_REFERENCE).getValue(), StandardCharsets.US_ASCII));
		assertEquals(OIDConstants.OID_TA_ECDSA_SHA_256, (OID) cvc.getChildElementByPath(ECCVCPath.PUBLIC_KEY_OID));
		// The body alone, without the 7F21 wrapper, is not accepted as a certificate.
		assertThrows(IOException.class, () -> new ECCVCertificate(HexUtil.parse("7F4E00")));

		CertificateDescription cd = new CertificateDescription("0.4.0.127.0.7.3.1.3.1.1", "", null, "Subject", null,
				CertificateDescriptionPath.TERMS_OF_USAGE_PLAIN_TEXT, "Terms".getBytes(StandardCharsets.UTF_8), null, null, null);
		CertificateDescription read = new CertificateDescription(cd.getEncoded());
		assertEquals("Terms", new String(read.getCertificateDescriptionPart(CertificateDescriptionPath.TERMS_OF_USAGE_PLAIN_TEXT).getValue(), StandardCharsets.UTF_8));
	}
}
