/*
 * A Monitor whose isExceeded test uses only an upper bound.
 */
package de.dalrefen.gov2.server.monitoring;

import javax.management.NotificationListener;

/**
 * Watches a counter for exceeding a maximum.
 */
public class MaximumMonitor extends Monitor {

	private static final long serialVersionUID = 1L;

	private final int max;

	public MaximumMonitor(final MonitoringData parameter, final NotificationListener listener, final int max) {
		super(parameter, listener);
		this.max = max;
	}

	@Override
	public boolean isExceeded(final long value) {
		// The test is strictly greater, so a value of 100 with max 100 does not count as exceeded.
		return value > max;
	}
}
