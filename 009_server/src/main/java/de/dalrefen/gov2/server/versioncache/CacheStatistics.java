package de.dalrefen.gov2.server.versioncache;

/**
 * Stores the internal statistics for a VersionBasedCache.
 * 
 */
public class CacheStatistics {
	/**
	 * These are plain int counters with no synchronization of their own. VersionBasedCache updates
	 * them only inside its synchronized blocks.
	 */
	private int hits = 0;
	private int misses = 0;
	private int drops = 0;
	private int size = 0;
	private final int maxSize;
	private final String name;

	/**
	 * The default strategy has no monitoring tokens, so it forwards nothing until it is replaced
	 * through setMonitoringStrategy.
	 */
	private CacheMonitoringStrategy monitoringStrategy = new DefaultCacheMonitoringStrategy();

	/**
	 * Creates a new instance
	 * 
	 * @param maxSize
	 *            The max size for this cache
	 * @param name
	 *            The name for this cache
	 */
	public CacheStatistics(int maxSize, String name) {
		super();
		this.maxSize = maxSize;
		this.name = name;
	}

	/**
	 * Returns the number of cache hits, i.e. successful retrieval of a cache
	 * entry
	 */
	public int getHits() {
		return hits;
	}

	/**
	 * Returns the number of cache misses, i.e. the number of cache fails due to
	 * ineligible entry (outdated or replaced)
	 */
	public int getMisses() {
		return misses;
	}

	/**
	 * Returns the number of drops, i.e. the number of replaced/removed cache
	 * entries
	 */
	public int getDrops() {
		return drops;
	}

	/**
	 * Returns the max size of the cache.
	 * 
	 * @return
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Increments the number of cache hits by one.
	 */
	public void incrementHits() {
		hits++;
		// The local counter is updated first, then the strategy is told.
		monitoringStrategy.incrementHits();
	}

	/**
	 * Increments the number of cache misses by one.
	 */
	public void incrementMisses() {
		misses++;
		monitoringStrategy.incrementMisses();
	}

	/**
	 * Increments the number of dropped cache entries by one.
	 */
	public void incrementDrops() {
		drops++;
		monitoringStrategy.incrementDrops();
	}

	/**
	 * Increments the size of the cache by one.
	 */
	public void incrementSize() {
		size++;
	}

	/**
	 * Decrements the size of the cache by one.
	 */
	public void decrementSize() {
		// No lower bound is enforced, so the value goes negative if decrements outnumber
		// increments.
		size--;
	}
	

	public String toString() {
		// Example output: "Cache statistics for X: size: 2/3, hits: 5, misses:1, drop:0".
		return "Cache statistics for " + name + ": size: " + size + "/" + maxSize + ", hits: " + hits + ", misses:" + misses + ", drop:" + drops;  
	}

	/**
	 * Returns the current size of the cache.
	 * 
	 * @return
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the monitoring strategy for this stats instance. See {@link CacheMonitoringStrategy}.
	 * 
	 * @param monitoringStrategy
	 */
	public void setMonitoringStrategy(CacheMonitoringStrategy monitoringStrategy) {
		// Must not be null, because every increment method calls the strategy without a check.
		this.monitoringStrategy = monitoringStrategy;
	}
}
