package de.dalrefen.jni.callback;

import de.dalrefen.jni.NativeException;

/**
 * The last handler, for every system and context: any code other than 0 becomes a
 * {@link NativeException}.
 */
public class DefaultCallbackHandler extends AbstractCallbackHandler {

	public DefaultCallbackHandler() {
		super(Support.ALL_SYSTEMS_LIST, Support.ALL_VERSIONS_LIST, Support.ALL_CONTEXTS_LIST, Support.ALL_METHODS_LIST, Support.ALL_STEPS_LIST);
	}

	@Override
	public Object evaluate(int system, int version, int context, int method, int step, int code, String message) throws NativeException {
		if (code == 0) {
			return null;
		}
		String methodName = method >= 0 && method < MethodEnum.values().length ? MethodEnum.values()[method].getName() : String.valueOf(method);
		throw new NativeException(methodName, message, code, null, null, message, Integer.valueOf(step));
	}
}
