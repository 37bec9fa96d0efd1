/*
 * Reports this provider's version, which each instance reads at construction from the component
 * info entry "mcard.version" and splits into release, major, minor and build through Util.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.version.Versioned;
import de.drariren.CompInfo.ComponentInfo;

import java.text.DecimalFormat;

/**
 * Provides the version number of the OCF JCA provider.
 */
public class OCFVersion implements Versioned {

    public static final String COMPONENTINFO_RESOURCE_MCARD_VERSION = "mcard.version";

    public final double version = Util.getComponentInfoVersion(COMPONENTINFO_RESOURCE_MCARD_VERSION);
    private final String componentVersion = new ComponentInfo(COMPONENTINFO_RESOURCE_MCARD_VERSION).getComponentVersion();

    public String getVersionString() {
        final DecimalFormat df = new DecimalFormat("##0");
        // Example: release 2, major 3 and minor 1 give "2.3.1"; the "##0" pattern prints each part
        // as a whole number without grouping, and the build number is left out.
        return df.format(getRelease()) + "." + df.format(getMajor()) + "." + df.format(getMinor());
    }

    /**
     * Returns the string from ComponentInfo as it is, unlike getVersionAsString, which formats the
     * numeric version.
     */
    public String getComponentVersion() {
        return componentVersion;
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public String getVersionAsString() {
        return Util.getVersionString(version);
    }

    @Override
    public int getRelease() {
        return Util.getRelease(version);
    }

    @Override
    public int getMajor() {
        return Util.getMajor(version);
    }

    @Override
    public int getMinor() {
        return Util.getMinor(version);
    }

    @Override
    public int getBuild() {
        return Util.getBuild(version);
    }

}
