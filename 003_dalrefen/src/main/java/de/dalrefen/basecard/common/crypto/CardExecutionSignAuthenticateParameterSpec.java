package de.dalrefen.basecard.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Card execution parameters of a signature or authentication.
 */
public class CardExecutionSignAuthenticateParameterSpec extends CardExecutionParameterSpec {

	private final Boolean digestInfoUsed;

	public CardExecutionSignAuthenticateParameterSpec(String algorithmName, AlgorithmIdentifier algorithmIdentifier, Boolean digestInfoUsed, byte[] algorithmID) {
		this(algorithmName, algorithmIdentifier, null, digestInfoUsed, algorithmID);
	}

	public CardExecutionSignAuthenticateParameterSpec(String algorithmName, AlgorithmIdentifier algorithmIdentifier, String uri, Boolean digestInfoUsed, byte[] algorithmID) {
		super(algorithmName, algorithmIdentifier, uri, algorithmID);
		this.digestInfoUsed = digestInfoUsed;
	}

	/**
	 * @return whether the card expects a DigestInfo, or null if not known
	 */
	public Boolean isDigestInfoUsed() {
		return digestInfoUsed;
	}
}
