/*
 * Stand-in for the vendor Java API of the hardware security module (an outside library and device
 * that cannot be had here): written from the calls this project makes, with only the members it
 * uses. Keys are made and used in software (BouncyCastle) and kept in memory, or in a PKCS#12 file
 * when the system property eID.keyStore names one (password: eID.keyStorePassword).
 */
package eID;

/**
 * Mechanism of a signature. 0 is the default: PKCS#1 v1.5 for RSA (the hash algorithm follows from
 * the hash length), plain ECDSA (r || s) for EC.
 */
public class MechParams {

	private final int mech;

	public MechParams(int mech) {
		this.mech = mech;
	}

	int getMech() {
		return mech;
	}
}
