/*
 * Live registry facade over a SharedHolder. Lifecycle and listener calls check the caller's lock,
 * then act on the holder's state objects. Every entry change goes to the holder's change part and
 * every read to its request part; SharedHolder.init sets both parts. init must run before any add,
 * get or size, because until then the parts are null and delegating throws NullPointerException.
 * Info getters read the holder's RegistryInfo directly.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl;

import java.net.URL;
import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.registry.ObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryFilter;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryHandler;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryListener;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.RegistryMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.RegistryContent;

/**
 * The registry while it is not destroyed: requests and changes go to the parts the shared holder
 * names (memory, synchronous or asynchronous persistence); open, close, destroy and listeners
 * act on the shared state.
 */
public final class WorkingRegistryImpl<E> implements ObjectRegistry<E>
{
	/**
	 * The only state of this class; several facades over one holder would share one registry.
	 */
	private final SharedHolder<E> holder;

	public WorkingRegistryImpl(SharedHolder<E> holder)
	{
		this.holder = holder;
	}

	@Override
	public void open(Object lock) throws IllegalAccessException, IllegalStateException
	{
		// The lock check runs first, so a wrong lock gives IllegalAccessException even on a
		// destroyed registry. open itself throws IllegalStateException once the registry is
		// destroyed.
		holder.getLockedState().checkAccess(lock);
		holder.getRegistryState().open();
	}

	@Override
	public void close(Object lock) throws IllegalAccessException, IllegalStateException
	{
		holder.getLockedState().checkAccess(lock);
		// Closing only drops the opened flag; entries and listeners stay in place.
		holder.getRegistryState().close();
	}

	@Override
	public void destroy(Object lock) throws IllegalAccessException, IllegalStateException
	{
		// Repeated destroy calls are accepted, since RegistryStateHolder.destroy does not check
		// for an earlier one.
		holder.getLockedState().checkAccess(lock);
		// Holding the holder's monitor makes flagging destroyed and dropping the listeners one
		// step for code that also locks the holder, such as init and the part getters.
		synchronized (holder)
		{
			holder.getRegistryState().destroy();
			holder.getListener().clear();
		}
	}

	@Override
	public boolean isOpened()
	{
		// True only while opened and not destroyed.
		return holder.getRegistryState().isOpened();
	}

	@Override
	public boolean isDestroyed()
	{
		return holder.getRegistryState().isDestroyed();
	}

	@Override
	public void addListener(Object lock, ObjectRegistryListener<E> listener) throws IllegalAccessException, IllegalStateException
	{
		// Unlike the other lifecycle calls, the destroyed check comes before the lock check. A
		// destroyed registry therefore gives IllegalStateException whatever lock is passed.
		holder.getRegistryState().checkNotDestroyed();
		holder.getLockedState().checkAccess(lock);
		// Null listeners and listeners already registered are ignored.
		holder.getListener().add(listener);
	}

	@Override
	public void removeListener(Object lock, ObjectRegistryListener<E> listener) throws IllegalAccessException, IllegalStateException
	{
		holder.getLockedState().checkAccess(lock);
		// No destroyed check: after destroy the list is already empty, so removing does nothing.
		holder.getListener().remove(listener);
	}

	@Override
	public boolean isListener(ObjectRegistryListener<E> listener)
	{
		// Needs no lock; a match is found through equals via List.contains.
		return holder.getListener().isListener(listener);
	}

	@Override
	public Class<E> getRegistryEntryClass() throws IllegalStateException
	{
		// This facade makes no state check for info getters, so it still forwards them after
		// destroy.
		return holder.getInfo().getRegistryEntryClass();
	}

	@Override
	public RegistryMode getMode() throws IllegalStateException
	{
		return holder.getInfo().getMode();
	}

	@Override
	public EntryHandler<E> getEntryHandler() throws IllegalStateException
	{
		return holder.getInfo().getEntryHandler();
	}

	@Override
	public URL getPersistenceURL() throws IllegalStateException
	{
		return holder.getInfo().getPersistenceURL();
	}

	@Override
	public RegistryContent.Info getInfo()
	{
		return holder.getInfo().getInfo();
	}

