/*
 * Builds an exception describing an unsupported callback target at one of five nested levels:
 * system, then version, context, method and step. Each level is an int code paired with a display
 * name. Each constructor takes a prefix of these levels, puts the deepest level's name first in
 * the message and lists the outer levels in brackets. The levels it does not take are stored as -1
 * and null. Every supplied pair passes through checkConstructorArgs, so a bad pair throws
 * IllegalArgumentException instead of creating this exception.
 */
package de.dalrefen.jni.callback;

public class CallbackHandlerNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	public static final String NOT_SUPPORTED_MESSAGE = "not supported";
	/**
	 * Each code field is paired with the name field after it, and both are final; a level beyond
	 * the constructor used holds -1 and null.
	 */
	private final int system;
	private final String systemName;
	private final int version;
	private final String versionName;
	private final int context;
	private final String contextName;
	private final int method;
	private final String methodName;
	private final int step;
	private final String stepName;
	public CallbackHandlerNotFoundException(
		int system,
		String systemName,
		int version,
		String versionName,
		int context,
		String contextName,
		int method,
		String methodName,
		int step,
		String stepName
	) throws IllegalArgumentException {
		// The message is built before validation because super must be the first statement; with
		// stepName "sign" and the other names S, V, C, M it reads "sign not supported(system: S,
		// version: V, context: C, method: M)".
		super(stepName + " not supported(system: " + systemName
				 						 + ", version: " + versionName
										 + ", context: " + contextName
										 + ", method: " + methodName + ")"
		);
		// Checks run from the outermost level inward, so the first bad pair decides which
		// IllegalArgumentException is thrown.
		checkConstructorArgs("system", system, systemName);
		checkConstructorArgs("version", version, versionName);
		checkConstructorArgs("context", context, contextName);
		checkConstructorArgs("method", method, methodName);
		checkConstructorArgs("step", step, stepName);
		this.system = system;
		this.systemName = systemName;
		this.version = version;
		this.versionName = versionName;
		this.context = context;
		this.contextName = contextName;
		this.method = method;
		this.methodName = methodName;
		this.step = step;
		this.stepName = stepName;
	}
	public CallbackHandlerNotFoundException(
		int system,
		String systemName,
		int version,
		String versionName,
		int context,
		String contextName,
		int method,
		String methodName
	) throws IllegalArgumentException {
		super(methodName + " not supported(system: " + systemName
				 											 + ", version: " + versionName
															 + ", context: " + contextName + ")"
		);
		checkConstructorArgs("system", system, systemName);
		checkConstructorArgs("version", version, versionName);
		checkConstructorArgs("context", context, contextName);
		checkConstructorArgs("method", method, methodName);
		this.system = system;
		this.systemName = systemName;
		this.version = version;
		this.versionName = versionName;
		this.context = context;
		this.contextName = contextName;
		this.method = method;
		this.methodName = methodName;
		// Validation rejects negative codes, so a caller can never supply -1, and getStep() below
		// zero reliably means no step was given.
		this.step = -1;
		this.stepName = null;
	}
	public CallbackHandlerNotFoundException(
		int system,
		String systemName,
		int version,
		String versionName,
		int context,
		String contextName
	) throws IllegalArgumentException {
		super(contextName + " not supported(system: " + systemName
				 											 + ", version: " + versionName + ")"
		);
		checkConstructorArgs("system", system, systemName);
		checkConstructorArgs("version", version, versionName);
		checkConstructorArgs("context", context, contextName);
		this.system = system;
		this.systemName = systemName;
		this.version = version;
		this.versionName = versionName;
		this.context = context;
		this.contextName = contextName;
		this.method = -1;
		this.methodName = null;
		this.step = -1;
		this.stepName = null;
	}
	public CallbackHandlerNotFoundException(
		int system,
		String systemName,
		int version,
		String versionName
	) throws IllegalArgumentException {
		// With versionName "2" and systemName "S" the message is "2 not supported(system: S)".
		super(versionName + " not supported(system: " + systemName + ")");
		checkConstructorArgs("system", system, systemName);
		checkConstructorArgs("version", version, versionName);
		this.system = system;
		this.systemName = systemName;
		this.version = version;
		this.versionName = versionName;
		this.context = -1;
		this.contextName = null;
		this.method = -1;
		this.methodName = null;
		this.step = -1;
		this.stepName = null;
	}
	public CallbackHandlerNotFoundException(
		int system,
		String systemName
	) throws IllegalArgumentException {
		// Only the system level is set, so the message has no bracketed part.
		super(systemName + " not supported");
		checkConstructorArgs("system", system, systemName);
		this.system = system;
		this.systemName = systemName;
		this.version = -1;
		this.versionName = null;
		this.context = -1;
		this.contextName = null;
		this.method = -1;
		this.methodName = null;
		this.step = -1;
		this.stepName = null;
	}
	public final int getSystem() { return system; }
	public final String getSystemName() { return systemName; }
	public final int getVersion() { return version; }
	public final String getVersionName() { return versionName; }
	public final int getContext() { return context; }
	public final String getContextName() { return contextName; }
	public final int getMethod() { return method; }
	public final String getMethodName() { return methodName; }
	public final int getStep() { return step; }
	public final String getStepName() { return stepName; }
	/**
	 * Zero is a valid code; a call with ("step", -1, "x") throws with "step expected as value
	 * greater equals zero, but was: -1".
	 */
	public static void checkConstructorArgs(String checkedInformation, int value, String name) {
		if (value < 0) {
			throw new IllegalArgumentException(checkedInformation + " expected as value greater equals zero, but was: " + value);
		}
		// The null test must come before length() to avoid a NullPointerException.
		if (name == null) {
			throw new IllegalArgumentException("name of " + checkedInformation + " not permitted as null");
		}
		// Only the empty string is rejected, so a name of only spaces passes.
		if (name.length() == 0) {
			throw new IllegalArgumentException("name of " + checkedInformation + " not permitted as empty String");
		}
	}

}
