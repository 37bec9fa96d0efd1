/*
 * Groups static PDF helpers; the private constructor prevents instances.
 */
package de.dalrefen.pdftoolbox.utils;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PDF helper functions.
 */
public final class PDFUtils {

    private static final Log LOG = LogFactory.getLog(PDFUtils.class);

    private PDFUtils() {
    }

    /**
     * Closes quietly; null is ignored, an error is logged.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Only an IOException is caught and logged as a warning; runtime exceptions from
                // close still propagate to the caller.
                LOG.warn("closing failed", e);
            }
        }
    }
}
