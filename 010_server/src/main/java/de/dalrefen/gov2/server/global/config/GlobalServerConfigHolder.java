/*
 * Loads and stores the global server configuration in a ConfigurationStore under
 * ComponentKey.GLOBAL_CONFIGURATION and caches the latest loaded DTO in one shared instance. Each
 * store access swaps the thread's context class loader for the store's loader and restores the
 * caller's in finally. Each method looks the store up again while it is null.
 * getCurrentConfiguration serves the cache for up to CHECK_INTERVAL, then reloads only when the
 * store's latest version timestamp differs from the one last read, and writes a default
 * configuration when the store has none. storeConfiguration writes a new version, clears the cache
 * and reloads it.
 */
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
     * Created eagerly, so the store is first looked up when the class is loaded.
     */
    private static GlobalServerConfigHolder instance = new GlobalServerConfigHolder();

    /**
     * Null when the lookup at construction failed; the store methods look it up again on use.
     */
    private ConfigurationStore store;

    /**
     * currentVersion is the millisecond timestamp of the version held in config, 0 until the first
     * load; lastConfigurationCheck is when the store was last asked.
     */
    private long currentVersion;
    private long lastConfigurationCheck;

    private static final long CHECK_INTERVAL = 1100; // ms

    private GlobalServerConfigurationDto config;

    private GlobalServerConfigHolder() {
        initStore();
    }

    public static GlobalServerConfigHolder getInstance() {
        // Each call also sets up OperationLogHelper with the Gov_GlobalConfig key and the
        // Server_Global bundle before handing out the shared instance.
        final ResourceBundle messages = ResourceBundle.getBundle("de.dalrefen.gov2.server.global.Server_Global");
        OperationLogHelper.newInstance("Gov_GlobalConfig", messages);
        return instance;
    }

    /**
     * Initialize the configuration and write it into store.<br>
     * The init configuration will be versioned by VersionEntryInfo and with datetime, logentry 'init'.
     *
     * @return the current / initialized configuration
     * @throws IOException
     * @throws ConfigurationStoreException
     * @throws JAXBException
     */
    public GlobalServerConfigurationDto initConfiguration() throws ConfigurationStoreException, IOException,
            JAXBException {
        LOG.debug("Init the configuaration with default values");
        final GlobalServerConfigurationDto dto = new GlobalServerConfigurationDto();

        final Date date = new Date();
        // The entry is marked init and system, and the returned DTO is read back from the store by
        // this very version instead of being returned directly.
        final VersionInformationEntry version = new VersionInformationEntry(date, "init", "system", "system", "initial configuration");
        storeConfiguration(version, dto);
        return getConfigurationByVersion(version);
    }

    private synchronized void initStore() {
        try {
            store = ConfigurationStoreFactory.getConfigurationStore();

        } catch (final ConfigurationStoreException e) {
            // On failure only an error is logged, and store stays null until the next store or
            // load call looks it up again and passes a failure on.
            LOG.error("Could not load configuration", e);
        }
    }

    public synchronized void storeConfiguration(final VersionInformationEntry versionInfo, final GlobalServerConfigurationDto configdto)
            throws ConfigurationStoreException, IOException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            // The loader that defined the store's class becomes the context loader for the store
            // calls; finally puts the caller's loader back even on failure.
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            // Closing the store's writer stores the version, so the text is made in memory first
            // and the writer is only taken once that has worked.
            final StringWriter text = new StringWriter();
            configdto.writeConfig(text);
            final Writer writer = store.getWriter(ComponentKey.GLOBAL_CONFIGURATION, versionInfo);
            writer.write(text.toString());
            writer.close();
            // The 1001 ms pause happens while holding this holder's lock, so other synchronized
            // calls wait for it; an interrupt is reported as a ConfigurationStoreException.
            Thread.sleep(1001);
        } catch (JAXBException | InterruptedException e) {
            LOG.error("Error while storeConfiguration", e);
            throw new ConfigurationStoreException("JAXBException, while storeConfiguration", e);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }

        // Reset config and reload it from the store
        config = null;
        // Clearing config defeats the cache check, so getCurrentConfiguration asks the store for
        // the latest version even within the 1100 ms window.
        getCurrentConfiguration();
    }

    public SortedSet<VersionInformationEntry> getConfigHistory() throws ConfigurationStoreException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            // The returned set comes straight from the store and is not copied here.
            final SortedSet<VersionInformationEntry> sortedSet = store.getConfigHistory(ComponentKey.GLOBAL_CONFIGURATION);
            LOG.debug("Count of found configuration entries: " + sortedSet.size());
            return sortedSet;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    public VersionInformationEntry getCurrentConfigInfo() {
        LOG.debug("Entry getCurrentConfigInfo()");
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            final VersionInformationEntry version = store.getLatestVersion(ComponentKey.GLOBAL_CONFIGURATION);
            LOG.debug("Last version of global config." + (version != null ? version.getVersion() : null));
            return version;
        } catch (final ConfigurationStoreException e) {
            LOG.fatal("no config store reachable", e);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        return null;
    }

    public synchronized GlobalServerConfigurationDto getCurrentConfiguration() throws ConfigurationStoreException, IOException {
        // Example: after a check at 10000 ms, a call at 11000 gets the cache, while a call at
        // 11100 fails the test 11100 > 11100 and goes to the store. A null cache always goes to
        // the store.
        if (config != null && lastConfigurationCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
            return config;
        }
        // The time is taken before loading, so after a failed load a config that is still cached
        // is served for the next 1100 ms.
        lastConfigurationCheck = System.currentTimeMillis();

        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            final VersionInformationEntry version = store.getLatestVersion(ComponentKey.GLOBAL_CONFIGURATION);

            // if there is no configuration available, create a new one (with
            // default values)
            if (version != null && version.getVersion().getTime() != currentVersion) {
                try (final Reader reader = store.getReader(ComponentKey.GLOBAL_CONFIGURATION, version)) {
                    config = new GlobalServerConfigurationDto(reader);
                }
                // currentVersion moves only after parsing has succeeded, so a parse failure is
                // retried on the next check.
                currentVersion = version.getVersion().getTime();

            } else if (version == null) {
                LOG.info("no configuration avaliable so far! Create a new init configuration.");
                // The return value is not used here. initConfiguration stores through
                // storeConfiguration, whose nested getCurrentConfiguration call re-enters the same
                // lock and sets config from the store's latest version; this call then returns
                // that config.
                initConfiguration();
            }
        } catch (JAXBException e) {
            LOG.error("Error while getCurrentConfiguration", e);
            throw new ConfigurationStoreException("JAXBException, while getCurrentConfiguration", e);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);

        }
        return config;
    }

    public synchronized GlobalServerConfigurationDto getConfigurationByVersion(final VersionInformationEntry version)
            throws ConfigurationStoreException, JAXBException {
        LOG.info("Entry getConfigurationByVersion()");
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // This local variable shadows the field, so loading an older version never changes the
        // cache or currentVersion.
        GlobalServerConfigurationDto config = null;
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            LOG.info("Try to load a configuration by version.");
            final Reader reader = store.getReader(ComponentKey.GLOBAL_CONFIGURATION, version);
            try {
                config = new GlobalServerConfigurationDto(reader);
            } finally {
                try {
                    // A failure to close is only logged, so a DTO that was already parsed is still
                    // returned.
                    if (reader != null) {
                        reader.close();
                    }
                } catch (final IOException e) {
                    LOG.warn("Could not close configuration reader", e);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        return config;
    }

    /**
     * A new DTO with default values, neither stored nor cached.
     */
    public GlobalServerConfigurationDto getEmptyConfiguration() {
        return new GlobalServerConfigurationDto();
    }

}
