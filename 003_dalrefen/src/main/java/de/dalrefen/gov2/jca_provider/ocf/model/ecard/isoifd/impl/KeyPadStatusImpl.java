package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadStatus;

/**
 * Default implementation of the KeyPadStatus interface
 * 
 * 
 */
public class KeyPadStatusImpl extends SimpleFUStatusImpl implements KeyPadStatus {

    /**
     * @param index index
     * @param available available
     */
    public KeyPadStatusImpl(int index, boolean available) {
	super(index, available);
    }
}
