package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadCapability;

/**
 * Default implementation of the KeyPadCapability interface
 * 
 * @see KeyPadCapability
 * 
 */
public class KeyPadCapabilityImpl extends AbstractCapability implements
	KeyPadCapability {

    /**
     * Always set by the constructor. -1 remains only if passed in.
     */
    private int keys = -1;

    /**
     * Constructor
     * 
     * @param index
     *                Index of this KeyPad
     * @param keys
     *                number of available keys
     */
    public KeyPadCapabilityImpl(int index, int keys) {
	// The index is stored by AbstractCapability.
	super(index);
	this.keys = keys;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadCapability#
     * getKeys()
     */
    public final int getKeys() {
	return keys;
    }

    /**
     * Package-private, so only this package can change the key count. getKeys is final.
     */
    final void setKeys(int keys) {
	this.keys = keys;
    }
}
