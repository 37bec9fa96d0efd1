/*
 * Collects HTTP client settings through chained calls and turns them into an ApacheHttpClient.
 * Most setters write straight into one TransportFactoryConfiguration. Trusted certificates,
 * default headers and the two interceptors are held in the builder until build() hands them over.
 * Proxy settings go through the nested ProxyConfigurationBuilder and reach the configuration only
 * when its and() method runs. Callers therefore finish each proxy chain with and() before calling
 * build().
 */
package de.drariren.csl.transport.util;

import de.drariren.csl.transport.ApacheHttpClient;
import de.drariren.csl.transport.TransportFactoryConfiguration;
import de.drariren.csl.uom.configuration.ProxyConfiguration;
import de.drariren.csl.uom.configuration.ProxyConfigurationImpl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;

/**
 * Builds a HTTP(S) client.
 */
public class ApacheHttpClientBuilder {

  /**
   * Created once per builder and passed to every client that build() creates, so calling build()
   * twice hands both clients the same configuration object.
   */
  private final TransportFactoryConfiguration config = new TransportFactoryConfiguration();
  /**
   * Each call to trustedServerCert appends, so duplicates are kept; the list is only written into
   * the configuration inside build().
   */
  private final List<Certificate> trustedServerCerts = new ArrayList<Certificate>();
  /**
   * Keyed by header name, so a second defaultHeader call with the same name replaces the earlier
   * value.
   */
  private final Map<String, String> defaultHeaders = new HashMap<String, String>();
  /**
   * Holds one interceptor each, so a later call replaces an earlier one; if a setter is never
   * called, null is passed to the client constructor.
   */
  private HttpRequestInterceptor requestInterceptor;
  private HttpResponseInterceptor responseInterceptor;

  /**
   * @see TransportFactoryConfiguration#setClientKeyAlias(String)
   */
  public ApacheHttpClientBuilder clientKeyAlias(String clientKeyAlias) {
    config.setClientKeyAlias(clientKeyAlias);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setClientKeyPassword(String)
   */
  public ApacheHttpClientBuilder clientKeyPassword(String clientKeyPassword) {
    config.setClientKeyPassword(clientKeyPassword);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setClientKeystore(KeyStore)
   */
  public ApacheHttpClientBuilder clientKeystore(KeyStore clientKeystore) {
    config.setClientKeystore(clientKeystore);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setMaxConnectionsPerHost(int)
   */
  public ApacheHttpClientBuilder maxConnectionsPerHost(int maxConnectionsPerHost) {
    config.setMaxConnectionsPerHost(maxConnectionsPerHost);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setConnectionManagerTimeout(int)
   */
  public ApacheHttpClientBuilder connectionManagerTimeout(int connectionManagerTimeout) {
    config.setConnectionManagerTimeout(connectionManagerTimeout);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setConnectionTimeout(int)
   */
  public ApacheHttpClientBuilder connectionTimeout(int connectionTimeout) {
    config.setConnectionTimeout(connectionTimeout);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setSocketTimeout(int)
   */
  public ApacheHttpClientBuilder socketTimeout(int socketTimeout) {
    config.setSocketTimeout(socketTimeout);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setConnectionManagerShared(boolean)
   */
  public ApacheHttpClientBuilder connectionManagerShared(boolean connectionManagerShared) {
    config.setConnectionManagerShared(connectionManagerShared);
    return this;
  }

  /**
   * Adds a trusted server certificate (e.g. self signed certificate)
   */
  public ApacheHttpClientBuilder trustedServerCert(Certificate trustedServerCert) {
    trustedServerCerts.add(trustedServerCert);
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setAcceptAllSSLServerCertificates(boolean)
   */
  public ApacheHttpClientBuilder acceptAllSSLServerCertificates(boolean acceptAllSSLServerCertificates) {
    config.setAcceptAllSSLServerCertificates(acceptAllSSLServerCertificates);
    return this;
  }

  /**
   * Each call starts a fresh ProxyConfigurationImpl, so settings from an earlier proxy chain are
   * not carried over into a new one.
   */
  public ProxyConfigurationBuilder proxyConfiguration() {
    return new ProxyConfigurationBuilder(this);
  }

  public ApacheHttpClientBuilder requestInterceptor(HttpRequestInterceptor requestInterceptor) {
    this.requestInterceptor = requestInterceptor;
    return this;
  }

  public ApacheHttpClientBuilder responseInterceptor(HttpResponseInterceptor responseInterceptor) {
    this.responseInterceptor = responseInterceptor;
    return this;
  }

  /**
   * @see TransportFactoryConfiguration#setProxyConfiguration(ProxyConfiguration)
   */
  private void proxyConfiguration(ProxyConfiguration proxyConfiguration) {
    // This is private but still reachable from ProxyConfigurationBuilder.and(), because Java lets
    // a nested class call private members of its enclosing class.
    config.setProxyConfiguration(proxyConfiguration);
  }

  public ApacheHttpClientBuilder defaultHeader(String name, String value) {
    this.defaultHeaders.put(name, value);
    return this;
  }

  /**
   * Build the {@link ApacheHttpClient}
   */
  public ApacheHttpClient build() {
    // The certificates are set here rather than in trustedServerCert, so certificates added at any
    // point before build() are included.
    config.setTrustedServerCerts(trustedServerCerts);
    ApacheHttpClient client = new ApacheHttpClient(config, requestInterceptor, responseInterceptor);
    // Headers are added after construction in HashMap iteration order, which is not the order in
    // which defaultHeader was called.
    defaultHeaders.forEach(client::addDefaultHeader);
    return client;
  }

  public static class ProxyConfigurationBuilder {

    private final ApacheHttpClientBuilder builder;
    /**
     * Host, port and exceptions accumulate here and reach the parent builder only when and() is
     * called; if a chain never calls and(), its settings are dropped.
     */
    private final ProxyConfigurationImpl proxyConfiguration = new ProxyConfigurationImpl();

    public ProxyConfigurationBuilder(ApacheHttpClientBuilder builder) {
      this.builder = builder;
    }

    public ProxyConfigurationBuilder proxyHost(String proxyHost) {
      proxyConfiguration.setProxyHost(proxyHost);
      return this;
    }

    public ProxyConfigurationBuilder proxyPort(int proxyPort) {
      proxyConfiguration.setProxyPort(proxyPort);
      return this;
    }

    public ProxyConfigurationBuilder proxyException(String proxyException) {
      // Each call appends to the exceptions collection returned by the getter, so repeated calls
      // add several entries.
      proxyConfiguration.getProxyExceptions().add(proxyException);
      return this;
    }

    /**
     * Applies the proxy configuration to the parent builder and returns it.
     */
    public ApacheHttpClientBuilder and() {
      // The same ProxyConfigurationImpl instance is handed over, so calling and() again after
      // further changes passes those changes along too.
      builder.proxyConfiguration(proxyConfiguration);
      return builder;
    }
  }
}
