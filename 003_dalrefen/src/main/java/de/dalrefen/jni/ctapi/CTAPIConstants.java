/*
 * Gathers the limits, result codes and CT-API source and destination addresses shared by the
 * bridge classes. Most are compile-time literals that Java copies into the code reading them, but
 * the two maximum buffer sizes come from native calls, so the first read of either one initializes
 * this interface and, through CTAPIInfo, loads the native library.
 */
package de.dalrefen.jni.ctapi;

public interface CTAPIConstants {
	
	public static final int MINIMUM_LIBRARY_HANDLE = 0;
	public static final int MINIMUM_TERMINAL_NO = 0;
	public static final int MINIMUM_PORT = 0;
	public static final int MINIMUM_SOURCE = 0;
	public static final int MINIMUM_DESTINATION = 0;
	
	
	/**
	 * Size 0 is the empty case and size 1 the smallest usable one, so both buffer minimums below
	 * resolve to 1 byte.
	 */
	public static final long EMPTY_BUFFER_SIZE = 0;
	public static final long MINIMUM_BUFFER_SIZE = 1;
	
	public static final long MINIMUM_INPUT_BUFFER = MINIMUM_BUFFER_SIZE;
	public static final long MINIMUM_OUTPUT_BUFFER = MINIMUM_BUFFER_SIZE;
	/**
	 * Not compile-time constants: read once from CTAPIInfo's native methods when this interface is
	 * initialized, then fixed.
	 */
	public static final long MAXIMUM_INPUT_BUFFER = CTAPIInfo.getMaximumSizeTransmitInputBuffer();
	public static final long MAXIMUM_OUTPUT_BUFFER = CTAPIInfo.getMaximumSizeTransmitOutputBuffer();
	
	
	public static final int MAX_LIBS = 10;
	
	
	
	/**
	 * Return codes of the CT-API standard: 0 for success, negative values for its error classes.
	 */
	public static final int OK = 0;
	
	public static final int ERR_INVALID = -1;
	public static final int ERR_CT = -8;
	public static final int ERR_TRANS = -10;
	public static final int ERR_MEMORY = -11;
	public static final int ERR_HTSI = -128;
	public static final int ERR_HOST = -127;
	
	
	/**
	 * Bridge codes, each a distinct power of two from 1 to 16384, so none overlaps another or OK
	 * and the negative CT-API codes.
	 */
	public static final int ERR_INVALID_HANDLE = 1;
	public static final int ERR_LOAD_FULL = 2;
	public static final int ERR_LOAD_LIBRARY_NAME_NULL = 4;
	public static final int ERR_LOAD_LIBRARY_NAME_EMPTY = 8;
	public static final int ERR_LOAD = 16;
	public static final int ERR_LOAD_NO_FUNCTION_INIT = 32;
	public static final int ERR_LOAD_NO_FUNCTION_CLOSE = 64;
	public static final int ERR_LOAD_NO_FUNCTION_DATA = 128;
	public static final int ERR_UNLOAD = 256;
	public static final int ERR_BUFFER_NULL = 512;
	public static final int ERR_BUFFER_EMPTY = 1024;
	public static final int ERR_BUFFER_TOO_SMALL = 2048;
	public static final int ERR_BUFFER_TOO_LARGE = 4096;
	public static final int ERR_NOT_INITIALIZED = 8192;
	public static final int ERR_INITIALIZED = 16384;
	
	/**
	 * SAD_HOST shares the value 2 with SAD_ICC2 and SAD_REMOTE_HOST shares 5 with SAD_ICC5, so the
	 * number alone does not tell which is meant.
	 */
	public static final int SAD_HOST = 2;
	public static final int SAD_REMOTE_HOST = 5;
	public static final int SAD_ICC1  = 0;
	public static final int SAD_CT    = 1;
	public static final int SAD_ICC2  = 2;
	public static final int SAD_ICC3  = 3;
	public static final int SAD_ICC4  = 4;
	public static final int SAD_ICC5  = 5;
	public static final int SAD_ICC6  = 6;
	public static final int SAD_ICC7  = 7;
	public static final int SAD_ICC8  = 8;
	public static final int SAD_ICC9  = 9;
	public static final int SAD_ICC10 = 10;
	public static final int SAD_ICC11 = 11;
	public static final int SAD_ICC12 = 12;
	public static final int SAD_ICC13 = 13;
	public static final int SAD_ICC14 = 14;
	
	/**
	 * Same values and same overlaps at 2 and 5 as the source addresses above.
	 */
	public static final int DAD_HOST = 2;
	public static final int DAD_REMOTE_HOST = 5;
	public static final int DAD_ICC1  = 0;
	public static final int DAD_CT    = 1;
	public static final int DAD_ICC2  = 2;
	public static final int DAD_ICC3  = 3;
	public static final int DAD_ICC4  = 4;
	public static final int DAD_ICC5  = 5;
	public static final int DAD_ICC6  = 6;
	public static final int DAD_ICC7  = 7;
	public static final int DAD_ICC8  = 8;
	public static final int DAD_ICC9  = 9;
	public static final int DAD_ICC10 = 10;
	public static final int DAD_ICC11 = 11;
	public static final int DAD_ICC12 = 12;
	public static final int DAD_ICC13 = 13;
	public static final int DAD_ICC14 = 14;
	
	public String toString();
}
