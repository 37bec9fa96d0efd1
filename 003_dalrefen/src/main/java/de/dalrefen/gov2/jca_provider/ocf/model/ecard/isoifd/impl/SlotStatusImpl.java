/*
 * Holds the state of one slot: its index, whether a card is present, and the card's ATR or ATS
 * bytes. Public getters serve the SlotStatus interface, while package-private setters let classes
 * in this package update an existing instance.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotStatus;

public class SlotStatusImpl implements SlotStatus {
	/**
	 * These defaults are overwritten by the only constructor, so they appear only if a caller
	 * passes them in.
	 */
	private int index = -1;
	private boolean cardAvailable = false;
	private byte[] atrORats = null;

	void setAtrORats(byte[] atrORats) {
		this.atrORats = atrORats;
	}

	/**
	 * Constructor of <code>SlotStatusImpl</code> objects.
	 */
	public SlotStatusImpl(int index, boolean cardAvailable, byte[] atrORats) {
		this.index = index;
		this.cardAvailable = cardAvailable;
		this.atrORats = atrORats;
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotStatus#getIndex()
	 */
	@Override
	public final int getIndex() {
		return index;
	}

	final void setIndex(int index) {
		this.index = index;
	}

	final void setCardAvailable(boolean cardAvailable) {
		this.cardAvailable = cardAvailable;
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotStatus#isCardAvailable()
	 */
	@Override
	public final boolean isCardAvailable() {
		return cardAvailable;
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotStatus#getATRorATS()
	 */
	@Override
	public final byte[] getATRorATS() {
		// Returns the stored array itself, so element changes made by one caller are seen by every
		// later caller.
		return atrORats;
	}
}
