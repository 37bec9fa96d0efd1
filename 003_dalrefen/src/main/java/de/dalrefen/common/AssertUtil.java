/*
 * Guard checks that throw IllegalArgumentException when an argument breaks a stated condition:
 * null or not null, empty or not, containing null, equality, the sign or range of a number, and
 * the kind of a Class. Most public methods ask one helper (ArrayUtil, CollectionUtil, StringUtil,
 * ObjectUtil, Numbers or ClassUtil) for a verdict. On failure they pass one of the
 * MESSAGE_CHECK_FAILED templates to StringUtil.format, together with the caller's label or a
 * default label when the label is null. Three private helpers shape that label to fit the spacing
 * of its template. Several checks return their argument unchanged, so a caller can validate and
 * assign in one expression. No state is kept between calls.
 */
package de.dalrefen.common;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holder of static templates and checks only. Being final with a private constructor, it can be
 * neither subclassed nor instantiated.
 */
public final class AssertUtil {
	private AssertUtil() {
		// nothing to do
	}

	/**
	 * Array templates take one label argument, which makeMessage fills with the caller's message
	 * or "array"; a null message gives "array not permitted as null". If StringUtil.format follows
	 * java.util.Formatter rules, each %1s is a plain string conversion with minimum width 1, not
	 * an argument index, so arguments fill the placeholders in the order they are passed.
	 */
	public static final String MESSAGE_CHECK_FAILED_ARRAY_NULL = "%1s not permitted as null";


