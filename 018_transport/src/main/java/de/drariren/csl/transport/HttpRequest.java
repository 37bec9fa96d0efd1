package de.drariren.csl.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Body of a request.
 */
public interface HttpRequest
{
  String getContentType();

  String getContentEncoding();

  /**
   * @return the length in bytes, -1 if unknown
   */
  long getContentLength();

  void writeTo(OutputStream outstream) throws IOException;
}
