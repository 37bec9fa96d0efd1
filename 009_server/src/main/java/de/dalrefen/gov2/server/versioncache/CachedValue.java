package de.dalrefen.gov2.server.versioncache;

/**
 * This class capsulates a cached value with additional information ({@link #creationTime}, {@link #lastAccessed})
 * needed for various cache-algorithms.
 * 
 */
public class CachedValue<V> {

	private long lastAccessed;
	/**
	 * Package-private so classes in this package can read it directly. It is fixed at
	 * construction.
	 */
	final long creationTime;
	private final V cachedValue;
	
	/**
	 * Creates a new instance.
	 * @param cachedValue The value to be cached.
	 */
	public CachedValue(V cachedValue) {
		this.cachedValue = cachedValue;
		// Creation and access time come from two separate clock reads, so they may differ by a
		// millisecond.
		this.creationTime = System.currentTimeMillis();
		this.lastAccessed = System.currentTimeMillis();
	}
	
	/**
	 * Returns the time when this value was last accessed. 
	 *
	 */
	public long getLastAccessed() {
		return lastAccessed;
	}
	
	/**
	 * Call this to denote that this value has been accessed.
	 */
	public void accessed() {
		this.lastAccessed = System.currentTimeMillis();
	}
	
	/**
	 * Returns the cached value. Also calls {@link #accessed()}.
	 * @return The cached value.
	 */
	public V getCachedValue() {
		// Reading the value counts as an access, which moves it away from eviction in LRUCache.
		accessed();
		return cachedValue;
	}

	/**
	 * Equality and hash use only the wrapped value and ignore both timestamps, so two wrappers of
	 * equal values are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cachedValue == null) ? 0 : cachedValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CachedValue other = (CachedValue) obj;
		if (cachedValue == null) {
			if (other.cachedValue != null)
				return false;
		} else if (!cachedValue.equals(other.cachedValue))
			return false;
		return true;
	}

	/**
	 * Returns the time when this value was stored into the cache.
	 * @return
	 */
	public long getCreationTime() {
		return creationTime;
	}
}
