/*
 * Checks that the helper builds an RSASSA-PSS identifier whose parameters name SHA-256 as both the
 * hash and the MGF1 hash, with a 32-byte salt. It also checks that AlgorithmType maps names to
 * types, in one case depending on a context.
 */
package de.dalrefen.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlgorithmIdentifierHelperTest
{
	@BeforeAll
	static void provider()
	{
		// The BouncyCastle provider is added only if none named BC is installed yet.
		if (Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	@Test
	void pssIdentifierCarriesHashMgfAndSalt() throws Exception
	{
		AlgorithmIdentifier ai = AlgorithmIdentifierHelper.createRSAPSSByHashAlgorithm("SHA256");
		assertTrue(AlgorithmIdentifierHelper.isPSSAlgorithmIdentifier(ai));
		RSASSAPSSparams p = AlgorithmIdentifierHelper.getPSSParams(ai);
		assertEquals(NISTObjectIdentifiers.id_sha256, p.getHashAlgorithm().getAlgorithm());
		assertEquals(PKCSObjectIdentifiers.id_mgf1, p.getMaskGenAlgorithm().getAlgorithm());
		assertEquals(NISTObjectIdentifiers.id_sha256, AlgorithmIdentifier.getInstance(p.getMaskGenAlgorithm().getParameters()).getAlgorithm());
		// The salt length equals the 32-byte SHA-256 output.
		assertEquals(32, p.getSaltLength().intValue());
		assertEquals(AlgorithmType.SHA256, AlgorithmType.getType("SHA-256"));
		// In the ciphering context the name MGF1 resolves to MGF1OAEP.
		assertEquals(AlgorithmType.MGF1OAEP, AlgorithmType.getType("MGF1", AlgorithmType.Context.CIPHERING));
	}
}
