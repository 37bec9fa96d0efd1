package de.drariren.csl;

import de.drariren.csl.server.AuthService;
import de.drariren.csl.server.ProxyServer;
import de.drariren.csl.server.SignService;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.TransportFactoryInitializer;

/**
 * Entry of the signer into the CSL services: the proxy in use, the HTTP transport built for it and the
 * configured sign and authentication services.
 * <p>
 * Settings (system properties): {@value #SIGN_SERVICE_URL} (base URL of the sign service),
 * {@value #AUTH_SERVICE_URL}, {@value #AUTH_SERVICE_REALM} and {@value #AUTH_SERVICE_CLIENT} (Keycloak
 * server, realm and client). A service whose URL is not set is not configured.
 */
public final class SignerValidationProcessor
{
  public static final String SIGN_SERVICE_URL = "csl.signservice.url";

  public static final String AUTH_SERVICE_URL = "csl.authservice.url";

  public static final String AUTH_SERVICE_REALM = "csl.authservice.realm";

  public static final String AUTH_SERVICE_CLIENT = "csl.authservice.client";

  private static final SignerValidationProcessor INSTANCE = new SignerValidationProcessor();

  private ProxyServer proxyServer = new ProxyServer();

  private HttpClient httpClient;

  private AuthService authService;

  private String authServiceSettings;

  private SignerValidationProcessor()
  {
  }

  public static SignerValidationProcessor getInstance()
  {
    return INSTANCE;
  }

  /**
   * Sets the proxy; the HTTP client is built anew for it on its next use.
   */
  public synchronized void setProxyServer(ProxyServer proxyServer)
  {
    this.proxyServer = proxyServer;
    this.httpClient = null;
  }

  public synchronized ProxyServer getProxyConfiguration()
  {
    return proxyServer;
  }

  /**
   * @return the shared HTTP client using the current proxy
   */
  public synchronized HttpClient getHttpClient()
  {
    if (httpClient == null)
    {
      httpClient = TransportFactoryInitializer.initialiseTransportFactory(proxyServer);
    }
    return httpClient;
  }

  /**
   * @return the authentication service, null if not configured
   */
  public synchronized AuthService getAuthService()
  {
    String url = System.getProperty(AUTH_SERVICE_URL);
    if (url == null || url.isEmpty())
    {
      return null;
    }
    String realm = System.getProperty(AUTH_SERVICE_REALM);
    String client = System.getProperty(AUTH_SERVICE_CLIENT);
    String settings = url + "|" + realm + "|" + client;
    // the service keeps the user's credentials as long as the settings stay the same
    if (!settings.equals(authServiceSettings))
    {
      authService = new AuthService(url, realm, client);
      authServiceSettings = settings;
    }
    return authService;
  }

  /**
   * @return the sign service, null if not configured
   */
  public SignService getSignService()
  {
    String url = System.getProperty(SIGN_SERVICE_URL);
    return url == null || url.isEmpty() ? null : new SignService(url);
  }
}
