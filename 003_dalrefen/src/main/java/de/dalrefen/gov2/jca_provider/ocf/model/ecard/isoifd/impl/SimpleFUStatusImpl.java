package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SimpleFUStatus;

/**
 * Index and availability of one unit. The setters are package-private, so only this package can
 * change them after construction.
 */
public class SimpleFUStatusImpl implements SimpleFUStatus {
	
	/** index of this unit
	 */
	private int index = -1;
	
	/** status of this units, true if units is available
	 */
	private boolean available = false;

	/**
	 * creates the availability status of a unit
	 * @param _index of this unit
	 * @param _available of this unit
	 */
	public SimpleFUStatusImpl(int _index, boolean _available) {
		// The constructor always overwrites the defaults of -1 and false.
		this.index = _index;
		this.available = _available;
	}

	@Override
	public final int getIndex() {
		return this.index;
	}
	
	final void setIndex(int index) {
		this.index = index;
	}

	final void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public final boolean isAvailable() {
		return available;
	}
}
