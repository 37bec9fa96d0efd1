package de.dalrefen.java;

/**
 * Thrown when an combination of system and version is not supported.
 */
public class JUnoNotFoundException extends RuntimeException
{
    /**
     * Suffix of the message for an unsupported system.
     */
    public static final String NOT_SUPPORTED_MESSAGE = "not supported";

    private static final long serialVersionUID = 1L;

    private final int system;
    private final String systemName;
    private final int version;
    private final String versionName;

    /**
     * Creates an exception for an unknown combination of system and java version.
     * @param system current system, native id
     * @param systemName name of current system
     * @param version current java version, native id
     * @param versionName name of current java version
     * @throws IllegalArgumentException values of system or version are not allowed
     */
    public JUnoNotFoundException( int system, String systemName, int version, String versionName ) throws IllegalArgumentException
    {
        // super must come first, so the message is built before the arguments are checked. For
        // "1.4" and "Linux" it reads "1.4 not supported(system: Linux)".
        super( versionName + " not supported" + "(system: " + systemName + ")" );
        // System is checked before version, so when both are invalid the system error is thrown.
        checkConstructorArgs( "system", system, systemName );
        checkConstructorArgs( "version", version, versionName );

        this.system = system;
        this.systemName = systemName;
        this.version = version;
        this.versionName = versionName;
    }

    /**
     * Creates an exception for an unknown system.
     * @param system current system, native id
     * @param systemName name of current system
     * @throws IllegalArgumentException values of system are not allowed
     */
    public JUnoNotFoundException( int system, String systemName ) throws IllegalArgumentException
    {
        super( systemName + " " + NOT_SUPPORTED_MESSAGE );
        checkConstructorArgs( "system", system, systemName );

        this.system = system;
        this.systemName = systemName;
        // -1 and "" mark a missing version. checkConstructorArgs would reject both, so they cannot
        // be mistaken for a real version.
        this.version = -1;
        this.versionName = "";
    }

    /**
     * @return current system, native id
     */
    public final int getSystem()
    {
        return this.system;
    }

    /**
     * @return name of current system
     */
    public final String getSystemName()
    {
        return this.systemName;
    }

    /**
     * @return current java version, native id
     */
    public final int getVersion()
    {
        return this.version;
    }

    /**
     * @return name of current java version
     */
    public final String getVersionName()
    {
        return this.versionName;
    }

    /**
     * Logic check for parameters of the constructor.
     * @param checkedInformation description of checked information
     * @param value the value to check
     * @param name a name of value maybe relevant
     * @throws IllegalArgumentException an checked argument is not permitted
     */
    public static void checkConstructorArgs( String checkedInformation, int value, String name )
    {
        // Zero is accepted; only negative ids are rejected.
        if ( value < 0 )
        {
            throw new IllegalArgumentException( checkedInformation + " expected as value greater equals zero, but was: " + value );
        }
        // The null check has to come before length(), which would otherwise throw
        // NullPointerException.
        if ( null == name )
        {
            throw new IllegalArgumentException( "name of " + checkedInformation + " not permitted as null" );
        }
        if ( 0 == name.length() )
        {
            throw new IllegalArgumentException( "name of " + checkedInformation + " not permitted as empty String" );
        }
    }

}
