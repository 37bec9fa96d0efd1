package de.drariren.csl.transport;

import de.drariren.csl.transport.entity.InputStreamRequest;
import de.drariren.csl.transport.exception.ResponseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the transport clients: default headers, the handler variants and the error check, written on
 * top of the plain get/post/put/delete of the implementation.
 */
public abstract class AbstractHttpClient implements HttpClient
{

  /**
   * headers sent with every request
   */
  protected Map<String, String> defaultHeader = new LinkedHashMap<>();

  @Override
  public void addDefaultHeader(String name, String value)
  {
    defaultHeader.put(name, value);
  }

  @Override
  public <T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException
  {
    try (HttpResponse response = get(uri, headers))
    {
      return handler.handleResponse(response);
    }
  }

  @Override
  public <T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
      throws IOException
  {
    try (HttpResponse response = post(uri, entity, headers))
    {
      return handler.handleResponse(response);
    }
  }

  @Override
  public <T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
      throws IOException
  {
    try (HttpResponse response = put(uri, entity, headers))
    {
      return handler.handleResponse(response);
    }
  }

  @Override
  public ResponseData sendPOSTRequest(String url, Map<String, String> header, byte[] request) throws IOException
  {
    List<HttpHeader> headers = new ArrayList<>();
    if (header != null)
    {
      for (Map.Entry<String, String> entry : header.entrySet())
      {
        headers.add(new HttpHeader(entry.getKey(), entry.getValue()));
      }
    }
    InputStreamRequest entity = request == null ? null
        : new InputStreamRequest(new ByteArrayInputStream(request), null, null);
    try (HttpResponse response = post(URI.create(url), entity, headers.toArray(new HttpHeader[0])))
    {
      byte[] content = null;
      try (InputStream is = response.getContent())
      {
        if (is != null)
        {
          content = is.readAllBytes();
        }
      }
      return new ResponseData(response.getStatus(), response.getHeader(), content);
    }
  }

  /**
   * Throws a {@link ResponseException} whose message names the status (e.g. "status: 404") if the
   * response is an HTTP error (status 400 and above).
   *
   * @param response the response to check
   * @throws IOException if the status signals an error
   */
  public static void checkResponseErrors(HttpResponse response) throws IOException
  {
    int status = response.getStatus();
    if (status >= 400)
    {
      String body = null;
      try (InputStream is = response.getContent())
      {
        if (is != null)
        {
          body = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
      }
      catch (IOException e)
      {
        // the status is what counts
      }
      throw new ResponseException("request failed with status: " + status + " " + response.getStatusReason()
                                  + (body == null || body.isEmpty() ? "" : ", response: " + body));
    }
  }
}
