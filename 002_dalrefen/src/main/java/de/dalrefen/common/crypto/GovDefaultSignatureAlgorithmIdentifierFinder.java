package de.dalrefen.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class GovDefaultSignatureAlgorithmIdentifierFinder  {
    private final DefaultSignatureAlgorithmIdentifierFinder bcFinder;

    public GovDefaultSignatureAlgorithmIdentifierFinder() {
        bcFinder = new DefaultSignatureAlgorithmIdentifierFinder();
    }

    public AlgorithmIdentifier find(String sigAlgName) {
        // Bouncy Castle resolves the name and its result is kept: RSA identifiers already carry
        // NULL parameters, while ECDSA, DSA and EdDSA identifiers must have none.
        return bcFinder.find(sigAlgName);
    }

}
