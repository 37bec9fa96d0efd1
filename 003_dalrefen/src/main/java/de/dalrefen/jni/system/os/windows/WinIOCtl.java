package de.dalrefen.jni.system.os.windows;

/**
 * Windows device I/O control codes.
 */
public interface WinIOCtl {

	/**
	 * Helpers for control codes.
	 */
	static class Functions {

		protected Functions() {
		}

		/**
		 * The Windows CTL_CODE macro: device type, access, function and transfer method packed into
		 * one control code.
		 */
		public static int controlCode(int deviceType, int function, int method, int access) {
			return (deviceType << 16) | (access << 14) | (function << 2) | method;
		}
	}
}
