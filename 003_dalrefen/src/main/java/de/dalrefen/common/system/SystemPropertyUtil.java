package de.dalrefen.common.system;

import java.util.Locale;

/**
 * common java system properties.
 * 
 */
public final class SystemPropertyUtil {

	/** key for {@value} */
	public static final String SYSTEM_PROPERTY_OS_NAME = "os.name";
	
	/** key for {@value} */
    public static final String SYSTEM_PROPERTY_JAVA_HOME = "java.home";
    
    /** key for {@value} */
    public static final String SYSTEM_PROPERTY_JAVA_VERSION = "java.version";

    /** key for {@value} */
    public static final String SYSTEM_PROPERTY_USER_HOME = "user.home";
    
    /** key for {@value} */
    public static final String SYSTEM_PROPERTY_JAVA_LIBRARY_PATH = "java.library.path";

    /** key for {@value} */
    public static final String SYSTEM_PROPERTY_JAVA_ARCHITECTURE = "sun.arch.data.model";
    
    /** value {@value} of the architecture property */
    public static final String SYSTEM_PROPERTY_JAVA_ARCHITECTURE_VALUE_32BIT = "32";
    
    /** value {@value} of the architecture property */
    public static final String SYSTEM_PROPERTY_JAVA_ARCHITECTURE_VALUE_64BIT = "64";
    
	/** key for {@value} */
    public static final String SYSTEM_PROPERTY_USER_LANGUAGE = "user.language";
    
    /** value of the user language property for English. */
    public static final String SYSTEM_PROPERTY_USER_LANGUAGE_VALUE_ENGLISH = Locale.ENGLISH.getLanguage();

    
    /**
     * private constructor for utility class.
     */
    private SystemPropertyUtil() {
    	// nothing to do
    }
    
    /**
     * @return the path to the home directory of the current user. An empty string if this property does not exist!
     */
    public static String getUserHome() {
        return System.getProperty(SYSTEM_PROPERTY_USER_HOME, "");
    }

    /**
     * @return getter for current user language.
     */
    public static String getUserLanguage() {
        return System.getProperty(SYSTEM_PROPERTY_USER_LANGUAGE, "");
    }
    
    /**
     * @return the path where java is installed. I.e. Java home.
     */
    public static String getJavaHome() {
        return System.getProperty(SYSTEM_PROPERTY_JAVA_HOME, "");
    }

    /**
     * @return the version of the java implementation.
     */
    public static String getJavaVersion() {
        return System.getProperty(SYSTEM_PROPERTY_JAVA_VERSION, "");
    }

    /**
     * @return the library path of the java implementation.
     */
    public static String getJavaLibraryPath() {
    	return System.getProperty(SYSTEM_PROPERTY_JAVA_LIBRARY_PATH, "");
    }
    
    /**
     * Determines the architecture of the java implementation.
     * @return Number value of the architecture. Possible return values are {@value #SYSTEM_PROPERTY_JAVA_ARCHITECTURE_VALUE_32BIT} or {@value #SYSTEM_PROPERTY_JAVA_ARCHITECTURE_VALUE_64BIT}
     */
    public static String getJavaArchitecture() {
    	return System.getProperty(SYSTEM_PROPERTY_JAVA_ARCHITECTURE, "");
    }
    
    /**
     * @return the name of the operation system. An empty string if this property does not exist!
     */
    public static String getOSName() {
    	return System.getProperty(SYSTEM_PROPERTY_OS_NAME, "");
    }
}
