package de.dalrefen.gov2.server.admin.configuration;

import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStore;
import de.dalrefen.gov2.server.admin.configuration.impl.filesystem.FileSystemStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The final Singleton access to a configuration store. The factory creates a
 * database store instance unless the system property
 * "gov.configuration.useFileSystem" is set; in that case, or if creating the
 * database store fails and "gov.configuration.useFileSystem.asBackup" is set,
 * a file system store instance is created.
 * 
 */
public final class ConfigurationStoreFactory {
		
	private ConfigurationStoreFactory() {}
	
	private static final Log LOG = LogFactory.getLog(ConfigurationStoreFactory.class);
	
	private static volatile ConfigurationStore sConfigurationStore = null;

    /**
     * Get the ConfigurationStore singleton
     *
     * @return the ConfigurationStore
     */
	public static synchronized ConfigurationStore getConfigurationStore() throws ConfigurationStoreException {
		if(sConfigurationStore != null) {
			return sConfigurationStore;
		} else {
			// Boolean.getBoolean is true only if the system property equals "true", ignoring case;
			// an unset property counts as false.
			boolean tmpUseFileSystem = Boolean.getBoolean("gov.configuration.useFileSystem");
			if(tmpUseFileSystem) {
				LOG.debug("getConfigurationStore() gov.configuration.useFileSystem=true");
				return getFileSystemStore();
			} else {
				try {
					// The database store is the default, and the instance is cached only when
					// creation succeeds.
					sConfigurationStore = DatabaseStore.createDatabaseStore();
					return sConfigurationStore;
				} catch(Exception e) {
					LOG.warn("getConfigurationStore() - Exception occurred while creating DatabaseStore ", e);
					boolean tmpUseFileSystemAsBackup = Boolean.getBoolean("gov.configuration.useFileSystem.asBackup");
					// The fallback is used only after the database store fails; the warning above
					// keeps the original error in the log.
					if(tmpUseFileSystemAsBackup) {
						LOG.debug("getConfigurationStore() gov.configuration.useFileSystem.asBackup=true");
						return getFileSystemStore();
					} else {
						// Without the backup property, the database error is wrapped and passed to
						// the caller.
						throw new ConfigurationStoreException(e);
					}
				}
			}
		}
	}
	
	private static ConfigurationStore getFileSystemStore() throws ConfigurationStoreException {
		try {
			// This store is cached as well, so later calls return it without reading the
			// properties again.
			sConfigurationStore = FileSystemStore.createFileSystemStore();
			return sConfigurationStore;
		} catch(Exception e) {
			LOG.error("getConfigurationStore() - Exception occurred while creating FileSystemStore ", e);	
			throw new ConfigurationStoreException(e);
		}
	}
}
