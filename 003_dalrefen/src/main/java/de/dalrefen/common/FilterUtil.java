package de.dalrefen.common;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Applies {@link Filter}s to collections and adapts a filter to another element type.
 */
public final class FilterUtil {

	private FilterUtil() {
	}

	/**
	 * The elements the filter accepts, in iteration order; a null filter accepts all, a null
	 * collection gives an empty list.
	 */
	public static <T> List<T> filter(final Filter<T> filter, final Collection<? extends T> collection) {
		final List<T> result = new ArrayList<T>();
		if (collection != null) {
			for (final T t : collection) {
				if (filter == null || filter.accept(t)) {
					result.add(t);
				}
			}
		}
		return result;
	}

	/**
	 * A filter for elements of filterClass that hands each element to the given filter; elements
	 * the given filter can not take are rejected. A null filter gives null.
	 */
	public static <E> Filter<E> cast(final Class<E> filterClass, final Filter<?> filter) {
		if (filter == null) {
			return null;
		}
		Method accept = null;
		for (final Method m : filter.getClass().getMethods()) {
			if ("accept".equals(m.getName()) && m.getParameterTypes().length == 1 && !m.isBridge()) {
				accept = m;
				break;
			}
		}
		if (accept == null) {
			throw new IllegalArgumentException("filter without accept method: " + filter.getClass().getName());
		}
		accept.setAccessible(true);
		return new WrapperFilter<E>(filterClass, filter, accept);
	}
}
