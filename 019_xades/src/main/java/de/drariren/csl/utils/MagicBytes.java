package de.drariren.csl.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The first bytes by which a document format is recognised.
 */
public enum MagicBytes
{
  MAGIC_BYTES_ZIP(new byte[] { 0x50, 0x4B, 0x03, 0x04 }), MAGIC_BYTES_XML("<?xml".getBytes(StandardCharsets.US_ASCII));

  private final byte[] bytes;

  MagicBytes(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /**
   * @return whether the data starts with these bytes (a UTF-8 byte order mark is skipped)
   */
  public boolean matches(byte[] start)
  {
    int off = start.length >= 3 && (start[0] & 0xff) == 0xEF && (start[1] & 0xff) == 0xBB && (start[2] & 0xff) == 0xBF ? 3 : 0;
    return start.length - off >= bytes.length && Arrays.equals(bytes, 0, bytes.length, start, off, off + bytes.length);
  }
}
