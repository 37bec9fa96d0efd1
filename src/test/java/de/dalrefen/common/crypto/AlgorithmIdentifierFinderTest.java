/*
 * Checks the identifiers returned by the signature and digest finders. RSA signatures and SHA-256
 * carry an explicit NULL parameter, while ECDSA and Ed25519 carry none.
 */
package de.dalrefen.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class AlgorithmIdentifierFinderTest
{
	@Test
	void signatureAndDigestIdentifiersCarryExplicitNullParameters()
	{
		AlgorithmIdentifier sig = new GovDefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		assertEquals("1.2.840.113549.1.1.11", sig.getAlgorithm().getId());
		assertEquals(DERNull.INSTANCE, sig.getParameters());

		// The digest is found from the signature identifier: SHA-256 for SHA256withRSA.
		AlgorithmIdentifier digest = new GovDefaultDigestAlgorithmIdentifierFinder().find(sig);
		assertEquals("2.16.840.1.101.3.4.2.1", digest.getAlgorithm().getId());
		assertEquals(DERNull.INSTANCE, digest.getParameters());
	}

	@Test
	void ellipticAndEdwardsCurveSignatureIdentifiersHaveNoParameters()
	{
		GovDefaultSignatureAlgorithmIdentifierFinder finder = new GovDefaultSignatureAlgorithmIdentifierFinder();
		// null here means the parameters field is absent, which is not the same as DERNull.
		assertNull(finder.find("SHA256withECDSA").getParameters());
		assertNull(finder.find("Ed25519").getParameters());
	}
}
