package de.dalrefen.jni;

import de.dalrefen.common.system.SystemUtil;

/**
 * Base class of the classes calling native methods of the jsb library.
 */
public abstract class JavaSystemBridge
{
  // /////////////////////////////////////////////////////////////////////////
  // public constants.
  // /////////////////////////////////////////////////////////////////////////

  /** string for header. */
  public static final String HEADER_LINE =
    "\n==========================================================================";

  /** Determines library name for jni native methodes. */
  public static final String NATIVE_LIBRARY_NAME = "jsb";

  /** Determines that size is unknown. */
  public static final long UNKNOWN_SIZE = -1;

  /** Determines that size is unlimited. */
  public static final long UNLIMITED = -2;

  // /////////////////////////////////////////////////////////////////////////
  // static initialisation.
  // /////////////////////////////////////////////////////////////////////////

  /** 
   * Internal.
   * Indidcates that loadLibrary allready called or not.
   */
  private static boolean loadLibraryCalled = false;

  // /////////////////////////////////////////////////////////////////////////
  // implementation of jni library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Loads the native library jsb and initialises it. Further calls do nothing.
   *
   * @see
   *   java.lang.SecurityException
   * @see
   *   java.lang.UnsatisfiedLinkError
   */
  public static synchronized void loadLibrary()
    throws SecurityException, UnsatisfiedLinkError {

    // The check runs inside a synchronized static method, so concurrent first calls load the
    // library only once.
    if (JavaSystemBridge.loadLibraryCalled) {
      return;
    }

    // If this throws, the flag stays false and the next call tries again.
    SystemUtil.loadLibrary(JavaSystemBridge.NATIVE_LIBRARY_NAME);
    // The flag is set before init(). If init() throws, later calls still return early, and init()
    // is not retried.
    JavaSystemBridge.loadLibraryCalled = true;

    JavaSystemBridge.init();

    return;
  }

  // /////////////////////////////////////////////////////////////////////////
  // public implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  public static void toString(StringBuffer dest) {
  }

  // /////////////////////////////////////////////////////////////////////////
  // implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * internal.
   * Initialises the native library.
   */
  private static native void init();

  /**
   * internal.
   * To avoid construction of this class from outside.
   */
  protected JavaSystemBridge() {
  }

}
