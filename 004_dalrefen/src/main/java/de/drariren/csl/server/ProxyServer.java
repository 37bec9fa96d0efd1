package de.drariren.csl.server;

import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The proxy the signer uses: host, port (as text, as settings hold it) and the hosts reached without it
 * (separated by "|", ";" or ",").
 */
public class ProxyServer implements ProxyConfiguration
{
  private String host = "";

  private String port = "";

  private String noProxyHost = "";

  public void setHost(String host)
  {
    this.host = host == null ? "" : host.trim();
  }

  public void setPort(String port)
  {
    this.port = port == null ? "" : port.trim();
  }

  public void setNoProxyHost(String noProxyHost)
  {
    this.noProxyHost = noProxyHost == null ? "" : noProxyHost.trim();
  }

  /**
   * Finds the proxy for the given URL through the proxy selector of the JVM (system settings, proxy
   * auto-config where the platform offers it) if no proxy host is set yet.
   *
   * @param url the URL to be reached
   * @return an error text, null if the URL could be evaluated
   */
  public String evalAutoConfigUrl(String url)
  {
    if (!host.isEmpty())
    {
      return null;
    }
    try
    {
      ProxySelector selector = ProxySelector.getDefault();
      if (selector == null)
      {
        return null;
      }
      for (Proxy proxy : selector.select(URI.create(url)))
      {
        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
        {
          InetSocketAddress address = (InetSocketAddress) proxy.address();
          host = address.getHostString();
          port = String.valueOf(address.getPort());
          return null;
        }
      }
      return null;
    }
    catch (IllegalArgumentException e)
    {
      return "Proxy for " + url + " can't be evaluated: " + e.getMessage();
    }
  }

  /**
   * @return the proxy settings as properties (host, port, nonProxyHosts)
   */
  public Properties getXMLProperties()
  {
    Properties props = new Properties();
    props.setProperty("host", host);
    props.setProperty("port", port);
    props.setProperty("nonProxyHosts", noProxyHost);
    return props;
  }

  @Override
  public String getProxyHost()
  {
    return host;
  }

  @Override
  public int getProxyPort()
  {
    try
    {
      return port.isEmpty() ? -1 : Integer.parseInt(port);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /**
   * The signer's proxy settings carry no credentials.
   */
  @Override
  public String getUsername()
  {
    return null;
  }

  @Override
  public String getPassword()
  {
    return null;
  }

  @Override
  public List<String> getProxyExceptions()
  {
    List<String> exceptions = new ArrayList<>();
    for (String h : noProxyHost.split("[|;,]"))
    {
      if (!h.trim().isEmpty())
      {
        exceptions.add(h.trim());
      }
    }
    return exceptions;
  }

  @Override
  public boolean isLDAPProxy()
  {
    return false;
  }

  @Override
  public String toString()
  {
    return host.isEmpty() ? "no proxy" : host + ":" + port + (noProxyHost.isEmpty() ? "" : " (not for " + noProxyHost + ")");
  }
}
