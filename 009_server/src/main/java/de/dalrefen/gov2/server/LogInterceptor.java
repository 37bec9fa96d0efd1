/*
 * Times and debug-logs each intercepted call: on entry it records the start time and a label from
 * the target object's string form and the method name, runs the call, and on exit logs the elapsed
 * time in milliseconds, seconds or minutes.
 */
package de.dalrefen.gov2.server;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Dieser Interceptor fuehrt ein Logging in Debug-Modus durch, wenn eine Methode
 * betreten oder wieder verlassen wird.
 * </p>
 * 
 */
public class LogInterceptor {

    private static final Log LOG = LogFactory.getLog(LogInterceptor.class);

    @AroundInvoke
    public Object logMethodEntry(final InvocationContext inpInvocationContext)
            throws Exception {

        // Stay null and 0 unless debug logging is enabled on entry; only the debug branches read
        // them.
        String tmpMethodName = null;
        long begin = 0;

        if (LOG.isDebugEnabled()) {
            begin = System.currentTimeMillis();

            tmpMethodName = inpInvocationContext.getTarget() + "."
                    + inpInvocationContext.getMethod().getName();

            LOG.debug("logMethodEntry() entering method '" + tmpMethodName
                    + "'");
        }

        // The finally block logs exit and duration even when the intercepted method throws, while
        // the exception still reaches the caller.
        try {
            return inpInvocationContext.proceed();
        } finally {
            if (LOG.isDebugEnabled()) {
                final long tmpQueryEndTime = System.currentTimeMillis();
                float tmpDuration = tmpQueryEndTime - begin;

                String tmpUnit = " milliseconds";
                // Example: 1500 ms becomes 1.5 seconds; 90000 ms becomes 90 seconds, which exceeds
                // 59 and becomes 1.5 minutes.
                if (tmpDuration > 999) {
                    tmpDuration = tmpDuration / 1000;
                    tmpUnit = " seconds";
                    if (tmpDuration > 59) {
                        tmpDuration = tmpDuration / 60;
                        tmpUnit = " minutes";
                    }
                }
                LOG.debug("logMethodEntry() executed method "
                        + tmpMethodName + " executed in " + tmpDuration
                        + tmpUnit);
            }
        }
    }
}
