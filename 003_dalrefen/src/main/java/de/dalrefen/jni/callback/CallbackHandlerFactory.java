package de.dalrefen.jni.callback;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.jni.NativeException;

/**
 * Chooses the callback handler for a native return code and lets it evaluate the code.
 */
public interface CallbackHandlerFactory {

	public SystemEnum getSystem();

	public CallbackHandler getHandler(int version, int context, int method, int step) throws CallbackHandlerNotFoundException;

	public Object evaluate(int version, int context, int method, int step, int code, String message) throws NativeException, CallbackHandlerNotFoundException;
}
