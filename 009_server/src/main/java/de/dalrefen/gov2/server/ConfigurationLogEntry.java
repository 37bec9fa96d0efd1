/*
 * Serializable, immutable record of one configuration attribute's change, holding its name with
 * new and old values.
 */
package de.dalrefen.gov2.server;

import java.io.Serializable;

/**
 * One changed attribute of a configuration.
 */
public class ConfigurationLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String attribute;
	private final String newValue;
	private final String oldValue;

	/**
	 * Note the argument order: the new value comes before the old value.
	 */
	public ConfigurationLogEntry(final String attribute, final String newValue, final String oldValue) {
		this.attribute = attribute;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getNewValue() {
		return newValue;
	}

	public String getOldValue() {
		return oldValue;
	}

	@Override
	public String toString() {
		return attribute + " from '" + oldValue + "' to " + newValue;
	}
}
