package de.dalrefen.gov2.server.versioncache;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements a very simple caching algorithm which stores values associated with a name and a version date.
 * When full, the entries of the oldest version are dropped.
 * 
 */
public class VersionBasedCache<T> {
	/** Logger */
	private static final Log LOG = LogFactory.getLog(VersionBasedCache.class);
	
	/**
	 * Default maximum number of versions stored in the cache.
	 */
	private static final int DEFAULT_MAX_CONFIG_VERSIONS = 3;
	
	/**
	 * Maximum number of versions stored in the cache. Entries of the oldest version are dropped.
	 */
	private int maxVersions;
	
	/**
	 * internal cache storage
	 */
	private Map<Date, Map<String, T>> versionCache;

	/**
	 * cache statistics
	 */
	private CacheStatistics stats;

	/**
	 * Creates a new cache with default configuration.
	 */
	public VersionBasedCache() {
		this(DEFAULT_MAX_CONFIG_VERSIONS);
	}
	
	/**
	 * Creates a new cache
	 * 
	 * @param maxVersions
	 *            Maximum number of versions stored in the cache. Entries of
	 *            the oldest version are dropped.
	 */
	public VersionBasedCache(int maxVersions) {
		this.maxVersions = maxVersions;
		// A negative maxVersions makes this HashMap constructor throw IllegalArgumentException.
		// The statistics record maxVersions as their max size.
		this.versionCache = new HashMap<Date, Map<String, T>>(this.maxVersions);
		this.stats = new CacheStatistics(this.maxVersions, getClass().getName());
	}
	
	/**
	 * Returns the value associated with the given name and the version date.
	 * If the exact version does not exists, null is returned (regardless if an older version exists).
	 * A date must exactly match an existing entry, otherwise null is returned.
	 * 
	 * @param componentName
	 *            Name of the cache-key to be returned
	 * @param configVersion
	 *            Version date of the cache-key to be returned
	 * @return The associated value or null, if no entry for the given parameters has been found.
	 */
	public T get(String componentName, Date configVersion) {
		T res = null;

		// get and put both lock versionCache, so a lookup never interleaves with the eviction in
		// put.
		synchronized (versionCache) {
			// try to get the correct version for componentName/configVersion from
			// the version cache
			Map<String, T> configCache = versionCache.get(configVersion);

			// Date keys match by equals, which means the exact millisecond. A different timestamp
			// is a miss even when an older version is cached.
			if (configCache == null) {
				// we found no suitable version => cacheMiss
				stats.incrementMisses();
			} else {
				// otherwise: cacheHit
				LOG.debug("Returning value from cache");
				// A hit is counted as soon as the version exists, even if componentName is missing
				// and null is returned.
				stats.incrementHits();
				res = configCache.get(componentName);
			}
		}

		return res;
	}
	
	/**
	 * Stores a value associated with the componentName and version date in the cache. If an older entry exists, it is replaced.
	 *
	 * <p/>
	 * If the class has reached the maximum number of versions, the oldest one (w.r.t. the version timestamp)
	 * is purged and the corresponding drops counter is increased.
	 *  
	 * @param componentName
	 * @param configVersion
	 * @param t
	 */
	public void put(String componentName, Date configVersion, T t) {
		synchronized (versionCache) {
			// try to get the versioned cache from the version cache
			Map<String, T> configCache = versionCache.get(configVersion);

			// Eviction runs only when a new version is added. Adding names to an existing version
			// never drops anything.
			if (configCache == null) {
				// miss - need to create the versioned cache 
				
				if (versionCache.size() >= maxVersions) {
					// if size exceeds maxVersions kick oldest Version from
					// cache
					Date oldest = null;
					// The scan picks the earliest version date among all cached versions.
					for (Iterator<Date> iter = versionCache.keySet()
							.iterator(); iter.hasNext();) {
						Date version = iter.next();

						if (oldest == null || version.before(oldest)) {
							oldest = version;
						}
					}
					// kick the oldest cache from the cache :-)
					Map<String, T> removed = versionCache.remove(oldest);
					stats.incrementDrops();
					if (removed != null) {
						for (int i = 0; i < removed.size(); i++) {
							stats.decrementSize();
						}
					}
					if(LOG.isDebugEnabled()) {
						LOG.debug("Removing version " + componentName + "/" + configVersion);
					}
				}

				configCache = new HashMap<String, T>();
				versionCache.put(configVersion, configCache);
			}
			
			// Overwrites any value already stored under this name and version.
			configCache.put(componentName, t);
			// Size counts every put, including overwrites.
			stats.incrementSize();
		}
	}

	/**
	 * Returns the live statistics object, not a copy. It is read without holding the versionCache
	 * lock.
	 */
	public CacheStatistics getStats() {
		return stats;
	}
}
