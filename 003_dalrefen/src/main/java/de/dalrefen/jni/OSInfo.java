package de.dalrefen.jni;

/**
 * No static block loads the library here, so JavaSystemBridge.loadLibrary() must have run before
 * these native calls.
 */
public final class OSInfo
  extends JavaSystemBridge
{
  // /////////////////////////////////////////////////////////////////////////
  // implementation of jni library methods.
  // /////////////////////////////////////////////////////////////////////////

  public static native String getVersion();

  public static native String getDetails();

  // /////////////////////////////////////////////////////////////////////////
  // public implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  public static void toString(StringBuffer dest) {
    dest.append("\n");
    dest.append(  "==========================================================================");
    dest.append(  "\nOS informations:");
    // A null returned by native code is appended as the text "null" by string concatenation.
    dest.append(  "\n  Version: " + OSInfo.getVersion());
    dest.append(  "\n  Details: " + OSInfo.getDetails());
  }

  // /////////////////////////////////////////////////////////////////////////
  // implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * internal.
   * To avoid construction of this class from outside.
   */
  private OSInfo() {
  }

}
