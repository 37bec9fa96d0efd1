/*
 * Static null and emptiness tests for primitive and object arrays, plus helpers that join, create
 * and unbox arrays. The tests come as overloads, one set per array type, each with a negated
 * partner. contains hands the byte search to ByteUtil.indexOf.
 */
package de.dalrefen.common;

import java.lang.reflect.Array;

/**
 * Null and emptiness checks for arrays and a few array helpers.
 */
public final class ArrayUtil {

	/**
	 * No instances; all members are static.
	 */
	private ArrayUtil() {
	}

	public static boolean isNull(final byte[] array) {
		return array == null;
	}

	public static boolean notNull(final byte[] array) {
		return array != null;
	}

	/**
	 * Null and length 0 are treated alike, so notNullOrEmpty is true only for an array with at
	 * least one element.
	 */
	public static boolean isNullOrEmpty(final byte[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final byte[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final short[] array) {
		return array == null;
	}

	public static boolean notNull(final short[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final short[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final short[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final int[] array) {
		return array == null;
	}

	public static boolean notNull(final int[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final int[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final int[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final long[] array) {
		return array == null;
	}

	public static boolean notNull(final long[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final long[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final long[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final char[] array) {
		return array == null;
	}

	public static boolean notNull(final char[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final char[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final char[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final boolean[] array) {
		return array == null;
	}

	public static boolean notNull(final boolean[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final boolean[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final boolean[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final float[] array) {
		return array == null;
	}

	public static boolean notNull(final float[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final float[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final float[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final double[] array) {
		return array == null;
	}

	public static boolean notNull(final double[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final double[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final double[] array) {
		return !isNullOrEmpty(array);
	}

	public static boolean isNull(final Object[] array) {
		return array == null;
	}

	public static boolean notNull(final Object[] array) {
		return array != null;
	}

	public static boolean isNullOrEmpty(final Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notNullOrEmpty(final Object[] array) {
		return !isNullOrEmpty(array);
	}

	/**
	 * A null or empty array counts as containing null, so null and {} both give true; {"a", null}
	 * gives true on its second element and {"a"} gives false.
	 */
	public static boolean isNullOrEmptyOrContainsNull(final Object[] array) {
		if (isNullOrEmpty(array)) {
			return true;
		}
		for (final Object o : array) {
			if (o == null) {
				return true;
			}
		}
		return false;
	}

	public static boolean notNullOrEmptyOrContainsNull(final Object[] array) {
		return !isNullOrEmptyOrContainsNull(array);
	}

	/**
	 * True for an array of length 0 (not for null).
	 */
	public static boolean isEmpty(final byte[] array) {
		// Unlike isNullOrEmpty, null gives false here.
		return array != null && array.length == 0;
	}

	/**
	 * True when search occurs in data.
	 */
	public static boolean contains(final byte[] data, final byte[] search) {
		// indexOf gives -1 when either array is null, so this gives false; an empty search matches
		// at index 0, so it gives true for any non-null data, even an empty array.
		return ByteUtil.indexOf(data, search) >= 0;
	}

	/**
	 * Concatenation; null counts as empty.
	 */
	public static Object[] combine(final Object[] first, final Object[] second) {
		// Null becomes an empty array, so combine(null, null) is an empty Object array; only the
		// element references are copied into the result.
		final Object[] a = first != null ? first : new Object[0];
		final Object[] b = second != null ? second : new Object[0];
		final Object[] result = new Object[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] getEmptyArray(final Class<T> componentType) {
		// Array.newInstance builds an array of componentType, so the cast to T[] holds for
		// reference types.
		return (T[]) Array.newInstance(componentType, 0);
	}

	public static <T> T[] getArray(final Class<T> componentType, final Class<T[]> arrayType, final int length) {
		// arrayType.cast checks the new array at run time and throws ClassCastException if
		// arrayType does not match componentType; a negative length makes Array.newInstance throw
		// NegativeArraySizeException.
		return arrayType.cast(Array.newInstance(componentType, length));
	}

	/**
	 * Unboxes; a null element gives 0.
	 */
	public static long[] to(final Long[] array) {
		// A null array gives null, not an empty array, and each null element becomes 0, so {1L,
		// null, 3L} gives {1, 0, 3}.
		if (array == null) {
			return null;
		}
		final long[] result = new long[array.length];
		for (int i = 0; i < array.length; ++i) {
			result[i] = array[i] != null ? array[i].longValue() : 0L;
		}
		return result;
	}
}
