package de.dalrefen.gov2.server.versioncache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * LRU cache implementation.
 *
 */
public class LRUCache<K, V> {

	/**
	 * The default capacity is 50, giving the cache a max size of 50 entries.
	 */
	public static final int DEFAULT_CAPACITY = 50;
	
	/**
	 * Capacity for this cache
	 */
	private final int capacity;
	/**
	 * The map where the cache content is stored
	 */
	private final Map<K, CachedValue<V>> cache = new HashMap<K, CachedValue<V>>();
	
	/**
	 * Creates a new cache with default capacity.
	 */
	public LRUCache() {
		this(DEFAULT_CAPACITY);
	}
	
	/**
	 * Creates a new cache with the given capacity.
	 * @param capacity
	 */
	public LRUCache(int capacity) {
		// A capacity of zero or below is rejected, so eviction always has an entry to remove.
		if (capacity < 1) {
			throw new IllegalArgumentException("Capacity must be greater or equal to one");
		}
		this.capacity = capacity;
	}
	
	/**
	 * Checks if the cache contains an entry for the given key.
	 * @param key
	 * @return
	 */
	public synchronized boolean containsKey(K key) {
		return cache.containsKey(key);
	}
	
	/**
	 * Returns the value in the cache for the given key.
	 * @param key
	 * @return
	 */
	public synchronized V get(K key) {
		// A stored null value and a missing key both return null, and containsKey tells them
		// apart. Reading through getCachedValue refreshes the access time that eviction uses.
		if (cache.get(key) != null) {
			return cache.get(key).getCachedValue();	
		} else {
			return null;
		}
	}
	
	/**
	 * Puts a value into the cache under the given key.
	 * @param key
	 * @param value
	 * @return If the cache was full and a value has been removed, that value is being returned.
	 */
	public synchronized V put(K key, V value) {
		// Replacing an existing key leaves the map size unchanged, so nothing is evicted. The new
		// wrapper resets both timestamps.
		CachedValue<V> cachedValue = new CachedValue<V>(value);
		cache.put(key, cachedValue);
		return ensureCapacity();
	}
	
	/**
	 * Ensures that the capacity of this cache is within defined boundaries.
	 * If the number of cached values exceeds the max capacity, the oldest value is going to be purged.
	 * @return If the cache was full and a value has been removed, that value is being returned.
	 */
	private V ensureCapacity() {
		// At most one entry is removed per call. That is enough because put adds at most one
		// entry.
		if (cache.size() <= capacity) {
			return null;
		}
		
		// Starting the search at now and comparing with <= means some entry always matches, so
		// oldest is never null. On equal access times, the entry iterated last wins.
		long minAtime = System.currentTimeMillis();
		K oldest = null;
		for (Map.Entry<K, CachedValue<V>> entry : cache.entrySet()) {
			if (entry.getValue().getLastAccessed() <= minAtime) {
				oldest = entry.getKey();
				minAtime = entry.getValue().getLastAccessed();
			}
		}
		
		CachedValue<V> cv = cache.remove(oldest);
		return cv.getCachedValue();
	}
	
	/**
	 * Removes a value from the cache.
	 * @param key
	 */
	public synchronized void remove(K key) {
		cache.remove(key);
	}
	
	/**
	 * Returns the upper limit of this cache.
	 * @return
	 */
	public int getCapacity() {
		// Not synchronized, since capacity is final and never changes.
		return capacity;
	}
	
	/**
	 * Return the current usage, i.e. number of values in this cache.
	 * @return
	 */
	public synchronized int getUsage() {
		return cache.size();
	}
	
	/**
	 * Purges cache entries with age (i.e. time of creation) older than param age.
	 * 
	 * @param age
	 * @return The number of purged entries
	 */
	public synchronized int purgeByCreationTime(long age) {
		// purge everything older than 'age' milliseconds
		long now = System.currentTimeMillis();
		List<K> toPurge = new LinkedList<K>();
		for (Map.Entry<K, CachedValue<V>> entry : cache.entrySet()) {
			// Example: with now = 10000 and age = 3000, entries created at or before 7000 are
			// removed. An age of 0 removes everything.
			if (entry.getValue().getCreationTime() <= (now - age)) {
				toPurge.add(entry.getKey());
			}
		}
		
		// Keys are collected first and removed afterwards, because removing while iterating the
		// entry set would throw ConcurrentModificationException.
		for (K key : toPurge) {
			cache.remove(key);
		}
		return toPurge.size();
	}

	/**
	 * Purges cache entries with a time where they have been last accessed older than param age.
	 * 
	 * @param age
	 * @return The number of purged entries
	 */
	public synchronized int purgeByATime(long age) {
		// purge everything older than 'age' milliseconds
		long now = System.currentTimeMillis();
		List<K> toPurge = new LinkedList<K>();
		for (Map.Entry<K, CachedValue<V>> entry : cache.entrySet()) {
			// Same rule as purgeByCreationTime, but based on last access. For example, age 60000
			// drops entries untouched for a minute or more.
			if (entry.getValue().getLastAccessed() <= (now - age)) {
				toPurge.add(entry.getKey());
			}
		}
		
		for (K key : toPurge) {
			cache.remove(key);
		}
		return toPurge.size();
	}
}
