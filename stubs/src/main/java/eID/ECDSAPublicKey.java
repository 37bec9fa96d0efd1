/*
 * Stand-in for the vendor Java API of the hardware security module (an outside library and device
 * that cannot be had here): written from the calls this project makes, with only the members it
 * uses. Keys are made and used in software (BouncyCastle) and kept in memory, or in a PKCS#12 file
 * when the system property eID.keyStore names one (password: eID.keyStorePassword).
 */
package eID;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * An EC public key as the HSM exports it.
 */
public class ECDSAPublicKey implements ECPublicKey {

	private static final long serialVersionUID = 1L;

	private final ECPublicKey key;

	ECDSAPublicKey(ECPublicKey key) {
		this.key = key;
	}

	@Override
	public ECPoint getW() {
		return key.getW();
	}

	@Override
	public ECParameterSpec getParams() {
		return key.getParams();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
