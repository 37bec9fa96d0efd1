/*
 * Turns the nonzero status codes that native PC/SC calls report into PCSCException throws, for the
 * Linux and macOS systems. The framework calls evaluate with the system, version, context, method
 * ordinal, step and code. A zero code returns null at once; any other code is sent, by method
 * ordinal, to one private checker per PC/SC call. Each checker names the call through
 * determineMethodName and throws, adding an ", unknown error" suffix for codes outside its own
 * list. Only two codes across all checkers return normally, and the Windows subclass reuses this
 * dispatch after its own checks.
 */
package de.dalrefen.jni.callback.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.jni.NativeException;
import de.dalrefen.jni.callback.AbstractCallbackHandler;
import de.dalrefen.jni.callback.ContextEnum;
import de.dalrefen.jni.callback.PCSCMethodEnum;
import de.dalrefen.jni.callback.Support;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.List;

/**
 * Maps the PC/SC return codes of the native calls to exceptions.
 */
public class LinuxMacosPCSCCallbackHandler extends AbstractCallbackHandler {

    /**
     * Lets a subclass register for other systems or contexts while keeping the same code mapping;
     * the five lists go straight to AbstractCallbackHandler in the same order.
     */
    public LinuxMacosPCSCCallbackHandler(List<Integer> supportedSystemList,
            List<Integer> supportedVersionList,
            List<Integer> supportedContextList,
            List<Integer> supportedMethodList,
            List<Integer> supportedStepList) {
	super(supportedSystemList, supportedVersionList, supportedContextList,
		supportedMethodList, supportedStepList);
    }

    /**
     * Registers by enum ordinal for the LINUX and MACOS entries and the PCSC context only, and for
     * every version, method and step through the shared Support lists.
     */
    public LinuxMacosPCSCCallbackHandler() {
	super(
		ListUtil.toList(new int[] { SystemEnum.LINUX.ordinal(),
			SystemEnum.MACOS.ordinal() }),
		Support.ALL_VERSIONS_LIST,
		ListUtil.toList(new int[] { ContextEnum.PCSC.ordinal() }),
		Support.ALL_METHODS_LIST,
		Support.ALL_STEPS_LIST);
    }

    /**
     * Returns null in every case that does not throw; the result carries no data, so callers learn
     * of a failure only through the thrown PCSCException.
     */
    @Override
    public Object evaluate(int system, int version, int context, int method,
            int step, int code, String message) throws NativeException {
	if (code == 0) { // in case of success do nothing else
	    return null;
	}

	// Routes on the method ordinal to exactly one checker per listed constant; only the two list
	// calls also receive the step, so their message can differ by step.
	switch (PCSCMethodEnum.valueOf(method)) {
	case SCARD_ESTABLISH_CONTEXT:
	    checkEstablishContext(method, code);
	    break;
	case SCARD_RELEASE_CONTEXT:
	    checkReleaseContext(method, code);
	    break;
	case SCARD_IS_VALID_CONTEXT:
	    checkIsValidContext(method, code);
	    break;
	case SCARD_LIST_READER_GROUPS:
	    checkListReaderGroups(method, step, code);
	    break;
	case SCARD_LIST_READERS:
	    checkListReaders(method, step, code);
	    break;
	case SCARD_GET_STATUS_CHANGE:
	    checkGetStatusChange(method, code);
	    break;
	case SCARD_CONNECT:
	    checkConnect(method, code);
	    break;
	case SCARD_DISCONNECT:
	    checkDisconnect(method, code);
	    break;
	case SCARD_RECONNECT:
	    checkReconnect(method, code);
	    break;
	case SCARD_CONTROL:
	    checkControl(method, code);
	    break;
	case SCARD_TRANSMIT:
	    checkTransmit(method, code);
	    break;
	case SCARD_STATUS:
	    checkStatus(method, code);
	    break;
	case SCARD_BEGIN_TRANSACTION:
	    checkBeginTransaction(method, code);
	    break;
	case SCARD_END_TRANSACTION:
	    checkEndTransaction(method, code);
	    break;
	case SCARD_CANCEL:
	    checkCancel(method, code);
	    break;
	case SCARD_GET_ATTRIB:
	    checkGetAttrib(method, code);
	    break;
	case SCARD_SET_ATTRIB:
	    checkSetAttrib(method, code);
	    break;
	// Constants without a checker fall here, so a nonzero code for them returns null and raises no
	// exception.
	default:
	    break;
	}

	// Reached after a checker returned normally, which happens only for the tolerated codes in
	// checkIsValidContext and checkGetStatusChange, or through the default branch.
	return null;
    }

