/*
 * Keeps disposable entries indexed both by numeric ID and by name, in two insertion-ordered maps
 * that hold the same entries, and hands out read-only views of them. An entry added with no lock
 * is moved to the map's own entryLock, and removing it moves it back. Disposing the map disposes
 * each entry under whichever of those two locks it holds, then drops both maps. Reads and writes
 * synchronize on the map; put and remove also lock the entry.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractDisposeableObject;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.ID;
import de.dalrefen.gov2.jca_provider.ocf.model.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NamedIDMapImpl<T extends Named & ID & Disposeable> extends AbstractDisposeableObject implements Disposeable, NamedIDTypedMap<T> {

    /**
     * Both maps are filled from the same entries, so an ID and a name lead to the same object.
     * LinkedHashMap keeps insertion order for the arrays and views.
     */
    private Map<Long, T> idMap = null;
    private Map<String, T> nameMap = null;
    /**
     * Unmodifiable views over the two maps, created once, so callers see later changes but cannot
     * make them.
     */
    private Map<Long, T> idImmutableMap = null;
    private Map<String, T> nameImmutableMap = null;
    private Class<T> typeClass = null;
    private Class<T[]> typeArrayClass = null;
    /**
     * Lock placed on entries that arrive with NO_LOCK; remove and disposeInt recognise adopted
     * entries by it.
     */
    private Object entryLock = new Object();

    public NamedIDMapImpl(Class<T> typeClass, Class<T[]> typeArrayClass) {
        this(NO_LOCK, null, typeClass, typeArrayClass);
    }

    @SuppressWarnings("unchecked")
    public NamedIDMapImpl(T[] entries, Class<T> typeClass, Class<T[]> typeArrayClass) {
        this(NO_LOCK, entries, typeClass, typeArrayClass);
    }

    @SuppressWarnings("unchecked")
    public NamedIDMapImpl(Object disposeLock, Class<T> typeClass, Class<T[]> typeArrayClass) {
        this(disposeLock, null, typeClass, typeArrayClass);
    }

    @SuppressWarnings("unchecked")
    public NamedIDMapImpl(Object disposeLock, T[] entries, Class<T> typeClass, Class<T[]> typeArrayClass) {
        super(disposeLock);
        idMap = new LinkedHashMap<Long, T>();
        nameMap = new LinkedHashMap<String, T>();
        idImmutableMap = Collections.unmodifiableMap(idMap);
        nameImmutableMap = Collections.unmodifiableMap(nameMap);
        // put may throw IllegalArgumentException for a duplicate ID or name, which aborts
        // construction, and put skips null entries. An IllegalStateException from changeLock is
        // caught, so the entry stays in the map with its current lock.
        for (int i = 0; entries != null && i < entries.length; i++) {
            put(entries[i]);
            if (entries[i] != null && entries[i].isLock(NO_LOCK)) {
                try {
                    entries[i].changeLock(NO_LOCK, entryLock);
                } catch (IllegalStateException ise) {
                    // lock could not be changed; keep the entry as it is.
                }
            }
        }
        this.typeClass = typeClass;
        this.typeArrayClass = typeArrayClass;
    }

    @Override
    public void clear() {
        synchronized (this) {
            if (idMap != null) {
                idMap.clear();
            }
            if (nameMap != null) {
                nameMap.clear();
            }
        }
    }

    /**
     * Adds the entry only if neither its ID nor its name is taken. Putting the same instance again
     * does nothing, while a different entry that clashes throws, with the ID checked before the
     * name. Example: with A (1, "a") stored, putting B (1, "b") fails on the ID and B (2, "a")
     * fails on the name.
     */
    @Override
    public void put(T entry) {
        if (entry == null) {
            return;
        }
        synchronized (this) {
            synchronized (entry) {
                if (!idMap.containsKey(entry.getID()) && !nameMap.containsKey(entry.getName())) {
                    if (entry.isLock(NO_LOCK)) {
                        entry.changeLock(NO_LOCK, entryLock);
                    }
                    idMap.put(entry.getID(), entry);
                    nameMap.put(entry.getName(), entry);
                } else {
                    if (idMap.get(entry.getID()) == entry && nameMap.get(entry.getName()) == entry) {
                        return;
                    }
                    if (idMap.containsKey(entry.getID())) {
                        throw new IllegalArgumentException("another entry with same id already exists");
                    } else if (nameMap.containsKey(entry.getName())) {
                        throw new IllegalArgumentException("another entry with same name already exists");
                    }
                }
            }
        }
    }

    /**
     * Removes each mapping only if it points to this very instance, so a different object sharing
     * the ID or name leaves the stored one in place. The lock goes back to NO_LOCK only if it is
     * still this map's entryLock.
     */
    @Override
    public void remove(T entry) {
        if (entry == null) {
            return;
        }
        synchronized (this) {
            synchronized (entry) {
                if (idMap.get(entry.getID()) == entry) {
                    idMap.remove(Long.valueOf(entry.getID()));
                }
                if (nameMap.get(entry.getName()) == entry) {
                    nameMap.remove(entry.getName());
                }
                if (entry.isLock(entryLock)) {
                    entry.changeLock(entryLock, NO_LOCK);
                }
            }
        }
    }

    @Override
    public Map<Long, T> getIDMap() {
        return idImmutableMap;
    }

    @Override
    public Map<String, T> getNamedMap() {
        return nameImmutableMap;
    }

    /**
     * Dispatches on the key's runtime class: a String goes to getByName, a Long to getByID, and
     * anything else gives null. For example, get(5) autoboxes to Integer and returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T get(Object key) {
        if (String.class.isInstance(key)) {
            return getByName((String) key);
        } else if (Long.class.isInstance(key)) {
            return getByID((Long) key);
        }
        return null;
    }

    @Override
    public T getByName(String name) {
        synchronized (this) {
            return this.nameMap.get(name);
        }
    }

    @Override
    public T getByID(long id) {
        synchronized (this) {
            return this.idMap.get(id);
        }
    }

    @Override
    public void removeByID(long id) {
        remove(getByID(id));
    }

    @Override
    public void removeByName(String name) {
        remove(getByName(name));
    }

    /**
     * Returns the inner map's live key set without taking the monitor, so later puts and removals
     * show through.
     */
    @Override
    public Set<Long> idSet() {
        return this.idMap.keySet();
    }

    @Override
    public Set<String> nameSet() {
        return this.nameMap.keySet();
    }

    @Override
    public Collection<T> values() {
        return this.idMap.values();
    }

    @Override
    public Long[] idArray() {
        synchronized (this) {
            return this.idMap.keySet().toArray(new Long[0]);
        }
    }

    @Override
    public long[] idAlternativeArray() {
        // Converts the snapshot from idArray element by element to primitive longs, keeping
        // insertion order.
        Long[] ids = idArray();
        long[] result = new long[ids.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids[i].longValue();
        }
        return result;
    }

    @Override
    public String[] nameArray() {
        synchronized (this) {
            return this.nameMap.keySet().toArray(new String[0]);
        }
    }

    @Override
    public T[] valueArray() {
        synchronized (this) {
            // toArray(T[]) takes its result's runtime type from the array that ArrayUtil.getArray
            // returns, so the stored class objects decide the element type.
            return this.idMap.values().toArray(ArrayUtil.getArray(typeClass, typeArrayClass, 0));
        }
    }

    public String toString() {
        return idMap.toString();
    }

    /**
     * Disposes each entry with the lock it currently holds, NO_LOCK or entryLock; entries held by
     * any other lock are not disposed. The maps and views are then set to null, which isEmpty and
     * size check for.
     */
    @Override
    public boolean disposeInt() throws IllegalStateException {
        synchronized (this) {
            for (T tmp : idMap.values()) {
                if (tmp.isLock(NO_LOCK)) {
                    tmp.dispose(NO_LOCK);
                } else if (tmp.isLock(entryLock)) {
                    tmp.dispose(entryLock);
                }
            }
            clear();
            nameMap = null;
            idMap = null;
            idImmutableMap = null;
            nameImmutableMap = null;
        }
        return true;
    }

    @Override
    public T getByID(Long id) {
        synchronized (this) {
            return this.idMap.get(id);
        }
    }

    @Override
    public void removeByID(Long id) {
        remove(getByID(id));
    }

    /**
     * Test for isEmpty(). Will return true if disposed.
     * @return
     */
    @Override
    public boolean isEmpty() {
        synchronized (this) {
            if (super.isDisposed()) {
                return true;
            }
            if (idMap != null) {
                return idMap.isEmpty();
            }
            return true;
        }
    }

    /**
     * Return 0 if disposed or idMap missing.
     *
     * @return
     */
    @Override
    public int size() {
        synchronized (this) {
            if (super.isDisposed()) {
                return 0;
            }
            if (idMap != null) {
                return idMap.size();
            }
            return 0;
        }
    }

}
