package de.dalrefen.gov2.jca_provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ReloadListener</code> with default listener.
 * 
 *
 */
public interface ExtReloadListener extends ReloadListener {

    /** default listener. */
    public static final ExtReloadListener DEFAULT = new ExtReloadListener() {

        // The DEFAULT listener only logs at info level and does nothing else.
        @Override
        public void keyStoreCleanedUp() {
            // Logs through LogWrapper, which keeps the log out of the interface's implicitly
            // public constants.
            LogWrapper.LOG.info("keystore clean up");
        }

        @Override
        public void reloadStarted() {
            // Reload events only produce a log entry here.
            LogWrapper.LOG.info("mcard reload started");
        }

        @Override
        public void reloadFinished() {
            // Nothing else is done when the reload finishes.
            LogWrapper.LOG.info("mcard reload finished");
        }
    };
    
    /**
     * calls when reload of McardKeyStore started.
     */
    void reloadStarted();

    /**
     * calls when reload of McardKeyStore finished.
     */
    void reloadFinished();

    /**
     * Helper class for an own log().
     * 
     */
    static final class LogWrapper {
        /**
         * private constructor for helper class.
         */
        private LogWrapper() {
            // nothing to do
        }

        /** log used by the DEFAULT listener. */
        static final Log LOG = LogFactory.getLog(ExtReloadListener.class);
    }

}
