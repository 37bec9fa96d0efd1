/*
 * Adapts an InputStream into an HTTP request body that reports no length, so the content is
 * streamed straight from the stream when the body is written.
 */
package de.drariren.csl.transport.entity;

import de.drariren.csl.transport.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request body read from a stream of unknown length.
 */
public class InputStreamRequest implements HttpRequest
{
  private final InputStream in;

  private final String contentType;

  private final String contentEncoding;

  public InputStreamRequest(InputStream in, String contentType, String contentEncoding)
  {
    this.in = in;
    this.contentType = contentType;
    this.contentEncoding = contentEncoding;
  }

  @Override
  public String getContentType()
  {
    return contentType;
  }

  @Override
  public String getContentEncoding()
  {
    return contentEncoding;
  }

  @Override
  public long getContentLength()
  {
    // -1 marks the content length as unknown.
    return -1;
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException
  {
    // Copies the stream to its end without closing either stream; because the input is consumed,
    // the body can be written only once.
    in.transferTo(outstream);
  }
}
