package de.dalrefen.basecard.common.crypto;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

/**
 * MGF1 parameters, made from a digest name or from other MGF1 parameters.
 */
public class XMGF1ParameterSpec extends MGF1ParameterSpec {

	public XMGF1ParameterSpec(String digestAlgorithm) {
		super(digestAlgorithm);
	}

	/**
	 * @throws InvalidParameterSpecException if spec is no MGF1 parameter specification
	 */
	public XMGF1ParameterSpec(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		super(digestOf(spec));
	}

	private static String digestOf(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		if (spec instanceof MGF1ParameterSpec) {
			return ((MGF1ParameterSpec) spec).getDigestAlgorithm();
		}
		throw new InvalidParameterSpecException("MGF1 parameters expected, got " + spec);
	}
}
