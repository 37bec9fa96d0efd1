package de.drariren.csl.transport;

import de.drariren.csl.transport.exception.ConnectionException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Transport used by the CSL components: plain HTTP calls returning a {@link HttpResponse} the caller
 * closes, and variants that hand the response to a {@link HttpResponseHandler} and close it afterwards.
 */
public interface HttpClient extends Closeable
{

  HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException;

  HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException;

  HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException;

  HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException;

  <T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException;

  <T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException;

  <T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException;

  /**
   * Adds a header sent with every later request of this client.
   */
  void addDefaultHeader(String name, String value);

  /**
   * Posts the bytes to the URL with the given headers and reads the whole answer.
   */
  ResponseData sendPOSTRequest(String url, Map<String, String> header, byte[] request) throws IOException;
}
