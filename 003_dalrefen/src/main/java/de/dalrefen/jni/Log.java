package de.dalrefen.jni;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Bridge to logging-libraries.
 */
public final class Log
  extends JavaSystemBridge
{
	// /////////////////////////////////////////////////////////////////////////  
  // public constants.
	// /////////////////////////////////////////////////////////////////////////
	
	/** Classname for the apache commons logging. */
	public static final String CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER = 
    "org.apache.commons.logging.Log";
	
	/** Classname for the apache log4j. */
	public static final String CLASSNAME_APACHE_LOG4j_LOGGER =
	  "org.apache.log4j.Logger";
	
	/** Classname for the standard java logging. */
	public static final String CLASSNAME_JAVA_LOGGING_LOGGER = 
	  "java.util.logging.Logger";
	
	// /////////////////////////////////////////////////////////////////////////  
  // implementation of library methods.
	// /////////////////////////////////////////////////////////////////////////
	
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
	public static void commonsLogging(  
	    Object logHolder, Class<?> logHolderClass, String logFieldName,     
      String logMethod, String logMessage, Throwable exception) 
	  throws Throwable {	  
	  // Passes the holder object, its class and the name of the field holding the logger, with the
	  // Commons Logging interface name as the logger type. The type is passed by name, so this
	  // class has no compile-time dependency on that library. Because both the name and logMethod
	  // are Strings, the call binds to the loggerClassName overload that takes a method name.
	  Log.nativeLog(logHolder, logHolderClass, logFieldName, 
	      CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER, logMethod, logMessage, exception);
	}
	
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void commonsLogging(  
      Object logHolder, Field logField, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {    
    // Same as above, but the logger field is given as a reflected Field instead of a class and
    // field name.
    Log.nativeLog(
        logHolder, logField, CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER, 
        logMethod, logMessage, exception);
  }

  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void commonsLogging(  
      Object logHolder, String logHolderClassName, String logFieldName,     
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {    
    // The holder class is named by a String rather than a Class object.
    Log.nativeLog(logHolder, logHolderClassName, logFieldName, 
        CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER, logMethod, logMessage, exception);
  }

  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void commonsLogging(  
      Object logger, 
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {
    // For a logger object already in hand. No holder or field arguments are passed.
    Log.nativeLog(
        logger, CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER, logMethod, logMessage, exception);
  }
  
	 /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void commonsLoggingStatic(  
      Class<?> logHolderClass, String logFieldName, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {
    // The static variants take no holder instance. The field is identified by the holder class and
    // the field name.
    Log.nativeStaticLog(
        logHolderClass, logFieldName, 
        CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER, logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void commonsLoggingStatic(  
      Field logField, String logMethod, String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant with the field given as a Field and no holder instance.
    Log.nativeStaticLog(
        logField, CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER, 
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void commonsLoggingStatic(  
      String logHolderClassName, String logFieldName, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant with the holder class given only by name.
    Log.nativeStaticLog(
        logHolderClassName, logFieldName, CLASSNAME_APACHE_COMMONS_LOGGING_LOGGER,
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLogging(  
      Object logHolder, Class<?> logHolderClass, String logFieldName,     
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {    
    // Same argument shapes as commonsLogging, with java.util.logging.Logger as the logger type
    // name.
    Log.nativeLog(logHolder, logHolderClass, logFieldName, 
        CLASSNAME_JAVA_LOGGING_LOGGER, logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLogging(  
      Object logHolder, Field logField, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {    
    // Field variant for java.util.logging.
    Log.nativeLog(
        logHolder, logField, CLASSNAME_JAVA_LOGGING_LOGGER, 
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLogging(  
      Object logHolder, String logHolderClassName, String logFieldName,     
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {    
    // Holder class named by a String, for java.util.logging.
    Log.nativeLog(logHolder, logHolderClassName, logFieldName, 
        CLASSNAME_JAVA_LOGGING_LOGGER, logMethod, logMessage, exception);
  }

  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLogging(  
      Object logger, 
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {
    // Logger object passed directly, for java.util.logging.
    Log.nativeLog(
        logger, CLASSNAME_JAVA_LOGGING_LOGGER, logMethod, logMessage, exception);
  }
  
	 /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLoggingStatic(  
      Class<?> logHolderClass, String logFieldName, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant by holder class and field name, for java.util.logging.
    Log.nativeStaticLog(
        logHolderClass, logFieldName, 
        CLASSNAME_JAVA_LOGGING_LOGGER, logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLoggingStatic(  
      Field logField, String logMethod, String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant by Field, for java.util.logging.
    Log.nativeStaticLog(
        logField, CLASSNAME_JAVA_LOGGING_LOGGER, 
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void javaLoggingStatic(  
      String logHolderClassName, String logFieldName, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant by holder class name, for java.util.logging.
    Log.nativeStaticLog(
        logHolderClassName, logFieldName, CLASSNAME_JAVA_LOGGING_LOGGER,
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4j(  
      Object logHolder, Class<?> logHolderClass, String logFieldName,     
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {    
    // The log4j family passes the org.apache.log4j.Logger name as the logger type, with the same
    // argument shapes as the other families.
    Log.nativeLog(logHolder, logHolderClass, logFieldName, 
        CLASSNAME_APACHE_LOG4j_LOGGER, logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4j(  
      Object logHolder, Field logField, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {    
    // Field variant for log4j.
    Log.nativeLog(
        logHolder, logField, CLASSNAME_APACHE_LOG4j_LOGGER, 
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4j(  
      Object logHolder, String logHolderClassName, String logFieldName,     
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {    
    // Holder class named by a String, for log4j.
    Log.nativeLog(logHolder, logHolderClassName, logFieldName, 
        CLASSNAME_APACHE_LOG4j_LOGGER, logMethod, logMessage, exception);
  }

  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4j(  
      Object logger, 
      String logMethod, String logMessage, Throwable exception) 
    throws Throwable {
    // Logger object passed directly, for log4j.
    Log.nativeLog(
        logger, CLASSNAME_APACHE_LOG4j_LOGGER, logMethod, logMessage, exception);
  }
  
   /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4jStatic(  
      Class<?> logHolderClass, String logFieldName, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant by holder class and field name, for log4j.
    Log.nativeStaticLog(
        logHolderClass, logFieldName, 
        CLASSNAME_APACHE_LOG4j_LOGGER, logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4jStatic(  
      Field logField, String logMethod, String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant by Field, for log4j.
    Log.nativeStaticLog(
        logField, CLASSNAME_APACHE_LOG4j_LOGGER, 
        logMethod, logMessage, exception);
  }
  
  /**
   * Log.
   *
   * @param logMessage
   *   logMessage.
   * @param exception
   *   error.
   * @throws Throwable
   *   error.
   */
  public static void log4jStatic(  
      String logHolderClassName, String logFieldName, String logMethod, 
      String logMessage, Throwable exception) 
    throws Throwable {
    // Static variant by holder class name, for log4j.
    Log.nativeStaticLog(
        logHolderClassName, logFieldName, CLASSNAME_APACHE_LOG4j_LOGGER,
        logMethod, logMessage, exception);
  }
  
  
	// /////////////////////////////////////////////////////////////////////////  
  // implementation of library native methods.
	// /////////////////////////////////////////////////////////////////////////
      
	/**
	 * Invokes the given log method of the given logger.
	 *
   * @param logger
   *   to log.
	 * @param loggerClass
	 *   logger class.
	 * @param logMethod
	 *   method name to log.
	 * @param logMessage
	 *   message to log.
	 * @param exception
	 *   error to log.
   * @throws Throwable
   *   error happened.
	 */
	public static native void nativeLog(
			Object logger, 
		  Class<?> loggerClass, String logMethod, String logMessage, Throwable exception)	
		throws Throwable;
	
  /**
   * The native overloads differ in two ways: how the logger type is given (a Class, a class name
   * String, or not at all) and how the log method is given (a name String or a Method). This is
   * the only Class-typed variant that takes a Method.
   */
  public static native void nativeLog(
      Object logHolder, Class<?> logHolderClass, String logFieldName,     
      Class<?> loggerClass, Method logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  /**
   * In the Class-typed variants, the logger type must already be a loaded Class.
   */
  public static native void nativeLog(
      Object logHolder, Class<?> logHolderClass, String logFieldName,     
      Class<?> loggerClass, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  public static native void nativeLog(
      Object logHolder, Field logField, 
      Class<?> loggerClass, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
      
  public static native void nativeLog(
      Object logHolder, String logHolderClassName, String logFieldName, 
      Class<?> loggerClass, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  /**
   * Static Class-typed variants take no holder instance.
   */
  public static native void nativeStaticLog(
      Class<?> logHolderClass, String logFieldName, 
      Class<?> loggerClass, String logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  public static native void nativeStaticLog(
      Field logField, 
      Class<?> loggerClass, String logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  public static native void nativeStaticLog(
      String logHolderClassName, String logFieldName, 
      Class<?> loggerClass, String logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  /**
   * These String-typed variants are the only overloads reached by the public wrappers above. A
   * null literal in the logger-type position is ambiguous between the Class and String overloads
   * and does not compile without a cast.
   */
  public static native void nativeLog(
      Object logger, 
      String loggerClassName, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  public static native void nativeLog(
      Object logHolder, Class<?> logHolderClass, String logFieldName,     
      String loggerClassName, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  public static native void nativeLog(
      Object logHolder, Field logField, 
      String loggerClassName, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
      
  public static native void nativeLog(
      Object logHolder, String logHolderClassName, String logFieldName, 
      String loggerClassName, String logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  /**
   * Static String-typed variants take no holder instance.
   */
  public static native void nativeStaticLog(
      Class<?> logHolderClass, String logFieldName, 
      String loggerClassName, String logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  public static native void nativeStaticLog(
      Field logField, 
      String loggerClassName, String logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  public static native void nativeStaticLog(
      String logHolderClassName, String logFieldName, 
      String loggerClassName, String logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  /**
   * In the Method-typed variants the log method is passed as a Method, and no logger type is
   * passed. The exception is the overload that follows.
   */
  public static native void nativeLog(
      Object logger, 
      Method logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  /**
   * The only Method variant that also takes a logger class name.
   */
  public static native void nativeLog(
      Object logHolder, Class<?> logHolderClass, String logFieldName,     
      String loggerClassName, Method logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  public static native void nativeLog(
      Object logHolder, Field logField, 
      Method logMethod, String logMessage, Throwable exception) 
    throws Throwable;
      
  public static native void nativeLog(
      Object logHolder, String logHolderClassName, String logFieldName, 
      Method logMethod, String logMessage, Throwable exception) 
    throws Throwable;
  
  /**
   * Static Method-typed variants take no holder instance.
   */
  public static native void nativeStaticLog(
      Class<?> logHolderClass, String logFieldName, 
      Method logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  public static native void nativeStaticLog(
      Field logField, 
      Method logMethod, String logMessage, Throwable exception)
    throws Throwable;
  
  public static native void nativeStaticLog(
      String logHolderClassName, String logFieldName, 
      Method logMethod, String logMessage, Throwable exception)
    throws Throwable;

  
  // /////////////////////////////////////////////////////////////////////////
  // implementation of library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * internal.
   * To avoid construction of this class from outside.
   */
  private Log() {
  }
  
}
