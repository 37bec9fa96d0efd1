package de.dalrefen.jni.callback;

import de.dalrefen.jni.NativeException;

/**
 * Evaluates the return code of a native function and throws the matching exception.
 */
public interface CallbackHandler {

	/**
	 * @return how far this handler matches (system, version, context, method, step)
	 */
	public Support supports(int system, int version, int context, int method, int step);

	/**
	 * @return null on success
	 * @throws NativeException the exception the code stands for
	 */
	public Object evaluate(int system, int version, int context, int method, int step, int code, String message) throws NativeException;
}
