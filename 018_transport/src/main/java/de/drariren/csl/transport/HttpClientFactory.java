package de.drariren.csl.transport;

/**
 * Builds a {@link HttpClient} for a configuration.
 */
public interface HttpClientFactory
{
  HttpClient buildClient(TransportFactoryConfiguration config);
}
