/*
 * A mutable bean implementing ProxyConfiguration, where each getter returns its stored field. The
 * bypass list is final and created empty, so it is filled only through the list that
 * getProxyExceptions returns, as TransportFactoryConfiguration does. Until they are set, the port
 * is 0, the LDAP flag is false, and host and credentials are null.
 */
package de.drariren.csl.uom.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy settings as a bean.
 */
public class ProxyConfigurationImpl implements ProxyConfiguration
{
  private String proxyHost;

  private int proxyPort;

  private String username;

  private String password;

  /**
   * Final and created here, so the object keeps one non-null list for its whole life.
   */
  private final List<String> proxyExceptions = new ArrayList<>();

  private boolean ldapProxy;

  @Override
  public String getProxyHost()
  {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = proxyHost;
  }

  @Override
  public int getProxyPort()
  {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  @Override
  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  @Override
  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * @return the live list of hosts reached without the proxy
   */
  @Override
  public List<String> getProxyExceptions()
  {
    return proxyExceptions;
  }

  @Override
  public boolean isLDAPProxy()
  {
    return ldapProxy;
  }

  public void setLDAPProxy(boolean ldapProxy)
  {
    this.ldapProxy = ldapProxy;
  }
}
