/*
 * Describes an inclusive numeric range whose null bound means no limit on that side;
 * Numbers.isInside and isOutside test values against it, and toSimpleString prints a missing bound
 * as -inf or +inf.
 */
package de.dalrefen.common;

/**
 * Closed interval [min, max]; a null bound is open.
 */
public class NumInterval<T extends Number & Comparable<T>> {

	private final T min;

	private final T max;

	public NumInterval(final T min, final T max) {
		this.min = min;
		this.max = max;
	}

	public boolean contains(final T value) {
		return (min == null || min.compareTo(value) <= 0) && (max == null || max.compareTo(value) >= 0);
	}

	public String toSimpleString() {
		return "[" + (min != null ? min : "-inf") + ", " + (max != null ? max : "+inf") + "]";
	}

	@Override
	public String toString() {
		return toSimpleString();
	}
}
