package de.dalrefen.common.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * This class delegates the lookup of digest algorithm identifiers to a wrapped
 * {@link DefaultDigestAlgorithmIdentifierFinder} and adds explicit NULL
 * parameters where the result has none.
 */
public class GovDefaultDigestAlgorithmIdentifierFinder
{
	/**
	 * Every lookup goes through this finder; the results are only post-processed by
	 * fixMissingParameters.
	 */
	private final DefaultDigestAlgorithmIdentifierFinder bcFinder = new DefaultDigestAlgorithmIdentifierFinder();

	public AlgorithmIdentifier find(AlgorithmIdentifier sigAlgId)
	{
		return fixMissingParameters(bcFinder.find(sigAlgId));
	}

	public AlgorithmIdentifier find(ASN1ObjectIdentifier digAlgOid)
	{
		return fixMissingParameters(bcFinder.find(digAlgOid));
	}

	public AlgorithmIdentifier find(String digAlgName)
	{
		return fixMissingParameters(bcFinder.find(digAlgName));
	}

	/**
	 * The argument must be non-null. An identifier with parameters is returned unchanged;
	 * otherwise a new one with the same OID and explicit DER NULL parameters is returned.
	 */
	public static AlgorithmIdentifier fixMissingParameters(AlgorithmIdentifier algorithmIdentifier)
	{
		if (algorithmIdentifier.getParameters() == null)
		{
			algorithmIdentifier = new AlgorithmIdentifier(algorithmIdentifier.getAlgorithm(),
					DERNull.INSTANCE);
		}
		return algorithmIdentifier;
	}

}
