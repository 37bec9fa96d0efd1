package de.dalrefen.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * This class delegates the lookup of signature algorithm identifiers to a wrapped
 * {@link DefaultSignatureAlgorithmIdentifierFinder} and adds explicit NULL
 * parameters where the result has none.
 */
public class GovDefaultSignatureAlgorithmIdentifierFinder
{
	private final DefaultSignatureAlgorithmIdentifierFinder bcFinder = new DefaultSignatureAlgorithmIdentifierFinder();

	public AlgorithmIdentifier find(String sigAlgName)
	{
		// The same NULL-parameter rule as for digest identifiers is applied to signature algorithm
		// identifiers.
		return GovDefaultDigestAlgorithmIdentifierFinder.fixMissingParameters(bcFinder.find(sigAlgName));
	}
}
