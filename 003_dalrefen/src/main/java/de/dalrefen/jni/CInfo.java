/*
 * Exposes, through static native getters bound in the jsb library, one long value per C type, and
 * formats them all into one text block. Like any JNI method, each getter throws
 * UnsatisfiedLinkError if the library has not been loaded first, for example through
 * JavaSystemBridge.loadLibrary. toString calls the getters in a fixed order and only appends to
 * the buffer, so several such blocks can be chained into one buffer.
 */
package de.dalrefen.jni;

public final class CInfo
  extends JavaSystemBridge
{

  // /////////////////////////////////////////////////////////////////////////
  // implementation of jni library methods.
  // /////////////////////////////////////////////////////////////////////////

  public static native long getSizeChar();

  public static native long getSizeDouble();

  public static native long getSizeDWord();

  public static native long getSizeFloat();

  public static native long getSizeInt16_t();

  public static native long getSizeInt32_t();

  public static native long getSizeInt64_t();

  public static native long getSizeInt8_t();

  public static native long getSizeInt();

  public static native long getSizeLongDouble();

  public static native long getSizeLong();

  public static native long getSizeShort();

  public static native long getSizeUint16_t();

  public static native long getSizeUint32_t();

  public static native long getSizeUint64_t();

  public static native long getSizeUint8_t();

  public static native long getSizeUnsignedChar();

  public static native long getSizeUnsignedInt();

  public static native long getSizeUnsignedLong();

  public static native long getSizeUnsignedShort();

  // /////////////////////////////////////////////////////////////////////////
  // public implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  public static void toString(StringBuffer dest) {
    // Appends to dest without clearing it, and each entry starts with a newline so the block
    // follows any earlier text. A null dest throws NullPointerException here, before any native
    // call. This static method hides JavaSystemBridge.toString rather than overriding it, so the
    // method that runs depends on the class named in the call.
    dest.append("\n");
    // The separator has the same text as JavaSystemBridge.HEADER_LINE, but its newline is appended
    // separately just before it.
    dest.append(  "==========================================================================");
    dest.append(  "\nC informations:");
    dest.append(  "\n  DWORD:          " + CInfo.getSizeDWord());
    dest.append(  "\n  char:           " + CInfo.getSizeChar());
    dest.append(  "\n  short:          " + CInfo.getSizeShort());
    // Labels are padded to one width so the values line up. If getSizeInt returned 4, this appends
    // "\n  int:            4".
    dest.append(  "\n  int:            " + CInfo.getSizeInt());
    dest.append(  "\n  long:           " + CInfo.getSizeLong());
    dest.append(  "\n  float:          " + CInfo.getSizeFloat());
    dest.append(  "\n  double:         " + CInfo.getSizeDouble());
    dest.append(  "\n  long double:    " + CInfo.getSizeLongDouble());
    dest.append(  "\n  unsigned char:  " + CInfo.getSizeUnsignedChar());
    dest.append(  "\n  unsigned short: " + CInfo.getSizeUnsignedShort());
    dest.append(  "\n  unsigned int:   " + CInfo.getSizeUnsignedInt());
    dest.append(  "\n  unsigned long:  " + CInfo.getSizeUnsignedLong());
    // The fixed-width types come after the plain C types, and each long value is appended in
    // decimal by string concatenation.
    dest.append(  "\n  int8:           " + CInfo.getSizeInt8_t());
    dest.append(  "\n  int16:          " + CInfo.getSizeInt16_t());
    dest.append(  "\n  int32:          " + CInfo.getSizeInt32_t());
    dest.append(  "\n  int64:          " + CInfo.getSizeInt64_t());
    dest.append(  "\n  unsigned int8:  " + CInfo.getSizeUint8_t());
    dest.append(  "\n  unsigned int16: " + CInfo.getSizeUint16_t());
    dest.append(  "\n  unsigned int32: " + CInfo.getSizeUint32_t());
    dest.append(  "\n  unsigned int64: " + CInfo.getSizeUint64_t());
  }

  // /////////////////////////////////////////////////////////////////////////
  // implementation of java library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * internal.
   * To avoid construction of this class from outside.
   */
  private CInfo() {
  }

}
