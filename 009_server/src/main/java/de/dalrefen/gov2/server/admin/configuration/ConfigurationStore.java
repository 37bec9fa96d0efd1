package de.dalrefen.gov2.server.admin.configuration;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;

import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * This interface defines methods for storing and retrieving configuration for
 * various software components by a simple common interface.
 * 
 */
public interface ConfigurationStore {

	/**
	 * Stores the specified configuration with the given key and version to the
	 * configuration store.
	 * 
	 * @param inpComponentKey
	 *            The key the configuration is stored for.
	 * 
	 * @param inpVersionInformationEntry
	 *            A {@link VersionInformationEntry} object including the version of the configuration 
	 *            and a configuration name.
	 * 
	 * @param inpConfiguration
	 *            The configuration to store in the Document object.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on storing the configuration.
	 * 
	 */
	public void store(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry,
			Document inpConfiguration) throws ConfigurationStoreException;

	/**
	 * Loads the configuration specified by the given key and version from the
	 * configuration store.
	 * 
	 * @param inpComponentKey
	 *            The key the configuration is loaded for.
	 * 
	 * @param inpVersionInformationEntry
	 *            A {@link VersionInformationEntry} object including the version of the configuration 
	 *            and a configuration name.
	 * 
	 * @return The configuration that was specified by the given key and
	 *         version.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on loading the configuration.
	 * 
	 */
	public Document load(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry)
			throws ConfigurationStoreException;

	/**
	 * Loads the configuration specified by the given key and version from the
	 * configuration store.
	 * 
	 * @param inpComponentKey
	 *            The key the configuration is loaded for.
	 * 
	 * @param inpVersionInformationEntry
	 *            A {@link VersionInformationEntry} object including the version of the configuration 
	 *            and a configuration name.
	 * 
	 * @param inpDocumentBuilderFactory
	 *            The DocumentBuilderFactory instance to use for creating the
	 *            DOM document.
	 * 
	 * @return The configuration that was specified by the given key and
	 *         version.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on loading the configuration.
	 * 
	 */
	public Document load(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry,
			DocumentBuilderFactory inpDocumentBuilderFactory) throws ConfigurationStoreException;

	/**
	 * Opens a Writer for writing the specified configuration.
	 * 
	 * @param inpComponentKey
	 *            The key the configuration is loaded for.
	 * 
	 * @param inpVersionInformationEntry
	 *            A {@link VersionInformationEntry} object including the version of the configuration 
	 *            and a configuration name.
	 * 
	 * @return A writer with which the configuration is written.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on loading the configuration
	 * 
	 */
	public Writer getWriter(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry)
			throws ConfigurationStoreException;

	/**
	 * Opens a Reader for reading the specified configuration.
	 * 
	 * @param inpComponentKey
	 *            The key the configuration is loaded for.
	 * 
	 * @param inpVersionInformationEntry
	 *            A {@link VersionInformationEntry} object including the version of the configuration 
	 *            and a configuration name.
	 * 
	 * @return A reader with which the configuration is read.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration
	 * 
	 */
	public Reader getReader(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry)
			throws ConfigurationStoreException;

	/**
	 * Get a SortedSet of the parsable versions for the configuration specified
	 * by the given key ordered by date with the youngest first.
	 * 
	 * @param inpComponentKey
	 *            The key specifying the configuration.
	 * 
	 * @return A SortedSet of VersionInformationEntry objects including all the
	 *         parsable versions for the configuration specified by the key
	 *         ordered by date with the youngest first.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration history
	 */
	public SortedSet<VersionInformationEntry> getConfigHistory(ComponentKey inpComponentKey)
			throws ConfigurationStoreException;

	/**
	 * Get a SortedSet of the parsable versions for the configuration specified
	 * by the given key ordered by date with the youngest first. Only the
	 * versions between given indexes are returned; that is, including the
	 * element at the lower index endpoint, and excluding the element at the
	 * upper index endpoint. If fromIndex and toIndex are equal, the returned
	 * SortedSet is empty. The indices are only applied to the parseable
	 * versions. If for example the first version is not parseable, you should
	 * use 0 as inpStart and not 1.
	 * 
	 * @param inpComponentKey
	 *            The key specifying the configuration.
	 * @param inpFromIndex
	 *            low endpoint (inclusive) of the subSet.
	 * @param inpToIndex
	 *            (exclusive) of the subSet.
	 * 
	 * @return A SortedSet of VersionInformationEntry objects including
	 *         all the parsable versions between the given indexes for the
	 *         configuration specified by the key.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             endpoint index value out of range (fromIndex &lt; 0 || toIndex
	 *             &gt; size)
	 * @throws IllegalArgumentException
	 *             fromIndex &gt; toIndex
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration history
	 */
	public SortedSet<VersionInformationEntry> getConfigHistory(ComponentKey inpComponentKey, int inpFromIndex,
			int inpToIndex) throws ConfigurationStoreException;

