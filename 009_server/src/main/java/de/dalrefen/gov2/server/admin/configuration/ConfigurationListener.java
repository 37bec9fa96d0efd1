package de.dalrefen.gov2.server.admin.configuration;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;

import java.util.EventListener;

/**
 * Implementations of this interface can be registered for getting informed
 * about configuration changes.
 * 
 */
public interface ConfigurationListener extends EventListener {
	
	/**
	 * This method is called, when a new configuration for the specified
	 * ComponentKey is stored.
	 * 
	 * @param inpComponentKey
	 *            The component name that stored its configuration
	 * 
	 * @param inpVersionInformationEntry
	 *            The VersionInformationEntry representing the full id
	 *            of the stored version.
	 *  
	 * @param inpConfigurationEvent
	 *            The event object which created this event or null,
	 *            if the configuration was not changed local (see also
	 *            the classes {@link RemoteConfigurationEvent} and
	 *            {@link LocalConfigurationEvent}).
	 */
	public void configurationStored(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry,
			ConfigurationEvent inpConfigurationEvent);
	
}
