/*
 * Snapshot of one terminal: its name, connection and antenna states as nullable Booleans, and a
 * status list per unit kind. IFDTerminal.getStatus returns a list of these.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

import java.util.List;

public interface IFDStatus {
	public String getIFDName();
	public Boolean isConnected();
	public Boolean isActiveAntenna();
	public List<SlotStatus> getSlotStatusList();
	public List<DisplayStatus> getDisplayStatusList();
	public List<KeyPadStatus> getKeyPadStatusList();
	public List<BioSensorStatus> getBioSensorStatusList();
}
