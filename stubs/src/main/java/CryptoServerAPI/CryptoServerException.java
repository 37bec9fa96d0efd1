/*
 * Stand-in for the vendor Java API of the hardware security module (an outside library and device
 * that cannot be had here): written from the calls this project makes, with only the members it
 * uses. Keys are made and used in software (BouncyCastle) and kept in memory, or in a PKCS#12 file
 * when the system property eID.keyStore names one (password: eID.keyStorePassword).
 */
package CryptoServerAPI;

/**
 * The (simulated) HSM refused or failed an operation.
 */
public class CryptoServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoServerException(String message) {
		super(message);
	}

	public CryptoServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
