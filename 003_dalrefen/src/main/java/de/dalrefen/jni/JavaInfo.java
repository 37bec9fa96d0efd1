/*
 * Reports, through native getSize overloads in the jsb library, one long value for each Java
 * primitive, wrapper, String, BigInteger or plain Object, and formats a sample of each into a text
 * block. The compiler chooses an overload from the argument's static type, so the casts and
 * valueOf calls in toString decide which native function runs. As with every JNI method, the
 * library must be loaded before the first call, or an UnsatisfiedLinkError is thrown.
 */
package de.dalrefen.jni;

import java.math.BigInteger;

public final class JavaInfo
  extends JavaSystemBridge
{
  // /////////////////////////////////////////////////////////////////////////
  // public constants.
  // /////////////////////////////////////////////////////////////////////////

  /** Determines that size is unknown. */
  public static final long UNKNOWN_SIZE = -1;

  // /////////////////////////////////////////////////////////////////////////
  // implementation of jni library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Returns the size of an object in bytes.
   *
   * @param value
   *   object.
   * @return
   *   bytes.
   */
  public static native long getSize(Object value);

  /**
   * getSize(null) does not compile, because a null literal fits several reference overloads and
   * none of them is most specific. A typed null variable selects the overload of its declared
   * type.
   */
  public static native long getSize(BigInteger value);

  /**
   * A boolean literal picks this primitive overload, because boxing to Boolean is considered only
   * when no primitive match exists.
   */
  public static native long getSize(boolean value);

  public static native long getSize(Boolean value);

  public static native long getSize(char value);

  public static native long getSize(Character value);

  public static native long getSize(double value);

  public static native long getSize(Double value);

  public static native long getSize(float value);

  public static native long getSize(Float value);

  public static native long getSize(int value);

  public static native long getSize(Integer value);

  public static native long getSize(long value);

  public static native long getSize(Long value);

  public static native long getSize(short value);

  public static native long getSize(Short value);

  /**
   * A String argument picks this overload over getSize(Object), because String is the more
   * specific type.
   */
  public static native long getSize(String value);

  // /////////////////////////////////////////////////////////////////////////
  // public implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  public static void toString(StringBuffer dest) {
    // Appends only, so existing buffer content is kept. A null dest throws NullPointerException
    // before any native call.
    dest.append("\n");
    dest.append(  "==========================================================================");
    dest.append(  "\nJava informations:");
    dest.append(  "\n  boolean:    " + JavaInfo.getSize(true));
    dest.append(  "\n  char:       " + JavaInfo.getSize('a'));
    // The cast is required: a bare 1 is an int and would select getSize(int) instead of
    // getSize(short).
    dest.append(  "\n  short:      " + JavaInfo.getSize((short) 1));
    dest.append(  "\n  int:        " + JavaInfo.getSize((int) 1));
    dest.append(  "\n  long:       " + JavaInfo.getSize((long) 1));
    dest.append(  "\n  float:      " + JavaInfo.getSize((float) 1.0f));
    dest.append(  "\n  double:     " + JavaInfo.getSize((double) 1.0d));
    dest.append(  "\n  Boolean:    " + JavaInfo.getSize(Boolean.valueOf(true)));
    dest.append(  "\n  Character:  " + JavaInfo.getSize(Character.valueOf('a')));
    dest.append(  "\n  Short:      " + JavaInfo.getSize(Short.valueOf((short) 1)));
    dest.append(  "\n  Integer:    " + JavaInfo.getSize(Integer.valueOf(1)));
    // Long.valueOf(1) widens the int literal to long and returns a Long, which selects the Long
    // overload rather than the Integer one.
    dest.append(  "\n  Long:       " + JavaInfo.getSize(Long.valueOf(1)));
    dest.append(  "\n  Float:      " + JavaInfo.getSize(Float.valueOf(1.0f)));
    dest.append(  "\n  Double:     " + JavaInfo.getSize(Double.valueOf(1.0d)));
    dest.append(  "\n  String:     " + JavaInfo.getSize("hello world"));
    dest.append(  "\n  BigInteger: " + JavaInfo.getSize(BigInteger.valueOf((long) 300000)));
    // A fresh Object reaches getSize(Object), the fallback for any reference type that has no
    // overload of its own.
    dest.append(  "\n  Object:     " + JavaInfo.getSize(new Object()));
  }

  // /////////////////////////////////////////////////////////////////////////
  // implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * internal.
   * To avoid construction of this class from outside.
   */
  private JavaInfo() {
  }

}
