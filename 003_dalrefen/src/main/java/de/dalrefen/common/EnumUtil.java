package de.dalrefen.common;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Utility methods for Enums.
 */
public final class EnumUtil {

	/** The log4j logger for this util. */
	public static final Logger LOG = Logger.getLogger(EnumUtil.class);
	
    private static final String METHOD_NAME_VALUES = "values";

	/**
	 * Constructor: EnumUtil.
	 */
	private EnumUtil() {}

	/**
	 * Converts a String into its enum variant.
	 * 
	 * @param enumType
	 *            the enum type class
	 * @param name
	 *            the enum name as String
	 * @param <T>
	 *            enum type
	 * @return the enum constant with the given name, or <code>null</code> if there is none
	 */
	public static <T extends Enum<T>> T getEnumByName(final Class<T> enumType, final String name)
			throws IllegalArgumentException {
		AssertUtil.notNull(enumType, "Class");
		AssertUtil.notNull(name, "name");
		T result = null;
		try {
			// Enum.valueOf matches the exact constant name, case included. An unknown name is
			// logged and gives null instead of an exception.
			result = Enum.valueOf(enumType, name);
		} catch (final IllegalArgumentException e) {
			LOG.error(e);
		}
		return result;
	}

	/**
	 * Converts a the ordinal to its enum variant.
	 * 
	 * @param enumType
	 *            the enum type class
	 * @param ordinal
	 *            the ordinal integer
	 * @param <T>
	 *            enum type
	 * @return the enum constant with the given ordinal, or <code>null</code> if it is out of range
	 */
	public static <T extends Enum<T>> T getEnumByOrdinal(final Class<T> enumType, final int ordinal)
			throws IllegalArgumentException {
		T[] values = getEnumValues(enumType);
		T result = null;
		// Ordinals that are negative or at least the number of constants give null. A failed
		// values lookup also gives null.
		if (null != values && ordinal >= 0 && ordinal < values.length) {
			result = values[ordinal];
		}
		return result;
	}
	
	/**
	 * Returns all values of its enum.
	 * 
	 * @param enumType
	 *            the enum type class
	 * @param <T>
	 *            enum type
	 * @return all enum constants, or <code>null</code> if they cannot be read
	 */
	public static <T extends Enum<T>> T[] getEnumValues(final Class<T> enumType)
			throws IllegalArgumentException {
		AssertUtil.notNull(enumType, "Class");
		T[] values = null;
		try {
	        // The static values() method every enum has is looked up by name and invoked with a
	        // null target because it is static. Any reflection failure is logged and yields null.
	        Method valuesMethod = enumType.getMethod(METHOD_NAME_VALUES);
	        values = (T[]) valuesMethod.invoke(null);
		} catch (final Exception e) {
			LOG.error(e);
		}

		return values;
	}	
}
