/*
 * Holds one slot capability: an index kept by AbstractCapability and the list of protocol names
 * given at construction. The list reference is stored and returned without copying, and the
 * package-private setter can replace it.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotCapability;

import java.util.List;

public class SlotCapabilityImpl extends AbstractCapability implements SlotCapability {
	private List<String> protocolList = null;

	/**
	 * Constructor of <code>SlotCapabilityImpl</code> objects.
	 */
	public SlotCapabilityImpl(int index, List<String> protocolList) {
		super(index);
		this.protocolList = protocolList;
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotCapability#getProtocolList()
	 */
	@Override
	public final List<String> getProtocolList() {
		return protocolList;
	}

	final void setProtocolList(List<String> protocolList) {
		this.protocolList = protocolList;
	}
}
