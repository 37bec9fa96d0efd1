/*
 * Unchecked exception reporting that no implementation exists for a system, or for a version on a
 * system, keeping both the numeric ids and the names. Both constructors run every id/name pair
 * through checkConstructorArgs, so a live instance always holds a system id of zero or more and a
 * non-empty system name. The message is built before that check; for example versionName "v3" and
 * systemName "sysA" give "v3 not supported(system: sysA)".
 */
package de.dalrefen.java;

public class JUnoNotFoundException extends RuntimeException
{

    private static final long serialVersionUID = 1L;
    public static final String NOT_SUPPORTED_MESSAGE = "not supported";
    private final int system;
    private final String systemName;
    private final int version;
    private final String versionName;

    public JUnoNotFoundException(final int system, final String systemName,
            final int version, final String versionName)
            throws IllegalArgumentException
    {
        super(versionName + " " + JUnoNotFoundException.NOT_SUPPORTED_MESSAGE
                + "(system: " + systemName + ")");
        JUnoNotFoundException.checkConstructorArgs("system", system, systemName);
        JUnoNotFoundException.checkConstructorArgs("version", version,
                versionName);
        this.system = system;
        this.systemName = systemName;
        this.version = version;
        this.versionName = versionName;
    }

    /**
     * Records version -1 and version name "" when no version was given. checkConstructorArgs
     * rejects both, so the first constructor can never produce them.
     */
    public JUnoNotFoundException(final int system, final String systemName)
            throws IllegalArgumentException
    {
        super(systemName + " "
                + JUnoNotFoundException.NOT_SUPPORTED_MESSAGE);
        JUnoNotFoundException.checkConstructorArgs("system", system, systemName);
        this.system = system;
        this.systemName = systemName;
        this.version = -1;
        this.versionName = "";
    }

    public final int getSystem()
    {
        return this.system;
    }

    public final String getSystemName()
    {
        return this.systemName;
    }

    public final int getVersion()
    {
        return this.version;
    }

    public final String getVersionName()
    {
        return this.versionName;
    }

    /**
     * Checks run in a fixed order: a negative value first, then a null name, then an empty name.
     * Zero is accepted. The first failing check throws, and its message names checkedInformation.
     */
    public static void checkConstructorArgs(final String checkedInformation,
            final int value, final String name)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException(
                    checkedInformation
                            + " expected as value greater equals zero, but was: "
                            + value);
        }
        if (name == null)
        {
            throw new IllegalArgumentException("name of "
                    + checkedInformation + " not permitted as null");
        }
        if (name.length() == 0)
        {
            throw new IllegalArgumentException("name of "
                    + checkedInformation + " not permitted as empty String");
        }
    }

}
