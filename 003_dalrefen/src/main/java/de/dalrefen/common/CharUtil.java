package de.dalrefen.common;

import de.dalrefen.common.constants.Constants;

import java.util.Arrays;

/**
 * Utilities for primitive char
 * 
 */
public final class CharUtil {

	/**
	 * hidden constructor for using this pure static class
	 */
	private CharUtil() {
	}

	public static byte[] convert(char[] in) {
		return ByteUtil.convert(in);
	}

	public static byte convert(char c) {
		return ByteUtil.convert(c);
	}

	public static char[] convert(byte[] in) {

		if (ArrayUtil.isNull(in)) {
			return null;
		}
		// Empty input returns Constants.EMPTY_PRIMITIVE_CHARACTER_ARRAY, not a new array.
		if (ArrayUtil.isEmpty(in)) {
			return Constants.EMPTY_PRIMITIVE_CHARACTER_ARRAY;
		}
		final char[] result = new char[in.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (char) in[i];
		}
		return result;
	}

	public static char convert(byte b) {
		return (char) b;
	}

	/*
     * copies the original into a new array of the given length,
     * padded with '\0' when the new length is greater.
     */
    public static char[] copyOf(final char[] original, final int newLength) throws IllegalArgumentException {
    	
    	// A negative length is rejected before the null check.
    	if( newLength < 0 ) throw new IllegalArgumentException("illegal length");
    	
    	AssertUtil.notNull(original, "char array");
    	
    	final char[] result = new char[newLength];
    	Arrays.fill(result, '\0');
    	// Growing 3 chars to 5 adds two '\0'; shrinking 5 to 3 drops the tail.
    	System.arraycopy(original, 0, result, 0, Math.min(original.length, newLength));
    	return result;
    }

}
