package de.dalrefen.jni.pcsc;

import de.dalrefen.jni.NativeException;

/**
 * Error of a PC/SC function; the code is the PC/SC return code (e.g. 0x80100069: card removed).
 */
public class PCSCException extends NativeException {

	private static final long serialVersionUID = 1L;

	public PCSCException(String methodName, String message, long code) {
		super(methodName, message, code);
	}

	public PCSCException(String methodName, String message, long code, long nativeCode) {
		super(methodName, message, code, nativeCode);
	}
}
