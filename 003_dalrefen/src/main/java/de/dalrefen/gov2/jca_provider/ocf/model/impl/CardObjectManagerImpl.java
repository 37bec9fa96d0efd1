/*
 * Keeps the card objects of one application ID in four typed maps (applications, PINs, files,
 * keys) and serves lookups, listings and removals over them. Each request is routed by class to
 * one map through getMapByClass. Requests for the common CardObject type fan out over all four
 * kinds in the fixed order application, PIN, file, key. With SCOPE_LOCAL only this manager's maps
 * are read; with SCOPE_GLOBAL each locally held application is asked in turn with global scope, so
 * the search descends through nested applications. The four maps share one lock object and are
 * released together by disposeInt, after which the methods guarded by isDisposed return null or
 * empty results.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.EqualsUtil;
import de.dalrefen.common.Filter;
import de.dalrefen.common.FilterUtil;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractDisposeableObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.ID;
import de.dalrefen.gov2.jca_provider.ocf.model.Named;
import de.dalrefen.gov2.jca_provider.ocf.model.Util;
import de.dalrefen.gov2.jca_provider.ocf.model.map.NamedIDTypedMapImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link CardObjectManager}.
 */
public class CardObjectManagerImpl extends AbstractDisposeableObject implements CardObjectManager {

    /**
     * Map of CardApplications.
     */
    private NamedIDTypedMap<CardApplication> applicationMap = null;

    /**
     * Map of CardPins.
     */
    private NamedIDTypedMap<CardPin> pinMap = null;

    /**
     * Map of files.
     */
    private NamedIDTypedMap<CardFile> fileMap = null;

    /**
     * Map of CardKeys.
     */
    private NamedIDTypedMap<CardKey> keyMap = null;

    /**
     * Lock is used for sub maps.
     */
    private Object disposeMapLock = new Object();

    /**
     * ID value of this manager.
     */
    private long id = -1;

    /**
     * Creates a new {@link CardObjectManagerImpl}. The object will be locked by its own mechanism.
     * 
     * @param id ID to be used.
     * 
     */
    public CardObjectManagerImpl(long id) {
        // Delegates with empty arrays, so the manager starts with four empty maps and objects are
        // added later through the put methods.
        this(id, new CardApplication[0], new CardPin[0], new CardFile[0], new CardKey[0]);
    }

    /**
     * Creates a new {@link CardObjectManagerImpl}. The object will be locked by its own mechanism.
     * 
     * @param id ID to be used.
     * @param applications An array of applications to be used.
     * @param pins An array of pins to be used.
     * @param files An array of files to be used.
     * @param keys An array of keys to be used.
     * 
     */
    public CardObjectManagerImpl(long id, CardApplication[] applications, CardPin[] pins, CardFile[] files,
            CardKey[] keys) {
        // Uses NO_LOCK for isDisposed and dispose, while the sub maps still share
        // this.disposeMapLock.
        this(NO_LOCK, id, applications, pins, files, keys);
    }

    /**
     * Creates a new {@link CardObjectManagerImpl}.
     * 
     * @param disposeLock {@link Object} to lock {@link Disposeable#isDisposed()} and {@link Disposeable#dispose()} (
     *            {@link AbstractDisposeableObject}).
     * @param id ID to be used.
     * @param applications An array of applications to be used.
     * @param pins An array of pins to be used.
     * @param files An array of files to be used.
     * @param keys An array of keys to be used.
     * 
     */
    public CardObjectManagerImpl(Object disposeLock, long id, final CardApplication[] applications,
            final CardPin[] pins, final CardFile[] files, final CardKey[] keys) {
        // Field initialisers, including disposeMapLock, run right after this super call, so the
        // shared lock already exists when the maps below are built.
        super(disposeLock);
        // Stored before the maps are built; put later compares each object's parent application ID
        // with this value.
        this.id = id;
        // Each map is named from its kind and the ID, for example "applications-7" for ID 7, and
        // gets the type data and element and array classes of its kind plus the initial objects.
        // All four maps share disposeMapLock, which disposeInt hands back when disposing them.
        this.applicationMap = new NamedIDTypedMapImpl<CardApplication>(this.disposeMapLock, "applications-"
                + String.valueOf(id), id, null, CardApplication.TYPE_KIND,
                CardApplication.CardApplicationTypeEnum.TYPES, CardApplication.class, CardApplication[].class,
                applications);
        // Built the same way as the application map, with the prefix "pins-" and the PIN type
        // data; the file and key maps below follow the same pattern.
        this.pinMap = new NamedIDTypedMapImpl<CardPin>(this.disposeMapLock, "pins-" + String.valueOf(id), id, null,
                CardPin.TYPE_KIND, CardPin.CardPinTypeEnum.TYPES, CardPin.class, CardPin[].class, pins);
        this.fileMap = new NamedIDTypedMapImpl<CardFile>(this.disposeMapLock, "files-" + String.valueOf(id), id, null,
                CardFile.TYPE_KIND, CardFile.CardFileTypeEnum.TYPES, CardFile.class, CardFile[].class, files);
        this.keyMap = new NamedIDTypedMapImpl<CardKey>(this.disposeMapLock, "keys-" + String.valueOf(id), id, null,
                CardKey.TYPE_KIND, CardKey.CardKeyTypeEnum.TYPES, CardKey.class, CardKey[].class, keys);
    }

