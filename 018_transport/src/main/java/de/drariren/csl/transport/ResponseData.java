/*
 * Holds a response that has been read completely after its stream is closed, as built by
 * sendPOSTRequest. The content is null when the response had no body stream.
 */
package de.drariren.csl.transport;

import java.util.List;

/**
 * A response read completely: status, headers and body.
 */
public class ResponseData
{
  private final int status;

  private final List<HttpHeader> header;

  /**
   * The stored array itself is returned, not a copy.
   */
  private final byte[] content;

  public ResponseData(int status, List<HttpHeader> header, byte[] content)
  {
    this.status = status;
    this.header = header;
    this.content = content;
  }

  public int getStatus()
  {
    return status;
  }

  public List<HttpHeader> getHeader()
  {
    return header;
  }

  public byte[] getContent()
  {
    return content;
  }
}
