package de.dalrefen.gov2.server.monitoring;

import java.io.Serializable;

/**
 * A counter token of a component, sent to the component's monitoring MBean (operation receive).
 */
public class MonitoringData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String component;
	private final String key;
	private final boolean keepCurrentCounter;
	private final boolean resetCounter;

	public MonitoringData(final String component, final String key, final boolean keepCurrentCounter,
			final boolean resetCounter) {
		this.component = component;
		this.key = key;
		this.keepCurrentCounter = keepCurrentCounter;
		this.resetCounter = resetCounter;
	}

	public String getComponent() {
		return component;
	}

	public String getKey() {
		return key;
	}

	public boolean isKeepCurrentCounter() {
		return keepCurrentCounter;
	}

	public boolean isResetCounter() {
		return resetCounter;
	}

	/**
	 * @return the key without white space and without the characters a JMX object name value
	 *         may not hold unquoted
	 */
	public static String compressKey(final String key) {
		return key == null ? null : key.replaceAll("[\\s,=:\"*?]", "");
	}

	@Override
	public String toString() {
		return component + "/" + key;
	}
}
