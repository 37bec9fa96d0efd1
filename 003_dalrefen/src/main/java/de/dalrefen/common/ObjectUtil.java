package de.dalrefen.common;

/**
 * Null and equality checks for objects.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	public static boolean isNull(final Object o) {
		return o == null;
	}

	public static boolean notNull(final Object o) {
		return o != null;
	}

	/**
	 * True when both are null or a.equals(b).
	 */
	public static boolean isEquals(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean notEquals(final Object a, final Object b) {
		return !isEquals(a, b);
	}
}
