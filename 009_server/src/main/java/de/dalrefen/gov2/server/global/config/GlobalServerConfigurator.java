/*
 * Singleton that writes the global server configuration to a ConfigurationStore under the
 * GLOBAL_CONFIGURATION key and reads it back, keeping the last DTO in a cache. storeConfiguration
 * writes a DTO as a new version stamped with the current time and makes it the cached one.
 * getCurrentConfiguration returns the cache for 1100 ms after its last check, and after that
 * rereads only when the latest stored version time differs from the cached one. Both are
 * synchronized on the instance because they share the store, cache and version fields. Every store
 * access runs under the store's class loader as context loader and restores the caller's loader
 * afterwards.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalServerConfigurator {

    private static final Log LOG = LogFactory.getLog(GlobalServerConfigurator.class);
    /**
     * Created eagerly when the class loads, so the first store lookup happens then.
     */
    private static GlobalServerConfigurator instance = new GlobalServerConfigurator();
    private ConfigurationStore store;
    /**
     * Time in milliseconds of the cached version; it is 0 until a load or store succeeds.
     */
    private long currentVersion;
    private long lastConfigurationCheck;
    /**
     * Milliseconds. For a check at t=1000, calls until t=2099 get the cache without touching the
     * store.
     */
    private static final long CHECK_INTERVAL = 1100;
    private GlobalServerConfigurationDto config;

    private GlobalServerConfigurator() {
        initStore();
    }

    public static GlobalServerConfigurator getInstance() {
        return instance;
    }

    /**
     * A failure is only logged. The store is then looked up again by the next store or load call,
     * which passes a failure on as a ConfigurationStoreException.
     */
    private synchronized void initStore() {
        try {
            this.store = ConfigurationStoreFactory.getConfigurationStore();
        } catch (ConfigurationStoreException e) {
            LOG.error("Could not load configuration", e);
        }
    }

    /**
     * Each call stamps a fresh time but always uses the fixed name "init" and the same user, role
     * and comment.
     */
    private VersionInformationEntry getDefaultVersionInformationEntry() {
        Date date = new Date();
        return new VersionInformationEntry(date, "init", "keyadmin", "generaladmin", "initial configuration");
    }

    public synchronized void storeConfiguration(final GlobalServerConfigurationDto configdto) throws ConfigurationStoreException, IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final VersionInformationEntry vie = getDefaultVersionInformationEntry();

        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            // Code running inside the store resolves classes through the store's own loader, and
            // the finally block puts back the caller's loader even when a step fails.
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            // Closing the store's writer stores the version, so the text is made in memory first
            // and the writer is only taken once that has worked.
            StringWriter text = new StringWriter();
            // The text is built in memory first, so a serialization failure is raised before the
            // store's writer is taken.
            configdto.writeConfig(text);
            Writer writer = store.getWriter(ComponentKey.GLOBAL_CONFIGURATION, vie);
            writer.write(text.toString());
            writer.close();
        } catch (JAXBException e) {
            LOG.error("Error while storeConfiguration", e);
            // JAXB errors are wrapped, so callers handle only store and I/O exceptions.
            throw new ConfigurationStoreException("JAXBException, while storeConfiguration", e);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // The cache changes only after a successful write. Because currentVersion matches the new
        // version's time, the next reload finds the same latest version and does not read it
        // again.
        config = configdto;
        currentVersion = vie.getVersion().getTime();
    }

    public synchronized GlobalServerConfigurationDto getCurrentConfiguration() throws ConfigurationStoreException {
        if (config != null && lastConfigurationCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
            return config;
        }
        // Set before the store is queried, so a failed lookup with a cached config still lets
        // calls in the next 1100 ms return the old cache.
        lastConfigurationCheck = System.currentTimeMillis();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (store == null) {
                store = ConfigurationStoreFactory.getConfigurationStore();
            }
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            VersionInformationEntry version = store.getLatestVersion(ComponentKey.GLOBAL_CONFIGURATION);
            // Rereads only when the time differs. If nothing is stored yet, config keeps its
            // value, so the very first call returns null.
            if (version != null && version.getVersion().getTime() != currentVersion) {
                Reader reader = store.getReader(ComponentKey.GLOBAL_CONFIGURATION, version);
                try {
                    config = new GlobalServerConfigurationDto(reader);
                } finally {
                    // A failure to close is only logged, and the configuration already read is
                    // kept.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        LOG.warn("Could not close configuration reader", e);
                    }
                }
                // Updated only after a successful parse, so a parse failure leaves the old time
                // and the next check tries again.
                currentVersion = version.getVersion().getTime();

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
     * Returns a new default DTO that is neither stored nor cached.
     */
    public GlobalServerConfigurationDto getEmptyConfiguration() {
        return new GlobalServerConfigurationDto();
    }

    public List<ConfigurationLogEntry> diff(GlobalServerConfigurationDto dto) {
        List<ConfigurationLogEntry> changes = new ArrayList<>();
        DiffHelper diffHelper = new DiffHelper("server.config");
        if (diffHelper.topLevelObjectsGiven(dto, this)) {
        }
        return changes;
    }
}
