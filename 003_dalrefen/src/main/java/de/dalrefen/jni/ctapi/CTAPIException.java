/*
 * Carries the failure of a CT-API call from the native layer: method name, message, bridge code
 * and optional system code, native message and native step. Every constructor hands
 * CTAPIMethodStepsConstants to NativeException, so a native step number is read against that
 * interface's per-method step lists.
 */
package de.dalrefen.jni.ctapi;

import de.dalrefen.jni.NativeException;

	public class CTAPIException extends NativeException {

		private static final long serialVersionUID = 1L;
		
		
		public static final Class<?> NATIVE_STEPS_DEFINITION_CLASS = CTAPIMethodStepsConstants.class;
		
		
		public CTAPIException() {
			super(NATIVE_STEPS_DEFINITION_CLASS);
		}
		
		public CTAPIException(final String methodName, final String message, final long code) {
			this(methodName, message, code, null, null, null);
		}
		
		/**
		 * Boxes the primitive system code, so it is never null here, unlike the Long overload
		 * below.
		 */
		public CTAPIException(final String methodName, final String message, final long code, final long systemCode) {
			
			super(
					methodName, message,
					code,
					Long.valueOf(systemCode),
					NATIVE_STEPS_DEFINITION_CLASS,
					null, null
						);
		}
		
		public CTAPIException(final String methodName, final String message, final long code, final Long systemCode) {
			this(methodName, message, code, systemCode, null, null);
		}
		
		
		public CTAPIException(final String methodName, final String message, final long code, final Long systemCode,
											   final String nativeMessage, final Integer nativeStep) {
			
			super(
					methodName, message,
					code, systemCode,
					NATIVE_STEPS_DEFINITION_CLASS,
					nativeMessage, nativeStep
						  );
		}
		

		
	}
