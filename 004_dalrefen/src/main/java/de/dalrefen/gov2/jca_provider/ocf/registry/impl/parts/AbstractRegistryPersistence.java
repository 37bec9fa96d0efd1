/*
 * Keeps a registry of entries in four views held by a shared holder: a map from entry to wrapper,
 * maps from ID and from name to wrapper, and an ordered wrapper list. Reads, adds, removals,
 * replacements and clear all run on these views. Every method synchronizes on that holder, so
 * instances sharing it see one state, and nested calls re-enter the same monitor. A mutation
 * checks that the registry is open and that the caller's lock grants access, updates all four
 * views, calls the subclass hook postProcess, and only then sends add, remove, change or cleared
 * events to the holder's listener.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts;

import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryFilter;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEvent;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEventType;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.impl.ObjectRegistryEventImpl;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.SharedHolder;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryChange;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRegistryPersistence<E> 
	implements RegistryRequest<E>, RegistryChange<E> {
	
	/**
	 * Holds the views, states, listener and registry reference, and is also the monitor that every
	 * method here locks on.
	 */
	protected SharedHolder<E> sharedHolder = null;

	protected AbstractRegistryPersistence(SharedHolder<E> sharedHolder){
		this.sharedHolder=sharedHolder;
	}

	@Override
	public final void remove(Object lock, E entry) throws IllegalAccessException, IllegalStateException {
		synchronized (this.sharedHolder) {
			
			// Gives the removed wrapper, or null when the entry is not registered; in that case
			// nothing changes and no event is sent.
			EntryWrapper<E> oldWEntry=this.removeInt(lock, entry);
			// The hook runs before the early return, so it is called even when nothing was
			// removed.
			this.doPostProcess(lock);
			
			if(oldWEntry==null){
				return;
			}
			
			ObjectRegistryEventImpl<E> event=new ObjectRegistryEventImpl<E>(
					this.sharedHolder.getRegistry(), oldWEntry, false);
			
			try{
				// A null listener makes this call throw NullPointerException, which is reported to
				// the caller as a destroyed registry.
				this.sharedHolder.getListener().notifyListener(event);
			}catch (NullPointerException e) {
				throw new IllegalStateException("destroyed");
			}
		}
	}

	@Override
	public final void removeAll(Object lock, List<E> entryList) throws IllegalAccessException, IllegalStateException {
		if(entryList==null || entryList.isEmpty()){
			return;
		}
		synchronized (this.sharedHolder) {
			// The checks run once for the whole batch because the removeInt(E) overload used in
			// the loop does none.
			sharedHolder.getRegistryState().checkOpened();
			sharedHolder.getLockedState().checkAccess(lock);
			
			// Events are collected first and sent only after postProcess, so listeners see the
			// registry after the whole batch; null and unknown entries are skipped and produce no
			// event.
			List<ObjectRegistryEvent<E>> eventList = new ArrayList<ObjectRegistryEvent<E>>();
			
			for(E entry : entryList){
				if(entry!=null){
					EntryWrapper<E> removedEntry = this.removeInt(entry);
					if(removedEntry!=null){
						eventList.add(new ObjectRegistryEventImpl<E>(
								this.sharedHolder.getRegistry(), removedEntry, false));
					}
				}
			}
			
			this.doPostProcess(lock);

			if(eventList.isEmpty()){
				return;
			}
			
			// If notifying throws for one event, the later events are not sent, although every
			// removal has already happened.
			for(ObjectRegistryEvent<E> event : eventList){
				try {
					this.sharedHolder.getListener().notifyListener(event);
				} catch (NullPointerException e) {
					throw new IllegalStateException("destroyed");
				}
			}
		}
	}

	@Override
	public final void set(Object lock, int index, E newEntry) throws IllegalAccessException,
				IllegalStateException, IllegalArgumentException{
		synchronized (this.sharedHolder) {
			// The index selects from the ordered wrapper list, and change() then removes the old
			// wrapper and appends the new one, so the replacement lands at the end. Example:
			// [A,B,C] with set(0,D) becomes [B,C,D].
			EntryWrapper<E> oldWE = this.sharedHolder.getWrapperList().get(index);
			this.change(lock, oldWE.getEntry(), newEntry);
		}
	}

	@Override
	public final E get(int index) throws IllegalStateException, IllegalArgumentException {
		EntryWrapper<E> wrapperEntry=null;
		synchronized (this.sharedHolder) {
			wrapperEntry=this.sharedHolder.getWrapperList().get(index);
		}
		// The slot is read under the monitor and unwrapped outside it; a null slot gives null.
		return (wrapperEntry!=null)?wrapperEntry.getEntry():null;
	}

	@Override
	public final List<E> get(EntryFilter<E> filter) throws IllegalStateException {
		
		// A null filter means no filtering and returns the same snapshot as getEntryList.
		if(filter==null){
			return this.getEntryList();
		}
		
		List<E> result=new ArrayList<E>();
		synchronized (this.sharedHolder) {
			List<EntryWrapper<E>> wrapperList=sharedHolder.getWrapperList();
			for(EntryWrapper<E> entryWrapper : wrapperList){
				// The filter sees the wrapper, so it can test ID and name as well as the entry;
				// matches keep wrapper-list order.
				if(filter.accept(entryWrapper)){
					result.add(entryWrapper.getEntry());
				}
			}
		}
		return result;
	}

	@Override
	public final E getByID(String id) throws IllegalStateException {
		EntryWrapper<E> wrapperEntry=null;
	
		synchronized (this.sharedHolder) {
			wrapperEntry= this.sharedHolder.getIdWrapperMap().get(id);			
		}
		return (wrapperEntry!=null)?wrapperEntry.getEntry():null;
	}

	@Override
	public final E getByName(String name) throws IllegalStateException {
		EntryWrapper<E> wrapperEntry=null;
		
		synchronized (this.sharedHolder) {
			wrapperEntry= this.sharedHolder.getNameWrapperMap().get(name);	
		}
		
		return (wrapperEntry!=null)?wrapperEntry.getEntry():null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final List<E> getEntryList() throws IllegalStateException {
		List<E> result;
		synchronized (this.sharedHolder) {
			// Copies the entry-map keys into an array and wraps it with Arrays.asList, giving a
			// fixed-size list that later registry changes do not alter; its order is the key
			// set's, not the wrapper list's.
			result=Arrays.<E>asList((E[]) this.sharedHolder.getEntryWrapperMap().keySet().toArray());
		}
		return result;
	}

	@Override
	public final String getID(E entry) throws IllegalStateException {
		if(entry==null){
			return null;
		}
		EntryWrapper<E> wrapperEntry=null;
		
		synchronized (this.sharedHolder) {
			// Lookup by entry relies on equals and hashCode of E, since the entry map is keyed by
			// the entry itself.
			wrapperEntry= this.sharedHolder.getEntryWrapperMap().get(entry);	
		}
		
		return (wrapperEntry!=null)?wrapperEntry.getID():null;
	}

	@Override
	public final List<String> getIDs() throws IllegalStateException {
		synchronized (this.sharedHolder) {
			// Returns a fixed-size snapshot of the current IDs; later adds and removals are not
			// reflected in it.
			return Arrays.asList(this.sharedHolder.getIdWrapperMap().keySet().toArray(new String[]{}));
		}
	}

	@Override
	public final String getName(E entry) throws IllegalStateException {
		if(entry==null){
			return null;
		}
		EntryWrapper<E> wrapperEntry=null;
		
		synchronized (this.sharedHolder) {
			wrapperEntry= this.sharedHolder.getEntryWrapperMap().get(entry);	
		}

		return (wrapperEntry!=null)?wrapperEntry.getName():null;
	}

	@Override
	public final List<String> getNameList() throws IllegalStateException {
		synchronized (this.sharedHolder) {
			// Same snapshot approach as getIDs, over the names.
			return Arrays.asList(this.sharedHolder.getNameWrapperMap().keySet().toArray(new String[]{}));
		}
	}

	@Override
	public final EntryWrapper<E> getWrapper(E entry) throws IllegalStateException {
		// Unlike getID and getName, a null entry is passed straight to the map lookup.
		EntryWrapper<E> wrapperEntry=null;
		
		synchronized (this.sharedHolder) {
			wrapperEntry= this.sharedHolder.getEntryWrapperMap().get(entry);	
		}
		return wrapperEntry;
	}

	@Override
	public final boolean hasContentChanged() {
		synchronized (this.sharedHolder) {
			return this.sharedHolder.getContentChangedState().hasContentChanged();
		}
	}

	@Override
	public final boolean isEmpty() {
		synchronized (this.sharedHolder) {
			return this.sharedHolder.getWrapperList().isEmpty();
		}
	}

	@Override
	public final int size() {
		synchronized (this.sharedHolder) {
			return this.sharedHolder.getWrapperList().size();
		}
	}

	/**
	 * Subclass hook run under the holder's monitor after add, remove, addAll, removeAll, clear and
	 * the replacing branch of change. Any exception it throws reaches the caller after the views
	 * have already been updated.
	 */
	protected abstract void postProcess(Object lock) throws IllegalAccessException,IllegalStateException;
	
	private void doPostProcess(Object lock) throws IllegalAccessException,IllegalStateException{
		try{
			synchronized (this.sharedHolder) {
				this.postProcess(lock);
			}	
		}catch (NullPointerException e) {
			throw new IllegalStateException("destroyed");
		}
	}

	@Override
	public final EntryWrapper<E> add(Object lock, E entry) 
			throws IllegalAccessException, IllegalStateException {
		synchronized (this.sharedHolder) {
			
			// Null means the entry was already present or its ID or name was taken; then no event
			// is sent and add returns null.
			EntryWrapper<E> newWEntry=this.addInt(lock, entry);
			this.doPostProcess(lock);
			
			if(newWEntry==null){
				return null;
			}
			
			ObjectRegistryEventImpl<E> evt=new ObjectRegistryEventImpl<E>(
					this.sharedHolder.getRegistry(), newWEntry, true);
			
			try{
				this.sharedHolder.getListener().notifyListener(evt);
			}catch (NullPointerException e) {
				throw new IllegalStateException("destroyed");
			}
			return newWEntry;
		}
		
	}

	@Override
	public final List<EntryWrapper<E>> addAll(Object lock, List<E> addEntryList) 
			throws IllegalAccessException, IllegalStateException {
		
		List<EntryWrapper<E>> result = new ArrayList<EntryWrapper<E>>();
		
		// Null or empty input returns an empty list without the state or lock checks.
		if(addEntryList==null || addEntryList.isEmpty()){
			return result;
		}
		
		synchronized (this.sharedHolder) {
			sharedHolder.getRegistryState().checkOpened();
			sharedHolder.getLockedState().checkAccess(lock);
			
			List<ObjectRegistryEvent<E>> eventList = new ArrayList<ObjectRegistryEvent<E>>();
			
			EntryWrapper<E> addedWrapper;
			for(E entry : addEntryList){
				if(entry!=null){
					// Each result slot matches the input position. Example: input [a, null, a]
					// yields [wrapper of a, null, null], because after the first a is added, the
					// second a is already registered.
					addedWrapper = this.addInt(entry);
					if(addedWrapper!=null){
						result.add(addedWrapper);
						eventList.add(new ObjectRegistryEventImpl<E>(
								this.sharedHolder.getRegistry(), addedWrapper, true));
					}else{
						// add failed
						result.add(null);
					}
				}else{
					// add failed
					result.add(null);
				}
			}
			
			this.doPostProcess(lock);

			if(eventList.isEmpty()){
				return result;
			}
			
			for(ObjectRegistryEvent<E> event : eventList){
				try {
					this.sharedHolder.getListener().notifyListener(event);
				} catch (NullPointerException e) {
					throw new IllegalStateException("destroyed");
				}
			}
		}
		return result;
	}

	@Override
	public final void change(Object lock, E oldEntry, E newEntry) 
			throws IllegalAccessException, IllegalStateException {
		
		// Null stands for absence. Null to x is an add, x to null is a removal, and two non-null
		// values are a replacement.
		if(oldEntry==null && newEntry==null){
			return;
		}
		// oldEntry==null -> newEntry!=null
		if(oldEntry==null){
			this.add(lock, newEntry);
		}else{	
			if(newEntry==null){
				// oldEntry!=null -> newEntry==null
				this.remove(lock, oldEntry);
			}else{
				// oldEntry!=null -> newEntry!=null
				synchronized (this.sharedHolder) {
					
					// Removal comes first so that a new entry reusing the old entry's ID or name
					// is not rejected as a duplicate. Example: replacing A with id x by B with id
					// x frees x before B is checked.
					EntryWrapper<E> oldWEntry=this.removeInt(lock, oldEntry);
					EntryWrapper<E> newWEntry=this.addInt(lock, newEntry);
					
					ObjectRegistryEventImpl<E> event=null;
					
					// If the new entry collides with some other entry's ID or name, the old one
					// stays removed and only a removal event is sent.
					if(oldWEntry!=null && newWEntry!=null){
						// oldWE!=null -> newWE!=null
						event=new ObjectRegistryEventImpl<E>(
								this.sharedHolder.getRegistry(), newWEntry, oldWEntry);
					}else if(oldWEntry!=null && newWEntry==null){
						// oldWE!=null -> newWE==null
						event=new ObjectRegistryEventImpl<E>(
								this.sharedHolder.getRegistry(), oldWEntry, false);
					}else if(oldWEntry==null && newWEntry!=null){
						event=new ObjectRegistryEventImpl<E>(
								this.sharedHolder.getRegistry(), newWEntry, true);
					}else{
						// oldWE==null && newWE==null
						return;
					}
					
					this.doPostProcess(lock);
					this.sharedHolder.getListener().notifyListener(event);
				}
			}
		}
	}

	@Override
	public final void changeByID(Object lock, String id, E newEntry) 
			throws IllegalAccessException, IllegalStateException {
		
		synchronized (this.sharedHolder) {
			// An unknown ID gives a null old entry, so change() simply adds newEntry; a null
			// newEntry instead removes the entry that has this ID.
			EntryWrapper<E> oldWE= this.sharedHolder.getIdWrapperMap().get(id);
			this.change(lock, (oldWE!=null)?oldWE.getEntry():null, newEntry);
		}
		
	}

	@Override
	public final void changeByName(Object lock, String name, E newEntry) 
			throws IllegalAccessException, IllegalStateException {
		
		synchronized (this.sharedHolder) {
			EntryWrapper<E> oldWE= this.sharedHolder.getNameWrapperMap().get(name);
			// Works like changeByID, with the old entry looked up by name.
			this.change(lock, (oldWE!=null)?oldWE.getEntry():null, newEntry);
		}
	}

	@Override
	public final void clear(Object lock) 
			throws IllegalAccessException, IllegalStateException {
		
		synchronized (this.sharedHolder) {
			this.sharedHolder.getRegistryState().checkOpened();
			this.sharedHolder.getLockedState().checkAccess(lock);
			// All four views are emptied together, and one CLEARED event stands in for per-entry
			// removal events.
			this.sharedHolder.getEntryWrapperMap().clear();
			this.sharedHolder.getNameWrapperMap().clear();
			this.sharedHolder.getIdWrapperMap().clear();
			this.sharedHolder.getWrapperList().clear();
					
			this.doPostProcess(lock);

			ObjectRegistryEventImpl<E> event=
					new ObjectRegistryEventImpl<E>(
							ObjectRegistryEventType.CLEARED, 
							this.sharedHolder.getRegistry());
			try{
				this.sharedHolder.getListener().notifyListener(event);
			}catch (NullPointerException e) {
				throw new IllegalStateException("destroyed");
			}
		}	
	}

	@Override
	public final boolean contains(E entry) {
		
		synchronized (this.sharedHolder) {
			return this.sharedHolder.getEntryWrapperMap().containsKey(entry);
		}
	}

	@Override
	public final boolean containsID(String id) {
		synchronized (this.sharedHolder) {
			return this.sharedHolder.getIdWrapperMap().containsKey(id);
		}
	}

	@Override
	public final boolean containsName(String name) {
		synchronized (this.sharedHolder) {
			return this.sharedHolder.getNameWrapperMap().containsKey(name);
		}
	}
	
	/**
	 * Returns null when the entry is already registered or its ID or name is already used;
	 * add() and change() read null as
	 * "nothing added" and send no add event for it.
	 */
	private final EntryWrapper<E> addInt(Object lock, E addEntry) 
			throws IllegalAccessException{
		synchronized (this.sharedHolder) {
			// The checks come before the duplicate test, so a closed registry or a wrong lock
			// throws even for an entry already present.
			sharedHolder.getRegistryState().checkOpened();
			sharedHolder.getLockedState().checkAccess(lock);
			EntryWrapper<E> wrapper=null;
			if(!this.sharedHolder.getEntryWrapperMap().containsKey(addEntry)){
				// The entry handler builds the wrapper that supplies the ID and name tested next.
				wrapper=this.sharedHolder.getInfo().getEntryHandler().toWrapper(addEntry);
				if(!this.sharedHolder.getIdWrapperMap().containsKey(wrapper.getID())
						&& !this.sharedHolder.getNameWrapperMap().containsKey(wrapper.getName())){
					this.addInt(lock, wrapper);
					return wrapper;
				}else{
					return null;
				}
			}else{
				return wrapper;
			}
			
		}	
	}

	private final void addInt(Object lock, EntryWrapper<E> wrapper) 
			throws IllegalAccessException{
		if(wrapper==null){
			return;
		}
		synchronized (this.sharedHolder) {
			this.doAdd(wrapper);
		}
	}
	
	/**
	 * Runs no state or lock checks, and returns null for an entry already registered or whose ID
	 * or name is already used; addAll must hold the monitor and have
	 * called checkOpened and checkAccess once before the loop.
	 */
	private final EntryWrapper<E> addInt(E addEntry) 
			throws IllegalAccessException{
		// The entry map is the duplicate test, so equals and hashCode of E decide what counts as
		// already registered.
		if(this.sharedHolder.getEntryWrapperMap().containsKey(addEntry)){
			return null;
		}
		EntryWrapper<E> wrapper=this.sharedHolder.getInfo().getEntryHandler().toWrapper(addEntry);
		if(this.sharedHolder.getIdWrapperMap().containsKey(wrapper.getID())
				|| this.sharedHolder.getNameWrapperMap().containsKey(wrapper.getName())){
			return null;
		}
		this.addInt(wrapper);
		return wrapper;
	}

	private final void addInt(EntryWrapper<E> wrapper) 
			throws IllegalAccessException{
		if(wrapper==null){
			return;
		}
		this.doAdd(wrapper);
	}
	
	/**
	 * Writes the wrapper into all four views so they stay in step; doRemove undoes the same four
	 * writes.
	 */
	private final void doAdd(EntryWrapper<E> wrapper){
		this.sharedHolder.getEntryWrapperMap().put(wrapper.getEntry(), wrapper);
		this.sharedHolder.getIdWrapperMap().put(wrapper.getID(), wrapper);
		this.sharedHolder.getNameWrapperMap().put(wrapper.getName(), wrapper);
		// Appending here is what gives the wrapper list its insertion order, which get(index) and
		// set(index) rely on.
		this.sharedHolder.getWrapperList().add(wrapper);
	}
	
	private final EntryWrapper<E> removeInt(Object lock, E removeEntry) 
			throws IllegalAccessException{
		EntryWrapper<E> wrapper;
		synchronized (this.sharedHolder) {
			// When the lookup yields null, the inner removeInt returns at once, and null goes back
			// to the caller as "nothing removed".
			wrapper= this.sharedHolder.getEntryWrapperMap().get(removeEntry);
			this.removeInt(lock, wrapper);
		}
		return wrapper;
	}
	
	private final void removeInt(Object lock, EntryWrapper<E> wrapper) 
			throws IllegalAccessException{
		if(wrapper==null){
			return;
		}
		synchronized (this.sharedHolder) {
			this.sharedHolder.getRegistryState().checkOpened();
			this.sharedHolder.getLockedState().checkAccess(lock);
			this.doRemove(wrapper);
		}
	}
	
	private final EntryWrapper<E> removeInt(E removeEntry) 
			throws IllegalAccessException{
		// Runs no state or lock checks; removeAll performs them once before its loop, under the
		// monitor.
		EntryWrapper<E> wrapper= this.sharedHolder.getEntryWrapperMap().get(removeEntry);
		this.removeInt(wrapper);
		return wrapper;
	}
	
	private final void removeInt(EntryWrapper<E> wrapper) {
		if(wrapper==null){
			return;
		}
		this.doRemove(wrapper);
	}

	private final void doRemove(EntryWrapper<E> wrapper){
		this.sharedHolder.getEntryWrapperMap().remove(wrapper.getEntry());
		this.sharedHolder.getIdWrapperMap().remove(wrapper.getID());
		this.sharedHolder.getNameWrapperMap().remove(wrapper.getName());
		// Removing from the list shifts later wrappers down by one index. Example: removing B from
		// [A,B,C] moves C from index 2 to index 1.
		this.sharedHolder.getWrapperList().remove(wrapper);
	}
	
}
