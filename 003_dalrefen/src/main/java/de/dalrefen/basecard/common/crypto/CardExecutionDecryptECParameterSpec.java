/*
 * Adds to the shared execution parameters the name of the key derivation function an EC decryption
 * uses; the checks and copies of the other values stay in CardExecutionParameterSpec.
 */
package de.dalrefen.basecard.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Card execution parameters of an EC decryption (key agreement with key derivation).
 */
public class CardExecutionDecryptECParameterSpec extends CardExecutionParameterSpec {

	private final String keyDerivationFunction;

	public CardExecutionDecryptECParameterSpec(String algorithmName, AlgorithmIdentifier algorithmIdentifier, String uri, String keyDerivationFunction, byte[] algorithmID) {
		super(algorithmName, algorithmIdentifier, uri, algorithmID);
		// Stored as given; null is accepted.
		this.keyDerivationFunction = keyDerivationFunction;
	}

	public String getKeyDerivationFunction() {
		return keyDerivationFunction;
	}
}
