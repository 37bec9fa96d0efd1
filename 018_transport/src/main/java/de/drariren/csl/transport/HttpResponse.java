/*
 * The contract of a response: status, headers and body metadata, with the body readable through
 * getContent. Whoever holds the response closes it.
 */
package de.drariren.csl.transport;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Response of a request; the caller closes it.
 */
public interface HttpResponse extends Closeable
{
  InputStream getContent() throws IOException;

  String getContentType();

  String getContentEncoding();

  long getContentLength();

  int getStatus();

  String getStatusReason();

  List<HttpHeader> getHeader();

  void consumeContent() throws IOException;

  /**
   * A variant of consumeContent whose signature declares no IOException.
   */
  void consumeContentQuietly();
}
