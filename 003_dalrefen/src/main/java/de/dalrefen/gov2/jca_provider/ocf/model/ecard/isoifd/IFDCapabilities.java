/*
 * Describes what one terminal offers. It holds one list per functional-unit kind, each element
 * carrying its Capability index, plus two booleans for optical and acoustical signal units.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

import java.util.List;

public interface IFDCapabilities {

	public List<SlotCapability> getSlotCapabilityList();
	public List<DisplayCapability> getDisplayCapabilityList();
	public List<KeyPadCapability> getKeyPadCapabilityList();
	public List<BioSensorCapability> getBioSensorCapabilityList();

	public boolean isOpticalSignalUnitAvailable();
	public boolean isAcousticalSignalUnitAvailable();

}
