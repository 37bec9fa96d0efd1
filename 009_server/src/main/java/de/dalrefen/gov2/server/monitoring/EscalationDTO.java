/*
 * Immutable pair of lower and upper thresholds for one counter, set once in the constructor and
 * read back only through getters.
 */
package de.dalrefen.gov2.server.monitoring;

import java.io.Serializable;

/**
 * Thresholds for one counter; a minimum of Integer.MIN_VALUE means no lower bound.
 */
public class EscalationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MonitoringData parameter;
	private final int min;
	private final int max;

	public EscalationDTO(final MonitoringData parameter, final int min, final int max) {
		this.parameter = parameter;
		this.min = min;
		this.max = max;
	}

	public MonitoringData getParmeterDto() {
		return parameter;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
