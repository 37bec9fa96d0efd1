package de.dalrefen.basecard.common.crypto;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Parameters that tell the card how to execute an algorithm: the JCA name, the algorithm
 * identifier, its URI and the card specific algorithm ID.
 */
public abstract class CardExecutionParameterSpec implements AlgorithmParameterSpec {

	private final String algorithmName;
	private final AlgorithmIdentifier algorithmIdentifier;
	private final String uri;
	private final byte[] algorithmID;

	protected CardExecutionParameterSpec(String algorithmName, AlgorithmIdentifier algorithmIdentifier, String uri, byte[] algorithmID) {
		if (algorithmName == null || algorithmName.isEmpty()) {
			throw new IllegalArgumentException("algorithm name not permitted as null or empty");
		}
		this.algorithmName = algorithmName;
		this.algorithmIdentifier = algorithmIdentifier;
		this.uri = uri;
		this.algorithmID = algorithmID == null ? null : algorithmID.clone();
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	public String getURI() {
		return uri;
	}

	/**
	 * @return the card specific algorithm ID or null
	 */
	public byte[] getAlgorithmID() {
		return algorithmID == null ? null : algorithmID.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + algorithmName + "]";
	}
}
