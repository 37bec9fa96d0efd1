package de.dalrefen.gov2.jca_provider.ocf.registry.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import de.dalrefen.gov2.jca_provider.ocf.registry.ObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEvent;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryListener;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryChange;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryInfo;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryRequest;

/**
 * The state the parts of one registry share: the entries (in order and by id, name and entry),
 * the listeners, whether it is open or destroyed, its lock and whether its content changed since
 * it was last stored.
 */
public final class SharedHolder<E>
{
	private static final Log LOG = LogFactory.getLog(SharedHolder.class);

	private final RegistryInfo<E> info;

	private final PersistenceCallBack<E> persistenceCallBack;

	private final ObjectRegistry<E> registry;

	private final List<EntryWrapper<E>> wrapperList = new ArrayList<EntryWrapper<E>>();

	private final Map<String, EntryWrapper<E>> idWrapperMap = new LinkedHashMap<String, EntryWrapper<E>>();

	private final Map<String, EntryWrapper<E>> nameWrapperMap = new LinkedHashMap<String, EntryWrapper<E>>();

	private final Map<E, EntryWrapper<E>> entryWrapperMap = new LinkedHashMap<E, EntryWrapper<E>>();

	private final ListenerHolder<E> listener = new ListenerHolder<E>();

	private final RegistryStateHolder registryState = new RegistryStateHolder();

	private final LockedState lockedState;

	private final ContentChangedState contentChangedState = new ContentChangedState();

	private RegistryRequest<E> request = null;

	private RegistryChange<E> change = null;

	public SharedHolder(Object lock, RegistryInfo<E> info, PersistenceCallBack<E> persistenceCallBack, ObjectRegistry<E> registry)
	{
		this.lockedState = new LockedState(lock);
		this.info = info;
		this.persistenceCallBack = persistenceCallBack;
		this.registry = registry;
	}

	/**
	 * Sets the parts that answer requests and make changes.
	 */
	public synchronized void init(RegistryRequest<E> request, RegistryChange<E> change)
	{
		this.request = request;
		this.change = change;
	}

	public RegistryInfo<E> getInfo()
	{
		return info;
	}

	public PersistenceCallBack<E> getPersistenceCallBack()
	{
		return persistenceCallBack;
	}

	public ObjectRegistry<E> getRegistry()
	{
		return registry;
	}

	public synchronized RegistryRequest<E> getRequest()
	{
		return request;
	}

	public synchronized RegistryChange<E> getChange()
	{
		return change;
	}

	public List<EntryWrapper<E>> getWrapperList()
	{
		return wrapperList;
	}

	public Map<String, EntryWrapper<E>> getIdWrapperMap()
	{
		return idWrapperMap;
	}

	public Map<String, EntryWrapper<E>> getNameWrapperMap()
	{
		return nameWrapperMap;
	}

	public Map<E, EntryWrapper<E>> getEntryWrapperMap()
	{
		return entryWrapperMap;
	}

	public ListenerHolder<E> getListener()
	{
		return listener;
	}

	public RegistryStateHolder getRegistryState()
	{
		return registryState;
	}

	public LockedState getLockedState()
	{
		return lockedState;
	}

	public ContentChangedState getContentChangedState()
	{
		return contentChangedState;
	}

	public void toContentChangedState()
	{
		contentChangedState.setContentChanged(true);
	}

	public void toContentUnchangedState()
	{
		contentChangedState.setContentChanged(false);
	}

	/**
	 * The listeners of a registry.
	 */
	public static final class ListenerHolder<E>
	{
		private final List<ObjectRegistryListener<E>> listeners = new ArrayList<ObjectRegistryListener<E>>();

		public synchronized void add(ObjectRegistryListener<E> l)
		{
			if (l != null && !listeners.contains(l))
			{
				listeners.add(l);
			}
		}

		public synchronized void remove(ObjectRegistryListener<E> l)
		{
			listeners.remove(l);
		}

		public synchronized boolean isListener(ObjectRegistryListener<E> l)
		{
			return listeners.contains(l);
		}

		public synchronized void clear()
		{
			listeners.clear();
		}

		/**
		 * Tells every listener of the event; a listener that fails does not stop the others.
		 */
		public void notifyListener(ObjectRegistryEvent<E> event)
		{
			final List<ObjectRegistryListener<E>> snapshot;
			synchronized (this)
			{
				snapshot = new ArrayList<ObjectRegistryListener<E>>(listeners);
			}
			for (ObjectRegistryListener<E> l : snapshot)
			{
				try
				{
					l.registryChanged(event);
				}
				catch (RuntimeException ex)
				{
					LOG.debug("registry listener failed: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Whether a registry is open for changes and whether it is destroyed. A new registry is open.
	 */
	public static final class RegistryStateHolder
	{
		private boolean opened = true;

		private boolean destroyed = false;

		public synchronized boolean isOpened()
		{
			return opened && !destroyed;
		}

		public synchronized boolean isDestroyed()
		{
			return destroyed;
		}

		public synchronized void open()
		{
			checkNotDestroyed();
			opened = true;
		}

		public synchronized void close()
		{
			checkNotDestroyed();
			opened = false;
		}

		public synchronized void destroy()
		{
			opened = false;
			destroyed = true;
		}

		public synchronized void checkNotDestroyed() throws IllegalStateException
		{
			if (destroyed)
			{
				throw new IllegalStateException("registry destroyed");
			}
		}

		/**
		 * @throws IllegalStateException if the registry is closed or destroyed
		 */
		public synchronized void checkOpened() throws IllegalStateException
		{
			checkNotDestroyed();
			if (!opened)
			{
				throw new IllegalStateException("registry closed");
			}
		}
	}

	/**
	 * The lock of a registry: a registry made with a lock takes changes only from the holder of
	 * that lock.
	 */
	public static final class LockedState
	{
		private final Object lock;

		LockedState(Object lock)
		{
			this.lock = lock;
		}

		public boolean isLocked()
		{
			return lock != null;
		}

		public void checkAccess(Object givenLock) throws IllegalAccessException
		{
			if (lock != null && lock != givenLock)
			{
				throw new IllegalAccessException("registry is locked");
			}
		}
	}

	/**
	 * Whether the content changed since it was last stored or loaded.
	 */
	public static final class ContentChangedState
	{
		private volatile boolean contentChanged = false;

		public boolean hasContentChanged()
		{
			return contentChanged;
		}

		void setContentChanged(boolean contentChanged)
		{
			this.contentChanged = contentChanged;
		}
	}
}