    /**
     * Returns the appropriate map for the given CardObject class.
     * 
     * @param clazz {@link Class} of {@link CardObject}
     * @return Returns the desired map, null if no map is available.
     * 
     */
    private <S extends Named & ID & Disposeable> NamedIDTypedMap<S> getMapByClass(final Class<S> clazz) {
        // Tests the exact class first, then isAssignableFrom, so a concrete subtype such as an
        // implementation class of CardApplication is mapped to the application map. If a class
        // implements several of the four interfaces, the first matching branch wins. CardObject
        // itself matches none of the branches and yields null, because CardApplication and the
        // others are subtypes of it; for this reason the public methods handle CardObject.class
        // before calling here.
        if (EqualsUtil.equals(clazz, CardApplication.class) || CardApplication.class.isAssignableFrom(clazz)) {
            return Util.castNamedIDMap(clazz, this.applicationMap);
        } else if (EqualsUtil.equals(clazz, CardPin.class) || CardPin.class.isAssignableFrom(clazz)) {
            return Util.castNamedIDMap(clazz, this.pinMap);
        } else if (EqualsUtil.equals(clazz, CardFile.class) || CardFile.class.isAssignableFrom(clazz)) {
            return Util.castNamedIDMap(clazz, this.fileMap);
        } else if (EqualsUtil.equals(clazz, CardKey.class) || CardKey.class.isAssignableFrom(clazz)) {
            return Util.castNamedIDMap(clazz, this.keyMap);
        } else {
            return null;
        }
    }

    /**
     * Returns an array with the contents of the given collection and typed of the created array according to the given
     * class type. For instance, CardObject gives CardObject[].
     * 
     * @param clazz Class type that gives the array's type.
     * @param valueCollection Values to be stored in returned array.
     * @return Array with given values and type according to the given class, null for an unknown class.
     * 
     */
    @SuppressWarnings("unchecked")
    private static <S extends Named & ID & Disposeable> S[] getArrayByClass(final Class<S> clazz,
            Collection<S> valueCollection) {
        // Only exact class matches are handled, because the array's runtime component type must be
        // fixed; a subtype class, such as an implementation class, falls through to null. The
        // unchecked cast to S[] holds in these five cases, since the component type equals S.
        if (EqualsUtil.equals(clazz, CardObject.class)) {
            return (S[]) valueCollection.toArray(new CardObject[0]);
        } else if (EqualsUtil.equals(clazz, CardApplication.class)) {
            return (S[]) valueCollection.toArray(new CardApplication[0]);
        } else if (EqualsUtil.equals(clazz, CardPin.class)) {
            return (S[]) valueCollection.toArray(new CardPin[0]);
        } else if (EqualsUtil.equals(clazz, CardFile.class)) {
            return (S[]) valueCollection.toArray(new CardFile[0]);
        } else if (EqualsUtil.equals(clazz, CardKey.class)) {
            return (S[]) valueCollection.toArray(new CardKey[0]);
        } else {
            return null;
        }
    }

    /**
     * Accepts an object only if its parent application ID equals this manager's ID. For a manager
     * with ID 7, a PIN whose parent ID is 7 goes into the PIN map, while one with parent ID 8
     * raises IllegalArgumentException. The map is chosen from clazz, not from the object's runtime
     * class.
     */
    @Override
    public <T extends CardObject> void put(Class<T> clazz, T cardObject) {
        if (cardObject.getParentApplicationID() != id) {
            throw new IllegalArgumentException(
                    "ID of parent application at CardObject does not match epxected of manager");
        }

        getMapByClass(clazz).put(cardObject);
    }

    /**
     * Routes through put(Class, T), so the parent ID check applies here and in the other three
     * typed put methods.
     */
    @Override
    public void putApplication(CardApplication application) {
        put(CardApplication.class, application);

    }

    @Override
    public void putPin(CardPin pin) {
        put(CardPin.class, pin);

    }

    @Override
    public void putFile(CardFile file) {
        put(CardFile.class, file);
    }

    @Override
    public void putKey(CardKey key) {
        put(CardKey.class, key);
    }

    /**
     * Renders with an empty indent; see toString(String) for the layout.
     */
    @Override
    public String toString() {
        return toString("");
    }

    /**
     * Disposes each map with the shared lock, clears it and drops the reference; the null checks
     * make a second call skip maps that are already released. Afterwards the lock is reset to
     * NO_LOCK and the ID to -1, so getID then reports -1. Always returns true.
     */
    @Override
    public boolean disposeInt() throws IllegalStateException {
        if (this.applicationMap != null) {
            this.applicationMap.dispose(this.disposeMapLock);
            this.applicationMap.clear();
            this.applicationMap = null;
        }
        if (this.pinMap != null) {
            this.pinMap.dispose(this.disposeMapLock);
            this.pinMap.clear();
            this.pinMap = null;
        }
        if (this.fileMap != null) {
            this.fileMap.dispose(this.disposeMapLock);
            this.fileMap.clear();
            this.fileMap = null;
        }

        if (this.keyMap != null) {
            this.keyMap.dispose(this.disposeMapLock);
            this.keyMap.clear();
            this.keyMap = null;
        }

        this.disposeMapLock = NO_LOCK;

        this.id = -1;

        return true;
    }

