/*
 * An immutable name/value pair used for request and response headers. toString renders it in
 * header-line form, e.g. "Accept: text/xml".
 */
package de.drariren.csl.transport;

/**
 * A header of a request or response.
 */
public class HttpHeader
{
  private final String name;

  private final String value;

  public HttpHeader(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return name + ": " + value;
  }
}
