/*
 * Null-tolerant predicates on boxed and big numbers. Sign tests go through a private signum that
 * dispatches on the runtime type, relation tests use compareTo, and the min, max, NaN and infinity
 * tests check for specific boxed types. Most predicates return false for a null argument, so a
 * "not" method is often not the plain negation of its "is" counterpart. The interval tests
 * delegate to NumInterval.contains.
 */
package de.dalrefen.common;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Sign, relation and range predicates for numbers that compare to their own type.
 */
public final class Numbers {

	private Numbers() {
	}

	/**
	 * Dispatches on the runtime type so big numbers keep their exact sign; Double and Float go
	 * through Math.signum, and all other types are read through longValue.
	 */
	private static int signum(final Number n) {
		if (n instanceof BigInteger) {
			return ((BigInteger) n).signum();
		}
		if (n instanceof BigDecimal) {
			return ((BigDecimal) n).signum();
		}
		if (n instanceof Double || n instanceof Float) {
			// Math.signum(NaN) is NaN, and casting NaN to int gives 0, so NaN reports sign 0; the
			// zero-including predicates below add !isNaN for that reason, while isNegative and
			// isPositive already return false for it.
			return (int) Math.signum(n.doubleValue());
		}
		return Long.signum(n.longValue());
	}

	public static <T extends Number & Comparable<T>> boolean isNegative(final T value) {
		return value != null && signum(value) < 0;
	}

	public static <T extends Number & Comparable<T>> boolean isZeroOrNegative(final T value) {
		return value != null && signum(value) <= 0 && !isNaN(value);
	}

	public static <T extends Number & Comparable<T>> boolean isZero(final T value) {
		return value != null && signum(value) == 0 && !isNaN(value);
	}

	public static <T extends Number & Comparable<T>> boolean notZero(final T value) {
		return value != null && !isZero(value);
	}

	public static <T extends Number & Comparable<T>> boolean isPositive(final T value) {
		return value != null && signum(value) > 0;
	}

	public static <T extends Number & Comparable<T>> boolean isZeroOrPositive(final T value) {
		return value != null && signum(value) >= 0 && !isNaN(value);
	}

	/**
	 * Uses compareTo, not equals: two nulls are equal, BigDecimal 1.0 and 1.00 are equal, and for
	 * Double NaN equals NaN while -0.0 differs from 0.0.
	 */
	public static <T extends Number & Comparable<T>> boolean isEquals(final T a, final T b) {
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}

	public static <T extends Number & Comparable<T>> boolean notEquals(final T a, final T b) {
		return !isEquals(a, b);
	}

	public static <T extends Number & Comparable<T>> boolean isLess(final T a, final T b) {
		// A null operand on either side gives false, so for example isLess and isGreaterEquals can
		// both be false at once.
		return a != null && b != null && a.compareTo(b) < 0;
	}

	public static <T extends Number & Comparable<T>> boolean isLessEquals(final T a, final T b) {
		return a != null && b != null && a.compareTo(b) <= 0;
	}

	public static <T extends Number & Comparable<T>> boolean isGreater(final T a, final T b) {
		return a != null && b != null && a.compareTo(b) > 0;
	}

	public static <T extends Number & Comparable<T>> boolean isGreaterEquals(final T a, final T b) {
		return a != null && b != null && a.compareTo(b) >= 0;
	}

	/**
	 * True for the smallest value of the boxed type (Integer.MIN_VALUE, -Double.MAX_VALUE, ...).
	 * Types without such a value (BigInteger, BigDecimal) give false.
	 */
	public static <T extends Number & Comparable<T>> boolean isMin(final T value) {
		// A null value fails every instanceof test and falls through to false.
		if (value instanceof Integer) {
			return value.intValue() == Integer.MIN_VALUE;
		} else if (value instanceof Long) {
			return value.longValue() == Long.MIN_VALUE;
		} else if (value instanceof Short) {
			return value.shortValue() == Short.MIN_VALUE;
		} else if (value instanceof Byte) {
			return value.byteValue() == Byte.MIN_VALUE;
		} else if (value instanceof Double) {
			// Compares with the most negative finite double, so Double.NEGATIVE_INFINITY is not a
			// minimum here.
			return value.doubleValue() == -Double.MAX_VALUE;
		} else if (value instanceof Float) {
			return value.floatValue() == -Float.MAX_VALUE;
		}
		return false;
	}

	public static <T extends Number & Comparable<T>> boolean notMin(final T value) {
		// Null gives false here too, so notMin(null) and isMin(null) are both false.
		return value != null && !isMin(value);
	}

	public static <T extends Number & Comparable<T>> boolean isMax(final T value) {
		// As in isMin, only finite extremes count: positive infinity is not a maximum, and null or
		// big numbers give false.
		if (value instanceof Integer) {
			return value.intValue() == Integer.MAX_VALUE;
		} else if (value instanceof Long) {
			return value.longValue() == Long.MAX_VALUE;
		} else if (value instanceof Short) {
			return value.shortValue() == Short.MAX_VALUE;
		} else if (value instanceof Byte) {
			return value.byteValue() == Byte.MAX_VALUE;
		} else if (value instanceof Double) {
			return value.doubleValue() == Double.MAX_VALUE;
		} else if (value instanceof Float) {
			return value.floatValue() == Float.MAX_VALUE;
		}
		return false;
	}

	public static <T extends Number & Comparable<T>> boolean notMax(final T value) {
		return value != null && !isMax(value);
	}

	public static <T extends Number & Comparable<T>> boolean isNaN(final T value) {
		// Only Double and Float can hold NaN; widening a Float NaN to double keeps it NaN.
		return (value instanceof Double || value instanceof Float) && Double.isNaN(value.doubleValue());
	}

	public static <T extends Number & Comparable<T>> boolean notNaN(final T value) {
		return value != null && !isNaN(value);
	}

	public static <T extends Number & Comparable<T>> boolean isPositiveInfinity(final T value) {
		// A Float infinity widens to the double infinity, so one comparison serves both types.
		return (value instanceof Double || value instanceof Float) && value.doubleValue() == Double.POSITIVE_INFINITY;
	}

	public static <T extends Number & Comparable<T>> boolean notPositiveInfinity(final T value) {
		return value != null && !isPositiveInfinity(value);
	}

	public static <T extends Number & Comparable<T>> boolean isNegativeInfinity(final T value) {
		return (value instanceof Double || value instanceof Float) && value.doubleValue() == Double.NEGATIVE_INFINITY;
	}

	public static <T extends Number & Comparable<T>> boolean notNegativeInfinity(final T value) {
		return value != null && !isNegativeInfinity(value);
	}

	/**
	 * A null value or interval is never inside.
	 */
	public static <T extends Number & Comparable<T>> boolean isInside(final T value, final NumInterval<T> interval) {
		return value != null && interval != null && interval.contains(value);
	}

	public static <T extends Number & Comparable<T>> boolean isOutside(final T value, final NumInterval<T> interval) {
		// Null gives false rather than true, so isOutside is not the negation of isInside; a value
		// is outside only when both arguments are present and contains rejects it.
		return value != null && interval != null && !interval.contains(value);
	}
}