	/**
	 * The NOT_ templates serve the inverse checks, isNull and isNullOrEmpty, which fail when a
	 * value is present where only null or empty is allowed.
	 */
	public static final String MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL = "%1s only permitted as null";
	public static final String MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY = "%1s not permitted as null or empty array";
	public static final String MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY = "%1s only permitted as null or empty array";
	/**
	 * The contains-null wording is used only by the Object[] variants; primitive arrays cannot
	 * hold null, so they have no such check.
	 */
	public static final String MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "%1s not permitted as null or empty array or contain null";
	public static final String MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "%1s only permitted as null or empty array or contain null";
	/**
	 * Object templates are filled through makeMessage with the default label "Object", so
	 * isNull(x, null) on a non-null x reports "Object only permitted as null".
	 */
	public static final String MESSAGE_CHECK_FAILED_OBJECT_NULL = "%1s not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_OBJECT_NOT_NULL = "%1s only permitted as null";
	/**
	 * Used by isTrue and isFalse with the default label "value"; isTrue(false, null) reports
	 * "value not permitted to be false".
	 */
	public static final String MESSAGE_CHECK_FAILED_TRUE = "%1s not permitted to be false";
	public static final String MESSAGE_CHECK_FAILED_FALSE = "%1s not permitted to be true";
	/**
	 * Takes four arguments: the label, both compared values, and the value shown after
	 * "expected:". Every caller passes value1 there, so equals(3, 5, "size") reports "size
	 * expected to be equal, 3 <> 5, expected: 3".
	 */
	public static final String MESSAGE_CHECK_FAILED_EQUALS = "%1s expected to be equal, %2s <> %3s, expected: %4s";
	/**
	 * Filled by notEqualsInt when ObjectUtil reports the two values as equal; the label defaults
	 * to "values".
	 */
	public static final String MESSAGE_CHECK_FAILED_NOT_EQUALS = "%1s not expected to be equal, not expected: %2s == %3s";
	/**
	 * Collection, List, Map and Set templates put the label directly between the type word and
	 * "is", so the argument must carry its own spaces. makeSpaceMessageSpace supplies " users " or
	 * a single space, giving "Collection users is not permitted as null" or "Collection is not
	 * permitted as null".
	 */
	public static final String MESSAGE_CHECK_FAILED_COLLECTION_NULL = "Collection%1sis not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_COLLECTION_NOT_NULL = "Collection%1sis only permitted as null";
	public static final String MESSAGE_CHECK_FAILED_COLLECTION_NULL_OR_EMPTY = "Collection%1sis not permitted as null or empty Collection";
	public static final String MESSAGE_CHECK_FAILED_COLLECTION_NOT_NULL_OR_EMPTY = "Collection%1sis only permitted as null or empty Collection";
	public static final String MESSAGE_CHECK_FAILED_COLLECTION_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "Collection%1sis not permitted as null or empty Collection or contain null";
	public static final String MESSAGE_CHECK_FAILED_COLLECTION_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "Collection%1sis only permitted as null or empty Collection or contain null";
	/**
	 * List wording uses the same spacing rule as Collection and is chosen by the List overloads,
	 * which bind ahead of the Collection ones for List arguments.
	 */
	public static final String MESSAGE_CHECK_FAILED_LIST_NULL = "List%1sis not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_LIST_NOT_NULL = "List%1sis only permitted as null";
	public static final String MESSAGE_CHECK_FAILED_LIST_NULL_OR_EMPTY = "List%1sis not permitted as null or empty List";
	public static final String MESSAGE_CHECK_FAILED_LIST_NOT_NULL_OR_EMPTY = "List%1sis only permitted as null or empty List";
	public static final String MESSAGE_CHECK_FAILED_LIST_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "List%1sis not permitted as null or empty List or contain null";
	public static final String MESSAGE_CHECK_FAILED_LIST_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "List%1sis only permitted as null or empty List or contain null";
	/**
	 * Map is not a Collection, so its checks have their own overloads, which use these templates
	 * with the same spacing rule.
	 */
	public static final String MESSAGE_CHECK_FAILED_MAP_NULL = "Map%1sis not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_MAP_NOT_NULL = "Map%1sis only permitted as null";
	public static final String MESSAGE_CHECK_FAILED_MAP_NULL_OR_EMPTY = "Map%1sis not permitted as null or empty Map";
	public static final String MESSAGE_CHECK_FAILED_MAP_NOT_NULL_OR_EMPTY = "Map%1sis only permitted as null or empty Map";
	public static final String MESSAGE_CHECK_FAILED_MAP_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "Map%1sis not permitted as null or empty Map or contain null";
	public static final String MESSAGE_CHECK_FAILED_MAP_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "Map%1sis only permitted as null or empty Map or containing null";
	/**
	 * Set templates, filled the same way through makeSpaceMessageSpace.
	 */
	public static final String MESSAGE_CHECK_FAILED_SET_NULL = "Set%1sis not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_SET_NOT_NULL = "Set%1sis only permitted as null";
	public static final String MESSAGE_CHECK_FAILED_SET_NULL_OR_EMPTY = "Set%1sis not permitted as null or empty Set";
	public static final String MESSAGE_CHECK_FAILED_SET_NOT_NULL_OR_EMPTY = "Set%1sis only permitted as null or empty Set";
	public static final String MESSAGE_CHECK_FAILED_SET_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "Set%1sis not permitted as null or empty Set or contain null";
	public static final String MESSAGE_CHECK_FAILED_SET_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE = "Set%1sis only permitted as null or empty Set or contain null";
	/**
	 * String templates are filled with the message itself or "String". They bypass makeMessage but
	 * behave the same, since only null is replaced.
	 */
	public static final String MESSAGE_CHECK_FAILED_STRING_NULL = "%1s not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_STRING_NOT_NULL = "%1s only permitted as null";
	public static final String MESSAGE_CHECK_FAILED_STRING_NULL_OR_EMPTY = "%1s not permitted as null or empty String";
	public static final String MESSAGE_CHECK_FAILED_STRING_NOT_NULL_OR_EMPTY = "%1s only permitted as null or empty String";
	/**
	 * Sign templates take the label and the offending value; positive(-2, "count") reports "count
	 * expected to be positive, expected: value > 0, found: -2 <= 0".
	 */
	public static final String MESSAGE_CHECK_FAILED_NEGATIVE = "%1s expected to be negative, expected: value < 0, found: %2s >= 0";
	public static final String MESSAGE_CHECK_FAILED_ZERO_OR_NEGATIVE = "%1s expected to be zero or negative, expected:value <= 0, found: %2s > 0";
	public static final String MESSAGE_CHECK_FAILED_ZERO = "%1s expected to be zero, expected: value = 0, found: %2s <> 0";
	public static final String MESSAGE_CHECK_FAILED_NOT_ZERO = "%1s not expected to be zero, expected: value <> 0, found: %2s = 0";
	public static final String MESSAGE_CHECK_FAILED_ZERO_OR_POSITIVE = "%1s expected to be zero or positive, expected: value >= 0, found: %2s < 0";
	public static final String MESSAGE_CHECK_FAILED_POSITIVE = "%1s expected to be positive, expected: value > 0, found: %2s <= 0";
	/**
	 * Infinity and NaN templates take the label and the value as found, so a failing
	 * positiveInfinity(1.5, null) reports "value expected to be positive infinity, found: 1.5".
	 */
	public static final String MESSAGE_CHECK_FAILED_NEGATIVE_INFINITY = "%1s expected to be negative infinity, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_POSITIVE_INFINITY = "%1s expected to be positive infinity, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_NAN = "%1s expected to be NaN, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_NOT_NAN = "%1s not expected to be NaN, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_NOT_NEGATIVE_INFINITY = "%1s not expected to be negative infinity, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_NOT_POSITIVE_INFINITY = "%1s not expected to be positive infinity, found: %2s";
	/**
	 * Used by min, notMin, max and notMax. Numbers decides what counts as the minimum or maximum
	 * for the value's type.
	 */
	public static final String MESSAGE_CHECK_FAILED_MIN = "%1s expected to be the minimum value, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_NOT_MIN = "%1s not expected to be the minimum value, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_MAX = "%1s expected to be the maximum value, found: %2s";
	public static final String MESSAGE_CHECK_FAILED_NOT_MAX = "%1s not expected to be the maximum value, found: %2s";
	/**
	 * Relation templates take the label, a and b, and print the relation that actually held;
	 * less(7, 4, "idx") reports "idx not as expected, expected relation '<', found: 7 >= 4".
	 */
	public static final String MESSAGE_CHECK_FAILED_NUM_LESS = "%1s not as expected, expected relation '<', found: %2s >= %3s";
	public static final String MESSAGE_CHECK_FAILED_NUM_LESS_EQUALS = "%1s not as expected, expected relation '<=', found: %2s > %3s";
	public static final String MESSAGE_CHECK_FAILED_NUM_EQUALS = "%1s not as expected, expected relation '=', found: %2s <> %3s";
	public static final String MESSAGE_CHECK_FAILED_NUM_NOT_EQUALS = "%1s not as expected, expected relation '<>', found: %2s = %3s";
	public static final String MESSAGE_CHECK_FAILED_NUM_GREATER_EQUALS = "%1s not as expected, expected relation '>=', found: %2s < %3s";
	public static final String MESSAGE_CHECK_FAILED_NUM_GREATER = "%1s not as expected, expected relation '>', found: %2s <= %3s";
	/**
	 * Interval templates take the label, the value, and the interval's toSimpleString() text, or
	 * null when no interval was given.
	 */
	public static final String MESSAGE_CHECK_FAILED_NUM_INSIDE = "%1s %2s expected to be inside of interval %3s";
	public static final String MESSAGE_CHECK_FAILED_NUM_OUTSIDE = "%1s %2s expected to be outside of interval %3s";
	/**
	 * Class templates put the label directly in front of "Class", so makeMessageSpace supplies
	 * "target " or nothing: "target Class is not permitted as null" or "Class is not permitted as
	 * null". All except this one also take the Class itself as a second argument.
	 */
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL = "%1sClass is not permitted as null";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NOT_NULL = "%1sClass is only permitted as null, class: %2s";
	/**
	 * Template names describe the failing state, not the required one: NULL_NOT_INTERFACE serves
	 * notNullInterface, and NULL_INTERFACE serves notNullNotInterface. The same inversion holds
	 * for every Class template below.
	 */
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_INTERFACE = "%1sClass is not permitted as null and only permitted as an Interface, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_INTERFACE = "%1sClass is not permitted as null or as an Interface, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_CLASS_OBJECT = "%1sClass is not permitted as null and only permitted as an Object Class, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_CLASS_PRIMITIVE = "%1sClass is not permitted as null and only permitted as a primitive Class, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_CLASS_PRIMITIVE = "%1sClass is not permitted as null or a primitive Class, class: %2s";
	/**
	 * The ARRAY variants serve the checks that reject array classes, for example
	 * notNullNotArrayInterface.
	 */
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_NOT_INTERFACE = "%1sClass is not permitted as null or an array Class and only permitted as an Interface, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_INTERFACE = "%1sClass is not permitted as null, an array Class or as an Interface, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_NOT_CLASS_OBJECT = "%1sClass is not permitted as null or an array Class and only permitted as an Object Class, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_NOT_CLASS_PRIMITIVE = "%1sClass is not permitted as null or an array Class and only permitted as a primitive Class, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_CLASS_PRIMITIVE = "%1sClass is not permitted as null, an array Class or a primitive Class, class: %2s";
	/**
	 * The NOT_ARRAY variants serve the checks that require an array class, for example
	 * notNullArrayInterface.
	 */
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_NOT_INTERFACE = "%1sClass is not permitted as null and only permitted as an array Class and an Interface, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_INTERFACE = "%1sClass is not permitted as null and only permitted as an array Class and not an Interface, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_NOT_CLASS_OBJECT = "%1sClass is not permitted as null and only permitted as an array Class and an Object Class, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_NOT_CLASS_PRIMITIVE = "%1sClass is not permitted as null and only permitted as an array Class and a primitive Class, class: %2s";
	public static final String MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_CLASS_PRIMITIVE = "%1sClass is not permitted as null and only permitted as an array Class and not a primitive Class, class: %2s";

