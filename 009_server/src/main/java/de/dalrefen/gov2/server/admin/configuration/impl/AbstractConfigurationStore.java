package de.dalrefen.gov2.server.admin.configuration.impl;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationEvent;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationListener;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract super class for all
 * {@link de.dalrefen.gov2.server.admin.configuration.ConfigurationStore} Implementations. 
 * 
 * 
 */
public abstract class AbstractConfigurationStore {
	
	private static final Log LOG = LogFactory.getLog(AbstractConfigurationStore.class);
	
	/**
	 * This map is static, so every store instance of every subclass shares the same listeners. It
	 * starts with room for one entry per ComponentKey.
	 */
	private static Map<ComponentKey, Set<SoftReference<ConfigurationListener>>> aConfigurationListenersMap = new Hashtable<ComponentKey, Set<SoftReference<ConfigurationListener>>>(ComponentKey.values().length);
	/**
	 * Registers a listener that is informed about changes done on the specified
	 * ComponentKey configuration. The listener is kept as SoftReference and is
	 * removed by the garbage collector when all hard references to it are
	 * removed.
	 * 
	 * @param inpComponentKey
	 *            The ComponentKey to register the listener for.
	 * 
	 * @param inpConfigurationListener
	 *            The listener to register
	 * 
	 * @return true if this set did not already contain the specified listener
	 */
	public boolean addListener(ComponentKey inpComponentKey, ConfigurationListener inpConfigurationListener) {
		boolean tmpAdded = false;
		
		try {
			synchronized (aConfigurationListenersMap) {
			Set<SoftReference<ConfigurationListener>> tmpConfigurationListeners = aConfigurationListenersMap.get(inpComponentKey);
			// This is the first registration for the key, so adding to the new set always
			// succeeds.
			if(tmpConfigurationListeners == null) {
				tmpConfigurationListeners = new HashSet<SoftReference<ConfigurationListener>>();
				aConfigurationListenersMap.put(inpComponentKey, tmpConfigurationListeners);
				tmpAdded = tmpConfigurationListeners.add(new SoftReference<ConfigurationListener>(inpConfigurationListener));
			} else {
				// The SoftReference.equals() method just compares for identity anyways.
				// So we don't use any contains() methods on collection or the Maps
				// containsKey() method. This way we can avoid garbage collection of the
				// ConfigurationListener object while iterating over the Set.
				for(SoftReference<ConfigurationListener> tmpConfigurationListenerReference:tmpConfigurationListeners) {
					// A cleared reference returns null and never matches a non-null listener.
					// Cleared entries stay in the set until removeListener or
					// fireConfigurationStored prunes them.
					if(tmpConfigurationListenerReference.get() == inpConfigurationListener) {
						// We found the listener, so we return without any additional action
						return false;
					}
				}
				// Each call wraps the listener in a new SoftReference, which compares by identity,
				// so this add always returns true. Only the loop above prevents duplicates.
				tmpAdded = tmpConfigurationListeners.add(new SoftReference<ConfigurationListener>(inpConfigurationListener));
			}
			return tmpAdded;
			}
		} finally {
			// This runs on every exit, including the early return, where tmpAdded is still false.
			LOG.debug("addListener() ComponentKey = " + inpComponentKey + "; listener = " + inpConfigurationListener + " added = " + tmpAdded);
			dumpListeners(inpComponentKey);
		}
	}
	
	/**
	 * Removes a listener which is currently registered for the specified
	 * ComponentKey. If this set contained the specified listener, it is
	 * removed and true is returned.
	 * 
	 * @param inpComponentKey
	 *            The ComponentKey to remove the listener from.
	 * 
	 * @param inpConfigurationListener
	 *            The listener to remove
	 * 
	 * @return true if this set contained the specified listener
	 */
	public boolean removeListener(ComponentKey inpComponentKey, ConfigurationListener inpConfigurationListener) {
		boolean retRemoved = false;
		
		Set<SoftReference<ConfigurationListener>> tmpConfigurationListeners = aConfigurationListenersMap.get(inpComponentKey);
		if(tmpConfigurationListeners != null) {
			for(Iterator<SoftReference<ConfigurationListener>> tmpIterator=tmpConfigurationListeners.iterator();tmpIterator.hasNext();) {
				SoftReference<ConfigurationListener> tmpConfigurationListenerReference = tmpIterator.next();
				// Cleared references are pruned during the search. Iterator.remove is required,
				// because removing through the set while iterating would throw
				// ConcurrentModificationException.
				if(tmpConfigurationListenerReference.get() == null) {
					tmpIterator.remove();				
				} else if(tmpConfigurationListenerReference.get() == inpConfigurationListener) {
					tmpIterator.remove();
					retRemoved = true;
				}
			}
		}
	
		LOG.debug("removeListener() ComponentKey = " + inpComponentKey + "; listener = " + inpConfigurationListener + " removed = " + retRemoved);
		dumpListeners(inpComponentKey);
		
		return retRemoved;
	}
	
