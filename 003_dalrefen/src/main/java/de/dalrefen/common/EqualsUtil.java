package de.dalrefen.common;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Equals utilities.
 */
public final class EqualsUtil {

	/**
	 * Constructor: EqualsUtil.
	 */
	private EqualsUtil() {}

	/**
	 * Compare array1 to array2.
	 *
	 * @param array1
	 *          the first Object array
	 * @param array2
	 *          the second Object array
	 * @return <code>true</code> if array1 equals array2; <code>false</code> if not
	 * @see java.util.Arrays#equals(java.lang.Object[], java.lang.Object[])
	 */
	public static boolean equals(final Object[] array1, final Object[] array2) {
		// Two null arrays count as equal.
		if (array1 == null && array2 == null) {
			return true;
		}
		if (array1 == null && array2 != null || array2 != null && array2 == null) {
			return false;
		}
		// Arrays.equals compares element by element with equals, so nested arrays are compared by
		// reference, not content. For example, two separately built [[1]] arrays are not equal.
		return Arrays.equals(array1, array2);
	}

	/**
	 * Compare array1 to array2.
	 *
	 * @param array1
	 *          the first Object array
	 * @param array2
	 *          the second Object array
	 * @return <code>true</code> if array1 not equals array2; <code>false</code> if there are equals
	 * @see java.util.Arrays#equals(java.lang.Object[], java.lang.Object[])
	 */
	public static boolean notEquals(final Object[] array1, final Object[] array2) {
		return !equals(array1, array2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final BigInteger value1, final BigInteger value2) {
		// The cast to Object selects the Object overload. Without it the call resolves to this
		// same method and recurses until StackOverflowError. The other boxed overloads rely on the
		// same cast.
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final boolean value1, final boolean value2) {
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Boolean value1, final Boolean value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final byte value1, final byte value2) {
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Byte value1, final Byte value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final char value1, final char value2) {
		// This compares single UTF-16 code units, so a character outside the Basic Multilingual
		// Plane cannot be passed as one char.
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Character value1, final Character value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code oneClass} to {@code anotherClass}.
	 *
	 * @param oneClass
	 *          the first class
	 * @param anotherClass
	 *          the second class
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Class<?> oneClass, final Class<?> anotherClass) {
		// == covers both arguments being null or the same instance, and the right side handles a
		// non-null oneClass against null. Class does not override equals, so same-named classes
		// from different class loaders are not equal.
		return oneClass == anotherClass || oneClass != null && oneClass.equals(anotherClass);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final double value1, final double value2) {
		// With primitive ==, NaN is never equal to itself and 0.0 equals -0.0. The boxed Double
		// overload goes through ObjectUtil.isEquals instead and need not agree on these cases.
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Double value1, final Double value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final float value1, final float value2) {
		// The same float rules apply: NaN is unequal to itself and 0.0f equals -0.0f.
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Float value1, final Float value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final int value1, final int value2) {
		// A call with one int and one long argument widens both to long and lands in the long
		// overload, not here.
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Integer value1, final Integer value2) {
		// Two Integer arguments select this overload, not the int one, so null arguments are
		// passed on without unboxing.
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final long value1, final long value2) {
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Long value1, final Long value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Object value1, final Object value2) {
		// All boxed and BigInteger overloads end here, so their null handling is whatever
		// ObjectUtil.isEquals decides.
		return ObjectUtil.isEquals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final short value1, final short value2) {
		return value1 == value2;
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code true} if value1 and value2 equal each other; {@code false} if not
	 */
	public static boolean equals(final Short value1, final Short value2) {
		return equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final BigInteger value1, final BigInteger value2) {
		// This casts to Object directly instead of calling the BigInteger overload. Both paths
		// reach ObjectUtil.isEquals.
		return !equals((Object) value1, (Object) value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final boolean value1, final boolean value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Boolean value1, final Boolean value2) {
		// Boolean arguments resolve to the Boolean overload, not the primitive one, so null causes
		// no unboxing NullPointerException.
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final byte value1, final byte value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Byte value1, final Byte value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final char value1, final char value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Character value1, final Character value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final double value1, final double value2) {
		// The negation inherits the primitive rules, so notEquals(NaN, NaN) is true.
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Double value1, final Double value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final float value1, final float value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Float value1, final Float value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final int value1, final int value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Integer value1, final Integer value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final long value1, final long value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Long value1, final Long value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code oneClass} to {@code anotherClass}.
	 *
	 * @param oneClass
	 *          the first class
	 * @param anotherClass
	 *          the second class
	 * @return {@code false} if oneClass and anotherClass equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Class<?> oneClass, final Class<?> anotherClass) {
		return !equals(oneClass, anotherClass);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Object value1, final Object value2) {
		// This delegates to ObjectUtil.notEquals instead of negating equals. The two helpers must
		// stay consistent for equals and notEquals to remain opposites.
		return ObjectUtil.notEquals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final short value1, final short value2) {
		return !equals(value1, value2);
	}

	/**
	 * Compare {@code value1} to {@code value2}.
	 *
	 * @param value1
	 *          the first value
	 * @param value2
	 *          the second value
	 * @return {@code false} if value1 and value2 equal each other; {@code true} if not
	 */
	public static boolean notEquals(final Short value1, final Short value2) {
		return !equals(value1, value2);
	}
}
