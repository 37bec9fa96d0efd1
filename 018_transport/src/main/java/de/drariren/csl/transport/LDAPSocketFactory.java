/*
 * Creates sockets for LDAP connections, opening them as HTTP CONNECT tunnels through Apache's
 * ProxyClient once configure has recorded an LDAP proxy. All state is static: configure stores the
 * proxy host, port and credentials, and each later createSocket(String, int) call on the single
 * instance from getDefault reads them. With no proxy host recorded, it falls back to a plain
 * socket from the JVM default factory.
 */
package de.drariren.csl.transport;

import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.net.SocketFactory;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.ProxyClient;

public class LDAPSocketFactory extends SocketFactory {
  private final static LDAPSocketFactory DEFAULT = new LDAPSocketFactory();
  /**
   * Shared by all calls; each configure adds or replaces the entry for that proxy host and port,
   * and createSocket looks it up by the same host and port.
   */
  private static CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
  private static RequestConfig defaultRequestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
      .setProxyPreferredAuthSchemes(Arrays.asList("Basic", "NTLM")) //for NTLM auth
      .setSocketTimeout(3000) //3 seconds
      .setConnectTimeout(2000) //2 seconds
      .build();

  private static String proxyHost = null;
  private static Integer proxyPort = null;

  /**
   * Retrieve the default socket factory.
   *
   * @return The default socket factory.
   */
  public static SocketFactory getDefault() {
    return DEFAULT;
  }

  /**
   * True only for a non-null configuration with a non-empty host that is flagged as an LDAP proxy.
   */
  public static boolean useLDAPTunnel(ProxyConfiguration proxyDto) {
    return proxyDto != null
        && proxyDto.getProxyHost() != null
        && !proxyDto.getProxyHost().isEmpty()
        && proxyDto.isLDAPProxy();
  }

  public static void configure(ProxyConfiguration proxyDto) {
    // When the tunnel does not apply, the statics are left untouched, so any earlier configuration
    // stays in effect.
    if (useLDAPTunnel(proxyDto)) {
      proxyHost = proxyDto.getProxyHost();
      proxyPort = proxyDto.getProxyPort();
      String username = proxyDto.getUsername();
      if (username != null && !username.isEmpty()) {
        String[] split = username.split("\\\\");
        if (split.length == 2) {
          credentialsProvider.setCredentials(
              new AuthScope(proxyDto.getProxyHost(), proxyDto.getProxyPort()),
              new NTCredentials(split[1], proxyDto.getPassword(), "", split[0]));
        } else {
          credentialsProvider.setCredentials(
              new AuthScope(proxyDto.getProxyHost(), proxyDto.getProxyPort()),
              new UsernamePasswordCredentials(username, proxyDto.getPassword()));
        }
      } else {
        // Registering EmptyCredentials here keeps an entry in place for the lookup in createSocket
        // even when no user name is given.
        credentialsProvider.setCredentials(
            new AuthScope(proxyDto.getProxyHost(), proxyDto.getProxyPort()),
            new EmptyCredentials());
      }
    }
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    // Before configure, or with no LDAP proxy, the connection goes direct.
    if (proxyHost == null || proxyHost.isEmpty()) {
      return SocketFactory.getDefault().createSocket(host, port);
    }

    HttpHost proxy = new HttpHost(proxyHost, proxyPort);
    HttpHost target = null;

    if (host != null) {
      target = new HttpHost(host, port);
    }

    // A new ProxyClient is created per socket and shares the static request config; an HTTP
    // failure during CONNECT is rethrown as IOException, the type SocketFactory declares.
    ProxyClient proxyClient = new ProxyClient(defaultRequestConfig);
    Socket socket = null;
    try {
					socket = proxyClient.tunnel(proxy, target, credentialsProvider
							.getCredentials(new AuthScope(proxy)));
    } catch (HttpException e) {
      throw new IOException(e);
    }
    return socket;
  }

  @Override
  public Socket createSocket() throws IOException {
    // Delegates with a null host, so the tunnel is requested with no target.
    return createSocket((String) null, 0);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return null;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException {
    return null;
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return null;
  }

  /**
   * Private, so the instance returned by getDefault is the only one.
   */
  private LDAPSocketFactory() {}
}
