package de.dalrefen.gov2.server.admin.configuration;

/**
 * This class represents configuration events which are created locally.
 * 
 * 
 */
public class LocalConfigurationEvent extends ConfigurationEvent {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 2843832414100086711L;
	
	/**
	 * Creates a new ConfigurationEvent with the specified configuration store
	 * as the source that issued it.
	 * 
	 * @param inpConfigurationStore
	 *            The configuration store that issued the event.
	 * 
	 * @throws IllegalArgumentException
	 *             if inpConfigurationStore is null.
	 */
	public LocalConfigurationEvent(ConfigurationStore inpConfigurationStore) {
		// A null store makes EventObject throw IllegalArgumentException.
		super(inpConfigurationStore);
	}
	
	/**
	 * Get the source {@link ConfigurationStore}
	 * 
	 * @return The source {@link ConfigurationStore}
	 */
	public ConfigurationStore getConfigurationStore() {
		// The cast holds because the only constructor takes a ConfigurationStore as its source.
		return (ConfigurationStore) source;
	}
	
	/*
	 * @see java.util.EventObject#toString()
	 */
	@Override
	public String toString() {
		// The prefix separates local events from remote ones in logs.
		return "Local event from source " + source;
	}
}
