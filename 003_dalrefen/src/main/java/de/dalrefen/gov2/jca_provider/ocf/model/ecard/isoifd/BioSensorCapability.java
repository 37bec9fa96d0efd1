/*
 * Capability of a biometric sensor, adding an int biometric type to the inherited index.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface BioSensorCapability extends Capability {
	public int getBiometricType();
}
