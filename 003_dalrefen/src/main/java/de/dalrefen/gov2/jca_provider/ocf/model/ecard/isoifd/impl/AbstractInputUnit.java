package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.InputUnit;

/**
 * An input unit of a terminal (PIN pad, biometric sensor) with its index.
 */
public abstract class AbstractInputUnit implements InputUnit
{
	private int index;

	protected AbstractInputUnit(int index)
	{
		this.index = index;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}
}
