package de.drariren.csl.jades.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Base64 helper: decodes standard and URL-safe Base64 alike.
 */
public class Base64Util
{

  private static final Pattern B64_URL = Pattern.compile("[A-Za-z0-9_-]*={0,2}");

  public byte[] decode(String value)
  {
    String v = value.trim();
    return v.indexOf('-') >= 0 || v.indexOf('_') >= 0 ? Base64.getUrlDecoder().decode(v) : Base64.getMimeDecoder().decode(v);
  }

  public byte[] decode(byte[] value)
  {
    return decode(new String(value, StandardCharsets.US_ASCII));
  }

  public String encodeUrlSafeWithoutPadding(byte[] value)
  {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  /**
   * @return whether the object is a string in the URL-safe Base64 alphabet
   */
  public boolean isB64UrlString(Object value)
  {
    return value instanceof String && B64_URL.matcher((String)value).matches();
  }
}
