package de.dalrefen.basecard.common.crypto;

import de.dalrefen.common.crypto.AlgorithmType;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter specification with the names, URIs and OIDs of its algorithm, digest and mask
 * generation function, and its Bouncy Castle ASN.1 form P.
 *
 * @param <P> the Bouncy Castle parameters
 */
public interface XParameterSpec<P> extends AlgorithmParameterSpec {

	public AlgorithmType getType();

	public String getName();

	public String getURI();

	public String getOID();

	public String getDigestAlgorithm();

	public AlgorithmType getDigestAlgorithmType();

	public String getDigestAlgorithmURI();

	public String getDigestAlgorithmOID();

	public String getMGFAlgorithm();

	public String getMGFAlgorithmURI();

	public String getMGFAlgorithmOID();

	public AlgorithmType getMGFType();

	public P getBouncyCastleParams();

	public byte[] getEncoded() throws IOException;
}