    /**
     * Tries applications, then PINs, then files, then keys, and returns the first hit; a PIN and a
     * key both named "x" give the PIN. The key's type decides whether get(Class, Object, int)
     * looks up by ID or by name.
     */
    @Override
    public CardObject get(Object key, int scope) {
        CardObject result = get(CardApplication.class, key, scope);
        if (result == null) {
            result = get(CardPin.class, key, scope);
        }

        if (result == null) {
            result = get(CardFile.class, key, scope);
        }

        if (result == null) {
            result = get(CardKey.class, key, scope);
        }

        return result;
    }

    /**
     * A Long key is looked up as an ID and a String key as a name; any other type, including null,
     * gives null. An Integer such as 5 is not a Long, so it is not found.
     */
    @Override
    public <T extends CardObject> T get(Class<T> clazz, Object key, int scope) {
        if (Long.class.isInstance(key)) {
            return getByID(clazz, (Long) key, scope);
        }

        if (String.class.isInstance(key)) {
            return getByName(clazz, (String) key, scope);
        }

        return null;
    }

    @Override
    public CardApplication getApplication(Object key, int scope) {
        return get(CardApplication.class, key, scope);
    }

    @Override
    public CardApplication getApplicationByID(long id, int scope) {
        return getByID(CardApplication.class, id, scope);
    }

    @Override
    public CardApplication getApplicationByName(String name, int scope) {

        return getByName(CardApplication.class, name, scope);
    }

    @Override
    public Collection<CardApplication> getApplicationCollection(int scope) {
        return getObjectCollection(CardApplication.class, scope);
    }

    @Override
    public Collection<CardApplication> getApplicationCollection(Filter<CardApplication> filter, int scope) {
        return getObjectCollection(CardApplication.class, filter, scope);
    }

    /**
     * Per kind wrappers like this one only fix the class argument and delegate to the generic
     * method; the application, file, key and PIN groups all follow that pattern.
     */
    @Override
    public Map<Long, CardApplication> getApplicationIDMap(int scope) {
        return getIDMap(CardApplication.class, scope);
    }

    @Override
    public Set<Long> getApplicationIDSet(int scope) {
        return getIDSet(CardApplication.class, scope);
    }

    @Override
    public long[] getApplicationIDs(int scope) {
        return getIDs(CardApplication.class, scope);
    }

    @Override
    public Long[] getApplicationIDsLong(int scope) {
        return getIDsLong(CardApplication.class, scope);
    }

    @Override
    public Map<String, CardApplication> getApplicationNameMap(int scope) {
        return getNameMap(CardApplication.class, scope);
    }

    @Override
    public Set<String> getApplicationNameSet(int scope) {
        return getNameSet(CardApplication.class, scope);
    }

    @Override
    public String[] getApplicationNames(int scope) {
        return getNames(CardApplication.class, scope);
    }

    /**
     * Converts the collection from getApplicationCollection, so with SCOPE_GLOBAL the array also
     * holds nested applications.
     */
    @Override
    public CardApplication[] getApplications(int scope) {
        return getApplicationCollection(scope).toArray(new CardApplication[0]);
    }

    @Override
    public CardApplication[] getApplications(Filter<CardApplication> filter, int scope) {
        return getObjects(CardApplication.class, filter, scope);
    }

    /**
     * Uses the same search order as get(Object, int): the first kind that holds the ID wins.
     */
    @Override
    public CardObject getByID(long id, int scope) {
        CardObject result = getByID(CardApplication.class, id, scope);
        if (result == null) {
            result = getByID(CardPin.class, id, scope);
        }

        if (result == null) {
            result = getByID(CardFile.class, id, scope);
        }

        if (result == null) {
            result = getByID(CardKey.class, id, scope);
        }

        return result;
    }

    /**
     * Returns null once disposed. CardObject.class has no map of its own, so it is answered by the
     * cross kind search and cast back. SCOPE_LOCAL reads only this manager's map. SCOPE_GLOBAL
     * tries the local map first; on a miss it asks each local application in iteration order with
     * global scope, which repeats the same steps one level down, and the first non-null result
     * ends the loop. Any other scope value leaves result null.
     */
    @Override
    public <T extends CardObject> T getByID(Class<T> clazz, long id, int scope) {
        if (super.isDisposed()) {
            return null;
        }

        if (clazz == CardObject.class) {
            return clazz.cast(getByID(id, scope));
        }

        T result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = getMapByClass(clazz).getByID(id);
            break;
        case SCOPE_GLOBAL:
            result = getMapByClass(clazz).getByID(id);

            if (result == null) {
                // Only direct applications are listed here; deeper levels are reached through the
                // global call on each application.
                final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);

                for (final Iterator iterator = applicationCollection.iterator(); iterator.hasNext();) {
                    final CardApplication cardApplication = (CardApplication) iterator.next();
                    result = cardApplication.getByID(clazz, id, SCOPE_GLOBAL);
                    if (result != null) {
                        break;
                    }
                }
            }