	/**
	 * Calls the method 'configurationStored' on all registered listeners for the given ComponentKey.
	 * Listeners that have been garbage collected are removed.
	 * 
	 * @param inpComponentKey The ComponentKey to inform the listeners about
	 * 
	 * @param inpVersionInformationEntry The configuration version information to use the listeners with.
	 * 
	 * @param inpConfigurationEvent The event that is passed on to the listeners.
	 * 
	 * @see ConfigurationListener#configurationStored(ComponentKey, VersionInformationEntry, ConfigurationEvent)
	 */
	protected void fireConfigurationStored(ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry, ConfigurationEvent inpConfigurationEvent) {
		Set<SoftReference<ConfigurationListener>> tmpConfigurationListeners = aConfigurationListenersMap.get(inpComponentKey);
		if(tmpConfigurationListeners != null) {
			ConfigurationListener tmpConfigurationListener;
			for(Iterator<SoftReference<ConfigurationListener>> tmpIterator=tmpConfigurationListeners.iterator();tmpIterator.hasNext();) {
				SoftReference<ConfigurationListener> tmpConfigurationListenerReference = tmpIterator.next();
				// Taking one strong reference keeps the listener from being cleared between the
				// null check and the call.
				tmpConfigurationListener = tmpConfigurationListenerReference.get();
				if(tmpConfigurationListener == null) {
					tmpIterator.remove();				
				} else {
					LOG.debug("fireConfigurationStored() calling 'configurationStored()' on listener " + tmpConfigurationListener);
					// An exception from a listener reaches the caller and skips the remaining
					// listeners. A listener must not add or remove listeners for this key from
					// here, because the set is being iterated.
					tmpConfigurationListener.configurationStored(inpComponentKey, inpVersionInformationEntry, inpConfigurationEvent);
				}
			}
		}
	}

	/**
	 * Checks if the given VersionInformationEntry contains a version and a configuration name.
	 * 
	 * @param inpVersionInformationEntry The VersionInformationEntry to check
	 * @throws ConfigurationStoreException if the version of the given VersionInformationEntry
	 * is null or its configuration name is null or empty.
	 */
	protected void checkVersionInformationEntry(VersionInformationEntry inpVersionInformationEntry) throws ConfigurationStoreException {
		// The entry itself must not be null; a null entry throws NullPointerException instead of
		// ConfigurationStoreException.
		if(inpVersionInformationEntry.getVersion() == null) {
			throw new ConfigurationStoreException("The version in VersionInformationEntry may not be null");
		}
		// A whitespace-only name such as "  " is rejected too, because it is trimmed before the
		// check.
		if(inpVersionInformationEntry.getConfigurationName() == null || inpVersionInformationEntry.getConfigurationName().trim().isEmpty()) {
			throw new ConfigurationStoreException("The configuration name in VersionInformationEntry may not be null");
		}
	}
	
	/**
	 * This is for debug output only. Cleared references are skipped here but not removed.
	 */
	private void dumpListeners(ComponentKey inpComponentKey) {
		// Under the lock of addListener, so a registration on another thread cannot change the set
		// while it is walked here.
		synchronized (aConfigurationListenersMap) {
		Set<SoftReference<ConfigurationListener>> tmpConfigurationListeners = aConfigurationListenersMap.get(inpComponentKey);
		if(tmpConfigurationListeners != null) {
			ConfigurationListener tmpConfigurationListener;
			for(Iterator<SoftReference<ConfigurationListener>> tmpIterator=tmpConfigurationListeners.iterator();tmpIterator.hasNext();) {
				SoftReference<ConfigurationListener> tmpConfigurationListenerReference = tmpIterator.next();
				tmpConfigurationListener = tmpConfigurationListenerReference.get();
				if(tmpConfigurationListener != null) {
					LOG.debug("dumpListeners() ComponentKey = " + inpComponentKey + "; listener = " + tmpConfigurationListener);
				}
			}
		}
		}
	
	}

}
