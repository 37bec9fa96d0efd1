package de.dalrefen.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * This class delegates the lookup of signature algorithm identifiers to a wrapped
 * {@link DefaultSignatureAlgorithmIdentifierFinder}. Its result is kept as it is: RSA identifiers
 * already carry NULL parameters there, while ECDSA, DSA and EdDSA identifiers must have none.
 */
public class GovDefaultSignatureAlgorithmIdentifierFinder
{
	private final DefaultSignatureAlgorithmIdentifierFinder bcFinder = new DefaultSignatureAlgorithmIdentifierFinder();

	public AlgorithmIdentifier find(String sigAlgName)
	{
		return bcFinder.find(sigAlgName);
	}
}
