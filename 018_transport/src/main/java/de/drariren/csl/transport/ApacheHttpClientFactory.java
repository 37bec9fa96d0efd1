/*
 * Creates a new ApacheHttpClient from the given configuration on every call.
 */
package de.drariren.csl.transport;

public class ApacheHttpClientFactory implements HttpClientFactory
{
  @Override
  public HttpClient buildClient(TransportFactoryConfiguration config)
  {
    return new ApacheHttpClient(config);
  }
}
