package de.drariren.csl.transport.exception;

import java.io.IOException;
import java.net.URI;

/**
 * A server could not be reached or the connection broke.
 */
public class ConnectionException extends IOException
{
  private static final long serialVersionUID = 1L;

  public ConnectionException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ConnectionException(URI uri, Throwable cause)
  {
    super("Can't establish connection to " + uri + ": " + cause.getMessage(), cause);
  }
}