	@Override
	public boolean isLocked()
	{
		// True whenever the holder was built with a non-null lock. That same object, compared by
		// identity, must then be passed to every call that takes a lock.
		return holder.getLockedState().isLocked();
	}

	@Override
	public EntryWrapper<E> add(Object lock, E entry) throws IllegalAccessException, IllegalStateException
	{
		// Lock, open-state and persistence handling belong to the change part; this facade checks
		// nothing before delegating.
		return holder.getChange().add(lock, entry);
	}

	@Override
	public List<EntryWrapper<E>> addAll(Object lock, List<E> entryList) throws IllegalAccessException, IllegalStateException
	{
		return holder.getChange().addAll(lock, entryList);
	}

	@Override
	public void remove(Object lock, E entry) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().remove(lock, entry);
	}

	@Override
	public void removeAll(Object lock, List<E> entryList) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().removeAll(lock, entryList);
	}

	@Override
	public void clear(Object lock) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().clear(lock);
	}

	@Override
	public void change(Object lock, E oldEntry, E newEntry) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().change(lock, oldEntry, newEntry);
	}

	@Override
	public void changeByID(Object lock, String oldEntryID, E newEntry) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().changeByID(lock, oldEntryID, newEntry);
	}

	@Override
	public void set(Object lock, int index, E newEntry) throws IllegalAccessException, IllegalStateException, IllegalArgumentException
	{
		// Any IllegalArgumentException for a bad index comes from the change part.
		holder.getChange().set(lock, index, newEntry);
	}

	@Override
	public void changeByName(Object lock, String oldEntryName, E newEntry) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().changeByName(lock, oldEntryName, newEntry);
	}

	@Override
	public void store(Object lock) throws IllegalAccessException, IllegalStateException
	{
		// Persistence is reached only through the change part, in line with PersistenceCallBack's
		// rule that only the change part may call it.
		holder.getChange().store(lock);
	}

	@Override
	public void load(Object lock) throws IllegalAccessException, IllegalStateException
	{
		holder.getChange().load(lock);
	}

	@Override
	public List<String> getNameList() throws IllegalStateException
	{
		// Reads take no lock; the request part answers them.
		return holder.getRequest().getNameList();
	}

	@Override
	public List<String> getIDs() throws IllegalStateException
	{
		return holder.getRequest().getIDs();
	}

	@Override
	public E getByName(String entryName) throws IllegalStateException
	{
		return holder.getRequest().getByName(entryName);
	}

	@Override
	public E getByID(String entryID) throws IllegalStateException
	{
		return holder.getRequest().getByID(entryID);
	}

	@Override
	public String getName(E entry) throws IllegalStateException
	{
		return holder.getRequest().getName(entry);
	}

	@Override
	public String getID(E entry) throws IllegalStateException
	{
		return holder.getRequest().getID(entry);
	}

	@Override
	public int size()
	{
		return holder.getRequest().size();
	}

	@Override
	public boolean isEmpty()
	{
		return holder.getRequest().isEmpty();
	}

	@Override
	public boolean hasContentChanged()
	{
		return holder.getRequest().hasContentChanged();
	}

	@Override
	public E get(int index) throws IllegalStateException, IllegalArgumentException
	{
		return holder.getRequest().get(index);
	}

	@Override
	public List<E> get(EntryFilter<E> filter) throws IllegalStateException
	{
		// The filter sees each EntryWrapper, so it can select by id, name, hash or properties as
		// well as by the entry itself.
		return holder.getRequest().get(filter);
	}

	@Override
	public EntryWrapper<E> getWrapper(E entry) throws IllegalStateException
	{
		return holder.getRequest().getWrapper(entry);
	}

	@Override
	public List<E> getEntryList() throws IllegalStateException
	{
		return holder.getRequest().getEntryList();
	}

	@Override
	public boolean contains(E entry)
	{
		// As with other lookups, no lock and no state check happen in this facade.
		return holder.getRequest().contains(entry);
	}

	@Override
	public boolean containsName(String entryName)
	{
		return holder.getRequest().containsName(entryName);
	}

	@Override
	public boolean containsID(String entryID)
	{
		return holder.getRequest().containsID(entryID);
	}
}
