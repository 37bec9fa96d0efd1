package de.dalrefen.gov2.server.monitoring;

import javax.management.NotificationListener;

/**
 * Watches a counter for leaving the range from min to max.
 */
public class MinMaxMonitor extends Monitor {

	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;

	public MinMaxMonitor(final MonitoringData parameter, final NotificationListener listener, final int min,
			final int max) {
		super(parameter, listener);
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean isExceeded(final long value) {
		return value < min || value > max;
	}
}
