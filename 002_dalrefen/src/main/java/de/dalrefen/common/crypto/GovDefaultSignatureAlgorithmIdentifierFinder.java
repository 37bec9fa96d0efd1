package de.dalrefen.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class GovDefaultSignatureAlgorithmIdentifierFinder  {
    private final DefaultSignatureAlgorithmIdentifierFinder bcFinder;

    public GovDefaultSignatureAlgorithmIdentifierFinder() {
        bcFinder = new DefaultSignatureAlgorithmIdentifierFinder();
    }

    public AlgorithmIdentifier find(String sigAlgName) {
        final AlgorithmIdentifier ai = bcFinder.find(sigAlgName);
        // Bouncy Castle resolves the name; its result always passes through the digest finder's
        // fixMissingParameters before callers see it.
        return GovDefaultDigestAlgorithmIdentifierFinder.fixMissingParameters(ai);
    }

}