            break;
        }

        return result;
    }

    @Override
    public CardObject getByName(String name, int scope) {
        CardObject result = getByName(CardApplication.class, name, scope);
        if (result == null) {
            result = getByName(CardPin.class, name, scope);
        }

        if (result == null) {
            result = getByName(CardFile.class, name, scope);
        }

        if (result == null) {
            result = getByName(CardKey.class, name, scope);
        }

        return result;
    }

    /**
     * Mirrors getByID(Class, long, int) for names. In the global branch the scope passed down
     * equals SCOPE_GLOBAL, because that branch is reached only with that value.
     */
    @Override
    public <T extends CardObject> T getByName(Class<T> clazz, String name, int scope) {
        if (super.isDisposed()) {
            return null;
        }

        if (clazz == CardObject.class) {
            return clazz.cast(getByName(name, scope));
        }

        T result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = getMapByClass(clazz).getByName(name);
            break;
        case SCOPE_GLOBAL:
            result = getMapByClass(clazz).getByName(name);

            if (result == null) {
                final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);

                for (final Iterator iterator = applicationCollection.iterator(); iterator.hasNext();) {
                    final CardApplication cardApplication = (CardApplication) iterator.next();
                    result = cardApplication.getByName(clazz, name, scope);
                    if (result != null) {
                        break;
                    }
                }
            }

            break;
        }

        return result;
    }

    @Override
    public CardFile getFile(Object key, int scope) {
        return get(CardFile.class, key, scope);
    }

    @Override
    public CardFile getFileByID(long id, int scope) {
        return getByID(CardFile.class, id, scope);
    }

    @Override
    public CardFile getFileByName(String name, int scope) {
        return getByName(CardFile.class, name, scope);
    }

    @Override
    public Collection<CardFile> getFileCollection(int scope) {
        return getObjectCollection(CardFile.class, scope);
    }

    @Override
    public Collection<CardFile> getFileCollection(Filter<CardFile> filter, int scope) {
        return getObjectCollection(CardFile.class, filter, scope);
    }

    @Override
    public Map<Long, CardFile> getFileIDMap(int scope) {
        return getIDMap(CardFile.class, scope);
    }

    @Override
    public Set<Long> getFileIDSet(int scope) {
        return getIDSet(CardFile.class, scope);
    }

    @Override
    public long[] getFileIDs(int scope) {
        return getIDs(CardFile.class, scope);
    }

    @Override
    public Long[] getFileIDsLong(int scope) {
        return getIDsLong(CardFile.class, scope);
    }

    @Override
    public Map<String, CardFile> getFileNameMap(int scope) {
        return getNameMap(CardFile.class, scope);
    }

    @Override
    public Set<String> getFileNameSet(int scope) {
        return getNameSet(CardFile.class, scope);
    }

    @Override
    public String[] getFileNames(int scope) {
        return getNames(CardFile.class, scope);
    }

    @Override
    public CardFile[] getFiles(int scope) {
        return getFileCollection(scope).toArray(new CardFile[0]);
    }

    @Override
    public CardFile[] getFiles(Filter<CardFile> filter, int scope) {
        return getObjects(CardFile.class, filter, scope);
    }

    /**
     * Merges the four per kind maps into a new HashMap in the order application, PIN, file, key.
     * When two kinds share an ID, the later kind overwrites the earlier, so a PIN and a key that
     * both have ID 5 leave only the key.
     */
    @Override
    public Map<Long, CardObject> getIDMap(int scope) {
        final Map<Long, CardObject> resultMap = new HashMap<Long, CardObject>();

        resultMap.putAll(getIDMap(CardApplication.class, scope));
        resultMap.putAll(getIDMap(CardPin.class, scope));
        resultMap.putAll(getIDMap(CardFile.class, scope));
        resultMap.putAll(getIDMap(CardKey.class, scope));

        return resultMap;
    }

    /**
     * A disposed manager gives a fresh empty map. SCOPE_LOCAL returns whatever the local store's
     * getIDMap returns. SCOPE_GLOBAL builds a new HashMap seeded with the local entries and merges
     * each direct application's global map into it, so entries merged later replace earlier ones
     * with the same ID.
     */
    @Override
    public <T extends CardObject> Map<Long, T> getIDMap(final Class<T> clazz, final int scope) {
        if (super.isDisposed()) {
            return new HashMap<Long, T>();
        }

        if (clazz == CardObject.class) {
            return CollectionUtil.cast(Long.class, clazz, getIDMap(scope));
        }

        Map<Long, T> result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = getMapByClass(clazz).getIDMap();

            break;
        case SCOPE_GLOBAL:
            // A new HashMap is used so that the putAll calls below write into a map built for this
            // call and not into the one returned by the local store.
            result = new HashMap<Long, T>(getMapByClass(clazz).getIDMap());
            final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);

            for (final CardApplication cardApplication : applicationCollection) {
                result.putAll(cardApplication.getIDMap(clazz, SCOPE_GLOBAL));
            }

            break;
        }

        return result;
    }

    /**
     * Backed by a map built for this call, so the set is a snapshot and not a live view of the
     * stores.
     */
    @Override
    public Set<Long> getIDSet(int scope) {
        return getIDMap(scope).keySet();
    }

    /**
     * Unlike getIDSet(int), with SCOPE_LOCAL the set comes straight from the local store's ID map
     * and not from a map built here.
     */
    @Override
    public <T extends CardObject> Set<Long> getIDSet(final Class<T> clazz, final int scope) {
        return getIDMap(clazz, scope).keySet();
    }

    /**
     * Unboxes the IDs from getIDsLong(int); their order follows HashMap iteration and is not
     * sorted.
     */
    @Override
    public long[] getIDs(int scope) {
        return toPrimitiveLongArray(getIDsLong(scope));
    }

    @Override
    public <T extends CardObject> long[] getIDs(final Class<T> clazz, final int scope) {
        return toPrimitiveLongArray(getIDsLong(clazz, scope));
    }

    @Override
    public Long[] getIDsLong(int scope) {
        return getIDMap(scope).keySet().toArray(new Long[0]);
    }

    /**
     * With SCOPE_GLOBAL the IDs from getIDMap(clazz, SCOPE_GLOBAL), which already include nested
     * applications, are copied into a HashSet, and each direct application's IDs are added to it.
     * The set keeps each ID once, so the result equals the key set of the global ID map.
     */
    @Override
    public <T extends CardObject> Long[] getIDsLong(Class<T> clazz, int scope) {
        Set<Long> result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = getIDMap(clazz, scope).keySet();
            break;
        case SCOPE_GLOBAL:
            result = new HashSet<Long>(getIDMap(clazz, scope).keySet());

            final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);

            for (final CardApplication cardApplication : applicationCollection) {
                result.addAll(cardApplication.getIDMap(clazz, SCOPE_GLOBAL).keySet());
            }

            break;
        }

        return result.toArray(new Long[0]);
    }

    @Override
    public CardKey getKey(Object key, int scope) {

        return get(CardKey.class, key, scope);
    }

    @Override
    public CardKey getKeyByID(long id, int scope) {
        return getByID(CardKey.class, id, scope);
    }

    @Override
    public CardKey getKeyByName(String name, int scope) {
        return getByName(CardKey.class, name, scope);
    }

    @Override
    public Collection<CardKey> getKeyCollection(int scope) {
        return getObjectCollection(CardKey.class, scope);
    }

    @Override
    public Collection<CardKey> getKeyCollection(Filter<CardKey> filter, int scope) {
        return getObjectCollection(CardKey.class, filter, scope);
    }

    @Override
    public Map<Long, CardKey> getKeyIDMap(int scope) {
        return getIDMap(CardKey.class, scope);
    }

    @Override
    public Set<Long> getKeyIDSet(int scope) {
        return getIDSet(CardKey.class, scope);
    }

    @Override
    public long[] getKeyIDs(int scope) {
        return getIDs(CardKey.class, scope);
    }

    @Override
    public Long[] getKeyIDsLong(int scope) {
        return getIDsLong(CardKey.class, scope);
    }

    @Override
    public Map<String, CardKey> getKeyNameMap(int scope) {
        return getNameMap(CardKey.class, scope);
    }

    @Override
    public Set<String> getKeyNameSet(int scope) {
        return getNameSet(CardKey.class, scope);
    }

    @Override
    public String[] getKeyNames(int scope) {
        return getNames(CardKey.class, scope);
    }

    @Override
    public CardKey[] getKeys(int scope) {
        return getObjectCollection(CardKey.class, scope).toArray(new CardKey[0]);
    }

    @Override
    public CardKey[] getKeys(Filter<CardKey> filter, int scope) {
        return getObjects(CardKey.class, filter, scope);
    }

    /**
     * Name counterpart of getIDMap(int): the kinds are merged in the same order, and a later kind
     * replaces an earlier one that has the same name.
     */
    @Override
    public Map<String, CardObject> getNameMap(int scope) {
        final Map<String, CardObject> resultMap = new HashMap<String, CardObject>();

        resultMap.putAll(getNameMap(CardApplication.class, scope));
        resultMap.putAll(getNameMap(CardPin.class, scope));
        resultMap.putAll(getNameMap(CardFile.class, scope));
        resultMap.putAll(getNameMap(CardKey.class, scope));

        return resultMap;
    }

    /**
     * Same structure as getIDMap(Class, int) but keyed by name through getNamedMap. In
     * SCOPE_GLOBAL a nested name that equals a local one replaces the local entry, because the
     * nested maps are merged after the local copy.
     */
    @Override
    public <T extends CardObject> Map<String, T> getNameMap(Class<T> clazz, int scope) {
        if (super.isDisposed()) {
            return new HashMap<String, T>();
        }

        if (clazz == CardObject.class) {
            return CollectionUtil.cast(String.class, clazz, getNameMap(scope));
        }

        Map<String, T> result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = getMapByClass(clazz).getNamedMap();
            break;
        case SCOPE_GLOBAL:
            result = new HashMap<String, T>(getMapByClass(clazz).getNamedMap());

            final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);
            final Iterator<CardApplication> applicationIterator = applicationCollection.iterator();
            while (applicationIterator.hasNext()) {
                result.putAll(applicationIterator.next().getNameMap(clazz, scope));
            }

            break;
        }

        return result;
    }

    @Override
    public Set<String> getNameSet(int scope) {
        return getNameMap(scope).keySet();
    }

    @Override
    public <T extends CardObject> Set<String> getNameSet(Class<T> clazz, int scope) {
        return getNameMap(clazz, scope).keySet();
    }

    @Override
    public String[] getNames(int scope) {
        return getNameSet(scope).toArray(new String[0]);
    }

    @Override
    public <T extends CardObject> String[] getNames(Class<T> clazz, int scope) {
        return getNameMap(clazz, scope).keySet().toArray(new String[0]);
    }

    /**
     * Concatenates the four kinds into an ArrayList in the order application, PIN, file, key.
     * Unlike the merged maps, nothing is dropped, so objects that share an ID or a name all
     * appear.
     */
    @Override
    public Collection<CardObject> getObjectCollection(int scope) {
        Collection<CardObject> resultCollection = new ArrayList<CardObject>();

        resultCollection.addAll(getObjectCollection(CardApplication.class, scope));
        resultCollection.addAll(getObjectCollection(CardPin.class, scope));
        resultCollection.addAll(getObjectCollection(CardFile.class, scope));
        resultCollection.addAll(getObjectCollection(CardKey.class, scope));

        return resultCollection;
    }

    /**
     * A disposed manager gives an empty list. SCOPE_LOCAL returns the local map's values directly.
     * SCOPE_GLOBAL starts a new list with those values and appends each direct application's
     * global collection in turn, so local objects come first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends CardObject> Collection<T> getObjectCollection(final Class<T> clazz, final int scope) {
        if (super.isDisposed()) {
            return new ArrayList<T>();
        }

        if (clazz == CardObject.class) {
            return CollectionUtil.cast(clazz, getObjectCollection(scope));
        }

        Collection<T> result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = (getMapByClass(clazz)).values();
            break;
        case SCOPE_GLOBAL:
            result = new ArrayList<T>();
            result.addAll((getMapByClass(clazz)).values());

            final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);
            final Iterator<CardApplication> applicationIterator = applicationCollection.iterator();
            while (applicationIterator.hasNext()) {
                result.addAll(applicationIterator.next().getObjectCollection(clazz, scope));
            }

            break;
        }

        return result;
    }

    /**
     * Applies one filter to all four kinds by recasting it per kind with FilterUtil.cast before
     * delegating; results are appended in the fixed kind order.
     */
    @Override
    public Collection<CardObject> getObjectCollection(Filter<CardObject> filter, int scope) {
        Collection<CardObject> resultCollection = new ArrayList<CardObject>();

        resultCollection.addAll(getObjectCollection(CardApplication.class,
                FilterUtil.cast(CardApplication.class, filter), scope));
        resultCollection.addAll(getObjectCollection(CardPin.class,
                FilterUtil.cast(CardPin.class, filter), scope));
        resultCollection.addAll(getObjectCollection(CardFile.class,
                FilterUtil.cast(CardFile.class, filter), scope));
        resultCollection.addAll(getObjectCollection(CardKey.class, FilterUtil.cast(CardKey.class,
                filter), scope));

        return resultCollection;
    }

    /**
     * Filtering happens at each level: the local values pass through FilterUtil.filter, and each
     * application receives the same filter for its own part, so only objects that the filter
     * accepts are returned.
     */
    @Override
    public <T extends CardObject> Collection<T> getObjectCollection(final Class<T> clazz, final Filter<T> filter,
            final int scope) {

        if (super.isDisposed()) {
            return new ArrayList<T>();
        }

        // CardObject.class is redirected to the cross kind variant, which splits the filter per
        // kind.
        if (clazz == CardObject.class) {
            return CollectionUtil.cast(clazz, getObjectCollection(
                    FilterUtil.cast(CardObject.class, filter), scope));
        }

        Collection<T> result = null;

        switch (scope) {
        case SCOPE_LOCAL:
            result = FilterUtil.filter(filter, (getMapByClass(clazz)).values());
            break;
        case SCOPE_GLOBAL:
            result = new ArrayList<T>();
            result.addAll(FilterUtil.filter(filter, (getMapByClass(clazz)).values()));

            final Collection<CardApplication> applicationCollection = getApplicationCollection(SCOPE_LOCAL);
            final Iterator<CardApplication> applicationIterator = applicationCollection.iterator();
            while (applicationIterator.hasNext()) {
                result.addAll(applicationIterator.next().getObjectCollection(clazz, filter, scope));
            }

            break;
        }

        return result;
    }

    @Override
    public CardObject[] getObjects(int scope) {
        return getObjectCollection(scope).toArray(new CardObject[0]);
    }

    /**
     * getArrayByClass creates an array of the exact element type; for a class other than the five
     * handled there, the result is null.
     */
    @Override
    public <T extends CardObject> T[] getObjects(Class<T> clazz, int scope) {
        return getArrayByClass(clazz, getObjectCollection(clazz, scope));
    }

    @Override
    public CardObject[] getObjects(Filter<CardObject> filter, int scope) {
        return getObjectCollection(filter, scope).toArray(new CardObject[0]);
    }

    /**
     * Here the array type comes from ArrayUtil.getEmptyArray(clazz) instead of getArrayByClass.
     */
    @Override
    public <T extends CardObject> T[] getObjects(Class<T> clazz, Filter<T> filter, int scope) {
        return getObjectCollection(clazz, filter, scope).toArray(ArrayUtil.getEmptyArray(clazz));
    }

    @Override
    public CardPin getPin(Object key, int scope) {

        return get(CardPin.class, key, scope);
    }

    @Override
    public CardPin getPinByID(long id, int scope) {

        return getByID(CardPin.class, id, scope);
    }

    @Override
    public CardPin getPinByName(String name, int scope) {
        return getByName(CardPin.class, name, scope);
    }

    @Override
    public Collection<CardPin> getPinCollection(int scope) {
        return getObjectCollection(CardPin.class, scope);
    }

    @Override
    public Collection<CardPin> getPinCollection(Filter<CardPin> filter, int scope) {
        return getObjectCollection(CardPin.class, filter, scope);
    }

    @Override
    public Map<Long, CardPin> getPinIDMap(int scope) {
        return getIDMap(CardPin.class, scope);
    }

    @Override
    public Set<Long> getPinIDSet(int scope) {
        return getIDSet(CardPin.class, scope);
    }

    @Override
    public long[] getPinIDs(int scope) {
        return getIDs(CardPin.class, scope);
    }

    @Override
    public Long[] getPinIDsLong(int scope) {
        return getIDsLong(CardPin.class, scope);
    }

    @Override
    public Map<String, CardPin> getPinNameMap(int scope) {
        return getNameMap(CardPin.class, scope);
    }

    @Override
    public Set<String> getPinNameSet(int scope) {
        return getNameSet(CardPin.class, scope);
    }

    @Override
    public String[] getPinNames(int scope) {
        return getNames(CardPin.class, scope);
    }

    @Override
    public CardPin[] getPins(int scope) {
        return getObjectCollection(CardPin.class, scope).toArray(new CardPin[0]);
    }

    @Override
    public CardPin[] getPins(Filter<CardPin> filter, int scope) {
        return getObjects(CardPin.class, filter, scope);
    }

    /**
     * Dispatches on the runtime type in the order application, PIN, file, key, so each object
     * passes the parent ID check of put(Class, T). An object of none of these kinds, or null, is
     * ignored.
     */
    @Override
    public void put(CardObject cardObject) {
        if (CardApplication.class.isInstance(cardObject)) {
            putApplication((CardApplication) cardObject);
        } else if (CardPin.class.isInstance(cardObject)) {
            putPin((CardPin) cardObject);
        } else if (CardFile.class.isInstance(cardObject)) {
            putFile((CardFile) cardObject);
        } else if (CardKey.class.isInstance(cardObject)) {
            putKey((CardKey) cardObject);
        }
    }

    /**
     * Goes through removeByID with CardObject.class, so the object is located again by its ID
     * across all four kinds in search order, and the first entry found for that ID is the one
     * removed.
     */
    @Override
    public void remove(CardObject cardObject, int scope) {
        remove(CardObject.class, cardObject, scope);
    }

    /**
     * Only the object's ID is used; the removal itself is done by removeByID under the same class
     * and scope.
     */
    @Override
    public <T extends CardObject> void remove(Class<T> clazz, T cardObject, int scope) {
        removeByID(clazz, cardObject.getID(), scope);
    }

    @Override
    public void removeApplication(CardApplication application, int scope) {
        remove(CardApplication.class, application, scope);
    }

    @Override
    public void removeApplicationByID(long id, int scope) {
        removeByID(CardApplication.class, id, scope);
    }

    @Override
    public void removeApplicationByName(String name, int scope) {
        removeByName(CardApplication.class, name, scope);
    }

    @Override
    public void removeByID(long id, int scope) {
        removeByID(CardObject.class, id, scope);
    }

    /**
     * Does nothing once disposed or when no entry of clazz is found for the ID in the given scope.
     * The entry's parent application ID, compared with this manager's ID, decides where the
     * removal is done.
     */
    @Override
    public <T extends CardObject> void removeByID(Class<T> clazz, long id, int scope) {
        if (super.isDisposed()) {
            return;
        }

        // Looked up in the same scope, so with SCOPE_GLOBAL the entry may sit in a nested
        // application and not in this manager's maps.
        final CardObject entry = getByID(clazz, id, scope);

        if (entry != null && clazz.isInstance(entry)) {
            if (entry.getParentApplicationID() == this.id) {
                // Lookup is restricted to clazz, so an object of another kind with the same ID
                // does not block removal. An entry owned by this manager
                // is removed from the map of its own runtime class. Any other entry is handed to
                // its parent application with scope 0.
                getMapByClass(entry.getClass()).removeByID(id);
            } else {
                CardApplication parentApplication = entry.getParentApplication();
                // A null parent application leaves the entry in place, and no error is raised.
                if (parentApplication != null) {
                    parentApplication.remove(entry, SCOPE_LOCAL);
                }
            }
        }
    }

    @Override
    public void removeByName(String name, int scope) {
        removeByName(CardObject.class, name, scope);
    }

    @Override
    public <T extends CardObject> void removeByName(Class<T> clazz, String name, int scope) {
        if (super.isDisposed()) {
            return;
        }

        // A name found at a nested level with SCOPE_GLOBAL is removed through that entry's parent
        // application, just as in removeByID.
        final CardObject entry = getByName(clazz, name, scope);

        if (entry != null && clazz.isInstance(entry)) {
            if (entry.getParentApplicationID() == this.id) {
                // Mirrors removeByID: the lookup is restricted to clazz, so an entry of
                // another kind with the same name does not block removal.
                getMapByClass(entry.getClass()).removeByName(name);
            } else {
                CardApplication parentApplication = entry.getParentApplication();
                if (parentApplication != null) {
                    parentApplication.remove(entry, SCOPE_LOCAL);
                }
            }
        }
    }

    @Override
    public void removeFile(CardFile file, int scope) {
        remove(CardFile.class, file, scope);
    }

    @Override
    public void removeFileByID(long id, int scope) {
        removeByID(CardFile.class, id, scope);
    }

    @Override
    public void removeFileByName(String name, int scope) {
        removeByName(CardFile.class, name, scope);
    }

    @Override
    public void removeKey(CardKey key, int scope) {
        remove(CardKey.class, key, scope);
    }

    @Override
    public void removeKeyByID(long id, int scope) {
        removeByID(CardKey.class, id, scope);
    }

    @Override
    public void removeKeyByName(String name, int scope) {
        removeByName(CardKey.class, name, scope);
    }

    @Override
    public void removePin(CardPin pin, int scope) {
        remove(CardPin.class, pin, scope);
    }

    @Override
    public void removePinByID(long id, int scope) {
        removeByID(CardPin.class, id, scope);
    }

    @Override
    public void removePinByName(String name, int scope) {
        removeByName(CardPin.class, name, scope);
    }

    /**
     * Returns an empty string for an empty collection, so toString omits that section. Otherwise
     * it writes a headline with the count, one line per element and a closing "------" line.
     * Applications are rendered through their own toString with the indent extended by "--", which
     * nests their contents; other objects get a single line with type, name, ID and parent ID. For
     * indent "" and two PINs, the text starts "\nPins (2):\n--type: ".
     */
    private <T extends CardObject> String createCardObjectCollectionString(String collectionHeadline,
            Collection<T> collection, String indent) {
        final StringBuffer resultString = new StringBuffer();

        if (collection.size() == 0) {
            return "";
        }

        resultString.append("\n" + indent + collectionHeadline + " (" + collection.size() + "):");

        for (final Iterator<T> iterator = collection.iterator(); iterator.hasNext();) {
            final T element = iterator.next();

            if (CardApplication.class.isInstance(element)) {
                resultString.append("\n" + element.toString(indent + "--"));
            } else {
                resultString.append("\n" + indent + "--" + "type: "
                        + element.getClass().getSimpleName() + " - name: " + element.getName() + " - id: "
                        + element.getID() + " - parent application id: " + element.getParentApplicationID());
            }
        }

        resultString.append("\n" + indent + "--" + "--" + "--");

        return resultString.toString();
    }

    /**
     * Lists only this manager's local maps, in the order applications, PINs, files, keys. Nested
     * objects appear through the application entries' own toString.
     */
    @Override
    public String toString(String indent) {
        final Collection<CardApplication> applicationCollection = getMapByClass(CardApplication.class).values();
        final Collection<CardPin> pinCollection = getMapByClass(CardPin.class).values();
        final Collection<CardFile> fileCollection = getMapByClass(CardFile.class).values();
        final Collection<CardKey> keyCollection = getMapByClass(CardKey.class).values();

        final String applicationString = createCardObjectCollectionString("Applications", applicationCollection, indent);
        final String pinString = createCardObjectCollectionString("Pins", pinCollection, indent);
        final String fileString = createCardObjectCollectionString("Files", fileCollection, indent);
        final String keyString = createCardObjectCollectionString("Keys", keyCollection, indent);

        return applicationString + pinString + fileString + keyString;
    }

    /**
     * Converts a given Long[] to long[].
     * 
     * @param values {@link Long}[] containing the values to be converted.
     * @return long[] containing the values of the given Long[].
     * 
     */
    private static long[] toPrimitiveLongArray(final Long[] values) {
        // Each element is unboxed, so the input must not hold a null.
        final long[] result = new long[values.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = values[i];
        }

        return result;
    }

    /**
     * Values that are not CardObject instances, including null, are ignored without error.
     */
    @Override
    public void put(Object object) {
        if (CardObject.class.isInstance(object)) {
            put((CardObject) object);
        }
    }

    /**
     * Dispatches on the argument type: a CardObject is removed through its ID, a Long as an ID and
     * a String as a name, each across all four kinds. Other types are ignored; an Integer such as
     * 3 matches no branch.
     */
    @Override
    public void remove(Object object, int scope) {
        if (CardObject.class.isInstance(object)) {
            remove((CardObject) object, scope);
        } else if (Long.class.isInstance(object)) {
            removeByID((Long) object, scope);
        } else if (String.class.isInstance(object)) {
            removeByName((String) object, scope);
        }
    }

    /**
     * Same dispatch limited to applications; keys of any other type are ignored, as in the PIN,
     * file and key variants below.
     */
    @Override
    public void removeApplication(Object key, int scope) {
        if (Long.class.isInstance(key)) {
            removeApplicationByID((Long) key, scope);
        } else if (String.class.isInstance(key)) {
            removeApplicationByName((String) key, scope);
        }
    }

    @Override
    public void removePin(Object key, int scope) {
        if (Long.class.isInstance(key)) {
            removePinByID((Long) key, scope);
        } else if (String.class.isInstance(key)) {
            removePinByName((String) key, scope);
        }
    }

    @Override
    public void removeFile(Object key, int scope) {
        if (Long.class.isInstance(key)) {
            removeFileByID((Long) key, scope);
        } else if (String.class.isInstance(key)) {
            removeFileByName((String) key, scope);
        }
    }

    @Override
    public void removeKey(Object key, int scope) {
        if (Long.class.isInstance(key)) {
            removeKeyByID((Long) key, scope);
        } else if (String.class.isInstance(key)) {
            removeKeyByName((String) key, scope);
        }
    }

    /**
     * Returns the ID given at construction, or -1 after disposeInt.
     */
    @Override
    public long getID() {
        return this.id;
    }

    @Override
    public void initID(long id) {

    }
}
