package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.OperationLogHelper;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.SortedSet;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalServerConfigHolder {

    private static final Log LOG = LogFactory.getLog(GlobalServerConfigHolder.class);
    /**
     * Created eagerly when the class loads, so the store is first looked up then.
     */
    private static GlobalServerConfigHolder instance = new GlobalServerConfigHolder();
    private ConfigurationStore store;
    private long currentVersion;
    private long lastConfigurationCheck;
    /**
     * Minimum gap in milliseconds between store lookups in getCurrentConfiguration. For example,
     * with a cache filled at t=0, calls up to t=1099 return the cached object and the call at
     * t=1100 asks the store again.
     */
    private static final long CHECK_INTERVAL = 1100;
    private GlobalServerConfigurationDto config;

    private GlobalServerConfigHolder() {
        initStore();
    }

    public static GlobalServerConfigHolder getInstance() {
        // Every call loads the bundle and creates the "Gov_GlobalConfig" operation log helper
        // before returning the singleton. A missing bundle throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("de.dalrefen.gov2.server.global.Server_Global");
        OperationLogHelper.newInstance("Gov_GlobalConfig", messages);
        return instance;
    }

    /**
     * initConfiguration create a new GlobalServerConfigurationDto object with default values
     * @return the new created GlobalServerConfigurationDto object
     * @throws ConfigurationStoreException
     * @throws IOException
     * @throws JAXBException 
     */
    public GlobalServerConfigurationDto initConfiguration() throws ConfigurationStoreException, IOException, JAXBException {
        LOG.debug("Init the configuaration with default values");
        // Defaults are stored as version "init" with user and role "system", then read back, so
        // the caller gets what the store holds. Because storeConfiguration sleeps, this takes over
        // a second.
        GlobalServerConfigurationDto dto = new GlobalServerConfigurationDto();
        Date date = new Date();
        VersionInformationEntry version = new VersionInformationEntry(date, "init", "system", "system", "initial configuration");
        storeConfiguration(version, dto);
        return getConfigurationByVersion(version);
    }

    private synchronized void initStore() {
        try {
            // A failure is only logged. The store then stays null until the next store or load
            // call looks it up again and passes a failure on.
            this.store = ConfigurationStoreFactory.getConfigurationStore();
        } catch (ConfigurationStoreException e) {
	    LOG.error("Could not load configuration", e);
        }
    }

    /**
     * Save the configuration in the configuration store
     * @param versionInfo the informations about the current configuration
     * @param configdto the configuration
     * @throws ConfigurationStoreException
     * @throws IOException 
     */
    public synchronized void storeConfiguration(final VersionInformationEntry versionInfo, GlobalServerConfigurationDto configdto) throws ConfigurationStoreException, IOException {
        // The lock is held through the one-second sleep below, so other synchronized calls on this
        // holder wait for it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            // Store calls run with the store's own class loader as the context loader. The finally
            // block restores the caller's loader even on failure.
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            // Closing the store's writer stores the version, so the text is made in memory first
            // and the writer is only taken once that has worked.
            StringWriter text = new StringWriter();
            configdto.writeConfig(text);
            Writer writer = store.getWriter(ComponentKey.GLOBAL_CONFIGURATION, versionInfo);
            writer.write(text.toString());
            writer.close();
            // wait, to ensure that the version time counts as newer.
            Thread.sleep(1001L);
        } catch (JAXBException | InterruptedException e) {
            // An interrupted sleep is reported the same way as a write failure, as a
            // ConfigurationStoreException.
            LOG.error("Error while storeConfiguration", e);
            throw new ConfigurationStoreException("JAXBException, while storeConfiguration", e);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Load the history of configurations
     * @return a SortedSet with the informations about all config versions
     * @throws ConfigurationStoreException 
     */
    public SortedSet<VersionInformationEntry> getConfigHistory() throws ConfigurationStoreException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            SortedSet<VersionInformationEntry> sortedSet =  store.getConfigHistory(ComponentKey.GLOBAL_CONFIGURATION);
            LOG.debug("Count of found configuration entries: " + sortedSet.size());
            return sortedSet;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * get the informations about the current configuration
     * @return the informations about the current configuration
     */
    public VersionInformationEntry getCurrentConfigInfo() {
        LOG.debug("Entry getCurrentConfigInfo()");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            // Not synchronized, unlike the loading methods. A store failure is logged and yields
            // null.
            VersionInformationEntry version = store.getLatestVersion(ComponentKey.GLOBAL_CONFIGURATION);
            LOG.debug("Last version of global config." + (version != null ? version.getVersion() : null));
            return version;
        } catch (ConfigurationStoreException e) {
            LOG.fatal("no config store reachable", e);
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * instantiates a GlobalServerConfigurationDto object from the configuration store
     * @return a GlobalServerConfigurationDto with the current configuration values
     * @throws ConfigurationStoreException
     * @throws IOException 
     */
    public synchronized GlobalServerConfigurationDto getCurrentConfiguration() throws ConfigurationStoreException, IOException {
        // While the interval has not passed, the cached config is returned without touching the
        // store.
        if (config != null && lastConfigurationCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
            return config;
        }
        // The timestamp is set before the lookup. If the lookup throws, calls within the next
        // interval still get the previous cached object.
        lastConfigurationCheck = System.currentTimeMillis();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            VersionInformationEntry version = store.getLatestVersion(ComponentKey.GLOBAL_CONFIGURATION);
            // Reloads only when the latest version's timestamp differs from the one last read.
            // Equal timestamps keep the cached object.
            if (version != null && version.getVersion().getTime() != currentVersion) {
                try (Reader reader = store.getReader(ComponentKey.GLOBAL_CONFIGURATION, version)) {
                    config = new GlobalServerConfigurationDto(reader);
                }
                currentVersion = version.getVersion().getTime();
            } else if (version == null) {
                // This app is first used. We create a new empty config.
                LOG.info("no configuration avaliable so far! Create a new init configuration.");
                // currentVersion is not updated here, so the next check after the interval reads
                // the init version back from the store. This runs under the lock, so the sleep in
                // storeConfiguration blocks other callers too.
                config = initConfiguration();
            }
        } catch (JAXBException e) {
            LOG.error("Error while getCurrentConfiguration", e);
            throw new ConfigurationStoreException("JAXBException, while getCurrentConfiguration", e);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        return config;
    }

    /**
     * Loads the configuration with a special version id
     * @param version The VersionInformationEntry specifying the version of the config
     * @return A GlobalServerConfigurationDto with the config of the specified version
     * @throws ConfigurationStoreException
     * @throws JAXBException 
     */
    public synchronized GlobalServerConfigurationDto getConfigurationByVersion(VersionInformationEntry version) throws ConfigurationStoreException, JAXBException {
        LOG.info("Entry getConfigurationByVersion()");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Reads straight from the store every time and leaves the cached config and currentVersion
        // untouched.
        GlobalServerConfigurationDto config = null;
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            LOG.info("Try to load a configuration by version.");
            Reader reader = store.getReader(ComponentKey.GLOBAL_CONFIGURATION, version);
            try {
                config = new GlobalServerConfigurationDto(reader);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    LOG.warn("Could not close configuration reader", e);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        return config;
    }

    /**
     * creates a empty GlobalServerConfigurationDto object
     * @return a new GlobalServerConfigurationDto object
     */
    public GlobalServerConfigurationDto getEmptyConfiguration() {
        return new GlobalServerConfigurationDto();
    }
}
