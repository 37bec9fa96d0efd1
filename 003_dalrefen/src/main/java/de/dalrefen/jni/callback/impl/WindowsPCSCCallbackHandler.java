/*
 * Adds Windows handling on top of the Linux and macOS mapping. evaluate first checks a few Windows
 * native codes for six PC/SC calls and turns them into PCSCException paired with a value in the
 * 0x8010 range. It then hands every code to the inherited evaluate. Each checker here throws only
 * for its listed codes and otherwise returns, so unlisted codes still get the superclass messages.
 */
package de.dalrefen.jni.callback.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.jni.NativeException;
import de.dalrefen.jni.callback.ContextEnum;
import de.dalrefen.jni.callback.PCSCMethodEnum;
import de.dalrefen.jni.callback.Support;
import de.dalrefen.jni.pcsc.PCSCException;

public class WindowsPCSCCallbackHandler extends LinuxMacosPCSCCallbackHandler {

    /**
     * Uses the inherited list constructor, with the WINDOWS_ALL system list in place of the Linux
     * and macOS ordinals.
     */
    public WindowsPCSCCallbackHandler() {
        super(SystemEnum.WINDOWS_ALL, Support.ALL_VERSIONS_LIST, 
                ListUtil.toList(new int[] { ContextEnum.PCSC.ordinal() }), 
                Support.ALL_METHODS_LIST,
                Support.ALL_STEPS_LIST);
    }

    @Override
    public Object evaluate(int system, int version, int context, int method,
            int step, int code, String message) throws NativeException {
        if (code == 0) { // in case of success do nothing else
            return null;
        }

        // checks special to windows
        if (method == PCSCMethodEnum.SCARD_RELEASE_CONTEXT.ordinal()) {
            // Each Windows checker takes (code, method), the reverse of the superclass checkers;
            // both are int, so swapped arguments still compile but look up the wrong name and
            // code.
            checkReleaseContext(code, method);
        } else if (method == PCSCMethodEnum.SCARD_GET_ATTRIB.ordinal()) {
            checkGetAttrib(code, method);
        } else if (method == PCSCMethodEnum.SCARD_SET_ATTRIB.ordinal()) {
            checkSetAttrib(code, method);
        } else if (method == PCSCMethodEnum.SCARD_CONTROL.ordinal()) {
            checkControl(code, method);
        } else if (method == PCSCMethodEnum.SCARD_END_TRANSACTION.ordinal()) {
            checkEndTransaction(code, method);
        } else if (method == PCSCMethodEnum.SCARD_TRANSMIT.ordinal()) {
            checkTransmit(code, method);
        }

        // Reached when no Windows code matched; the superclass then throws for any nonzero code of
        // these methods, so code 0x00000005 on SCARD_TRANSMIT ends as "transmit operation failed,
        // unknown error".
        return super.evaluate(system, version, context, method, step, code,
                message);
    }

    private static void checkReleaseContext(int code, int method) throws PCSCException {
        final String functionName = determineMethodName(method);
        final String msg = "releasing context failed";

        switch (code) {
            case 0x00000006: // invalid handle
                throw new PCSCException(functionName, msg, (long) 0x80100003, code);
        }
    }

    private static void checkGetAttrib(int code, int method)
            throws PCSCException {
        final String functionName = determineMethodName(method);

        switch (code) {
            case 0x0000000E:
                throw new PCSCException(functionName, "requested attribute cannot be retrieved",
                        (long) 0x80100001, code);
        }
    }

    private static void checkSetAttrib(int code, int method)
            throws PCSCException {
        final String functionName = determineMethodName(method);

        switch (code) {
            case 0x00000032: // not supported
                throw new PCSCException(functionName, "setting this attribute not supported",
                        (long) 0x80100016, code);
        }
    }

    /**
     * Four native codes fall through to one exception, all paired with 0x80100016.
     */
    private static void checkControl(int code, int method)
            throws PCSCException {
        final String functionName = determineMethodName(method);

        switch (code) {
            case 0x00000001: // incorrect function
            case 0x0000001F: // general failure
            case 0x00000032: // not supported
            case 0x00000057: // invalid parameter
                throw new PCSCException(functionName, "control code not supported for this reader",
                        (long) 0x80100016, code);
        }
    }

    /**
     * The two codes get different messages and different paired values; other codes fall back to
     * the superclass list.
     */
    private static void checkEndTransaction(int code, int method)
            throws PCSCException {
        final String functionName = determineMethodName(method);

        switch (code) {
            case 0x00000006: // invalid handle
                throw new PCSCException(functionName, "invalid handle", (long) 0x80100003, code);
            case 0x00000032: // not supported
                throw new PCSCException(functionName, "not supported for this reader",
                        (long) 0x80100011, code);
        }
    }

    private static void checkTransmit(int code, int method)
            throws PCSCException {
        final String functionName = determineMethodName(method);

        switch (code) {
            case 0X0000007A: // insufficient buffer
                throw new PCSCException(functionName, "insufficient buffer size", (long) 0X80100008,
                        code);
        }
    }

}
