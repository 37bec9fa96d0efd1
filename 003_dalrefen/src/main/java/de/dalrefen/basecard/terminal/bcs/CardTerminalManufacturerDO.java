package de.dalrefen.basecard.terminal.bcs;

import de.dalrefen.common.HexUtil;

/**
 * Card terminal manufacturer DO (46) of a CT-BCS terminal: manufacturer (CTM: country code and
 * manufacturer acronym), terminal type (CTT), software version (CTSV), 5 characters each, then
 * discretionary data.
 */
public class CardTerminalManufacturerDO {

	private final String manufacturer;
	private final String terminalType;
	private final String softwareVersion;
	private final byte[] discretionaryData;

	public CardTerminalManufacturerDO(String manufacturer, String terminalType, String softwareVersion, byte[] discretionaryData) {
		this.manufacturer = manufacturer;
		this.terminalType = terminalType;
		this.softwareVersion = softwareVersion;
		this.discretionaryData = discretionaryData == null ? new byte[0] : discretionaryData.clone();
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public byte[] getDiscretionaryData() {
		return discretionaryData.clone();
	}

	@Override
	public String toString() {
		return manufacturer + " " + terminalType + " " + softwareVersion
				+ (discretionaryData.length > 0 ? " " + HexUtil.hexify(discretionaryData) : "");
	}
}
