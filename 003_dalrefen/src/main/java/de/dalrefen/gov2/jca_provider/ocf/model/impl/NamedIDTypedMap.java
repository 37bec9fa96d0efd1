/*
 * Declares a disposable collection of entries that carry both an ID and a name, with lookup,
 * removal and arrays by either key, read-only map views and size queries.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.ID;
import de.dalrefen.gov2.jca_provider.ocf.model.Named;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface NamedIDTypedMap<T extends Named & ID & Disposeable> extends Disposeable {

    public void clear();

    public void put(T entry);

    public void remove(T entry);

    public Map<Long, T> getIDMap();

    public Map<String, T> getNamedMap();

    /**
     * Takes a key of either type; what happens with a key of another type is up to the
     * implementation.
     */
    public T get(Object key);

    public T getByName(String name);

    public T getByID(long id);

    public void removeByID(long id);
    
    public T getByID(Long id);

    public void removeByID(Long id);

    public void removeByName(String name);

    public Set<Long> idSet();

    public Set<String> nameSet();

    public Collection<T> values();

    public Long[] idArray();

    public long[] idAlternativeArray();

    public String[] nameArray();

    public T[] valueArray();

    public boolean isEmpty();

    public int size();
}
