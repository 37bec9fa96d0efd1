package de.drariren.csl.transport.exception;

import java.io.IOException;

/**
 * The server answered with an HTTP error status; the message names it as "status: &lt;code&gt;".
 */
public class ResponseException extends IOException
{
  private static final long serialVersionUID = 1L;

  public ResponseException(String message)
  {
    super(message);
  }
}
