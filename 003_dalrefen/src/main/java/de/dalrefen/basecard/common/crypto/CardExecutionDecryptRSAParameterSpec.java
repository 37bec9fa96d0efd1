/*
 * Adds to the shared execution parameters the padding indicator bytes of an RSA decryption
 * cryptogram, kept as a private copy.
 */
package de.dalrefen.basecard.common.crypto;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Card execution parameters of an RSA decryption.
 */
public class CardExecutionDecryptRSAParameterSpec extends CardExecutionParameterSpec {

	private final byte[] paddingIndicator;

	public CardExecutionDecryptRSAParameterSpec(String algorithmName, AlgorithmIdentifier algorithmIdentifier, String uri, byte[] paddingIndicator) {
		// Without an algorithm ID, which the base class then holds as null.
		this(algorithmName, algorithmIdentifier, uri, paddingIndicator, null);
	}

	public CardExecutionDecryptRSAParameterSpec(String algorithmName, AlgorithmIdentifier algorithmIdentifier, String uri, byte[] paddingIndicator, byte[] algorithmID) {
		super(algorithmName, algorithmIdentifier, uri, algorithmID);
		// Cloned, so later changes to the caller's array do not alter this spec.
		this.paddingIndicator = paddingIndicator == null ? null : paddingIndicator.clone();
	}

	/**
	 * @return the padding indicator byte(s) of the cryptogram or null
	 */
	public byte[] getPaddingIndicator() {
		// A fresh copy on each call, so callers cannot change the stored bytes.
		return paddingIndicator == null ? null : paddingIndicator.clone();
	}
}
