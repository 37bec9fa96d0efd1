/*
 * Holds shared empty arrays of four element types and a boxed zero for classes that need such
 * fixed values.
 */
package de.dalrefen.common.constants;

/**
 * Shared constant values.
 */
public interface Constants {

	Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];

	Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	byte[] EMPTY_PRIMITIVE_BYTE_ARRAY = new byte[0];

	char[] EMPTY_PRIMITIVE_CHARACTER_ARRAY = new char[0];

	Integer INTEGER_ZERO = Integer.valueOf(0);
}
