/*
 * Declares a store of card objects indexed both by numeric ID and by name, with lookup, insertion,
 * removal and listing. Every lookup, removal and listing takes an int scope argument, SCOPE_LOCAL
 * or SCOPE_GLOBAL, while the put methods take none. Each operation exists in a generic form, a
 * form taking a Class<T> to narrow results to one card object type, and shortcuts for
 * applications, pins, files and keys. Listings come as maps, sets, collections and arrays, and the
 * last two also accept a Filter.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.common.Filter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface CardObjectManager extends ID,
										   Disposeable, 
										   IndentToString {

	
	/**
	 * The only two scope constants declared here, 0 and 1, for the int scope parameter taken by
	 * lookups, removals and listings.
	 */
	public static final int SCOPE_LOCAL = 0;
	public static final int SCOPE_GLOBAL = 1;
	

	
	
	
	
	/**
	 * Lookup by a key of any type, alongside the ID and name variants below; the Class<T> overload
	 * returns the result already typed as T, so callers skip a cast.
	 */
	public CardObject get(Object key, int scope);
	public <T extends CardObject> T get(Class<T> clazz, Object key, int scope);
	public CardApplication getApplication(Object key, int scope);
	public CardPin getPin(Object key, int scope);
	public CardFile getFile(Object key, int scope);
	public CardKey getKey(Object key, int scope);
	
	/**
	 * The getByID and getByName groups fix the key kind that get(Object, int) leaves open; IDs are
	 * primitive longs, so null cannot be passed as an ID.
	 */
	public CardObject getByID(long id, int scope);
	public <T extends CardObject> T getByID(Class<T> clazz, long id, int scope);
	public CardApplication getApplicationByID(long id, int scope);
	public CardPin getPinByID(long id, int scope);
	public CardFile getFileByID(long id, int scope);
	public CardKey getKeyByID(long id, int scope);
	
	public CardObject getByName(String name, int scope);
	public <T extends CardObject> T getByName(Class<T> clazz, String name, int scope);
	public CardApplication getApplicationByName(String name, int scope);
	public CardPin getPinByName(String name, int scope);
	public CardFile getFileByName(String name, int scope);
	public CardKey getKeyByName(String name, int scope);
	
	
	
	/**
	 * Map listings keyed by Long ID or String name; the Class<T> overloads narrow the value type.
	 */
	public Map<Long,CardObject> getIDMap(int scope);
	public <T extends CardObject> Map<Long,T> getIDMap(Class<T> clazz, int scope);
	public Map<Long,CardApplication> getApplicationIDMap(int scope);
	public Map<Long,CardPin> getPinIDMap(int scope);
	public Map<Long,CardFile> getFileIDMap(int scope);
	public Map<Long,CardKey> getKeyIDMap(int scope);
	
	public Map<String,CardObject> getNameMap(int scope);
	public <T extends CardObject> Map<String,T> getNameMap(Class<T> clazz, int scope);
	public Map<String,CardApplication> getApplicationNameMap(int scope);
	public Map<String,CardPin> getPinNameMap(int scope);
	public Map<String,CardFile> getFileNameMap(int scope);
	public Map<String,CardKey> getKeyNameMap(int scope);
	
	
	/**
	 * put(Object) and put(CardObject) are overloads: Java picks put(CardObject) when the
	 * argument's static type is CardObject or a subtype and put(Object) otherwise, so a CardObject
	 * held in an Object variable goes to the first.
	 */
	public void put(Object object);
	public void put(CardObject object);
	public <T extends CardObject> void put(Class<T> clazz, T object);
	public void putApplication(CardApplication application);
	public void putPin(CardPin pin);
	public void putFile(CardFile file);
	public void putKey(CardKey key);
	
	/**
	 * remove(Object key, int) and remove(CardObject object, int) are likewise chosen by static
	 * type, so a Long or String key and a CardObject reference reach different methods; the typed
	 * removeApplication, removePin, removeFile and removeKey overloads below split the same way.
	 */
	public void remove(Object key, int scope);
	public void remove(CardObject object, int scope);
	public <T extends CardObject> void remove(Class<T> clazz, T object, int scope);
	public void removeApplication(Object key, int scope);
	public void removePin(Object key, int scope);
	public void removeFile(Object key, int scope);
	public void removeKey(Object key, int scope);
	public void removeApplication(CardApplication application, int scope);
	public void removePin(CardPin pin, int scope);
	public void removeFile(CardFile file, int scope);
	public void removeKey(CardKey key, int scope);
	
	/**
	 * Removal by primitive long ID or by name string, generic or limited to one type.
	 */
	public void removeByID(long id, int scope);
	public <T extends CardObject> void removeByID(Class<T> clazz, long id, int scope);
	public void removeApplicationByID(long id, int scope);
	public void removePinByID(long id, int scope);
	public void removeFileByID(long id, int scope);
	public void removeKeyByID(long id, int scope);
	
	public void removeByName(String name, int scope);
	public <T extends CardObject> void removeByName(Class<T> clazz, String name, int scope);
	
	public void removeApplicationByName(String name, int scope);
	public void removePinByName(String name, int scope);
	public void removeFileByName(String name, int scope);
	public void removeKeyByName(String name, int scope);
	
	
	public Set<Long> getIDSet(int scope);
	public <T extends CardObject> Set<Long> getIDSet(Class<T> clazz, int scope);
	public Set<Long> getApplicationIDSet(int scope);
	public Set<Long> getPinIDSet(int scope);
	public Set<Long> getFileIDSet(int scope);
	public Set<Long> getKeyIDSet(int scope);
	
	
	public Set<String> getNameSet(int scope);
	public <T extends CardObject> Set<String> getNameSet(Class<T> clazz, int scope);
	public Set<String> getApplicationNameSet(int scope);
	public Set<String> getPinNameSet(int scope);
	public Set<String> getFileNameSet(int scope);
	public Set<String> getKeyNameSet(int scope);
	
	
	public Collection<CardObject> getObjectCollection(int scope);
	public <T extends CardObject> Collection<T> getObjectCollection(Class<T> clazz, int scope);
	public Collection<CardApplication> getApplicationCollection(int scope);
	public Collection<CardPin> getPinCollection(int scope);
	public Collection<CardFile> getFileCollection(int scope);
	public Collection<CardKey> getKeyCollection(int scope);
	
	
	
	/**
	 * getIDs returns primitive long arrays and getIDsLong boxed Long arrays, for callers needing
	 * one or the other.
	 */
	public long[] getIDs(int scope);
	public <T extends CardObject>  long[] getIDs(Class<T> clazz, int scope);
	public long[] getApplicationIDs(int scope);
	public long[] getPinIDs(int scope);
	public long[] getFileIDs(int scope);
	public long[] getKeyIDs(int scope);
	
	public Long[] getIDsLong(int scope);
	public <T extends CardObject> Long[] getIDsLong(Class<T> clazz, int scope);
	public Long[] getApplicationIDsLong(int scope);
	public Long[] getPinIDsLong(int scope);
	public Long[] getFileIDsLong(int scope);
	public Long[] getKeyIDsLong(int scope);
	
	public String[] getNames(int scope);
	public <T extends CardObject> String[] getNames(Class<T> clazz, int scope);
	public String[] getApplicationNames(int scope);
	public String[] getPinNames(int scope);
	public String[] getFileNames(int scope);
	public String[] getKeyNames(int scope);
	
	public CardObject[] getObjects(int scope);
	/**
	 * Returning T[] needs the element class at run time, since a generic method cannot create a T
	 * array from the type parameter alone; the Class<T> argument supplies it.
	 */
	public <T extends CardObject> T[] getObjects(Class<T> clazz, int scope);
	public CardApplication[] getApplications(int scope);
	public CardPin[] getPins(int scope);
	public CardFile[] getFiles(int scope);
	public CardKey[] getKeys(int scope);
	
	
	
	/**
	 * Filtered listings: the same collections and arrays as above, limited by the given Filter
	 * within the scope.
	 */
	public Collection<CardObject> getObjectCollection(Filter<CardObject> filter, int scope);
	public <T extends CardObject> Collection<T> getObjectCollection(Class<T> clazz, Filter<T> filter, int scope);
	public Collection<CardApplication> getApplicationCollection(Filter<CardApplication> filter, int scope);
	public Collection<CardPin> getPinCollection(Filter<CardPin> filter, int scope);
	public Collection<CardFile> getFileCollection(Filter<CardFile> filter, int scope);
	public Collection<CardKey> getKeyCollection(Filter<CardKey> filter, int scope);
	
	
	public CardObject[] getObjects(Filter<CardObject> filter, int scope);
	public <T extends CardObject> T[] getObjects(Class<T> clazz, Filter<T> filter, int scope);
	public CardApplication[] getApplications(Filter<CardApplication> filter, int scope);
	public CardPin[] getPins(Filter<CardPin> filter, int scope);
	public CardFile[] getFiles(Filter<CardFile> filter, int scope);
	public CardKey[] getKeys(Filter<CardKey> filter, int scope);
	
	
	
}