    /**
     * Always throws: the six listed codes produce the plain message and any other nonzero code
     * gets the suffix, so 0x80100004 yields "establishing context failed" while 0x80100005 yields
     * "establishing context failed, unknown error".
     */
    private static void checkEstablishContext(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "establishing context failed";

	// The listed cases build identical exceptions; the list only decides whether the unknown-error
	// suffix is left off, so adding a code here changes just the message text.
	switch (code) {
	case 0x80100001:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100006:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; only three codes count as known, and any other nonzero code gets the
     * unknown-error suffix.
     */
    private static void checkReleaseContext(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "releasing context failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * The only checker that accepts a code as a normal outcome: 0x80100003 returns, so evaluate
     * yields null for it instead of throwing.
     */
    private static void checkIsValidContext(int method, int code)
	    throws PCSCException {
	if (code == 0x80100003) { // this error is expected if the context
				  // isn't valid
	    return;
	} else {
	    final String functionName = determineMethodName(method);
	    // Unlike the other checkers, this uses the four-argument constructor, passing the fixed
	    // value 0x8010002E as a long next to the native code, and it keeps no list of known codes.
	    throw new PCSCException(functionName, "checking context validity, unknown error",
		    (long) 0x8010002E, code);
	}
    }

    /**
     * Always throws; step 0 selects the length message and any other step the groups message, so
     * step 1 with code 0x80100008 gives "getting groups failed".
     */
    private static void checkListReaderGroups(int method, int step, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg;
	if (step == 0) {
	    msg = "getting length of groups failed";
	} else {
	    msg = "getting groups failed";
	}

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100006:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Same scheme as checkListReaderGroups with 0x8010002E added to the known codes; for example
     * step 0 with code 0x8010002E gives "getting length of readers failed" without the suffix.
     */
    private static void checkListReaders(int method, int step, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg;
	if (step == 0) {
	    msg = "getting length of readers failed";
	} else {
	    msg = "getting readers failed";
	}

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100006:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010002E:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Throws for every nonzero code except 0x8010000A, which returns so evaluate yields null; case
     * order does not matter because each case ends in a throw or a return.
     */
    private static void checkGetStatusChange(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "getting status change failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000A:
	    // not treated as an error
	    return;
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; fifteen codes count as known, and checkReconnect uses the same list with
     * 0x80100069 in place of 0x80100067.
     */
    private static void checkConnect(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "connecting failed";

	switch (code) {
	case 0x80100001:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100009:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000B:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000C:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000F:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100010:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001F:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100066:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100067:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; five codes are known, and any other nonzero code gets the unknown-error
     * suffix.
     */
    private static void checkDisconnect(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "disconnecting failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000C:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; the known list mirrors checkConnect except for 0x80100069 where checkConnect
     * has 0x80100067, so a change to one list may be needed in the other.
     */
    private static void checkReconnect(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "reconnecting failed";

	switch (code) {
	case 0x80100001:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100009:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000B:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000C:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000F:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100010:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001F:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100066:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100069:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; eleven codes are known. On Windows, WindowsPCSCCallbackHandler may already
     * have thrown for certain native codes before this runs.
     */
    private static void checkControl(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "control operation failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100016:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001F:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100068:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100069:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; the known list matches checkControl with 0x8010000F in place of 0x8010001F.
     */
    private static void checkTransmit(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "transmit operation failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000F:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100016:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100068:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100069:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; ten codes are known, and any other nonzero code gets the unknown-error
     * suffix.
     */
    private static void checkStatus(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "status operation failed";

	switch (code) {
	case 0x80100001:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100006:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100068:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100069:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; five codes are known, and checkEndTransaction uses the same five plus
     * 0x80100011.
     */
    private static void checkBeginTransaction(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "begin transaction failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000B:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; only the six listed codes get the message without the unknown-error suffix.
     */
    private static void checkEndTransaction(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "end transaction failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010000B:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100011:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; the known codes are the same three as in checkReleaseContext.
     */
    private static void checkCancel(int method, int code) throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "cancel failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Always throws; eight codes are known, and checkSetAttrib uses the same list without
     * 0x80100006.
     */
    private static void checkGetAttrib(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "getting attribute failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100006:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100016:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    private static void checkSetAttrib(int method, int code)
	    throws PCSCException {
	final String functionName = determineMethodName(method);
	final String msg = "setting attribute failed";

	switch (code) {
	case 0x80100003:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100004:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100008:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100013:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100016:
	    throw new PCSCException(functionName, msg, code);
	case 0x80100017:
	    throw new PCSCException(functionName, msg, code);
	case 0x8010001D:
	    throw new PCSCException(functionName, msg, code);
	default:
	    throw new PCSCException(functionName, msg + ", unknown error", code);
	}
    }

    /**
     * Package-private and static so the Windows subclass can label its own exceptions; it indexes
     * values() directly, so method must be a valid ordinal, and a negative or too-large value
     * throws ArrayIndexOutOfBoundsException before any PCSCException is built.
     */
    static String determineMethodName(int method) {
        return PCSCMethodEnum.values()[method].getName();
    }

}
