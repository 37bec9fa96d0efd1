package de.dalrefen.common;

/**
 * Common interface for filters.
 * Filters can be applied on elements of the specified type.
 * @param <T>
 *            the type for element that can be filtered.
 */
public interface Filter<T> {

    /**
     * Returns whether a given element is accepted by the filter.
     * @param object
     *            the object.
     * @return {@code true}, when the filter accepts the given value.
     */
    boolean accept(T object);

    /**
     * Returns the type of element that can be filtered.
     */
    Class<T> getFilterClass();
}