	/*
	 * --------------------------------------------------------------------------------------------- notNull array
	 * ---------------------------------------------------------------------------------------------
	 */

	public static boolean[] notNull(final boolean[] array, final String message) throws IllegalArgumentException {
		// Fails when ArrayUtil reports the array as null. Otherwise the same reference is
		// returned, so a caller can write flags = AssertUtil.notNull(flags, "flags").
		if (ArrayUtil.isNull(array)) {
			// makeMessage replaces only a null label with "array". An empty label stays empty, so
			// the text then begins with a space.
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * byte[] counterpart of the boolean[] check. Primitive arrays need one overload per element
	 * type, because they do not convert to Object[].
	 */
	public static byte[] notNull(final byte[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * char[] counterpart; a null label reports "array not permitted as null".
	 */
	public static char[] notNull(final char[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/*
	 * --------------------------------------------------------------------------------------------- notNull collection
	 * ---------------------------------------------------------------------------------------------
	 */

	public static void notNull(final java.util.Collection<?> collection, final String message) throws IllegalArgumentException {
		// Unlike the array forms, the Collection check returns nothing; notNullReturnCollection
		// keeps the typed reference for chained use.
		if (CollectionUtil.isNull(collection)) {
			// With message "items" the text reads "Collection items is not permitted as null"; a
			// null or empty message collapses to "Collection is not permitted as null".
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NULL, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * double[] counterpart, returning the same array on success.
	 */
	public static double[] notNull(final double[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * float[] counterpart, returning the same array on success.
	 */
	public static float[] notNull(final float[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * int[] counterpart; notNull(counts, "counts") on null reports "counts not permitted as null".
	 */
	public static int[] notNull(final int[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * A List argument binds here rather than to the Collection overload, because List is the more
	 * specific type, so the message begins with "List".
	 */
	public static void notNull(final java.util.List<?> list, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NULL, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * long[] counterpart, returning the same array on success.
	 */
	public static long[] notNull(final long[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * Map has its own overload because it does not extend Collection; the check goes to
	 * CollectionUtil's Map form.
	 */
	public static void notNull(final java.util.Map<?, ?> map, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NULL, makeSpaceMessageSpace(message)));
		}
	}

	/*
	 * --------------------------------------------------------------------------------------------- notNull array
	 * ---------------------------------------------------------------------------------------------
	 */

	public static Object[] notNull(final Object[] array, final String message) throws IllegalArgumentException {
		// Object[] also accepts any array of a reference type, such as String[], through array
		// covariance, but the return type is then Object[]. notNullReturn(T[]) keeps the element
		// type.
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * A Set argument binds here rather than to the Collection overload, so the message begins with
	 * "Set".
	 */
	public static void notNull(final java.util.Set<?> set, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NULL, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * short[] counterpart, returning the same array on success.
	 */
	public static short[] notNull(final short[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/*
	 * --------------------------------------------------------------------------------------------- notNull String
	 * ---------------------------------------------------------------------------------------------
	 */

	public static String notNull(final String str, final String message) throws IllegalArgumentException {
		// A String argument binds to this overload rather than to notNull(Object, String), so the
		// String template applies and the checked String is returned.
		if (StringUtil.isNull(str)) {
			// An empty message is kept as is, so notNull(null, "") reports " not permitted as
			// null"; only a null message becomes "String".
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_STRING_NULL, message != null ? message : "String"));
		}
		return str;
	}

	public static boolean[] notNullOrEmpty(final boolean[] array, final String message) throws IllegalArgumentException {
		// Fails for null and for a zero-length array, as judged by ArrayUtil.isNullOrEmpty; new
		// boolean[0] fails.
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/*
	 * --------------------------------------------------------------------------------------------- notNullOrEmpty
	 * array --------------------------------------------------------------------------------------------------#
	 */

	public static byte[] notNullOrEmpty(final byte[] array, final String message) throws IllegalArgumentException {
		// byte[] form; both null and new byte[0] fail, and any array with at least one element
		// passes.
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * char[] form of the null-or-empty check.
	 */
	public static char[] notNullOrEmpty(final char[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	public static void notNullOrEmpty(final java.util.Collection<?> collection, final String message) throws IllegalArgumentException {
		// Fails for null or for a collection with no elements, as judged by CollectionUtil;
		// nothing is returned.
		if (CollectionUtil.isNullOrEmpty(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * double[] form; a one-element array holding NaN still passes, because only the length
	 * matters.
	 */
	public static double[] notNullOrEmpty(final double[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * float[] form of the null-or-empty check.
	 */
	public static float[] notNullOrEmpty(final float[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * int[] form; new int[0] reports "array not permitted as null or empty array" when no label is
	 * given.
	 */
	public static int[] notNullOrEmpty(final int[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * List form; it binds ahead of the Collection overload for List arguments.
	 */
	public static void notNullOrEmpty(final java.util.List<?> list, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * long[] form of the null-or-empty check.
	 */
	public static long[] notNullOrEmpty(final long[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * Map form. Emptiness is decided by CollectionUtil for the map as a whole.
	 */
	public static void notNullOrEmpty(final java.util.Map<?, ?> map, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * Object[] form. Only null and zero length fail, so an array of nulls such as new Object[2]
	 * passes; use notNullOrEmptyOrContainsNull to reject that too.
	 */
	public static Object[] notNullOrEmpty(final Object[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * Set form of the null-or-empty check.
	 */
	public static void notNullOrEmpty(final java.util.Set<?> set, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * short[] form of the null-or-empty check.
	 */
	public static short[] notNullOrEmpty(final short[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	public static String notNullOrEmpty(final String str, final String message) throws IllegalArgumentException {
		// StringUtil.isNullOrEmpty decides what counts as empty, so whether a blank string fails
		// is up to that helper.
		if (StringUtil.isNullOrEmpty(str)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_STRING_NULL_OR_EMPTY, message != null ? message : "String"));
		}
		return str;
	}

	public static void notNullOrEmptyOrContainsNull(final java.util.Collection<?> collection, final String message) throws IllegalArgumentException {
		// Strictest collection check: fails when the collection is null, empty, or holds a null
		// element, as judged by CollectionUtil.
		if (CollectionUtil.isNullOrEmptyOrContainsNull(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * List form of the strictest check; it binds ahead of the Collection overload for List
	 * arguments.
	 */
	public static void notNullOrEmptyOrContainsNull(final java.util.List<?> list, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmptyOrContainsNull(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * Map form; CollectionUtil decides which entries are inspected for null.
	 */
	public static void notNullOrEmptyOrContainsNull(final java.util.Map<?, ?> map, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmptyOrContainsNull(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * Object[] form of the strictest check. Unlike the other array checks it returns nothing.
	 */
	public static void notNullOrEmptyOrContainsNull(final Object[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmptyOrContainsNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeMessage(message, "array")));
		}
	}

	/**
	 * Set form of the strictest check.
	 */
	public static void notNullOrEmptyOrContainsNull(final java.util.Set<?> set, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmptyOrContainsNull(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	/**
	 * Catch-all for any reference that matches no more specific overload; it returns nothing. A
	 * bare null literal as the first argument does not compile, because several unrelated
	 * overloads such as List and Map apply equally.
	 */
	public static void notNull(final Object object, final String message) throws IllegalArgumentException {
		if (ObjectUtil.isNull(object)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_OBJECT_NULL, makeMessage(message, "Object")));
		}

	}

	/**
	 * Returns the argument with its static type intact, e.g. Foo f = notNullReturn(arg, "foo").
	 * Its distinct name keeps it out of notNull overload resolution.
	 */
	public static <T> T notNullReturn(final T object, final String message) throws IllegalArgumentException {
		if (ObjectUtil.isNull(object)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_OBJECT_NULL, makeMessage(message, "Object")));
		}
		return object;
	}

	/**
	 * Typed counterpart of notNull(Collection), returning the same collection on success.
	 */
	public static <T> Collection<T> notNullReturnCollection(final Collection<T> collection, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NULL, makeSpaceMessageSpace(message)));
		}
		return collection;
	}

	/**
	 * Typed List counterpart, returning the same list on success.
	 */
	public static <T> List<T> notNullReturnList(final List<T> list, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NULL, makeSpaceMessageSpace(message)));
		}
		return list;
	}

	/**
	 * Typed Set counterpart, returning the same set on success.
	 */
	public static <T> Set<T> notNullReturnSet(final Set<T> set, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NULL, makeSpaceMessageSpace(message)));
		}
		return set;
	}

	/**
	 * Typed Map counterpart, keeping both key and value type parameters.
	 */
	public static <K, V> Map<K, V> notNullReturnMap(final Map<K, V> map, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNull(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NULL, makeSpaceMessageSpace(message)));
		}
		return map;
	}

	/**
	 * Keeps the element type, so a String[] comes back as String[], not as Object[].
	 */
	public static <T> T[] notNullReturn(final T[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * Typed null-or-empty check for reference arrays; a zero-length T[] fails.
	 */
	public static <T> T[] notNullOrEmptyReturn(final T[] array, final String message) throws IllegalArgumentException {
		if (ArrayUtil.isNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
		return array;
	}

	/**
	 * Typed null-or-empty check for collections, returning the same collection on success.
	 */
	public static <T> Collection<T> notNullOrEmptyReturnCollection(final Collection<T> collection, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
		return collection;
	}

	/**
	 * Typed List form of the null-or-empty check.
	 */
	public static <T> List<T> notNullOrEmptyReturnList(final List<T> list, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
		return list;
	}

	/**
	 * Typed Set form of the null-or-empty check.
	 */
	public static <T> Set<T> notNullOrEmptyReturnSet(final Set<T> set, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
		return set;
	}

	/**
	 * Typed Map form of the null-or-empty check.
	 */
	public static <K, V> Map<K, V> notNullOrEmptyReturnMap(final Map<K, V> map, final String message) throws IllegalArgumentException {
		if (CollectionUtil.isNullOrEmpty(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
		return map;
	}

	public static void isNull(final Object object, final String message) throws IllegalArgumentException {
		// Inverse of notNull: passes only when ObjectUtil reports null, and fails for any present
		// object.
		if (!ObjectUtil.isNull(object)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_OBJECT_NOT_NULL, makeMessage(message, "Object")));
		}
	}

	public static void isTrue(final boolean check, final String message) throws IllegalArgumentException {
		// Fails on false; with a label such as "ready" the text reads "ready not permitted to be
		// false".
		if (!check) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_TRUE, makeMessage(message, "value")));
		}
	}

	public static void isFalse(final boolean check, final String message) throws IllegalArgumentException {
		// Fails on true, the mirror image of isTrue.
		if (check) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_FALSE, makeMessage(message, "value")));
		}
	}

	public static void equals(final short value1, final short value2, final String message) throws IllegalArgumentException {
		// Primitive forms compare with != directly, with no helper involved.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Short.valueOf(value1),
					Short.valueOf(value2), Short.valueOf(value1)));
		}
	}

	public static void equals(final int value1, final int value2, final String message) throws IllegalArgumentException {
		// For int values, equals(3, 5, "size") reports "size expected to be equal, 3 <> 5,
		// expected: 3"; the values are boxed only to build the message.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Integer.valueOf(value1),
					Integer.valueOf(value2), Integer.valueOf(value1)));
		}
	}

	public static void equals(final long value1, final long value2, final String message) throws IllegalArgumentException {
		// long values compare exactly; there is no tolerance.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Long.valueOf(value1),
					Long.valueOf(value2), Long.valueOf(value1)));
		}
	}

	public static void equals(final double value1, final double value2, final String message) throws IllegalArgumentException {
		// Plain != on doubles means two NaN values count as different and fail, while 0.0 and -0.0
		// count as equal and pass. Values that differ only by rounding also fail.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Double.valueOf(value1),
					Double.valueOf(value2), Double.valueOf(value1)));
		}
	}

	public static void equals(final float value1, final float value2, final String message) throws IllegalArgumentException {
		// float comparison follows the same NaN and signed-zero rules as the double form.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Float.valueOf(value1),
					Float.valueOf(value2), Float.valueOf(value1)));
		}
	}

	public static void equals(final byte value1, final byte value2, final String message) throws IllegalArgumentException {
		// byte form of the primitive equality check.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Byte.valueOf(value1),
					Byte.valueOf(value2), Byte.valueOf(value1)));
		}
	}

	public static void equals(final boolean value1, final boolean value2, final String message) throws IllegalArgumentException {
		// boolean form; equals(true, false, null) reports "values expected to be equal, true <>
		// false, expected: true".
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Boolean.valueOf(value1),
					Boolean.valueOf(value2), Boolean.valueOf(value1)));
		}
	}

	public static void equals(final char value1, final char value2, final String message) throws IllegalArgumentException {
		// char form; the characters are boxed so the message shows them as text.
		if (value1 != value2) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", Character.valueOf(value1),
					Character.valueOf(value2), Character.valueOf(value1)));
		}
	}

	/**
	 * Boxed overloads go through equalsInt, so equality follows ObjectUtil.notEquals rather than
	 * the == used by the primitive forms.
	 */
	public static void equals(final Integer value1, final Integer value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Long form of the boxed equality check, delegating to equalsInt.
	 */
	public static void equals(final Long value1, final Long value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Short form of the boxed equality check, delegating to equalsInt.
	 */
	public static void equals(final Short value1, final Short value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Double form, delegating to equalsInt. How NaN and signed zero compare is decided there, not
	 * by the primitive rules above.
	 */
	public static void equals(final Double value1, final Double value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Float form of the boxed equality check, delegating to equalsInt.
	 */
	public static void equals(final Float value1, final Float value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Byte form of the boxed equality check, delegating to equalsInt.
	 */
	public static void equals(final Byte value1, final Byte value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Boolean form of the boxed equality check, delegating to equalsInt.
	 */
	public static void equals(final Boolean value1, final Boolean value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Character form of the boxed equality check, delegating to equalsInt.
	 */
	public static void equals(final Character value1, final Character value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * BigInteger form; equality is judged by ObjectUtil, not by identity of the two references.
	 */
	public static void equals(final BigInteger value1, final BigInteger value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * Catch-all form for any pair of objects, delegating to equalsInt.
	 */
	public static void equals(final Object value1, final Object value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	/**
	 * A String pair binds here rather than to the Object form, with the same behaviour.
	 */
	public static void equals(final String value1, final String value2, final String message) throws IllegalArgumentException {
		equalsInt(value1, value2, message);
	}

	public static void notEquals(final Object value1, final Object value2, final String message) throws IllegalArgumentException {
		// Fails when the two values are reported equal; only Object and String forms exist.
		notEqualsInt(value1, value2, message);
	}

	public static void notEquals(final String value1, final String value2, final String message) throws IllegalArgumentException {
		// String form of notEquals, which binds ahead of the Object form for two Strings.
		notEqualsInt(value1, value2, message);
	}

	private static void equalsInt(final Object value1, final Object value2, final String message) throws IllegalArgumentException {
		// Shared body of every boxed equals overload. value1 is passed twice, as the first found
		// value and as the expected one.
		if (ObjectUtil.notEquals(value1, value2)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_EQUALS, message != null ? message : "values", value1, value2, value1));
		}
	}

	private static void notEqualsInt(final Object value1, final Object value2, final String message) throws IllegalArgumentException {
		// Shared body of notEquals; it fails when ObjectUtil.isEquals reports a match.
		if (ObjectUtil.isEquals(value1, value2)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_EQUALS, message != null ? message : "values", value1, value2, value1));
		}
	}

	public static <T extends Number & Comparable<T>> void negative(final T value, final String message) throws IllegalArgumentException {
		// The bound Number & Comparable<T> admits types such as Integer, Long, Double or
		// BigDecimal. Numbers decides the sign, and a failing value is printed after "found:".
		if (!Numbers.isNegative(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NEGATIVE, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void zeroOrNegative(final T value, final String message) throws IllegalArgumentException {
		// Passes for zero or below; zeroOrNegative(3, "delta") reports "delta expected to be zero
		// or negative, expected:value <= 0, found: 3 > 0".
		if (!Numbers.isZeroOrNegative(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ZERO_OR_NEGATIVE, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void zero(final T value, final String message) throws IllegalArgumentException {
		// Passes only when Numbers reports the value as zero.
		if (!Numbers.isZero(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ZERO, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void notZero(final T value, final String message) throws IllegalArgumentException {
		// Inverse of zero: a zero value fails with "value not expected to be zero ...".
		if (!Numbers.notZero(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_ZERO, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void zeroOrPositive(final T value, final String message) throws IllegalArgumentException {
		// Passes for zero or above; zeroOrPositive(-1, null) reports "value expected to be zero or
		// positive, expected: value >= 0, found: -1 < 0".
		if (!Numbers.isZeroOrPositive(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ZERO_OR_POSITIVE, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void positive(final T value, final String message) throws IllegalArgumentException {
		// Passes only above zero, so 0 fails here although it passes zeroOrPositive.
		if (!Numbers.isPositive(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_POSITIVE, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void less(final T a, final T b, final String message) throws IllegalArgumentException {
		// Requires a to be below b; both arguments share the same T, so mixed types such as
		// Integer against Long do not compile.
		if (!Numbers.isLess(a, b)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_LESS, message != null ? message : "values", a, b));
		}
	}

	public static <T extends Number & Comparable<T>> void lessEquals(final T a, final T b, final String message) throws IllegalArgumentException {
		// Requires a to be at most b; lessEquals(4, 4, null) passes, and lessEquals(5, 4, null)
		// reports "found: 5 > 4".
		if (!Numbers.isLessEquals(a, b)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_LESS_EQUALS, message != null ? message : "values", a, b));
		}
	}

	public static <T extends Number & Comparable<T>> void equals(final T a, final T b, final String message) throws IllegalArgumentException {
		// Numeric equality through Numbers.isEquals, using the relation-style template rather than
		// the EQUALS template of the boxed overloads.
		if (!Numbers.isEquals(a, b)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_EQUALS, message != null ? message : "values", a, b));
		}
	}

	public static <T extends Number & Comparable<T>> void notEquals(final T a, final T b, final String message) throws IllegalArgumentException {
		// Fails when Numbers reports a and b as equal, showing "found: a = b".
		if (!Numbers.notEquals(a, b)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_NOT_EQUALS, message != null ? message : "values", a, b));
		}
	}

	public static <T extends Number & Comparable<T>> void greaterEquals(final T a, final T b, final String message) throws IllegalArgumentException {
		// Requires a to be at least b; greaterEquals(2, 3, "n") reports "n not as expected,
		// expected relation '>=', found: 2 < 3".
		if (!Numbers.isGreaterEquals(a, b)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_GREATER_EQUALS, message != null ? message : "values", a, b));
		}
	}

	public static <T extends Number & Comparable<T>> void greater(final T a, final T b, final String message) throws IllegalArgumentException {
		// Requires a to be strictly above b, so equal values fail.
		if (!Numbers.isGreater(a, b)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_GREATER, message != null ? message : "values", a, b));
		}
	}

	public static <T extends Number & Comparable<T>> void negativeInfinity(final T value, final String message) throws IllegalArgumentException {
		// Numbers decides what negative infinity means for the given type; any other value fails.
		if (!Numbers.isNegativeInfinity(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NEGATIVE_INFINITY, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void notNegativeInfinity(final T value, final String message) throws IllegalArgumentException {
		// Fails only when Numbers reports negative infinity.
		if (!Numbers.notNegativeInfinity(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_NEGATIVE_INFINITY, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void positiveInfinity(final T value, final String message) throws IllegalArgumentException {
		// Numbers decides what positive infinity means for the given type; any other value fails.
		if (!Numbers.isPositiveInfinity(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_POSITIVE_INFINITY, makeMessage(message, "value"), value));
		}

	}

	public static <T extends Number & Comparable<T>> void notPositiveInfinity(final T value, final String message) throws IllegalArgumentException {
		// Fails only when Numbers reports positive infinity.
		if (!Numbers.notPositiveInfinity(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_POSITIVE_INFINITY, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void min(final T value, final String message) throws IllegalArgumentException {
		// Passes only when Numbers reports the value as the minimum of its type.
		if (!Numbers.isMin(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MIN, makeMessage(message, "value"), value));

		}
	}

	public static <T extends Number & Comparable<T>> void notMin(final T value, final String message) throws IllegalArgumentException {
		// Inverse of min: fails when the value is reported as the minimum.
		if (!Numbers.notMin(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_MIN, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void max(final T value, final String message) throws IllegalArgumentException {
		// Passes only when Numbers reports the value as the maximum of its type.
		if (!Numbers.isMax(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAX, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void notMax(final T value, final String message) throws IllegalArgumentException {
		// Inverse of max: fails when the value is reported as the maximum.
		if (!Numbers.notMax(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_MAX, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void naN(final T value, final String message) throws IllegalArgumentException {
		// Passes only when Numbers reports NaN; an ordinary number such as 1 fails.
		if (!Numbers.isNaN(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NAN, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void notNaN(final T value, final String message) throws IllegalArgumentException {
		// Fails when Numbers reports NaN.
		if (!Numbers.notNaN(value)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NOT_NAN, makeMessage(message, "value"), value));
		}
	}

	public static <T extends Number & Comparable<T>> void inside(final T value, final NumInterval<T> interval, final String message) {
		// Membership is decided by Numbers.isInside, including for a null interval; the message
		// then prints null in place of the interval. The missing throws clause changes nothing,
		// because IllegalArgumentException is unchecked.
		if (!Numbers.isInside(value, interval)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_INSIDE, makeMessage(message, "value"), value,
					(interval != null) ? interval.toSimpleString() : null));
		}
	}

	public static <T extends Number & Comparable<T>> void outside(final T value, final NumInterval<T> interval, final String message) throws IllegalArgumentException {
		// Mirror of inside; it fails when Numbers does not report the value as outside the
		// interval.
		if (!Numbers.isOutside(value, interval)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_NUM_OUTSIDE, makeMessage(message, "value"), value,
					(interval != null) ? interval.toSimpleString() : null));
		}
	}

	public static void isNull(final boolean[] array, final String message) throws IllegalArgumentException {
		// Inverse of notNull for boolean[]: any array, even an empty one, fails.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final byte[] array, final String message) throws IllegalArgumentException {
		// byte[] form of the inverse check; only null passes.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final char[] array, final String message) throws IllegalArgumentException {
		// char[] form of the inverse check; only null passes.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final Collection<?> collection, final String message) throws IllegalArgumentException {
		// Collection form of the inverse check; an empty collection still fails, since only null
		// passes.
		if (CollectionUtil.notNull(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NOT_NULL, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNull(final double[] array, final String message) throws IllegalArgumentException {
		// double[] form of the inverse check.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final float[] array, final String message) throws IllegalArgumentException {
		// float[] form of the inverse check.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final int[] array, final String message) throws IllegalArgumentException {
		// int[] form of the inverse check.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final List<?> list, final String message) throws IllegalArgumentException {
		// List form of the inverse check, with List wording in the message.
		if (CollectionUtil.notNull(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NOT_NULL, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNull(final long[] array, final String message) throws IllegalArgumentException {
		// long[] form of the inverse check.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final Map<?, ?> map, final String message) throws IllegalArgumentException {
		// Map form of the inverse check.
		if (CollectionUtil.notNull(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NOT_NULL, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNull(final Object[] array, final String message) throws IllegalArgumentException {
		// Object[] form of the inverse check; any array of a reference type binds here.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final Set<?> set, final String message) throws IllegalArgumentException {
		// Set form of the inverse check.
		if (CollectionUtil.notNull(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NOT_NULL, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNull(final short[] array, final String message) throws IllegalArgumentException {
		// short[] form of the inverse check.
		if (ArrayUtil.notNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL, makeMessage(message, "array")));
		}
	}

	public static void isNull(final String str, final String message) throws IllegalArgumentException {
		// String form; an empty string still fails, since only null passes.
		if (StringUtil.notNull(str)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_STRING_NOT_NULL, message != null ? message : "String"));
		}
	}

	public static void isNullOrEmpty(final boolean[] array, final String message) throws IllegalArgumentException {
		// Passes for null or a zero-length array, and fails once the array has an element.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final byte[] array, final String message) throws IllegalArgumentException {
		// byte[] form; new byte[0] passes and new byte[]{1} fails.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final char[] array, final String message) throws IllegalArgumentException {
		// char[] form of the null-or-empty check.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final Collection<?> collection, final String message) throws IllegalArgumentException {
		// Collection form; it fails for a collection with at least one element.
		if (CollectionUtil.notNullOrEmpty(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NOT_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmpty(final double[] array, final String message) throws IllegalArgumentException {
		// double[] form of the null-or-empty check.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final float[] array, final String message) throws IllegalArgumentException {
		// float[] form of the null-or-empty check.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final int[] array, final String message) throws IllegalArgumentException {
		// int[] form of the null-or-empty check.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final List<?> list, final String message) throws IllegalArgumentException {
		// List form of the null-or-empty check.
		if (CollectionUtil.notNullOrEmpty(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NOT_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmpty(final long[] array, final String message) throws IllegalArgumentException {
		// long[] form of the null-or-empty check.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final Map<?, ?> map, final String message) throws IllegalArgumentException {
		// Map form of the null-or-empty check.
		if (CollectionUtil.notNullOrEmpty(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NOT_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmpty(final Object[] array, final String message) throws IllegalArgumentException {
		// Object[] form; an array holding only nulls still has a length, so it fails.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final Set<?> set, final String message) throws IllegalArgumentException {
		// Set form of the null-or-empty check.
		if (CollectionUtil.notNullOrEmpty(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NOT_NULL_OR_EMPTY, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmpty(final short[] array, final String message) throws IllegalArgumentException {
		// short[] form of the null-or-empty check.
		if (ArrayUtil.notNullOrEmpty(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY, makeMessage(message, "array")));
		}
	}

	public static void isNullOrEmpty(final String str, final String message) throws IllegalArgumentException {
		// StringUtil decides what counts as empty, so whether a blank string passes is up to that
		// helper.
		if (StringUtil.notNullOrEmpty(str)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_STRING_NOT_NULL_OR_EMPTY, message != null ? message : "String"));
		}
	}

	public static void isNullOrEmptyOrContainsNull(final Collection<?> collection, final String message) throws IllegalArgumentException {
		// Passes when the collection is null, empty, or holds a null element; it fails only for a
		// non-empty collection with no nulls, as judged by CollectionUtil.
		if (CollectionUtil.notNullOrEmptyOrContainsNull(collection)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_COLLECTION_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE,
					makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmptyOrContainsNull(final List<?> list, final String message) throws IllegalArgumentException {
		// List form of the same rule; a list such as [a, null] passes.
		if (CollectionUtil.notNullOrEmptyOrContainsNull(list)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_LIST_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmptyOrContainsNull(final Map<?, ?> map, final String message) throws IllegalArgumentException {
		// Map form of the same rule; which entries count as null is decided by CollectionUtil.
		if (CollectionUtil.notNullOrEmptyOrContainsNull(map)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_MAP_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	public static void isNullOrEmptyOrContainsNull(final Object[] array, final String message) throws IllegalArgumentException {
		// Object[] form; new Object[]{null} passes, while new Object[]{"x"} fails.
		if (ArrayUtil.notNullOrEmptyOrContainsNull(array)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_ARRAY_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeMessage(message, "array")));
		}
	}

	private static String makeMessage(final String message, final String defaultName) {
		// Replaces only a null message; "" is returned as is, unlike makeSpaceMessageSpace, which
		// treats empty like null.
		return message != null ? message : defaultName;
	}

	public static void isNullOrEmptyOrContainsNull(final Set<?> set, final String message) throws IllegalArgumentException {
		// Set form of the null, empty or contains-null rule.
		if (CollectionUtil.notNullOrEmptyOrContainsNull(set)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_SET_NOT_NULL_OR_EMPTY_OR_CONTAINS_NULL_VALUE, makeSpaceMessageSpace(message)));
		}
	}

	private static String makeSpaceMessageSpace(final String message) {
		// Pads the label on both sides for the Collection, List, Map and Set templates: "items"
		// gives " items ", and null or "" gives " ", so the type word and "is" stay separated.
		return StringUtil.notNullOrEmpty(message) ? " " + message + " " : " ";
	}

	private static String makeMessageSpace(final String message) {
		// Adds a trailing space for the Class templates: "target" gives "target ", and null or ""
		// gives "", so the text starts directly with "Class".
		return StringUtil.notNullOrEmpty(message) ? message + " " : "";
	}

	/*
	 * --------------------------------------------------------------------------------------------- Class
	 * ---------------------------------------------------------------------------------------------
	 * @param clz class to check
	 * @param message supplied message
	 */

	public static void notNull(final Class<?> clz, final String message) throws IllegalArgumentException {
		// With a null clz and message "target", the text reads "target Class is not permitted as
		// null".
		if (ClassUtil.isNull(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL, makeMessageSpace(message)));
		}
	}

	public static void isNull(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Fails for any non-null class and prints it after "class:".
		if (ClassUtil.notNull(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NOT_NULL, makeMessageSpace(message), clz));
		}
	}

	public static void notNullInterface(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null interface; the rejected clz is printed, or null when none was given.
		if (!ClassUtil.notNullInterface(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_INTERFACE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotInterface(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null class that is not an interface.
		if (!ClassUtil.notNullNotInterface(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_INTERFACE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullClassObject(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Passes only when ClassUtil accepts clz as a non-null object class.
		if (!ClassUtil.notNullClassObject(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_CLASS_OBJECT, makeMessageSpace(message), clz));
		}
	}

	public static void notNullClassPrimitive(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Passes only when ClassUtil accepts clz as a non-null primitive class.
		if (!ClassUtil.notNullClassPrimitive(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_CLASS_PRIMITIVE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotClassPrimitive(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null class that ClassUtil does not report as primitive.
		if (!ClassUtil.notNullNotClassPrimitive(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_CLASS_PRIMITIVE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotArrayInterface(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null interface that is not an array class.
		if (!ClassUtil.notNullNotArrayInterface(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_NOT_INTERFACE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotArrayNotInterface(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null class that is neither an array class nor an interface.
		if (!ClassUtil.notNullNotArrayNotInterface(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_INTERFACE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotArrayClassObject(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null object class that is not an array class.
		if (!ClassUtil.notNullNotArrayClassObject(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_NOT_CLASS_OBJECT, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotArrayClassPrimitive(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null primitive class that is not an array class.
		if (!ClassUtil.notNullNotArrayClassPrimitive(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_NOT_CLASS_PRIMITIVE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullNotArrayNotClassPrimitive(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null class that is neither an array class nor primitive.
		if (!ClassUtil.notNullNotArrayNotClassPrimitive(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_ARRAY_CLASS_PRIMITIVE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullArrayInterface(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null array class that ClassUtil also accepts as an interface.
		if (!ClassUtil.notNullArrayInterface(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_NOT_INTERFACE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullArrayNotInterface(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null array class that is not an interface.
		if (!ClassUtil.notNullArrayNotInterface(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_INTERFACE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullArrayClassObject(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null array class that ClassUtil also accepts as an object class.
		if (!ClassUtil.notNullArrayClassObject(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_NOT_CLASS_OBJECT, makeMessageSpace(message), clz));
		}
	}

	public static void notNullArrayClassPrimitive(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null array class that ClassUtil also accepts as primitive.
		if (!ClassUtil.notNullArrayClassPrimitive(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_NOT_CLASS_PRIMITIVE, makeMessageSpace(message), clz));
		}
	}

	public static void notNullArrayNotClassPrimitive(final Class<?> clz, final String message) throws IllegalArgumentException {
		// Requires a non-null array class that ClassUtil does not report as primitive.
		if (!ClassUtil.notNullArrayNotClassPrimitive(clz)) {
			throw new IllegalArgumentException(StringUtil.format(MESSAGE_CHECK_FAILED_CLASS_NULL_NOT_ARRAY_CLASS_PRIMITIVE, makeMessageSpace(message), clz));
		}
	}
}
