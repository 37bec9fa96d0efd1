package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BiometricInput;

/**
 * Default implementation of the BiometricInput interface
 * 
 * @see BiometricInput
 * 
 */
public class BiometricInputImpl extends AbstractInputUnit implements
	BiometricInput {

    /**
     * The constructor always overwrites this, so -1 remains only if passed in.
     */
    private int biometricSubtype = -1;

    /**
     * Constructor
     * 
     * @param index
     *                Index of this BioSensor
     * @param biometricSubtype
     *                sensor biometric subtype
     */
    public BiometricInputImpl(int index, int biometricSubtype) {
	// The index is stored and read by AbstractInputUnit.
	super(index);
	this.biometricSubtype = biometricSubtype;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BiometricInput#
     * getBiometricSubtype()
     */
    public int getBiometricSubtype() {
	return biometricSubtype;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BiometricInput#
     * setBiometricSubtype(int)
     */
    public void setBiometricSubtype(int biometricSubtype) {
	// Public and not final, unlike the package-private setters of the capability classes, so any
	// caller can change the subtype after construction.
	this.biometricSubtype = biometricSubtype;
    }
}
