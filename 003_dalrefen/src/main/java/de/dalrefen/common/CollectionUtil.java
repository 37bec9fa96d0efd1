package de.dalrefen.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Collection utilities.
 */
public final class CollectionUtil {

	/** The Constant MESSAGE_FAILED_COLLECTION_NULL. */
	public static final String MESSAGE_FAILED_COLLECTION_NULL = "Collection not permitted as null";

	/** The Constant MESSAGE_FAILED_LIST_NULL. */
	public static final String MESSAGE_FAILED_LIST_NULL = "List not permitted as null";

	/** The Constant MESSAGE_FAILED_MAP_NULL. */
	public static final String MESSAGE_FAILED_MAP_NULL = "Map not permitted as null";

	/** The Constant MESSAGE_FAILED_SET_NULL. */
	public static final String MESSAGE_FAILED_SET_NULL = "Set not permitted as null";
	
	public static final String FILE_SUFFIX_PROPERTIES = ".properties";

	/**
	 * Constructor: CollectionUtil.
	 */
	private CollectionUtil() {}

	// Object NULL methods
	// ------------------------------------------------------------------------------------------------

	/**
	 * Checks if the <code>collection</code> contains <code>null</code>.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if <code>collection</code> contains <code>null</code>
	 * @exception IllegalArgumentException
	 *              if <code>collection</code> was <code>null</code>
	 */
	public static boolean containsNull(final Collection<?> collection) throws IllegalArgumentException {
		// An argument reaches the List, Set or Map overload only when its static type is that
		// interface. The same list held in a Collection variable lands here and fails with the
		// collection message instead of the list message.
		if (collection == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_COLLECTION_NULL);
		}
		// Collection.contains(null) may throw NullPointerException for collections that refuse
		// null elements, rather than returning false.
		return collection.contains(null);
	}

	/**
	 * Checks if the <code>collection</code> not contains <code>null</code>.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if <code>collection</code> not contains <code>null</code>
	 * @exception IllegalArgumentException
	 *              if <code>collection</code> was <code>null</code>
	 */
	public static boolean notContainsNull(final Collection<?> collection) throws IllegalArgumentException {
		return !containsNull(collection);
	}

	/**
	 * Checks if the <code>list</code> contains <code>null</code>.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if <code>list</code> contains <code>null</code>
	 * @exception IllegalArgumentException
	 *              if <code>list</code> was <code>null</code>
	 */
	public static boolean containsNull(final List<?> list) throws IllegalArgumentException {
		if (list == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_LIST_NULL);
		}
		return list.contains(null);
	}

	/**
	 * Checks if the <code>list</code> not contains <code>null</code>.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if <code>list</code> not contains <code>null</code>
	 * @exception IllegalArgumentException
	 *              if <code>list</code> was <code>null</code>
	 */
	public static boolean notContainsNull(final List<?> list) throws IllegalArgumentException {
		return !containsNull(list);
	}

	/**
	 * Checks if the <code>map</code> contains a <code>null</code> value.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if <code>map</code> contains a <code>null</code> value
	 * @exception IllegalArgumentException
	 *              if <code>map</code> was <code>null</code>
	 */
	public static boolean containsNull(final Map<?, ?> map) throws IllegalArgumentException {
		if (map == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_MAP_NULL);
		}
		// Only values are checked. A map whose only null is a key gives false.
		return map.containsValue(null);
	}

	/**
	 * Checks if the <code>map</code> not contains a <code>null</code> value.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if <code>map</code> not contains a <code>null</code> value
	 * @exception IllegalArgumentException
	 *              if <code>map</code> was <code>null</code>
	 */
	public static boolean notContainsNull(final Map<?, ?> map) throws IllegalArgumentException {
		return !containsNull(map);
	}

	/**
	 * Checks if the <code>set</code> contains <code>null</code>.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if <code>set</code> contains <code>null</code>
	 * @exception IllegalArgumentException
	 *              if <code>set</code> was <code>null</code>
	 */
	public static boolean containsNull(final Set<?> set) throws IllegalArgumentException {
		if (set == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_SET_NULL);
		}
		// Sets that refuse null, such as a TreeSet on natural ordering, may throw
		// NullPointerException here.
		return set.contains(null);
	}

	/**
	 * Checks if the <code>set</code> not contains <code>null</code>.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if <code>set</code> not contains <code>null</code>
	 * @exception IllegalArgumentException
	 *              if <code>set</code> was <code>null</code>
	 */
	public static boolean notContainsNull(final Set<?> set) throws IllegalArgumentException {
		return !containsNull(set);
	}

	/**
	 * Checks if a <code>collection</code> is empty ("", size == 0);.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if a <code>collection</code> is empty
	 * @exception IllegalArgumentException
	 *              if <code>collection</code> was <code>null</code>
	 */
	public static boolean isEmpty(final Collection<?> collection) throws IllegalArgumentException {
		// Unlike isNullOrEmpty, this method rejects null instead of treating it as empty.
		if (collection == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_COLLECTION_NULL);
		}
		return collection.isEmpty();
	}

	/**
	 * Checks if a <code>collection</code> is not empty;
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if a <code>collection</code> is not empty
	 * @exception IllegalArgumentException
	 *              if <code>collection</code> was <code>null</code>
	 */
	public static boolean notEmpty(final Collection<?> collection) throws IllegalArgumentException {
		return !isEmpty(collection);
	}

	/**
	 * Checks if a <code>list</code> is empty.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if a <code>list</code> is empty
	 * @exception IllegalArgumentException
	 *              if <code>list</code> was <code>null</code>
	 */
	public static boolean isEmpty(final List<?> list) throws IllegalArgumentException {
		if (list == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_LIST_NULL);
		}
		return list.isEmpty();
	}

	/**
	 * Checks if a <code>list</code> is not empty;
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if a <code>list</code> is not empty
	 * @exception IllegalArgumentException
	 *              if <code>list</code> was <code>null</code>
	 */
	public static boolean notEmpty(final List<?> list) throws IllegalArgumentException {
		return !isEmpty(list);
	}

	/**
	 * Checks if a <code>map</code> is empty ("", size == 0);.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if a <code>map</code> is empty
	 * @exception IllegalArgumentException
	 *              if <code>map</code> was <code>null</code>
	 */
	public static boolean isEmpty(final Map<?, ?> map) throws IllegalArgumentException {
		if (map == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_MAP_NULL);
		}
		return map.isEmpty();
	}

	/**
	 * Checks if a <code>map</code> is not empty;
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if a <code>map</code> is not empty
	 * @exception IllegalArgumentException
	 *              if <code>map</code> was <code>null</code>
	 */
	public static boolean notEmpty(final Map<?, ?> map) throws IllegalArgumentException {
		return !isEmpty(map);
	}

	/**
	 * Checks if a <code>set</code> is empty ("", size == 0);.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if a <code>set</code> is empty
	 * @exception IllegalArgumentException
	 *              if <code>set</code> was <code>null</code>
	 */
	public static boolean isEmpty(final Set<?> set) throws IllegalArgumentException {
		if (set == null) {
			throw new IllegalArgumentException(MESSAGE_FAILED_SET_NULL);
		}
		return set.isEmpty();
	}

	/**
	 * Checks if a <code>set</code> is not empty;
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if a <code>set</code> is not empty
	 * @exception IllegalArgumentException
	 *              if <code>set</code> was <code>null</code>
	 */
	public static boolean notEmpty(final Set<?> set) throws IllegalArgumentException {
		return !isEmpty(set);
	}

	/**
	 * Checks if the <code>collection</code> is <code>null</code>.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if <code>collection</code> is <code>null</code>
	 */
	public static boolean isNull(final Collection<?> collection) {
		return (null == collection);
	}

	/**
	 * Checks if a <code>collection</code> is not <code>null</code>.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if <code>collection</code> is not <code>null</code>
	 */
	public static boolean notNull(final Collection<?> collection) {
		return !isNull(collection);
	}

	/**
	 * Checks if the <code>list</code> is <code>null</code>.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if <code>list</code> is <code>null</code>
	 */
	public static boolean isNull(final List<?> list) {
		return (null == list);
	}

	/**
	 * Checks if a <code>list</code> is not <code>null</code>.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if <code>list</code> is not <code>null</code>
	 */
	public static boolean notNull(final List<?> list) {
		return !isNull(list);
	}

	/**
	 * Checks if the <code>map</code> is <code>null</code>.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if <code>map</code> is <code>null</code>
	 */
	public static boolean isNull(final Map<?, ?> map) {
		return (null == map);
	}

	/**
	 * Checks if a <code>map</code> is not <code>null</code>.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if <code>map</code> is not <code>null</code>
	 */
	public static boolean notNull(final Map<?, ?> map) {
		return !isNull(map);
	}

	/**
	 * Checks if the <code>set</code> is <code>null</code>.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if <code>set</code> is <code>null</code>
	 */
	public static boolean isNull(final Set<?> set) {
		return (null == set);
	}

	/**
	 * Checks if a <code>set</code> is not <code>null</code>.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if <code>set</code> is not <code>null</code>
	 */
	public static boolean notNull(final Set<?> set) {
		return !isNull(set);
	}

	/**
	 * Checks if a <code>collection</code> is <code>null</code> or empty.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if a <code>collection</code> is <code>null</code> or empty
	 */
	public static boolean isNullOrEmpty(final Collection<?> collection) {
		// isNull must stay first. The short circuit keeps a null collection away from isEmpty,
		// which would throw IllegalArgumentException for it.
		return isNull(collection) || isEmpty(collection);
	}

	/**
	 * Checks if a <code>collection</code> is not <code>null</code> and not empty.
	 * 
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if a <code>collection</code> is not <code>null</code> and not empty
	 */
	public static boolean notNullOrEmpty(final Collection<?> collection) {
		// This is true only for a non-null collection with at least one element.
		return !isNullOrEmpty(collection);
	}

	/**
	 * Checks if a <code>list</code> is <code>null</code> or empty.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if a <code>list</code> is <code>null</code> or empty
	 */
	public static boolean isNullOrEmpty(final List<?> list) {
		return isNull(list) || isEmpty(list);
	}

	/**
	 * Checks if a <code>list</code> is not <code>null</code> and not empty.
	 * 
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if a <code>list</code> is not <code>null</code> and not empty
	 */
	public static boolean notNullOrEmpty(final List<?> list) {
		return !isNullOrEmpty(list);
	}

	/**
	 * Checks if a <code>map</code> is <code>null</code> or empty.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if a <code>map</code> <code>null</code> or empty
	 */
	public static boolean isNullOrEmpty(final Map<?, ?> map) {
		return isNull(map) || isEmpty(map);
	}

	/**
	 * Checks if a <code>map</code> is not <code>null</code> and not empty.
	 * 
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if a <code>map</code> is not <code>null</code> and not empty
	 */
	public static boolean notNullOrEmpty(final Map<?, ?> map) {
		return !isNullOrEmpty(map);
	}

	/**
	 * Checks if a <code>set</code> is <code>null</code> or empty.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if a <code>set</code> <code>null</code> or empty
	 */
	public static boolean isNullOrEmpty(final Set<?> set) {
		return isNull(set) || isEmpty(set);
	}

	/**
	 * Checks if a <code>set</code> is not <code>null</code> and not empty.
	 * 
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if a <code>set</code> is not <code>null</code> and not empty
	 */
	public static boolean notNullOrEmpty(final Set<?> set) {
		return !isNullOrEmpty(set);
	}

	/**
	 * Checks if a <code>collection</code> is <code>null</code> or empty or contains <code>null</code>.
	 *
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if a <code>collection</code> is <code>null</code> or empty or contains <code>null</code>
	 */
	public static boolean isNullOrEmptyOrContainsNull(final Collection<?> collection) {
		// The order matters here. containsNull is reached only for a non-null, non-empty
		// collection, so its null check never fires. A collection that refuses contains(null) can
		// still throw from this call.
		return isNullOrEmpty(collection) || containsNull(collection);
	}

	/**
	 * Checks if a <code>collection</code> is not <code>null</code> and not empty and does not contain <code>null</code>.
	 * 
	 * @param collection
	 *          the collection to check
	 * @return <code>true</code> if a <code>collection</code> is not <code>null</code> and not empty and does not contain
	 *         <code>null</code>
	 */
	public static boolean notNullOrEmptyOrContainsNull(final Collection<?> collection) {
		// This is true only when there is at least one element and none is null: [] gives false,
		// [a] gives true, [a, null] gives false.
		return !isNullOrEmptyOrContainsNull(collection);
	}

	/**
	 * Checks if a <code>list</code> is <code>null</code> or empty or contains <code>null</code>.
	 *
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if a <code>list</code> is <code>null</code> or empty or contains <code>null</code>
	 */
	public static boolean isNullOrEmptyOrContainsNull(final List<?> list) {
		return isNullOrEmpty(list) || containsNull(list);
	}

	/**
	 * Checks if a <code>list</code> is not <code>null</code> and not empty and does not contain <code>null</code>.
	 * 
	 * @param list
	 *          the list to check
	 * @return <code>true</code> if a <code>list</code> is not <code>null</code> and not empty and does not contain
	 *         <code>null</code>
	 */
	public static boolean notNullOrEmptyOrContainsNull(final List<?> list) {
		return !isNullOrEmptyOrContainsNull(list);
	}

	/**
	 * Checks if a <code>map</code> is <code>null</code> or empty or contains <code>null</code>.
	 *
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if a <code>map</code> <code>null</code> or empty or contains <code>null</code>
	 */
	public static boolean isNullOrEmptyOrContainsNull(final Map<?, ?> map) {
		// For maps only null values count. A null key alone does not make this true.
		return isNullOrEmpty(map) || containsNull(map);
	}

	/**
	 * Checks if a <code>map</code> is not <code>null</code> and not empty and does not contain <code>null</code>.
	 * 
	 * @param map
	 *          the map to check
	 * @return <code>true</code> if a <code>map</code> is not <code>null</code> and not empty and does not contain
	 *         <code>null</code>
	 */
	public static boolean notNullOrEmptyOrContainsNull(final Map<?, ?> map) {
		return !isNullOrEmptyOrContainsNull(map);
	}

	/**
	 * Checks if a <code>set</code> is <code>null</code> or empty or contains <code>null</code>.
	 *
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if a <code>set</code> <code>null</code> or empty or contains <code>null</code>
	 */
	public static boolean isNullOrEmptyOrContainsNull(final Set<?> set) {
		return isNullOrEmpty(set) || containsNull(set);
	}

	/**
	 * Checks if a <code>set</code> is not <code>null</code> and not empty and does not contain <code>null</code>.
	 * 
	 * @param set
	 *          the set to check
	 * @return <code>true</code> if a <code>set</code> is not <code>null</code> and not empty and does not contain
	 *         <code>null</code>
	 */
	public static boolean notNullOrEmptyOrContainsNull(final Set<?> set) {
		return !isNullOrEmptyOrContainsNull(set);
	}

	/**
	 * Cast a <code>list</code> object to a <code>list</code> of the given <code>entryClass</code>.
	 * 
	 * @param entryClass
	 *          the entry class of the result <code>list</code>
	 * @param list
	 *          the list to cast
	 * @param <E>
	 *          the type of the entries in the return value
	 * @return a <code>list</code> object
	 */
	public static <E> List<E> cast(final Class<E> entryClass, final List<?> list) {
		// The Collection overload always builds an ArrayList, which is why this downcast to List
		// holds. If that result type changes, this line fails with ClassCastException.
		return (List<E>) cast(entryClass, (Collection<?>) list);
	}

	/**
	 * Cast a <code>collection</code> object to a <code>collection</code> of the given <code>entryClass</code>.
	 * 
	 * @param entryClass
	 *          the entry class of the result <code>collection</code>
	 * @param collection
	 *          the collection to cast
	 * @param <E>
	 *          the type of the entries in the return value
	 * @return a <code>collection</code> object
	 */
	public static <E> Collection<E> cast(final Class<E> entryClass, final Collection<?> collection) {
		AssertUtil.notNull(entryClass, "entry Class");
		// A null source gives null rather than an empty collection, so callers still need their
		// own null check.
		if (null == collection) {
			return null;
		}
		// The result is a new list in the source's iteration order. Changes to it do not reach the
		// source.
		final Collection<E> result = new ArrayList<E>();
		for (final Object o : collection) {
			// isInstance is false for null, so null elements are dropped along with elements of
			// other types. For example, String.class over ["a", 1, null, "b"] gives ["a", "b"].
			if (entryClass.isInstance(o)) {
				result.add(entryClass.cast(o));
			}
		}
		return result;
	}

	/**
	 * Cast a <code>map</code> object to a <code>map</code> of the given <code>key</code>-class and <code>value</code>-class.
	 *
	 * @param keyClass
	 *          the key class of the result <code>map</code>
	 * @param valueClass
	 *          the value class of the result <code>map</code>
	 * @param map
	 *          the map to cast
	 * @param <K>
	 *          the type of the keys in the return value
	 * @param <V>
	 *          the type of the values in the return value
	 * @return a <code>map</code> object; entries whose key or value does not match the types are skipped, {@code null}
	 *         keys and values are kept.
	 */
	public static <K, V> Map<K, V> cast(final Class<K> keyClass, final Class<V> valueClass, final Map<?, ?> map) {
		AssertUtil.notNull(keyClass, "key Class");
		AssertUtil.notNull(valueClass, "value Class");
		if (null == map) {
			return null;
		}
		// A HashMap does not keep the source's iteration order, and it accepts the single null key
		// a source may hold.
		final Map<K, V> result = new HashMap<K, V>();
		for (final java.util.Map.Entry<?, ?> e : map.entrySet()) {
			final Object key = e.getKey();
			final Object value = e.getValue();
			// A null key passes this test and is kept, because cast(null) returns null. Only a
			// non-null key of another type skips the entry.
			if (null != key && !keyClass.isInstance(key)) {
				continue;
			}
			final K k = keyClass.cast(key);
			// Values follow the same rule. For example, String and Integer over {"a"=1, 2=3,
			// null=4, "b"="x"} give {"a"=1, null=4}.
			if (null != value && !valueClass.isInstance(value)) {
				continue;
			}
			final V v = valueClass.cast(value);
			result.put(k, v);
		}
		return result;
	}

	/**
	 * Converts the properties to a map<String, String>.
	 * 
	 * @param properties
	 *          the properties
	 * @return the map
	 */
	public static Map<String, String> convert(final Properties properties) {

		// The method always returns a map, empty when properties is null. LinkedHashMap keeps the
		// order in which the Properties entries are iterated.
		final Map<String, String> map = new LinkedHashMap<String, String>();

		if (null != properties) {
			// entrySet covers only entries stored in this object. Values that getProperty would
			// find through the defaults are not copied.
			for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
				if (null == entry) {
					continue;
				}
				final Object key = entry.getKey();
				final Object value = entry.getValue();

				// Keys and values become text through toString, so a non-String entry put
				// directly, such as Integer 5, arrives as "5". A null side stays null and does not
				// become "null".
				if (null == key && null == value) {
					map.put(null, null);
				} else if (null != key && null != value) {
					map.put(key.toString(), value.toString());
				} else if (null == key) {
					map.put(null, value.toString());
				} else {
					map.put(key.toString(), null);
				}
			}
		}
		return map;
	}

	/**
	 * Loads the properties resource named after the simple name of <code>clazz</code>.
	 *
	 * @param clazz
	 *          the class whose resource is loaded
	 * @return the loaded properties; empty if the resource is missing or cannot be read
	 */
	public static Properties readPropertiesResource(final Class<?> clazz) {
		final Properties p = new Properties();
		// Without a leading slash the name resolves relative to the package of clazz. For example,
		// class Foo in de.dalrefen.common looks for de/dalrefen/common/Foo.properties. For a
		// nested class only the inner simple name is used. clazz must not be null.
		try (InputStream is = clazz.getResourceAsStream(clazz.getSimpleName() + FILE_SUFFIX_PROPERTIES)) {
			// A missing resource yields a null stream, and the empty Properties is then returned.
			// try-with-resources skips close for a null resource.
			if (is != null) {
				p.load(is);
			}
		} catch (final IOException e) {}
		// A read error ends in the same result as a missing resource, so callers cannot tell the
		// two apart.
		return p;
	}
}
