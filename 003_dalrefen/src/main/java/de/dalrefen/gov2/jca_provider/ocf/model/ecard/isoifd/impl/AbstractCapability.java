package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.Capability;

/**
 * Abstract implementation of Capability
 * 
 */
public class AbstractCapability implements Capability {

    /**
     * Starts at -1, but the only constructor always overwrites it, so -1 is seen only if a caller
     * passes it.
     */
    private int index = -1;

    /**
     * Constructor
     * 
     * @param index index of this Capability
     */
    public AbstractCapability(int index) {
	this.index = index;
    }

    /**
     * Package-private, so only classes in this package can renumber a capability. getIndex is
     * final, so subclasses cannot change what it reports.
     */
    final void setIndex(int index) {
	this.index = index;
    }

    /* (non-Javadoc)
     * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.Capability#getIndex()
     */
    public final int getIndex() {
	return index;
    }
}
