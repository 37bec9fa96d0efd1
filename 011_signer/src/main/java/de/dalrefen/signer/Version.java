/*
 * Exposes the program's version as compile-time constants, both as one full string and split into
 * its separate parts.
 */
package de.dalrefen.signer;

public interface Version {

    /**
     * Equals major.minor.incremental-qualifier built from the parts below, without the build
     * number, so these values must be changed together.
     */
    public final static String VERSION
            = "10.10.0-SNAPSHOT";

    public final static String MAJOR_VERSION = "10";

    public final static String MINORVERSION_VERSION = "10";

    public final static String INCREMENTALVERSION_VERSION =
            "0";

    public final static String QUALIFIER_VERSION =
            "SNAPSHOT";

    public final static String BUILDNUMBER_VERSION =
            "0";
}
