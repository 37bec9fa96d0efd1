package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

/**
 * Template for possible biometric input
 */
public interface BiometricInput extends InputUnit {
	/**
	 * Writable, unlike the read-only biometric type of BioSensorCapability.
	 */
	public int getBiometricSubtype();
	public void setBiometricSubtype(int biometricSubtype);
}
