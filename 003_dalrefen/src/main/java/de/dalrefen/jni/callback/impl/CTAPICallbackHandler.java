/*
 * Turns an error reported by a CT-API native call into a CTAPIException whose trace text depends
 * on the method, the step at which the call stopped and the error code. evaluate picks one of five
 * check methods by comparing the method number with CTAPIMethodEnum ordinals. Each check method
 * switches first on the step and then on the code, and throws for every step it knows. The
 * constructor registers the handler for Linux, macOS and the WINDOWS_ALL systems, in the CTAPI
 * context only, for any version, method and step. evaluate never returns normally: if no check
 * method throws, it throws a generic exception itself.
 */
package de.dalrefen.jni.callback.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.jni.NativeException;
import de.dalrefen.jni.callback.AbstractCallbackHandler;
import de.dalrefen.jni.callback.CTAPIMethodEnum;
import de.dalrefen.jni.callback.ContextEnum;
import de.dalrefen.jni.callback.Support;
import de.dalrefen.jni.ctapi.CTAPIConstants;
import de.dalrefen.jni.ctapi.CTAPIException;
import de.dalrefen.jni.ctapi.CTAPIMethodStepsConstants;

/**
 * Callback handler evaluating the error codes of the CTAPI JNI library step by
 * step.
 *
 */
