/*
 * Keeps one configuration object of type T per instance, loaded from a configuration store and
 * reloaded when the store reports a newer version. getCurrentConfiguration serves the cached
 * object between checks, then asks the store for its latest version entry and, only when that
 * entry's date differs from the one last loaded, parses it via parse and hands the result to
 * updatedConfig. Without a store it falls back to getDefaultConfiguration.
 */
package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConfigurator<T> {
    private static final Log LOG = LogFactory.getLog(AbstractConfigurator.class);
    protected final ComponentKey componentKey;
    protected ConfigurationStore store;
    /**
     * Volatile so the unsynchronized fast-path read in getCurrentConfiguration sees the latest
     * object assigned under the lock.
     */
    private volatile T config;
    private VersionInformationEntry currentVersion;
    /**
     * Set only after a check completes without a store or parse error, so a failed check is
     * retried on the next call and returns the previous config, or null if none was loaded.
     */
    private volatile long lastConfigurationCheck;

    /**
     * Milliseconds: a config checked at time 0 is returned from the cache until 9,999 ms, and the
     * call at 10,000 ms queries the store again.
     */
    private static final long CHECK_INTERVAL = 10_000;

    public abstract T getDefaultConfiguration();

    public abstract T getEmptyConfiguration();

    protected abstract T parse(Reader input) throws JAXBException, IOException;

    protected AbstractConfigurator(ComponentKey componentKey) {
        this.componentKey = componentKey;
        try {
            this.store = ConfigurationStoreFactory.getConfigurationStore();
        } catch (Throwable t) {
            LOG.error("no configuration store reachable");
        }
    }

    protected abstract void updatedConfig(T newConfig);

    public String getCurrentConfigName() {
        return currentVersion == null ? null : currentVersion.getConfigurationName();
    }

    public Date getCurrentConfigVersion() {
        return currentVersion == null ? null : currentVersion.getVersion();
    }

    public T getCurrentConfiguration() {
        // The fast path needs a non-null config, so while nothing has been loaded every call goes
        // to the store.
        if (config != null && System.currentTimeMillis() < lastConfigurationCheck + CHECK_INTERVAL) {
            return config;
        }
        // Locks on the class, not the instance, so configurators of every subclass check one at a
        // time.
        synchronized (AbstractConfigurator.class) {
            if (store == null) {
                if (config == null) {
                    config = getDefaultConfiguration();
                }
                return config;
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                // Switches to the store's class loader for the load and restores the caller's in
                // the finally block.
                Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
                VersionInformationEntry version = store.getLatestVersion(componentKey);
                if (version != null
                        && (currentVersion == null || !version.getVersion().equals(currentVersion.getVersion()))) {
                    Reader reader = store.getReader(componentKey, version);
                    try {
                        config = parse(reader);
                    } finally {
                        reader.close();
                    }
                    updatedConfig(config);
                    // Recorded after parse and updatedConfig have both returned, so if either
                    // throws the version stays unrecorded and is loaded again next time.
                    currentVersion = version;
                }
                lastConfigurationCheck = System.currentTimeMillis();
            } catch (ConfigurationStoreException e) {
                LOG.error("problem while loading config", e);
            } catch (JAXBException e) {
                LOG.error("problem while parsing config", e);
            } catch (IOException e) {
                LOG.error("problem while loading config", e);
            } finally {
                Thread.currentThread().setContextClassLoader(loader);
            }
        }
        return config;
    }

    /**
     * Decodes configData as UTF-8 and writes it as a new version dated now; the cached config is
     * left as is and picks the change up at a later store check.
     */
    public void store(String user, String comment, String configName, byte[] configData)
            throws ConfigurationStoreException, UnsupportedEncodingException, IOException {
        LOG.debug("Started store");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
            VersionInformationEntry versionInfo = new VersionInformationEntry(new Date(), configName, user, "admin",
                    comment);
            versionInfo.setChangeList("not supported");
            versionInfo.setSchemaVersion("1.0");
            Writer writer = store.getWriter(componentKey, versionInfo);
            try {
                writer.write(new String(configData, StandardCharsets.UTF_8));
            } finally {
                writer.close();
            }
            LOG.debug("Finished store");
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }


    /**
     * Clearing currentVersion too makes the next call reload the latest stored version even if its
     * date matches the one loaded before.
     */
    protected void resetConfig() {
        synchronized (AbstractConfigurator.class) {
            config = null;
            currentVersion = null;
        }
    }
}
