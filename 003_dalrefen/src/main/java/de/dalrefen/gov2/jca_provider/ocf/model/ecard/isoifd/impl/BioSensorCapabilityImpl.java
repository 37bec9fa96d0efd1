package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BioSensorCapability;

/**
 * Default implementation of the BioSensorCapability interface
 * 
 * @see BioSensorCapability
 * 
 */
public class BioSensorCapabilityImpl extends AbstractCapability implements
	BioSensorCapability {

    /**
     * The constructor always sets this, so -1 remains only if a caller passes -1.
     */
    private int biometricType = -1;

    /**
     * Constructor
     * 
     * @param index
     *                Index of this BioSensor
     * @param biometricType
     *                sensor biometricType
     */
    public BioSensorCapabilityImpl(int index, int biometricType) {
	// The index is stored by AbstractCapability and read through its final getIndex.
	super(index);
	this.biometricType = biometricType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BioSensorCapability
     * #getBiometricType()
     */
    public final int getBiometricType() {
	return this.biometricType;
    }

    /**
     * Package-private, so only this package can change the type after construction.
     * getBiometricType is final.
     */
    final void setBiometricType(int biometricType) {
	this.biometricType = biometricType;
    }
}
