/*
 * Slot capability listing its supported protocols as strings, beside the inherited index.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

import java.util.List;

public interface SlotCapability extends Capability {
	public List<String> getProtocolList();
}
