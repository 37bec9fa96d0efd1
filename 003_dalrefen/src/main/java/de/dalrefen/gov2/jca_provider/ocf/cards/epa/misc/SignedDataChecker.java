package de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc;

/**
 * Only a boolean is returned, so callers learn nothing about why a check failed.
 */
public interface SignedDataChecker {

	/**
	 * Validates the given data byte array, which should contain the signedData in PKCS #7 format.
	 * 
	 * @param data signed data to check
	 * @return <code>true</code> if the signed data is valid
	 */
	public abstract boolean checkSignedData(byte[] data);

}
