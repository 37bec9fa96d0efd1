package de.dalrefen.gov2.server;

import java.util.List;

/**
 * A configuration object that lists its changes against an older one.
 */
public interface DiffCreator<T> {

	List<ConfigurationLogEntry> diff(T old, String namePrefix);
}
