/*
 * Maps S/MIME file extensions to constants. fromExtension matches case-insensitively, and a null
 * or unknown extension falls through to an IllegalArgumentException.
 */
package de.drariren.csl.smime;

public enum SMIMEFileExtension
{
  ENVELOPED_OR_SIGNED_DATA("p7m"),
  SIGNED_DATA("p7s"),
  CERTS_ONLY("p7c"),
  COMPRESSED_DATA("p7z");

  private String type;

  private SMIMEFileExtension(String type)
  {
    this.type = type;
  }

  public static SMIMEFileExtension fromExtension(String extension)
  {
    for (SMIMEFileExtension t : values())
    {
      if (t.type.equalsIgnoreCase(extension))
      {
        return t;
      }
    }
    throw new IllegalArgumentException("No enum constant found for extension '" + extension + "'!");
  }
}
