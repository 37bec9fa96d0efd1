package de.dalrefen.gov2.server.versioncache;

/**
 * Standard interface for cache monitoring strategies.
 * 
 */
public interface CacheMonitoringStrategy {

	/**
	 * Called when a hit in the cache is observed.
	 */
	public void incrementHits();

	/**
	 * Called when a cache miss occurs.
	 */
	public void incrementMisses();

	/**
	 * Called when an entry is dropped from the cache.
	 */
	public void incrementDrops();
}
