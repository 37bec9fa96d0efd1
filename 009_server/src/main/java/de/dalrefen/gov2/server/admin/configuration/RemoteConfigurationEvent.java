package de.dalrefen.gov2.server.admin.configuration;

/**
 * This class represents configuration events which are received from a peer
 * application.
 * 
 */
public class RemoteConfigurationEvent extends ConfigurationEvent {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -5433199467367177170L;
	
	/**
	 * Creates a new ConfigurationEvent with the specified host name as the
	 * source that issued it.
	 * 
	 * @param inpHostName
	 *            The host name that issued the event.
	 * 
	 * @throws IllegalArgumentException
	 *             if inpHostName is null.
	 */
	public RemoteConfigurationEvent(String inpHostName) {
		super(inpHostName);
	}
	
	/**
	 * Get the source hostname
	 * 
	 * @return The source hostname
	 */
	public String getHostName() {
		// The cast holds because the only constructor accepts a String source.
		return (String) source;
	}
	
	/*
	 * @see java.util.EventObject#toString()
	 */
	@Override
	public String toString() {
		// The prefix separates remote events from local ones in logs.
		return "Remote event from source " + source;
	}
}
