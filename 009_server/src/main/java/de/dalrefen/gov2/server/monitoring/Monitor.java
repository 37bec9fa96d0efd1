package de.dalrefen.gov2.server.monitoring;

import java.io.Serializable;

import javax.management.NotificationListener;

/**
 * A gauge monitor on one counter, handed to the component's monitoring MBean (operation
 * setMonitor); the listener stays in this VM.
 */
public abstract class Monitor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MonitoringData parameter;
	private final transient NotificationListener listener;

	protected Monitor(final MonitoringData parameter, final NotificationListener listener) {
		this.parameter = parameter;
		this.listener = listener;
	}

	public MonitoringData getParameter() {
		return parameter;
	}

	public NotificationListener getListener() {
		return listener;
	}

	/**
	 * @return true if the value is out of the monitored bounds
	 */
	public abstract boolean isExceeded(long value);
}
