package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayStatus;

/**
 * Default implementation of the DisplayStatus interface
 * 
 * 
 */
public class DisplayStatusImpl extends SimpleFUStatusImpl implements
	DisplayStatus {

    /**
     * @param index
     *                index
     * @param available
     *                available
     */
    public DisplayStatusImpl(int index, boolean available) {
	// Index and availability are held by SimpleFUStatusImpl. This class only fixes the status
	// type.
	super(index, available);
    }

}
