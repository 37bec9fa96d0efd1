package de.dalrefen.gov2.jca_provider.ocf.model.map;

import de.dalrefen.gov2.jca_provider.ocf.model.CollectionTypedHolderProxy;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.Typed;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedManagementStrategy;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.Util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map implementation which contains {@link Typed}-Instances as values and
 * their {@link Type#getType() ID} as key.<br/>
 * <br/>
 * Unlike the generic {@link KeyValueMap} the {@link KeyValueMap}
 * {@link KeyValueMap#isKeyToValueOneToNRelation() 1 to N relation} is
 * activated. Only the types of the admitted types list passed at construction
 * time are admitted, and for each admitted type an own {@link Collection}
 * of the passed value type {@link Class} holds the associated instances.<br/>
 * <br/>
 * Attention: The behavior of the map is also controlled by the
 * {@link TypedManagementStrategy} created by the associated
 * {@link TypedType.TypedTypeEnum}!
 */
public class TypedMap<T extends Typed & Disposeable>
	extends AbstractKeyValueMap<Integer, int[], T>
	implements KeyStrategy<Integer, int[], T>, ChangeStrategy<Integer, T>, 
		SearchStrategy<Integer, T> {
	
	/**
	 * TypedMap-Specific (natural) Comparator Implementation 
	 */
	public static final Comparator<Integer> COMPARATOR = new Comparator<Integer>() {
		
		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Integer o1, Integer o2) {
			final int diff = ((Integer) o1).intValue() - ((Integer) o2).intValue();
			if (diff > 0) {
				return 1;
			}
			if (diff < 0) {
				return -1;
			}
			return 0;
		}
	};
	
	/**
	 * {@link TypedType.TypedTypeEnum} of this Map implementation
	 */
	private TypedType.TypedTypeEnum typedTypeEnum = null;
	
	/**
	 * Mapping of type names to types which will be admitted by this map based
	 * on the specified {@link TypedType.TypedTypeEnum}, Map of {@link Type#getName() names} 
	 * to types
	 */
	private NamedMap<Type> admittedTypeNameTypeMap = null;
	
	/**
	 * Mapping of type values to types which will be admitted by this map 
	 * based on the specified {@link TypedType.TypedTypeEnum}, Map of 
	 * {@link Type#getType() values} to types
	 */
	private TypeMap<Type> admittedTypeValueTypeMap = null;
	
	/**
	 * {@link TypedManagementStrategy} of this instance which has been derived
	 * from the specified {@link TypedType.TypedTypeEnum}
	 */
	private TypedManagementStrategy<T> typedManagementStrategy = null;
	
	/**
	 * Lock of the internally created type maps and of the
	 * {@link TypedManagementStrategy}
	 */
	private final Object typeMapLock = new Object();
	/**
	 * Lock of all contained {@link Typed}-instances while they are held by this map
	 */
	private final Object entryLock = new Object();

	
	/**
	 * Creates a new Type-Map instance.<br/>
	 * This constructor will call the super constructor 
	 * with {@link KeyValueMap#NO_LOCK} as lock
	 * 
	 * @param typeTypeEnum the {@link TypedType.TypedTypeEnum} which represents this map
	 * @param admittedTypesList non-empty List of admitted types which has
	 * 		  to contain the unknown type of the {@link TypedType.TypedTypeEnum}
	 * @param typeValueClass the {@link Class} of the {@link Typed}-type
	 * 		  values which will be set into this map
	 * @param typeValueArrayClass the {@link Class} of the {@link Typed}-type
	 * 		  arrays which will be set into this map
	 */
	public TypedMap(final TypedType.TypedTypeEnum typeTypeEnum,
		final Collection<Type> admittedTypesList,
		final Class<T> typeValueClass,
		final Class<T[]> typeValueArrayClass) {
		// NO_LOCK is used as the dispose lock, and no initial entries are added.
		this(NO_LOCK, typeTypeEnum, admittedTypesList, 
			typeValueClass, typeValueArrayClass, null);
	}
	
	/**
	 * Creates a new Type-Map instance
	 * 
	 * @param disposeLock the lock which is used for disposing this instance
	 * @param typeTypeEnum the {@link TypedType.TypedTypeEnum} which represents this map
	 * @param admittedTypesList non-empty List of admitted types which has
	 * 		  to contain the unknown type of the {@link TypedType.TypedTypeEnum}
	 * @param typeValueClass the {@link Class} of the {@link Typed}-type
	 * 		  values which will be set into this map
	 * @param typeValueArrayClass the {@link Class} of the {@link Typed}-type
	 * 		  arrays which will be set into this map
	 */
	public TypedMap(final Object disposeLock,
		final TypedType.TypedTypeEnum typeTypeEnum,
		final Collection<Type> admittedTypesList,
		final Class<T> typeValueClass,
		final Class<T[]> typeValueArrayClass) {
		// Delegates with no initial entries.
		this(disposeLock, typeTypeEnum, admittedTypesList, 
			typeValueClass, typeValueArrayClass, null);
	}
	
	/**
	 * Creates a new Type-Map instance.<br/>
	 * This constructor will call the super constructor 
	 * with {@link KeyValueMap#NO_LOCK} as lock
	 * 
	 * @param typeTypeEnum the {@link TypedType.TypedTypeEnum} which represents this map
	 * @param admittedTypesList non-empty List of admitted types which has
	 * 		  to contain the unknown type of the {@link TypedType.TypedTypeEnum}
	 * @param typeValueClass the {@link Class} of the {@link Typed}-type
	 * 		  values which will be set into this map
	 * @param typeValueArrayClass the {@link Class} of the {@link Typed}-type
	 * 		  arrays which will be set into this map
	 * @param entries the {@link Typed}-type array to be put into this map
	 */
	public TypedMap(final TypedType.TypedTypeEnum typeTypeEnum,
		final Collection<Type> admittedTypesList,
		final Class<T> typeValueClass,
		final Class<T[]> typeValueArrayClass,
		final T[] entries) {
		// NO_LOCK is used as the dispose lock.
		this(NO_LOCK, typeTypeEnum, admittedTypesList, 
			typeValueClass, typeValueArrayClass, entries);
	}
	
	/**
	 * Creates a new Type-Map instance
	 * 
	 * @param disposeLock the lock which is used for disposing this instance
	 * @param typeTypeEnum the {@link TypedType.TypedTypeEnum} which represents this map
	 * @param admittedTypesList non-empty List of admitted types which has
	 * 		  to contain the unknown type of the {@link TypedType.TypedTypeEnum}
	 * @param typeValueClass the {@link Class} of the {@link Typed}-type
	 * 		  values which will be set into this map
	 * @param typeValueArrayClass the {@link Class} of the {@link Typed}-type
	 * 		  arrays which will be set into this map
	 * @param entries the {@link Typed}-type array to be put into this map
	 */
	public TypedMap(final Object disposeLock,
		final TypedType.TypedTypeEnum typeTypeEnum,
		final Collection<Type> admittedTypesList,
		final Class<T> typeValueClass,
		final Class<T[]> typeValueArrayClass,
		final T[] entries) {
		// Keys are Integer type values ordered by COMPARATOR.
		super(disposeLock, Integer.class, Integer[].class, typeValueClass, typeValueArrayClass, null, COMPARATOR);
		
		// The lock is checked only after the super constructor has received it.
		if(disposeLock == null) {
			throw new IllegalArgumentException("null as lock at initialization time not admitted");
		}
		if(typeTypeEnum == null) {
			throw new IllegalArgumentException("null as TypedTypeEnum not admitted");
		}
		if (admittedTypesList == null || admittedTypesList.isEmpty()) {
			throw new IllegalArgumentException("null or empty list of admitted types not admitted");
		}
		// size(), isEmpty(), containsValue() and values() all read the collection stored under the
		// unknown type's value as the set of every held entry, so that key has to be present from
		// construction on.
		if(!admittedTypesList.contains(typeTypeEnum.getUnknownType())) {
			throw new IllegalArgumentException("list of admitted types does not contain expected unknown type " + 
				"according to TypedTypeEnum");
		}
		
		typedTypeEnum = typeTypeEnum;
		
		// The list is iterated under its own monitor, so code that changes it while holding the
		// same monitor cannot alter it midway.
		synchronized (admittedTypesList) {
			/* Creation of Typed-Management-Strategy, Type-Value-to-Type-Map and the
			 * Map of Type-Name-to-Type out of the admittedTypesList */
			typedManagementStrategy = typedTypeEnum.createTypedManagementStrategy(admittedTypesList);
			// Both type maps share typeMapLock, which disposeInt passes when disposing them.
			admittedTypeNameTypeMap = new NamedMap<Type>(typeMapLock, Type.class, Type[].class);
			admittedTypeValueTypeMap = new TypeMap<Type>(typeMapLock, Type.class, Type[].class);
			Type tmp = null;
			for (Type admittedType : admittedTypesList) {
				tmp = (Type) admittedType;
				// Admitted types that are not yet locked are bound to entryLock; a type already
				// locked elsewhere keeps its lock.
				if (tmp.isLock(NO_LOCK)) {
					tmp.changeLock(NO_LOCK, entryLock);
				}
				admittedTypeNameTypeMap.put(tmp);
				admittedTypeValueTypeMap.put(tmp);
				// Each admitted type gets its own collection holder, stored directly in
				// keyValueMap under its type value. This gives every admitted type value a bucket
				// before any entry is added.
				final CollectionTypedHolderProxy<T> proxy = Util.getCollectionTypedHolderProxy(typeValueClass, entryLock);
				keyValueMap.put(tmp.getType(), proxy.getProxy());
			}
		}
		// The strategy is moved to typeMapLock only after creation; disposeInt disposes it with
		// typeMapLock, so both places must use the same lock.
		typedManagementStrategy.changeLock(NO_LOCK, typeMapLock);
		for (int i=0; entries != null && i < entries.length; i++) {
			if(entries[i] != null) {
				// super.put is used rather than put(T), so entries passed to the constructor keep
				// their current lock instead of being switched to entryLock. Null elements are
				// skipped, and a null array adds nothing.
				super.put(entries[i]);
			}
		}
	}
	
	/**
	 * This implementation is overridden in order to enable removal
	 * of all {@link Typed}-instances associated with the key derived
	 * from the specified object if it is not a value instance itself.
	 * 
	 * @see KeyValueMap#remove(Object)
	 */
	public void remove(final Object object) {
		synchronized (this) {
			if(isDisposed()) {
				return;
			}
			// A value instance removes only itself; any other object is turned into a key, and
			// every entry stored under that type value is removed.
			if(super.getTypeValueClass().isInstance(object)) {
				remove(super.getTypeValueClass().cast(object));
			}
			else {
				final Integer key = getKey(object);
				final Collection<T> collection = getCollectionByKey(key);
				for (T tmp : collection) {
					remove(tmp);
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the specified {@link Type} name is admitted by this map,
	 * <code>false</code> otherwise or if this map has been disposed.
	 * 
	 * @param typeName the type name
	 * @return Returns <code>true</code> if the specified {@link Type} name is admitted by this map,
	 * <code>false</code> otherwise
	 */
	public boolean containsTypeName(final String typeName) {
		synchronized (this) {
			if(isDisposed()) {
				return false;
			}
			if(typeName == null) {
				return false;
			}
			return admittedTypeNameTypeMap.containsKey(typeName);
		}
	}
	
	/**
	 * Returns <code>true</code> if the specified {@link Type} is contained within this map,
	 * <code>false</code> otherwise or if this map has been disposed.
	 * 
	 * @see #containsKey(Integer)
	 * 
	 * @param type the {@link Type}
	 * @return Returns <code>true</code> if the specified {@link Type} is contained within this map,
	 * <code>false</code> otherwise
	 */
	public boolean containsType(final Type type) {
		return containsKey(type.getType());
	}
	
	/**
	 * Returns <code>true</code> if the specified {@link Type} {@link Type#getType() integer value}
	 * is contained within this map, <code>false</code> otherwise or if this map has been disposed.
	 * 
	 * @param key the {@link Type} {@link Type#getType() integer value}
	 * @return Returns <code>true</code> if the specified {@link Type} {@link Type#getType() integer value}
	 * is contained within this map, <code>false</code> otherwise
	 */
	public boolean containsKey(final int key) {
		return containsKey(Integer.valueOf(key));
	}
	
	/**
	 * Returns <code>true</code> if the specified {@link Type#getType() integer value}
	 * (which is the key value type of this map) is contained within this map, <code>false</code> 
	 * otherwise or if the key is <code>null</code> or this map has been disposed.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.TypedMap#containsKey(int)
	 * 
	 * @param key the key to search for
	 * @return Returns <code>true</code> if the specified {@link Type#getType() integer value}
	 * (which is the key value type of this map) is contained within this map, <code>false</code> otherwise
	 */
	public boolean containsKey(final Integer key) {
		synchronized (this) {
			if(isDisposed()) {
				return false;
			}
			if(key == null) {
				return false;
			}
			return super.containsKey(key);
		}
	}

	/**
	 * Returns <code>true</code> if the specified {@link Typed} object is contained within this map,
	 * <code>false</code> otherwise or if this map has been disposed.
	 * 
	 * @param type the {@link Typed} object to search for
	 * @return Returns <code>true</code> if the specified {@link Typed} object is contained within this map,
	 * <code>false</code> otherwise
	 */
	public boolean containsValue(final T type) {
		synchronized (this) {
			if(isDisposed()) {
				return false;
			}
			// The unknown type's collection is read as holding every entry, so membership is
			// checked there rather than in a per-type bucket.
			return getCollectionTypedHolderProxy(typedTypeEnum.getUnknownType()).getCollection().contains(type);
		}
	}

	/**
	 * @see #getCollectionTypedHolderProxy(int)
	 * @see Type#getType()
	 */
	private CollectionTypedHolderProxy<T> getCollectionTypedHolderProxy(final Type type) {
		return getCollectionTypedHolderProxy(type.getType());
	}
	
	/**
	 * @see #getCollectionTypedHolderProxy(Integer)
	 */
	private CollectionTypedHolderProxy<T> getCollectionTypedHolderProxy(final int typeValue) {
		return getCollectionTypedHolderProxy(Integer.valueOf(typeValue));
	}
	
	/**
	 * Returns the {@link CollectionTypedHolderProxy} which contains the {@link Typed}-instances
	 * associated with the specified type value.<br/>
	 * The {@link CollectionTypedHolderProxy}s are hidden behind a {@link Typed}-interface 
	 * and are obtained by a cast of the proxy instance to its 
	 * {@link CollectionTypedHolderProxy}-interface
	 * 
	 * @param typeValue the type value
	 * @return Returns the {@link CollectionTypedHolderProxy} which contains 
	 * the {@link Typed}-instances
	 * associated with the specified type value
	 */
	@SuppressWarnings("unchecked")
	private CollectionTypedHolderProxy<T> getCollectionTypedHolderProxy(final Integer typeValue) {
		// The stored values are collection holder proxies typed as T; this cast exposes their
		// collection interface.
		return Util.castProxy((T) super.getByKey(typeValue));
	}

	/**
	 * Returns 0 once this map has been disposed.<br/>
	 * <br/>
	 * This implementation obtains the {@link Collection} which is associated
	 * with the {@link TypedType.TypedTypeEnum#getUnknownType() unknown type value} 
	 * and determines its size in order to return it
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#size()
	 */
	public int size() {
		synchronized (this) {
			if(isDisposed()) {
				return 0;
			}
			return getCollectionTypedHolderProxy(typedTypeEnum.getUnknownType()).getCollection().size();
		}
	}

	/**
	 * Returns the first {@link Typed}-instance of the {@link Collection}
	 * associated with the specified key, or <code>null</code> if there is none
	 * or this map has been disposed.
	 * 
	 * @param key the key
	 * @return Returns the first {@link Typed}-instance associated with the key
	 */
	public T getByKey(final Integer key) {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			final Collection<T> collection = getCollectionByKey(key);
			T result = null;
			// The first entry in the collection's iteration order is returned; a missing or empty
			// collection yields null.
			if(collection != null && !collection.isEmpty() && collection.size() > 0) {
				result = collection.iterator().next();
			}
			return result;
		}
	}

	/**
	 * Returns <code>true</code> if this map contains no {@link Typed}-instances
	 * or has been disposed, <code>false</code> otherwise
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#isEmpty()
	 */
	public boolean isEmpty() {
		synchronized (this) {
			if(isDisposed()) {
				return true;
			}
			return getCollectionTypedHolderProxy(typedTypeEnum.getUnknownType()).getCollection().isEmpty();
		}
	}
	
	/**
	 * Removes the {@link Collection} of {@link Typed}-instances which are 
	 * associated with the specified {@link Type} (along with each 
	 * {@link Typed}-instance contained within).<br/>
	 * Each removed {@link Typed}-instance will be
	 * {@link Disposeable#isLock(Object) verified} if its current lock is the
	 * lock of this {@link TypedMap} which should normally be the case.<br/>
	 * If the verification was successful the method 
	 * {@link Disposeable#changeLock(Object, Object)} 
	 * will set the lock of the {@link Typed}-instance to
	 * {@link KeyValueMap#NO_LOCK}.<br/>
	 * If the verification was not successful because the current lock is not
	 * the {@link TypedMap}'s lock this method will do nothing with this 
	 * {@link Disposeable} in order to ensure that it is not unlocked of the 
	 * associated lock if that lock may have changed since adding it to this 
	 * instance.
	 * 
	 * @param type the {@link Type}
	 */
	public void removeByType(final Type type) {
		if(type == null) {
			return;
		}
		synchronized (this) {
			if(isDisposed()) {
				return;
			}
			
			// A Type argument resolves to its own type value unless the super lookup already
			// yields a key.
			final Integer key = getKey(type);
			final Collection<T> collection = getCollectionByKey(key);
			
			for (T tmp : collection) {
				remove(tmp);
				if(tmp.isLock(entryLock)) {
					tmp.changeLock(entryLock, NO_LOCK);
				}
			}
		}
	}
	
	/**
	 * dumps all KeyValueMaps to System.out
	 */
	public void dump() {
		// A stack trace of the calling thread goes to System.err before the map contents go to
		// System.out.
		Thread.dumpStack();
		// Keys and values are paired by walking keySet and values of the same map side by side,
		// which relies on both views sharing one order. No monitor is taken while walking.
		final Iterator<Integer> itKey = super.getKeyValueMap().keySet().iterator();
		final Iterator<T> itValue = super.getKeyValueMap().values().iterator();
		while (itKey.hasNext()) {
			final Integer elemKey = itKey.next();
			final T elemValue = itValue.next();
			System.out.println(elemKey + ": " 
				+ Util.castProxy(elemValue).getCollection());
		}
	}
	
	/**
	 * Removes the {@link Collection} of {@link Typed}-instances for the
	 * specified {@link Type#getName() type name} (along with each contained 
	 * {@link Typed}-instance).
	 * A comma separated list of type names is mapped to the sum of their
	 * type values.<br/>
	 * 
	 * Each removed {@link Typed}-instance will be
	 * {@link Disposeable#isLock(Object) verified} if its current lock is the
	 * lock of this {@link TypedMap} which should normally be the case.<br/>
	 * If the verification was successful the method 
	 * {@link Disposeable#changeLock(Object, Object)} 
	 * will set the lock of the {@link Typed}-instance to
	 * {@link KeyValueMap#NO_LOCK}.<br/>
	 * If the verification was not successful because the current lock is not
	 * the {@link TypedMap}'s lock this method will do nothing with this 
	 * {@link Disposeable} in order to ensure that it is not unlocked of the 
	 * associated lock if that lock may have changed since adding it to this 
	 * instance.
	 * 
	 * @param typeName the type name to search for
	 */
	public void removeByTypeName(final String typeName) {
		if(typeName == null) {
			return;
		}
		synchronized (this) {
			if(isDisposed()) {
				return;
			}
			final int key = getTypeValueByTypeName(typeName);
			// The name, or a comma list of names, is turned into one key, and every entry under
			// that key is removed as in removeByKey.
			removeByKey(key);
		}
	}
	
	/**
	 * Removes the {@link Collection} of {@link Typed}-instances which are 
	 * associated with the specified {@link Integer key} (along with each 
	 * {@link Typed}-instance contained within).<br/>
	 * Each removed {@link Typed}-instance will be
	 * {@link Disposeable#isLock(Object) verified} if its current lock is the
	 * lock of this {@link TypedMap} which should normally be the case.<br/>
	 * If the verification was successful the method 
	 * {@link Disposeable#changeLock(Object, Object)} 
	 * will set the lock of the {@link Typed}-instance to
	 * {@link KeyValueMap#NO_LOCK}.<br/>
	 * If the verification was not successful because the current lock is not
	 * the {@link TypedMap}'s lock this method will do nothing with this 
	 * {@link Disposeable} in order to ensure that it is not unlocked of the 
	 * associated lock if that lock may have changed since adding it to this 
	 * instance.
	 * 
	 * @param key the key
	 */
	public void removeByKey(final int key) {
		removeByKey(Integer.valueOf(key));
	}
	
	/**
	 * Removes the {@link Collection} of {@link Typed}-instances which are 
	 * associated with the specified {@link Integer key} (along with each 
	 * {@link Typed}-instance contained within).<br/>
	 * Each removed {@link Typed}-instance will be
	 * {@link Disposeable#isLock(Object) verified} if its current lock is the
	 * lock of this {@link TypedMap} which should normally be the case.<br/>
	 * If the verification was successful the method 
	 * {@link Disposeable#changeLock(Object, Object)} 
	 * will set the lock of the {@link Typed}-instance to
	 * {@link KeyValueMap#NO_LOCK}.<br/>
	 * If the verification was not successful because the current lock is not
	 * the {@link TypedMap}'s lock this method will do nothing with this 
	 * {@link Disposeable} in order to ensure that it is not unlocked of the 
	 * associated lock if that lock may have changed since adding it to this 
	 * instance.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#removeByKey(Object)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.TypedMap#removeByKey(int)
	 * 
	 * @param key the key
	 */
	public void removeByKey(final Integer key) {
		synchronized (this) {
			if(isDisposed()) {
				return;
			}
			if(key == null) {
				return;
			}
			final Collection<T> collection = getCollectionByKey(key);
			
			// Each entry goes through remove(T), so its entryLock is released as it leaves.
			for (T tmp : collection) {
				remove(tmp);
			}
		}
	}

	/**
	 * Removes each {@link Collection} object of the {@link TypedMap}.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#clear()
	 */
	public void clear() {
		synchronized (this) {
			if(isDisposed()) {
				return;
			}
			// Buckets are emptied directly, not through remove, so the admitted type keys and
			// their holders stay in place and only the entries go. Each entry bound to entryLock
			// is released before its bucket is cleared.
			for (T tmp : super.getKeyValueMap().values()) {
				final CollectionTypedHolderProxy<T> proxy = Util.castProxy(tmp);
				if(proxy != null) {
					final Collection<T> collection = proxy.getCollection();
					for (T tmpEntry : collection) {
						if (tmpEntry.isLock(entryLock)) {
							tmpEntry.changeLock(entryLock, NO_LOCK);
						}
					}
					collection.clear();
				}
			}
		}
	}
	
	/**
	 * This implementation always returns <b><code>true</code></b>.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#isKeyToValueOneToNRelation()
	 */
	public boolean isKeyToValueOneToNRelation() {
		// Several entries may be filed under one type value, which is why each key holds a
		// collection.
		return true;
	}

	/**
	 * This implementation always returns <b><code>false</code></b>.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#isKeyToValueOneToOneRelation()
	 */
	public boolean isKeyToValueOneToOneRelation() {
		return false;
	}

	/**
	 * This implementation is overridden in order to enable removal
	 * of a {@link Typed} object from the {@link Collection} which is associated
	 * with the same type value than the specified {@link Typed} object.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#remove(Object)
	 */
	public void remove(final T entry) {
		if(entry == null) {
			return;
		}
		// Locking on the entry keeps its removal and lock release together with respect to put(T)
		// on the same entry.
		synchronized (entry) {
			super.remove(entry);
			// The lock is released only after the entry has left the map; an entry bound to
			// another lock is left as it is.
			if(entry.isLock(entryLock)) {
				entry.changeLock(entryLock, NO_LOCK);
			}
		}
	}

	/**
	 * This implementation is overridden in order to enable addition
	 * of a {@link Typed} object to the {@link Collection} which is associated
	 * with the same type value as the specified {@link Typed} object.<br/>
	 * If you put a new {@link Disposeable} with this method this implementation
	 * will change the lock of that {@link Disposeable}
	 * to the lock of this instance.<br/>
	 * This lock will be reset to {@link KeyValueMap#NO_LOCK} if the adding to
	 * the specified {@link Disposeable} was not successful or if you remove 
	 * that {@link Disposeable} with this method again.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyValueMap#put(Object)
	 */
	public void put(final T entry) {
		if(entry == null) {
			return;
		}
		synchronized (entry) {
			boolean success = false;
			try {
				if(entry != null) {
					// Only an entry without a lock is claimed by this map; an entry already bound
					// to another lock keeps that lock and is still stored.
					if (entry.isLock(NO_LOCK)) {
						entry.changeLock(NO_LOCK, entryLock);
					}
				}
				super.put(entry);
				success = true;
			}
			finally {
				// If super.put throws, the entry is released again, but only while it holds
				// entryLock, so a lock it held before the call is never cleared here.
				if(!success) {
					if(entry.isLock(entryLock)) {
						entry.changeLock(entryLock, NO_LOCK);
					}
				}
			}
		}
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.KeyStrategy#convert(Object[])
	 */
	public int[] convert(final Integer[] keyArray) {
		// Each key is unboxed; the result keeps the length and order of keyArray.
		final int[] result = new int[keyArray.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = keyArray[i].intValue();
		}
		return result;
	}

	/**
	 * Derives the {@link KeyValueMap#getKey(Object) key of the key value map}
	 * with the help of the specified {@link Object object}.<br/>
	 * If the super implementation does not find a key, following object
	 * arguments are handled
	 * <ul>
	 * 		<li>{@link Integer} - the value itself will be returned</li>
	 * 		<li>{@link Type} - type value will be returned</li>
	 * 		<li>{@link Typed} - type value of {@link Type} 
	 * 			of {@link Typed} will be returned</li>
	 * 		<li>{@link String} - the parsed integer value will be returned, 
	 * 			<code>null</code> if it is no number</li>
	 * </ul>
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.AbstractKeyValueMap#getKey(java.lang.Object)
	 */
	public Integer getKey(final Object object) {
		Integer result = super.getKey(object);
		if (result == null) {
			// The super lookup wins; only when it finds no key are these argument types tried, in
			// this order.
			if (Integer.class.isInstance(object)) {
				result = ((Integer) object);
			}
			else if (Type.class.isInstance(object)) {
				result = Integer.valueOf(((Type) object).getType());
			}
			else if (Typed.class.isInstance(object)) {
				result = Integer.valueOf(((Typed) object).getType().getType());
			}
			else if(String.class.isInstance(object)) {
				// A String is read as a decimal number, not as a type name: "7" gives key 7 and
				// "ABC" gives null. Names are resolved only by the ByTypeName methods.
				try {
					result = Integer.parseInt((String) object);
				} 
				catch (NumberFormatException e) {
					// not a number, no key
				}
			}
		}
		return result;
	}

	/**
	 * Derives the {@link KeyValueMap#getKey(Object) key of the key value map}
	 * from the specified {@link Typed} object.<br/>
	 * This method will return the int {@link Type#getType() value of the {@link Type}}
	 * of the specified {@link Typed} object
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.AbstractKeyValueMap#getKey(java.lang.Object)
	 */
	public Integer getKey(final T entry) {
		// A null entry has no key; otherwise the key is the int value of the entry's type.
		if(entry == null) {
			return null;
		}
		return Integer.valueOf(entry.getType().getType());
	}
	
	/**
	 * Just returns this instance as
	 * {@link ChangeStrategy} interface
	 * 
	 * @return Returns this instance as
	 *         {@link ChangeStrategy} interface
	 */
	@Override
	protected ChangeStrategy<Integer, T> getChangeStrategy() {
		// The strategies are this instance itself, so the super class calls back into the methods
		// below.
		return this;
	}

	/**
	 * Just returns this instance as
	 * {@link KeyStrategy} interface
	 * 
	 * @return Returns this instance as
	 *         {@link KeyStrategy} interface
	 */
	@Override
	protected KeyStrategy<Integer, int[], T> getKeyStrategy() {
		return this;
	}
	
	/**
	 * Just returns this instance as
	 * {@link SearchStrategy} interface
	 * 
	 * @return Returns this instance as
	 *         {@link SearchStrategy} interface
	 */
	@Override
	protected SearchStrategy<Integer, T> getSearchStrategy() {
		return this;
	}
	
	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.AbstractKeyValueMap#disposeInt()
	 */
	@Override
	protected boolean disposeInt() {
		synchronized (this) {
			for (Integer tmp : admittedTypeValueTypeMap.keySet()) {
				final CollectionTypedHolderProxy<T> collectionHolder = getCollectionTypedHolderProxy(tmp);
				synchronized (collectionHolder) {
					// Only the bucket under key 0 has its entries unlocked and disposed; every
					// other bucket only has its holder proxy disposed, so an entry is disposed
					// only through the key 0 collection.
					if(Integer.valueOf(0).equals(tmp)) {
						for (T entry : collectionHolder.getCollection()) {
							// After unlocking, each entry is disposed with whichever of NO_LOCK or
							// entryLock it holds; an entry bound to any other lock is left
							// undisposed.
							super.unlock(entry);
							if (entry.isLock(NO_LOCK)) {
								entry.dispose(NO_LOCK);
							}
							else if (entry.isLock(entryLock)) {
								entry.dispose(entryLock);
							}
						}
					}
					// The holder is disposed with NO_LOCK or entryLock, whichever it holds, and is
					// skipped when bound to another lock.
					if (collectionHolder.isLock(NO_LOCK)) {
						collectionHolder.dispose(NO_LOCK);
					}
					else if (collectionHolder.isLock(entryLock)) {
						collectionHolder.dispose(entryLock);
					}
				}
			}
			// After disposal getTypedType() returns null.
			typedTypeEnum = null;
			// These three were bound to typeMapLock in the constructor, so they must be disposed
			// with that lock.
			typedManagementStrategy.dispose(typeMapLock);
			admittedTypeNameTypeMap.dispose(typeMapLock);
			admittedTypeValueTypeMap.dispose(typeMapLock);
			typedManagementStrategy = null;
			admittedTypeNameTypeMap = null;
			admittedTypeValueTypeMap = null;
			// super.disposeInt runs last, after the buckets and type maps have been disposed.
			return super.disposeInt();
		}
	}
	
	/**
	 * Just returns the {@link TypedType.TypedTypeEnum} associated with this instance
	 * 
	 * @return Returns the {@link TypedType.TypedTypeEnum} associated with this instance
	 */
	public TypedType.TypedTypeEnum getTypedType() {
		return typedTypeEnum;
	}
	
	/**
	 * This implementation returns the {@link Collection} (which is hold 
	 * internally) associated with the 
	 * {@link TypedType.TypedTypeEnum#getUnknownType() unknown type value}
	 * of the specified {@link TypedType.TypedTypeEnum}.
	 * 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.map.AbstractKeyValueMap#values()
	 */
	@Override
	public Collection<T> values() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return super.getCollectionByKey(typedTypeEnum.getUnknownType().getType());
		}
	}
	
	@Override
	public T get(final Map<Integer, T> valueMap, final Integer key) {
		synchronized (this) {
			// Once disposed, the strategy callbacks do nothing or return null instead of reaching
			// the released strategy.
			if (isDisposed()) {
				return null;
			}
			return typedManagementStrategy.get(valueMap, key);
		}
	}
	
	@Override
	public Collection<T> getCollection(final Map<Integer, T> valueMap, final Integer key) {
		synchronized (this) {
			if (isDisposed()) {
				return null;
			}
			return typedManagementStrategy.getCollection(valueMap, key);
		}
	}
	
	@Override
	public void put(final Map<Integer, T> valueMap, final Integer key, final T value) {
		synchronized (this) {
			if (isDisposed()) {
				return;
			}
			// The admitted name and value maps go to the strategy with the value map, so it sees
			// the same admitted types this map was built with.
			typedManagementStrategy.put(valueMap, key, value, 
				admittedTypeNameTypeMap, admittedTypeValueTypeMap);
		}
	}
	
	@Override
	public void remove(final Map<Integer, T> valueMap, final Integer key, final T value) {
		synchronized (this) {
			if (isDisposed()) {
				return;
			}
			typedManagementStrategy.remove(valueMap, key, value, 
				admittedTypeNameTypeMap, admittedTypeValueTypeMap);
		}
	}
	
	/**
	 * Returns the names of the admitted types, or <code>null</code> if disposed
	 */
	public Set<String> typeNameSet() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeNameTypeMap.keySet();
		}
	}
	
	/**
	 * Returns the names of the admitted types as array, or <code>null</code> if disposed
	 */
	public String[] typeNameArray() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeNameTypeMap.keyArray();
		}
	}
	
	/**
	 * Returns the alternative key array of the admitted type names, or <code>null</code> if disposed
	 */
	public String[] typeNameAlternativeArray() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeNameTypeMap.keyAlternativeArray();
		}
	}
	
	/**
	 * Returns the values of the admitted types, or <code>null</code> if disposed
	 */
	public Set<Integer> typeValueSet() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeValueTypeMap.keySet();
		}
	}
	
	/**
	 * Returns the values of the admitted types as array, or <code>null</code> if disposed
	 */
	public Integer[] typeValueArray() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeValueTypeMap.keyArray();
		}
	}
	
	/**
	 * Returns the admitted types, or <code>null</code> if disposed
	 */
	public Collection<Type> typeCollection() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeValueTypeMap.values();
		}
	}
	
	/**
	 * Returns the admitted types as array, or <code>null</code> if disposed
	 */
	public Type[] typeArray() {
		final Collection<Type> types = typeCollection();
		return types == null ? null : types.toArray(new Type[0]);
	}
	
	/**
	 * Returns the values of the admitted types as int array, or <code>null</code> if disposed
	 */
	public int[] typeValueAlternativeArray() {
		synchronized (this) {
			if(isDisposed()) {
				return null;
			}
			return admittedTypeValueTypeMap.keyAlternativeArray();
		}
	}
    
    /**
     * Returns the first {@link Typed}-instance associated with the
     * specified key
     * 
     * @param key the id (int value) of the type
     * @return Returns the first {@link Typed}-instance associated with the
     *         specified key
     * @see #getByKey(Integer)
     */
    public T getByKey(final int key) {
        return getByKey(Integer.valueOf(key));
    }
	
	/**
	 * This implementation returns the {@link Collection} of {@link Typed}-instances
	 * which are associated with the passed id (int value) of the type.</br>
	 * Note: It is really the internally managed {@link Collection} which
	 * is returned so do not change anything there directly!
	 * 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.map.TypedMap#getByKey(int)
     * 
     * @param key the id (int value) of the type
     * @return Returns a {@link Collection} of {@link Typed}-instances
	 *         which are associated with the passed id of the type
     */
	public Collection<T> getCollectionByKey(final int key) {
		return getCollectionByKey(Integer.valueOf(key));
	}

	/**
	 * This implementation returns the first {@link Typed}-instance
	 * which is associated with the {@link Type#getType() value} of the
	 * given {@link Type}, or <code>null</code> if this map has been disposed.
	 * 
     * @see #getByKey(int)
     * 
     * @param type the {@link Type} which is responsible 
     * @return Returns the {@link Typed}-instance 
     * which is associated with the given {@link Type}
     */
    public T getByType(final Type type) {
    	synchronized (this) {
    		if(isDisposed()) {
    			return null;
    		}
    		// getByKey re-enters the monitor of this, which is already held here.
    		return getByKey(type.getType());
    	}
    }
    
    /**
	 * This implementation returns the {@link Collection} of {@link Typed}-instances
	 * which are associated with the given {@link Type}.</br>
	 * Note: It is really the internally managed {@link Collection} which
	 * is returned so do not change anything there directly!
	 * 
     * @see #getCollectionByKey(int)
     * 
     * @param type the {@link Type} which is responsible 
     * @return Returns the collection of {@link Typed}-instances 
     * which are associated with the given {@link Type}
     */
    public Collection<T> getCollectionByType(final Type type) {
    	synchronized (this) {
    		if(isDisposed()) {
    			return null;
    		}
    		return getCollectionByKey(type.getType());
    	}
    }

	/**
	 * This implementation returns the {@link Typed}-instance
	 * which is associated with the given {@link Type} name by delegating
	 * the lookup to the {@link TypedManagementStrategy}.
	 * A comma separated list of type names is mapped to the sum of their
	 * type values.
     * 
     * @param typeName the name of the {@link Type} which is responsible 
     * @return Returns the {@link Typed}-instance which is associated with the given {@link Type} name
     */
    public T getByTypeName(final String typeName) {
    	synchronized (this) {
    		if(isDisposed()) {
    			return null;
    		}
    		if(typeName == null) {
    			return null;
    		}
    		// The strategy reads the unmodifiable view of the key value map, not the map itself. A
    		// comma list of names resolves to the sum of their values.
    		return typedManagementStrategy.get(unmodifiableKeyValueMap, getTypeValueByTypeName(typeName));
    	}
    }
    
    private int getTypeValueByTypeName(final String typeName) {
    	if(typeName.indexOf(",") < 0) {
			return admittedTypeNameTypeMap.getByKey(typeName).getType();
		}
		// Parts are split on the comma without trimming, so "A, B" looks up " B"; each part must
		// match an admitted name exactly.
		final String[] typeNames = typeName.split(",");
		
		// The key of a comma list is the sum of the listed type values. For example, "A,B" with
		// values 2 and 8 gives key 10.
		int result = 0;
		for(int i=0;i<typeNames.length;i++) {
			result += admittedTypeNameTypeMap.getByKey(typeNames[i]).getType();
		}
		return result;
    }
    
	/**
	 * This implementation returns the {@link Collection} of {@link Typed}-instances
	 * which are associated with the given {@link Type} name by delegating
	 * the lookup to the {@link TypedManagementStrategy}.</br>
	 * Note: It is really the internally managed {@link Collection} which
	 * is returned so do not change anything there directly!
     * 
     * @param typeName the name of the {@link Type} which is responsible 
     * @return Returns the collection of {@link Typed}-instances 
     * which are associated with the given {@link Type} name
     */
    public Collection<T> getCollectionByTypeName(final String typeName) {
    	synchronized (this) {
	    	if(isDisposed()) {
				return null;
			}
	    	if(typeName == null) {
	    		return null;
	    	}
			// Like getByTypeName, the lookup works on the unmodifiable view and accepts a comma list
			// of names.
			return typedManagementStrategy.getCollection(unmodifiableKeyValueMap, 
					getTypeValueByTypeName(typeName));
    	}
    }
}
