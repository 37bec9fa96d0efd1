/*
 * A mutable settings bean handed to HttpClientFactory.buildClient: proxy, three timeouts, a
 * per-host connection cap, server trust, and a client key for TLS. The no-argument constructor
 * leaves the proxy null. The other constructor builds a ProxyConfigurationImpl from host, port,
 * credentials and bypass list. Fields not set keep their declared defaults: -1 for the timeouts,
 * 15 for the connection cap, an empty trusted list, and false for the flags.
 */
package de.drariren.csl.transport;

import de.drariren.csl.uom.configuration.ProxyConfiguration;
import de.drariren.csl.uom.configuration.ProxyConfigurationImpl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a transport client: proxy, timeouts (milliseconds, -1 = system default), connection
 * limit, TLS trust and client key.
 */
public class TransportFactoryConfiguration
{
  private String clientKeyAlias;

  private String clientKeyPassword;

  private KeyStore clientKeystore;

  /**
   * The timeouts are ints, so the largest settable value is Integer.MAX_VALUE ms, about 24.8 days.
   */
  private int connectionManagerTimeout = -1;

  private int connectionTimeout = -1;

  private int socketTimeout = -1;

  /**
   * Defaults to 15 connections per host until setMaxConnectionsPerHost changes it.
   */
  private int maxConnectionsPerHost = 15;

  private ProxyConfiguration proxyConfiguration;

  /**
   * Starts as an empty list. The getter returns this live list, so callers can add certificates to
   * it directly, while the setter replaces the reference.
   */
  private List<Certificate> trustedServerCerts = new ArrayList<>();

  private boolean acceptAllSSLServerCertificates;

  private boolean connectionManagerShared;

  private boolean keepSpan;

  /**
   * Every field keeps its declared default, and proxyConfiguration stays null.
   */
  public TransportFactoryConfiguration()
  {
    // no proxy
  }

  /**
   * Credentials are stored as given, null included. The LDAP proxy flag of the new proxy stays
   * false.
   */
  public TransportFactoryConfiguration(String proxyHost, int proxyPort, String user, String pw,
                                       List<String> noProxyHosts)
  {
    ProxyConfigurationImpl proxy = new ProxyConfigurationImpl();
    proxy.setProxyHost(proxyHost);
    proxy.setProxyPort(proxyPort);
    proxy.setUsername(user);
    proxy.setPassword(pw);
    // Guards addAll, which throws NullPointerException on a null collection. A null bypass list
    // therefore leaves the exceptions empty.
    if (noProxyHosts != null)
    {
      // Fills the live list returned by getProxyExceptions, because ProxyConfigurationImpl offers
      // no setter for the bypass list.
      proxy.getProxyExceptions().addAll(noProxyHosts);
    }
    this.proxyConfiguration = proxy;
  }

  public String getClientKeyAlias()
  {
    return clientKeyAlias;
  }

  public void setClientKeyAlias(String clientKeyAlias)
  {
    this.clientKeyAlias = clientKeyAlias;
  }

  public String getClientKeyPassword()
  {
    return clientKeyPassword;
  }

  public void setClientKeyPassword(String clientKeyPassword)
  {
    this.clientKeyPassword = clientKeyPassword;
  }

  public KeyStore getClientKeystore()
  {
    return clientKeystore;
  }

  public void setClientKeystore(KeyStore clientKeystore)
  {
    this.clientKeystore = clientKeystore;
  }

  public int getConnectionManagerTimeout()
  {
    return connectionManagerTimeout;
  }

  public void setConnectionManagerTimeout(int connectionManagerTimeout)
  {
    this.connectionManagerTimeout = connectionManagerTimeout;
  }

  public int getConnectionTimeout()
  {
    return connectionTimeout;
  }

  public void setConnectionTimeout(int connectionTimeout)
  {
    this.connectionTimeout = connectionTimeout;
  }

  public int getSocketTimeout()
  {
    return socketTimeout;
  }

  public void setSocketTimeout(int socketTimeout)
  {
    this.socketTimeout = socketTimeout;
  }

  public int getMaxConnectionsPerHost()
  {
    return maxConnectionsPerHost;
  }

  public void setMaxConnectionsPerHost(int maxConnectionsPerHost)
  {
    this.maxConnectionsPerHost = maxConnectionsPerHost;
  }

  public ProxyConfiguration getProxyConfiguration()
  {
    return proxyConfiguration;
  }

  public void setProxyConfiguration(ProxyConfiguration proxyConfiguration)
  {
    this.proxyConfiguration = proxyConfiguration;
  }

  public List<Certificate> getTrustedServerCerts()
  {
    return trustedServerCerts;
  }

  /**
   * Stores the reference as given, so a null here makes later getTrustedServerCerts calls return
   * null instead of an empty list.
   */
  public void setTrustedServerCerts(List<Certificate> trustedServerCerts)
  {
    this.trustedServerCerts = trustedServerCerts;
  }

  public boolean isAcceptAllSSLServerCertificates()
  {
    return acceptAllSSLServerCertificates;
  }

  public void setAcceptAllSSLServerCertificates(boolean acceptAllSSLServerCertificates)
  {
    this.acceptAllSSLServerCertificates = acceptAllSSLServerCertificates;
  }

  public boolean isConnectionManagerShared()
  {
    return connectionManagerShared;
  }

  public void setConnectionManagerShared(boolean connectionManagerShared)
  {
    this.connectionManagerShared = connectionManagerShared;
  }

  public boolean isKeepSpan()
  {
    return keepSpan;
  }

  public void setKeepSpan(boolean keepSpan)
  {
    this.keepSpan = keepSpan;
  }
}
