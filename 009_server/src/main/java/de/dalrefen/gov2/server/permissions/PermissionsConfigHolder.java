/*
 * Caches permission configurations by component key, with one holder per key, and loads them from
 * the configuration store. getCurrentConfig first fetches the latest version date, refreshed at
 * most once a second. It then returns the configuration for that date, either from a small buffer
 * or by loading and parsing it. Store calls run with this class's class loader as the thread's
 * context loader, and the caller's loader is restored in finally. Store and parse failures are
 * logged and yield null.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PermissionsConfigHolder {

	private final static Log LOG = LogFactory.getLog(PermissionsConfigHolder.class);
	
	private static Map<ComponentKey, PermissionsConfigHolder> instances = new HashMap<ComponentKey, PermissionsConfigHolder>();
	
	private final Map<Date, PermissionsConfigDto> configBuffer = new HashMap<Date, PermissionsConfigDto>();
	
	private Date currentVersion;
	
	private final ComponentKey configKey;
	
	private long lastUpdate;
	
	private PermissionsConfigHolder(ComponentKey configKey) {
		this.configKey = configKey;
	}
	
	public static PermissionsConfigHolder getInstance(final ComponentKey configKey) {
		PermissionsConfigHolder instance;
		synchronized (instances) {
			instance = instances.get(configKey);
			if (instance == null) {
				// Once five keys are held, a new key clears the registry first, so a later request
				// for a dropped key gets a new holder with an empty buffer.
				if (instances.size() >= 5) {
					instances.clear();
				}
				instance = new PermissionsConfigHolder(configKey);
				instances.put(configKey, instance);
			}
		}
		return instance;
	}
	
	public synchronized Date getCurrentConfigVersion() {
		updateCurrentVersion();
		return currentVersion;
	}
	
	public synchronized PermissionsConfigDto getConfiguration(final Date version) {
		if (version == null) {
			return null;
		}
		PermissionsConfigDto result = configBuffer.get(version);
		if (result == null) {
			// With four or more versions buffered, a miss empties the buffer before loading;
			// failed loads are not cached, so they are retried on the next call.
			if (configBuffer.size() > 3) {
				configBuffer.clear();
			}
			try {
				result = loadConfig(version);
			} catch (ConfigurationStoreException e) {
				LOG.error("cannot access configuration store", e);
			} catch (JAXBException e) {
				LOG.error("cannot access configuration store", e);
			}
			if (result != null) {
				configBuffer.put(version, result);
			}
		}
		return result;
	}
	
	private void updateCurrentVersion() {
		// Skips the store when the last check was under 1000 ms ago and a version is known.
		// lastUpdate is set before the lookup, so a failing store is retried at most once a
		// second. If the store reports no version, currentVersion keeps its old value.
		if (lastUpdate + 1000L > System.currentTimeMillis() && currentVersion != null) {
			return;
		}
		lastUpdate = System.currentTimeMillis();
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			final ConfigurationStore store = ConfigurationStoreFactory.getConfigurationStore();
			final VersionInformationEntry version = store.getLatestVersion(configKey);
			if (version == null) {
				return;
			}
			currentVersion = version.getVersion();
		} catch (ConfigurationStoreException e) {
			LOG.error("cannot get current configuration version", e);
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}
	
	private PermissionsConfigDto loadConfig(final Date version) throws ConfigurationStoreException, JAXBException {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			final ConfigurationStore store = ConfigurationStoreFactory.getConfigurationStore();
			final VersionInformationEntry versionInf = store.getVersionInformationByDate(configKey, version);
			if (versionInf == null) {
				return null;
			}
			return PermissionsConfigDto.readFrom(store.getReader(configKey, versionInf));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}
	
	public PermissionsConfigDto getCurrentConfig() {
		return getConfiguration(getCurrentConfigVersion());
	}
	
}
