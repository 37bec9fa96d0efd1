package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BioSensorStatus;

/**
 * Default implementation of the BioSensorStatus interface
 * 
 * 
 */
public class BioSensorStatusImpl extends SimpleFUStatusImpl implements
	BioSensorStatus {

    /**
     * Constructor
     * 
     * @param index
     *                Index of this BioSensor
     * @param available
     *                Flag for availability of this FunctionUnit
     */
    public BioSensorStatusImpl(int index, boolean available) {
	// Index and availability live in SimpleFUStatusImpl. This class adds only its type, so callers
	// can tell sensor status from the other status kinds.
	super(index, available);
    }
}
