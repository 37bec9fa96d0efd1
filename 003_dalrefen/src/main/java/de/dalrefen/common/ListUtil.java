/*
 * Builds and copies lists and creates instances by reflection, treating null input as empty
 * throughout; both createNewInstanceList variants and addNewInstance go through the private
 * newInstance.
 */
package de.dalrefen.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public final class ListUtil {

	private ListUtil() {
	}

	public static List<Integer> toList(final int[] values) {
		final List<Integer> result = new ArrayList<Integer>();
		if (values != null) {
			for (final int v : values) {
				result.add(v);
			}
		}
		return result;
	}

	/**
	 * Unmodifiable copy; null gives an empty list.
	 */
	public static <T> List<T> createUnmodifableCopy(final List<T> list) {
		// The copy keeps later changes to the given list from showing through.
		return list == null ? Collections.<T> emptyList() : Collections.unmodifiableList(new ArrayList<T>(list));
	}

	/**
	 * New list with the elements of both; null counts as empty.
	 */
	public static <T> List<T> combine(final List<? extends T> first, final List<? extends T> second) {
		final List<T> result = new ArrayList<T>();
		if (first != null) {
			result.addAll(first);
		}
		if (second != null) {
			result.addAll(second);
		}
		return result;
	}

	/**
	 * One new instance (public no-argument constructor) of each class, in the order given.
	 */
	public static <T> List<T> createNewInstanceList(final Class<T> type, final Class<?>[] classes) {
		final List<T> result = new ArrayList<T>();
		if (classes != null) {
			for (final Class<?> c : classes) {
				// type.cast throws ClassCastException when a class does not produce a type, so the
				// list never holds a wrong element.
				result.add(type.cast(newInstance(c)));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> createNewInstanceList(final Class<? extends T>[] classes) {
		final List<T> result = new ArrayList<T>();
		if (classes != null) {
			for (final Class<? extends T> c : classes) {
				result.add((T) newInstance(c));
			}
		}
		return result;
	}

	public static <T> void addNewInstance(final List<T> list, final Class<? extends T> clazz) {
		list.add(newInstance(clazz));
	}

	private static <T> T newInstance(final Class<T> clazz) {
		try {
			// getDeclaredConstructor with setAccessible reaches any no-argument constructor, not
			// only a public one; a missing or failing constructor becomes an
			// IllegalArgumentException with the cause kept.
			final java.lang.reflect.Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("can not create instance of " + clazz.getName(), e);
		}
	}
}
