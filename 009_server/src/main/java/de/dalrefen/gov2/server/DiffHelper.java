package de.dalrefen.gov2.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the changes between two configuration objects under "prefix.name".
 */
public class DiffHelper {

	private final String prefix;
	private final List<ConfigurationLogEntry> result = new ArrayList<ConfigurationLogEntry>();

	public DiffHelper(final String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return true if both objects are given and their fields can be compared; a missing one is
	 *         recorded as a change of the whole object
	 */
	public boolean topLevelObjectsGiven(final Object oldObject, final Object newObject) {
		if (oldObject != null && newObject != null) {
			return true;
		}
		if (oldObject != newObject) {
			result.add(new ConfigurationLogEntry(prefix, String.valueOf(newObject), String.valueOf(oldObject)));
		}
		return false;
	}

	public void addChange(final Object oldValue, final Object newValue, final String name) {
		if (!equalsAcceptNull(oldValue, newValue)) {
			result.add(new ConfigurationLogEntry(prefix + "." + name, String.valueOf(newValue), String.valueOf(oldValue)));
		}
	}

	public List<ConfigurationLogEntry> getResult() {
		return result;
	}

	public static boolean equalsAcceptNull(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
