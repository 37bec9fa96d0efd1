/*
 * Life cycle events of a component, each paired with a fixed code string. getValue returns that
 * string, which is the constant's name with CO_ in front, for example CO_DEPLOYED for DEPLOYED.
 */
package de.dalrefen.gov2.server.constants.monitoring;

/**
 * Message codes of the component life cycle entries.
 */
public enum MonitorCodeForStateChange {
	DEPLOYED("CO_DEPLOYED"),
	UNDEPLOYED("CO_UNDEPLOYED"),
	WARMUP_START("CO_WARMUP_START"),
	WARMUP_END("CO_WARMUP_END"),
	STARTSERVER_START("CO_STARTSERVER_START"),
	STARTSERVER_END("CO_STARTSERVER_END"),
	SUSPEND_START("CO_SUSPEND_START"),
	SUSPEND_END("CO_SUSPEND_END"),
	STOPSERVER_START("CO_STOPSERVER_START"),
	STOPSERVER_END("CO_STOPSERVER_END");

	private final String value;

	MonitorCodeForStateChange(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