	/**
	 * Get a SortedSet of the configuration names for the configurations
	 * specified by the given key.
	 * 
	 * @param inpComponentKey
	 *            The key specifying the configurations.
	 * 
	 * @return A SortedSet of configuration names for the configuration
	 *         specified by the key.
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration history
	 * 
	 */
	public SortedSet<String> getConfigNames(ComponentKey inpComponentKey) throws ConfigurationStoreException;

	/**
	 * Get the latest parsable version information for specified configuration.
	 * The latest parsable VersionInformationEntry for each configuration is
	 * determined an then the 'youngest' VersionInformationEntry is returned.
	 * 
	 * @param inpComponentKey
	 *            the configuration to get the latest parsable Version
	 *            information for
	 * 
	 * @return The latest (format xx.xx.xx) version information for the
	 *         specified configuration
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration version
	 *             information.
	 */
	public VersionInformationEntry getLatestVersion(ComponentKey inpComponentKey) throws ConfigurationStoreException;

	/**
	 * Get the latest parsable version information for specified configuration
	 * name. The latest parsable VersionInformationEntry for each component key
	 * is determined an then the 'youngest' VersionInformationEntry is returned.
	 * 
	 * @param inpComponentKey
	 *            the configuration to get the latest parsable Version
	 *            information for
	 * @param inpConfigurationName
	 *            the configuration name to get the latest parsable version
	 *            information for
	 * @return The latest (format xx.xx.xx) version information for the
	 *         specified configuration name
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration version
	 *             information.
	 */
	public VersionInformationEntry getLatestVersionByName(ComponentKey inpComponentKey, String inpConfigurationName)
			throws ConfigurationStoreException;

	/**
	 * Get the parsable version information for specified configuration which
	 * was created last at the specified date. At first the latest parsable
	 * VersionInformationEntry for each configuration is determined and then the
	 * 'youngest' VersionInformationEntry is returned.
	 * 
	 * @param inpComponentKey
	 *            The key to get the latest parsable version information for
	 * @param inpDate
	 *            The date to search the version information for
	 * @return The version information for the specified configuration which was
	 *         create last at the specified date
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration version
	 *             information.
	 */
	public VersionInformationEntry getVersionInformationByDate(ComponentKey inpComponentKey, Date inpDate)
			throws ConfigurationStoreException;

	/**
	 * Get the parsable version information for specified configuration and
	 * specified configuration name which was created last at the specified
	 * date. At first the latest parsable VersionInformationEntry for each
	 * configuration is determined and then the 'youngest'
	 * VersionInformationEntry is returned.
	 * 
	 * @param inpComponentKey
	 *            The key to get the latest parsable version information for
	 * @param inpConfigurationName
	 *            The configuration name to search the version information for
	 * @param inpDate
	 *            The date to search the version information for
	 * @return The version information for the specified configuration and
	 *         specified configuration name which was created last at the
	 *         specified date
	 * 
	 * @throws ConfigurationStoreException
	 *             when errors occur on reading the configuration version
	 *             information.
	 */
	public VersionInformationEntry getVersionInformationByNameAndDate(ComponentKey inpComponentKey,
			String inpConfigurationName, Date inpDate) throws ConfigurationStoreException;

	/**
	 * Registers a listener that is informed about changes done on the specified
	 * ComponentKey configuration. The listener is kept as SoftReference and is
	 * removed by the garbage collector when all hard references to it are
	 * removed.
	 * 
	 * @param inpComponentKey
	 *            The ComponentKey to register the listener for.
	 * 
	 * @param inpConfigurationListener
	 *            The listener to register
	 * 
	 * @return true if this set did not already contain the specified listener
	 */
	public boolean addListener(ComponentKey inpComponentKey, ConfigurationListener inpConfigurationListener);

	/**
	 * Removes a listener which is currently registered for the specified
	 * ComponentKey. If this set contained the specified listener, it is removed
	 * and true is returned.
	 * 
	 * @param inpComponentKey
	 *            The ComponentKey to remove the listener from.
	 * 
	 * @param inpConfigurationListener
	 *            The listener to remove
	 * 
	 * @return true if this set contained the specified listener
	 */
	public boolean removeListener(ComponentKey inpComponentKey, ConfigurationListener inpConfigurationListener);

}