public class CTAPICallbackHandler extends AbstractCallbackHandler implements
		CTAPIConstants, CTAPIMethodStepsConstants {

	/**
	 * Windows error code that checkLoadLibrary treats at step 2 the same way as code 16.
	 */
	private final static int WINDOWS_ERROR_CODE_ERROR_BAD_EXE_FORMAT = 193;
	private final static int WINDOWS_ERROR_CODE_ERROR_CLASS_DOES_NOT_EXIST = 1411;

	/**
	 * Passes the supported systems, versions, contexts, methods and steps to the base class as
	 * lists of ordinals. The Support lists hold only ALL, which Support documents as matching any
	 * value.
	 */
	public CTAPICallbackHandler() {
		super(
				ListUtil.combine(ListUtil.toList(new int[] { SystemEnum.LINUX.ordinal(), SystemEnum.MACOS.ordinal() }),
						SystemEnum.WINDOWS_ALL),
				Support.ALL_VERSIONS_LIST,
				ListUtil.toList(new int[] { ContextEnum.CTAPI.ordinal() }),
				Support.ALL_METHODS_LIST, Support.ALL_STEPS_LIST);
	}

	/**
	 * Evaluates an error of loading a CTAPI library step by step
	 *
	 * @param errorCode
	 *            Error code of the native call
	 * @param row
	 *            Step in which the error occurred
	 * @param symbol
	 *            Message of the native call
	 * @throws CTAPIException
	 *             Always thrown, evaluated exception
	 */
	private static void checkLoadLibrary(int errorCode, int row, String symbol)
			throws CTAPIException {
		String methodName = "loadLibrary";
		String trace;
		Integer row2;
		// For rows 0 to 4 the reported step equals row. For example, row 3 with code 64 yields a
		// trace saying CT_close was not found, with step 3. Codes not listed for a row still
		// throw, with a generic trace for that row.
		switch (row) {
		case 0:
			row2 = 0;
			switch (errorCode) {
			// Code 2 means a full library stack here and again at row 4, where it is reported as
			// no free location for the handle.
			case 2:
				trace = "library stack full, loading failed";
				break;
			default:
				trace = "loeading library failed with unknown error caused by stack";
				break;
			}
			break;
		case 1:
			row2 = 1;
			switch (errorCode) {
			case 4:
				trace = "library name null";
				break;
			case 8:
				trace = "library name empty";
				break;
			default:
				trace = "check library name failed with unknown error";
				break;
			}
			break;
		case 2:
			row2 = 2;
			switch (errorCode) {
			case 16:
			// Code 16 and the Windows bad-format code share one trace, so both report a plain load
			// failure at step 2.
			case WINDOWS_ERROR_CODE_ERROR_BAD_EXE_FORMAT:
				trace = "loading library failed";
				break;
			default:
				trace = "loading library failed with unknown error";
				break;
			}
			break;
		case 3:
			row2 = 3;
			switch (errorCode) {
			case 32:
				trace = "loading library successful, no function CT_init found, library unloaded";
				break;
			case 64:
				trace = "loading library successful, no function CT_close found, library unloaded";
				break;
			case 128:
				trace = "loading library successful, no function CT_data found, library unloaded";
				break;
			default:
				trace = "loading library successful, function check failed with unknown error";
				// An unknown code in the function check is reported as step 3.
				row2 = 3;
				break;
			}
			break;
		case 4:
			row2 = 4;
			switch (errorCode) {
			case 2:
				trace = "library stack full, free location not found";
				break;
			default:
				trace = "creating handle failed with unknown error";
				break;
			}
			break;
		// Unlike the other check methods, every row leads to a throw. An unknown row is still
		// reported, with trace "unknown step" and step number 4, so this method never returns.
		default:
			trace = "unknown step";
			row2 = 4;
			break;
		}
		// The int step is boxed to Integer for the exception constructor. The null argument is
		// passed the same way by every check method.
		throw new CTAPIException(methodName, trace, errorCode, null, symbol, row2);
	}

	/**
	 * 
	 * Evaluates CTAPI library unloading step by step
	 * 
	 * @param errorCode
	 *            CTAPI error code
	 * @param row
	 *            Step in which the error occurred
	 * @param symbol
	 *            Message of the native call
	 * @throws CTAPIException
	 *             Evaluated exception for known steps
	 */
	private static void checkUnloadLibrary(int errorCode, int row, String symbol)
			throws CTAPIException {
		String methodName = "unloadLibrary";
		String trace;
		Integer numberOfStep;
		// Only steps 0 to 2 throw. Any other step reaches the default branch and returns, leaving
		// evaluate to throw its generic exception.
		switch (row) {
		case 0:
			numberOfStep = 0;
			switch (errorCode) {
			// Codes -1 and 1 both report a bad handle at step 0, only with different wording.
			case -1:
				trace = "library handle not valid";
				break;
			case 1:
				trace = "invalid library handle";
				break;
			default:
				trace = "unloading failed with unknown error caused by invalid library handle";
				break;
			}
			break;
		case 1:
			numberOfStep = 1;
			switch (errorCode) {
			// Code 16384 means an initialized connection is still open, so the library cannot be
			// unloaded yet.
			case 16384:
				trace = "unloading failed, not closed initialized connection exists";
				break;
			default:
				trace = "unloading failed with unknown error caused by existing initialized connection";
				break;
			}
			break;
		case 2:
			numberOfStep = 2;
			// Step 2 has no specific codes, so every code gets the same trace.
			switch (errorCode) {
			default:
				trace = "library unloading failed";
				break;
			}
			break;
		default:
			return;
		}

		throw new CTAPIException(methodName, trace, errorCode, null, symbol,
				numberOfStep);
	}

	/**
	 * 
	 * Checks the CTAPI error codes of a data call step by step
	 * 
	 * @param errorCode
	 *            CTAPI error code
	 * @param row
	 *            Step in which the error occurred
	 * @param dataMethod
	 *            Message of the native call
	 * @throws CTAPIException
	 *             Evaluated exception for known steps
	 */
	private static void checkData(final int errorCode, final int row, final String dataMethod)
			throws CTAPIException {
		String methodName = "ctData";
		String trace;
		Integer numberOfStep;

		// Steps 0 to 9 are checked. For example, step 6 with code 4096 throws with the trace about
		// the 256-byte input limit and step number 6, while step 10 returns without throwing.
		switch (row) {
		case 0:
			numberOfStep = 0;
			switch (errorCode) {
			case -1:
				trace = "library handle not valid, value not valid";
				break;
			case 1:
				trace = "invalid library handle, handle unknown";
				break;
			default:
				trace = "data failed with unknown error caused by library handle";
				break;
			}
			break;
		case 1:
			numberOfStep = 1;
			switch (errorCode) {
			case -1:
				trace = "invalid terminal number";
				break;
			default:
				trace = "check of terminal number failed with unknown error";
				break;
			}
			break;
		case 2:
			numberOfStep = 2;
			switch (errorCode) {
			case -1:
				trace = "invalid source";
				break;
			default:
				trace = "check of source with unknown error";
				break;
			}
			break;
		case 3:
			numberOfStep = 3;
			switch (errorCode) {
			case -1:
				trace = "invalid destination";
				break;
			default:
				trace = "check of destination with unknown error";
				break;
			}
			break;
		case 4:
			numberOfStep = 4;
			switch (errorCode) {
			case -1:
				trace = "invalid combination of source and destination, destination only permitted as HOST or REMOTE_HOST for given source";
				break;
			default:
				trace = "check of combination source and destination with unknown error";
				break;
			}
			break;
		case 5:
			numberOfStep = 5;
			switch (errorCode) {
			case -1:
				trace = "invalid combination of source and destination, source only permitted as HOST or REMOTE_HOST for given destination";
				break;
			default:
				trace = "check of combination destination and source with unknown error";
				break;
			}
			break;
		case 6:
			numberOfStep = 6;
			switch (errorCode) {
			// Steps 6 and 7 share the codes 512, 1024 and 4096 for null, empty and oversized
			// buffers, and differ only in naming the input or the output buffer.
			case 512:
				trace = "input buffer null";
				break;
			case 1024:
				trace = "input buffer empty";
				break;
			case 4096:
				trace = "input buffer too large, only 256 bytes permitted";
				break;
			default:
				trace = "check of input buffer failed with unknown error";
				break;
			}
			break;
		case 7:
			numberOfStep = 7;
			switch (errorCode) {
			case 512:
				trace = "output buffer null";
				break;
			case 1024:
				trace = "output buffer empty";
				break;
			case 4096:
				trace = "output buffer too large, only 256 bytes permitted";
				break;
			default:
				trace = "check of output buffer failed with unknown error";
				break;
			}
			break;
		case 8:
			numberOfStep = 8;
			switch (errorCode) {
			// Code 8192 marks a missing initialized connection, the same code checkClose uses at
			// its step 2.
			case 8192:
				trace = "data failed, no initialized connection to terminal";
				break;
			default:
				trace = "check of initialized connection failed with unknown error";
				break;
			}
			break;
		// Step 9 maps the negative codes of the data call itself. The init and close checks use
		// the same code set at their last step.
		case 9:
			numberOfStep = 9;
			switch (errorCode) {
			case -128:
				trace = "data failed, unknown HTSI error";
				break;
			case -11:
				trace = "data failed, internal memory assignment error";
				break;
			case -10:
				trace = "data failed, communication with library and/or terminal failed";
				break;
			case -8:
				trace = "data failed, terminal not correct initialized";
				break;
			case -1:
				trace = "data failed, invalid parameter";
				break;
			case -127:
				trace = "data failed, function cancelled by host / operating system";
				break;
			default:
				trace = "data failed with unknown error";
				break;
			}
			break;
		default:
			return;
		}

		throw new CTAPIException(methodName, trace, errorCode, null, dataMethod,
				numberOfStep);

	}

	/**
	 * Checks the CTAPI error codes for a CT-API init step by step
	 * 
	 * @param errorCode
	 *            CTAPI error code
	 * @param row
	 *            Step in which the error occurred
	 * @param initMethod
	 *            Message of the native call
	 * @throws CTAPIException
	 *             Evaluated exception for known steps
	 */
	private static void checkInit(final int errorCode, final int row, final String initMethod) throws CTAPIException {
		String methodName = "ctInit";
		String trace;
		Integer evaluatedRow;

		// Steps 0 to 3 throw, with step 3 covering the result of the init call itself. Any other
		// step returns.
		switch (row) {
		case 0:
			evaluatedRow = 0;
			switch (errorCode) {
			case -1:
				trace = "library handle not valid, value not valid";
				break;
			case 1:
				trace = "invalid library handle, handle unknown";
				break;
			default:
				trace = "init failed with unknown error caused by library handle";
				break;
			}
			break;
		case 1:
			evaluatedRow = 1;
			switch (errorCode) {
			case -1:
				trace = "terminal number not valid";
				break;
			default:
				trace = "check of terminal number failed with unknown error";
				break;
			}
			break;
		case 2:
			evaluatedRow = 2;
			switch (errorCode) {
			case -1:
				trace = "port not valid";
				break;
			default:
				trace = "check of port failed with unknown error";
				break;
			}
			break;
		case 3:
			evaluatedRow = 3;
			switch (errorCode) {
			case -11:
				trace = "init failed, internal memory assignment error";
				break;
			case -10:
				trace = "init failed, communication with library and/or terminal failed";
				break;
			case -8:
				trace = "init failed, terminal not correct initialized";
				break;
			case -1:
				trace = "init failed, invalid parameter";
				break;
			case -128:
				trace = "init failed, unknown HTSI error";
				break;
			case -127:
				trace = "init failed, function cancelled by host / operating system";
				break;
			default:
				trace = "init failed with unknown error";
				break;
			}
			break;
		default:
			return;
		}

		throw new CTAPIException(methodName, trace, errorCode, null, initMethod,
				evaluatedRow);
	}

	/**
	 * Evaluates a CT-API close error step by step in the same way as checkInit. Steps 0 to 3 throw
	 * a CTAPIException for ctClose, and any other step returns without throwing.
	 */
	private static void checkClose(final int errorCode, final int row, final String closeMethod) throws CTAPIException {
		String methodName = "ctClose";
		String trace;
		Integer evaluatedRow;

		switch (row) {
		case 0:
			evaluatedRow = 0;
			switch (errorCode) {
			case -1:
				trace = "library handle not valid, value not valid";
				break;
			case 1:
				trace = "invalid library handle, handle unknown";
				break;
			default:
				trace = "close failed with unknown error caused by library handle";
				break;
			}
			break;
		case 1:
			evaluatedRow = 1;
			switch (errorCode) {
			case -1:
				trace = "invalid terminal number";
				break;
			default:
				trace = "check of terminal number failed with unknown error";
				break;
			}
			break;
		case 2:
			evaluatedRow = 2;
			switch (errorCode) {
			case 8192:
				trace = "close failed, not initialized connection to terminal";
				break;
			default:
				trace = "close failed with unknown error caused by missing initialized connection";
				break;
			}
			break;
		case 3:
			evaluatedRow = 3;
			switch (errorCode) {
			case -11:
				trace = "close failed, internal memory assignment error";
				break;
			case -128:
				trace = "close failed, unknown HTSI error";
				break;
			case -10:
				trace = "close failed, communication with library and/or terminal failed";
				break;
			case -8:
				trace = "close failed, terminal not correct initialized";
				break;
			case -1:
				trace = "close failed, invalid parameter";
				break;
			case -127:
				trace = "close failed, function cancelled by host / operating system";
				break;
			default:
				trace = "close failed with unknown error";
				break;
			}
			break;
		default:
			return;
		}

		throw new CTAPIException(methodName, trace, errorCode, null, closeMethod,
				evaluatedRow);
	}

	/**
	 * Evaluates the error code of a CTAPI method step by step
	 *
	 * @throws NativeException
	 *             Always thrown, evaluated exception
	 */
	@Override
	public Object evaluate(int system, int version, int context, int method, int step, int code,
			String message) throws NativeException {
		// Each check call either throws its evaluated exception or returns when the step is
		// outside its known range. checkLoadLibrary is the exception, since it always throws.
		if (method == CTAPIMethodEnum.CTAPI_DATA.ordinal()) {
			checkData(code, step, message);
		} else if (method == CTAPIMethodEnum.CTAPI_INIT.ordinal()) {
			checkInit(code, step, message);
		} else if (method == CTAPIMethodEnum.CTAPI_CLOSE.ordinal()) {
			checkClose(code, step, message);
		} else if (method == CTAPIMethodEnum.CTAPI_LOAD_LIBRARY.ordinal()) {
			checkLoadLibrary(code, step, message);
		} else if (method == CTAPIMethodEnum.CTAPI_UNLOAD_LIBRARY.ordinal()) {
			checkUnloadLibrary(code, step, message);
		}
		// Reached for an unknown method number or when a check method returned; the exception then
		// carries step -1. For example, CTAPI_INIT at step 5 returns from checkInit and ends here.
		throw new CTAPIException("unknown method", "unknown step", code, null,
				message, Integer.valueOf(-1));
	}

}
