package de.dalrefen.jni;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads named file information attributes through native code. Unlike CInfo, JavaInfo and OSInfo,
 * this class loads the native library itself when it is initialised.
 */
public final class FileInfo
  extends JavaSystemBridge
{
  // /////////////////////////////////////////////////////////////////////////
  // public constants.
  // /////////////////////////////////////////////////////////////////////////

  public static final String FILE_INFO_COMMENTS = "Comments";
  /**
   * These strings are values for the infoName argument of getFileInfo and are passed to native
   * code as written.
   */
  public static final String FILE_INFO_COMPANY_NAME = "CompanyName";
  public static final String FILE_INFO_FILE_DESCRIPTION = "FileDescription";
  public static final String FILE_INFO_FILE_VERSION = "FileVersion";
  public static final String FILE_INFO_INTERNAL_NAME = "InternalName";
  public static final String FILE_INFO_LEGAL_COPYRIGHT = "LegalCopyright";
  public static final String FILE_INFO_LEGAL_TRADEMARKS = "LegalTrademarks";
  public static final String FILE_INFO_ORIGINAL_FILENAME = "OriginalFilename";
  public static final String FILE_INFO_PRIVATE_BUILD = "PrivateBuild";
  public static final String FILE_INFO_PRODUCT_NAME = "ProductName";
  public static final String FILE_INFO_PRODUCT_VERSION = "ProductVersion";
  public static final String FILE_INFO_SPECIAL_BUILD = "SpecialBuild";
  public static final String FILE_INFO_TYPE = "FileType";

  // /////////////////////////////////////////////////////////////////////////
  // static initialisation.
  // /////////////////////////////////////////////////////////////////////////

  static {
    // Runs once, when the class is initialised. loadLibrary returns early once an earlier call has
    // loaded the library, so other classes also calling it do no harm.
    JavaSystemBridge.loadLibrary();
  }

  // /////////////////////////////////////////////////////////////////////////
  // implementation of jni library methods.
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Retrives a file information by a given info name.
   *
   * @param filePath
   *   path to file for one want to retrive file information data.
   * @param infoName
   *   information attribute name.
   * @return
   *   requested file information data.
   */
  public static native String getFileInfo(String filePath, String infoName)
    throws IllegalArgumentException, UnsupportedOperationException, 
           FileNotFoundException, IOException;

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
   * To avoid construction of this class from outside.
   */
  private FileInfo() {
  }

}
