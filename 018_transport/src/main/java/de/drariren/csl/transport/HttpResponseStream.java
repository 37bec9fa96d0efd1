package de.drariren.csl.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content stream of a response that closes the response together with the stream.
 */
public class HttpResponseStream extends FilterInputStream
{
  private final HttpResponse response;

  public HttpResponseStream(HttpResponse response, InputStream in)
  {
    super(in);
    this.response = response;
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      if (in != null)
      {
        super.close();
      }
    }
    finally
    {
      response.close();
    }
  }
}
