/*
 * Sends GET, POST, PUT and DELETE requests through one pooled Apache HTTP client that the
 * constructor assembles from a TransportFactoryConfiguration, covering trust and hostname checks,
 * an optional client key, proxy host and credentials, pool sizes and optional interceptors. Each
 * request method builds an Apache request, attaches per-request timeouts and, when useProxy allows
 * it, the proxy route, then appends headers and executes it. POST and PUT may first run a bodiless
 * GET in a fresh context so proxy authentication is settled before the body is sent, and then
 * reuse that context. Responses are wrapped unconsumed in ApacheHttpResponse, which the caller
 * must close; close() shuts the client down.
 */
package de.drariren.csl.transport;

import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.csl.transport.proxy.ProxyExceptionsResolver;
import de.drariren.csl.transport.util.ApacheHttpClientBuilder;
import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport implementation based on the Apache HTTP client.
 * 
 */
public class ApacheHttpClient extends AbstractHttpClient
{
  /**
   * maximum number of connections managed by the
   * {@link org.apache.http.impl.conn.PoolingHttpClientConnectionManager}
   */
  private static final int MAX_CONNECTIONS = 16384;

  private static final Logger LOG = LoggerFactory.getLogger(ApacheHttpClient.class);

  /**
   * method of proxy authentication
   */
  private final List<String> proxyAuthPrefs;

  /**
   * proxy specific data
   *
   * Proxy
   */
  private HttpHost proxy;

  /**
   * credentials of the proxy
   *
   * CredentialsProvider
   */
  private BasicCredentialsProvider proxyCredsProvider;

  /**
   * Filled only from the proxy configuration's exception list, and consulted on every request by
   * useProxy to decide whether a host bypasses the proxy.
   */
  private ProxyExceptionsResolver proxyExceptionResolver = new ProxyExceptionsResolver();

  /**
   * The HTTP client.
   */
  protected CloseableHttpClient httpclient;

  /**
   * The {@link TransportFactoryConfiguration} used within this {@link HttpClient}.
   */
  protected TransportFactoryConfiguration config;

  /**
   * 
   * @param config to apply to the client
   */
  public ApacheHttpClient(TransportFactoryConfiguration config)
  {
    // Delegates with no interceptors, so neither addInterceptor call in the main constructor runs.
    this(config, null, null);
  }

  /**
   * 
   * @param config to apply to the client
   * @param requestInterceptor interceptor
   * @param responseInterceptor interceptor
   */
  public ApacheHttpClient(TransportFactoryConfiguration config,
                          HttpRequestInterceptor requestInterceptor,
                          HttpResponseInterceptor responseInterceptor)
  {
    this.config = config;

    // Basic is listed before NTLM, so Basic is preferred when a proxy offers both;
    // getRequestConfig hands this order to every proxied request.
    this.proxyAuthPrefs = new ArrayList<String>();
    proxyAuthPrefs.add("Basic");
    proxyAuthPrefs.add("NTLM");

    // Starts with the JVM default trust and no key material; each branch below replaces the trust
    // source and the hostname check together.
    SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();
    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    // Explicit trusted certificates take precedence over the accept-all flag, because when both
    // are set only this branch runs.
    if (!config.getTrustedServerCerts().isEmpty())
    {
      LOG.debug("trying to add trusted certificate(s)");
      try
      {
        // A null key store keeps the default trust material next to the strategy; a failure here
        // is only logged, so construction continues with default trust.
        sslContextBuilder.loadTrustMaterial(null, new TrustedCertTrustStrategy(config.getTrustedServerCerts()));
      }
      catch (NoSuchAlgorithmException | KeyStoreException e)
      {
        LOG.error("Couldn't add trusted certificates", e);
      }
      hostnameVerifier = new TrustedCertHostnameVerifier(config.getTrustedServerCerts());
    }
    else if (config.isAcceptAllSSLServerCertificates())
    {
      LOG.warn("All server certificates are accepted for ssl connections. This is a security breach");
      try
      {
        sslContextBuilder.loadTrustMaterial(null, new AcceptAllTrustStrategy());
      }
      catch (NoSuchAlgorithmException | KeyStoreException e)
      {
        LOG.error("Couldn't add AcceptAllTrustStrategy", e);
      }
      // Certificate checks and hostname checks are switched off together in this branch.
      hostnameVerifier = new NoopHostnameVerifier();
    }

    // Client key material is optional; unlike the trust steps, a failure here stops construction
    // with IllegalStateException.
    KeyStore clientKeystore = config.getClientKeystore();
    if (clientKeystore != null)
    {
      LOG.debug("trying to add keymaterial");
      try
      {
        // A null password and a null selector are passed on as they are, leaving alias choice to
        // the library's default when no alias is configured.
        PrivateKeyStrategy keySelector = null;
        char[] keyPw = null;
        String clientKeyPassword = config.getClientKeyPassword();
        if (clientKeyPassword != null)
        {
          keyPw = clientKeyPassword.toCharArray();
        }
        String clientKeyAlias = config.getClientKeyAlias();
        // The lambda ignores the offered aliases and the socket.
        if (clientKeyAlias != null)
        {
          // always select the configured alias
          keySelector = (aliases, socket) -> clientKeyAlias;
        }
        sslContextBuilder.loadKeyMaterial(clientKeystore, keyPw, keySelector);
      }
      catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e)
      {
        throw new IllegalStateException("Couldn't add keymaterial", e);
      }
    }

    // If build fails, the error is logged and sslContext stays null, and that null is what the
    // socket factory below receives.
    SSLContext sslContext = null;
    try
    {
      sslContext = sslContextBuilder.build();
    }
    catch (KeyManagementException | NoSuchAlgorithmException e)
    {
      LOG.error("Couldnt' create SSLContex", e);
    }
    
    // This must run before the builder below, because prepareProxySettings sets
    // proxyCredsProvider, which becomes the client's default credentials provider.
    ProxyConfiguration proxyConfig = config.getProxyConfiguration();
    
    if(proxyConfig != null)
    {
      this.prepareProxySettings(proxyConfig);
    }
    
    SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

    // Maps URI schemes to socket factories: https uses the SSL context and hostname verifier built
    // above, http uses plain sockets.
    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("https", sslConnectionSocketFactory)
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .build();

    PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    // The pool holds at most 16384 connections in total, while each route (target host and port)
    // is limited by the configured per-host maximum.
    connManager.setMaxTotal(MAX_CONNECTIONS);
    connManager.setDefaultMaxPerRoute(config.getMaxConnectionsPerHost());

    // Returning null binds no user state to pooled connections, so a connection that completed
    // NTLM or client-certificate authentication can be leased by any later request instead of
    // staying reserved for its original context.
    final UserTokenHandler userTokenHandler = new UserTokenHandler()
    {
      @Override
      public Object getUserToken(HttpContext context)
      {
        return null;
      }
    };

    // Automatic retries are off, redirects are followed for POST and DELETE as well as GET and
    // HEAD, and the shared flag decides whether closing this client also shuts down the pool.
    HttpClientBuilder builder = HttpClients.custom().disableAutomaticRetries().
        setDefaultCredentialsProvider(proxyCredsProvider).setUserTokenHandler(userTokenHandler).
        setConnectionManager(connManager).setRedirectStrategy(new LaxRedirectStrategy()).
        setConnectionManagerShared(config.isConnectionManagerShared());

    if (requestInterceptor != null)
    {
      // Added first, the request interceptor runs before the client's built-in request
      // interceptors.
      builder.addInterceptorFirst(requestInterceptor);
    }

    if (responseInterceptor != null)
    {
      // Added last, the response interceptor runs after the client's built-in response processing.
      builder.addInterceptorLast(responseInterceptor);
    }

    httpclient = builder.build();
  }

  /**
   * 
   * @param proxyConfiguration DTO that keeps information for proxy configuration the
   *          {@link ApacheHttpClient}
   */
  private void prepareProxySettings(ProxyConfiguration proxyConfiguration)
  {

    // A null or empty host leaves proxy null, which makes useProxy return false for every URI;
    // credentials and exceptions are then skipped as well.
    String proxyHost = proxyConfiguration.getProxyHost();
    if (proxyHost == null || proxyHost.isEmpty())
    {
      return;
    }

    int proxyPort = proxyConfiguration.getProxyPort();

    proxy = new HttpHost(proxyHost, proxyPort);

    String proxyUser = proxyConfiguration.getUsername();
    String proxyPassword = proxyConfiguration.getPassword();

    // Without a user name, proxyCredsProvider stays null, so the client has no default credentials
    // and createContextAndTriggerProxyAuthentication never runs its GET.
    if (proxyUser != null)
    {
      // One credential is registered per scheme for the same proxy host and port, matching the
      // Basic and NTLM preference list; NTCredentials get no workstation or domain, so the user
      // name is used exactly as configured.
      proxyCredsProvider = new BasicCredentialsProvider();
      proxyCredsProvider.setCredentials(new AuthScope(proxyHost, proxyPort,
          AuthScope.ANY_REALM, "Basic"),
          new UsernamePasswordCredentials(proxyUser, proxyPassword));
      proxyCredsProvider.setCredentials(new AuthScope(proxyHost, proxyPort,
          AuthScope.ANY_REALM, "NTLM"),
          new NTCredentials(proxyUser, proxyPassword, null, null));
    }

    List<String> proxyExceptions = proxyConfiguration.getProxyExceptions();

    if (proxyExceptions != null && !proxyExceptions.isEmpty())
    {
      proxyExceptionResolver.addProxyExceptions(proxyExceptions);
    }
  }

  /**
   * @return true if a proxy should be used
   */
  private boolean useProxy(URI uri)
  {
    // A direct connection is used when no proxy host is configured, when the host cannot be
    // extracted from the URI, or when the resolver reports that no proxy is required for that
    // host.
    if (proxy == null)
    {
      return false;
    }

    String hostname = getHostname(uri);
    return hostname != null
        && proxyExceptionResolver.isProxyRequired(hostname);
  }

  /**
   * @param uri which refers to a server
   * @return the hostname from an URI, for multi-decker hostnames the hostname is needed
   *         independently from the length of the complete name
   */
  protected String getHostname(URI uri)
  {
    String uriString = uri.toString();
    // if hostname contains no underscore just return java.net.URI:host
    if (!uriString.contains("_"))
    {
      return uri.getHost();
    }

    // if hostname contains underscore use java.net.URL:host
    try
    {
      URL url = uri.toURL();
      return url.getHost();
    }
    catch (MalformedURLException ex)
    {
      // just return java.net.URI:host
      return uri.getHost();
    }
  }

  /**
   * 
   * @param uri for which the timeouts are set
   * @return the required {@link RequestConfig}
   */
  private RequestConfig getRequestConfig(URI uri)
  {
    // The three timeouts cover, in order, waiting for a pooled connection, opening the socket and
    // waiting for data on it.
    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
        .setConnectionRequestTimeout(this.config.getConnectionManagerTimeout())
        .setConnectTimeout(this.config.getConnectionTimeout())
        .setSocketTimeout(this.config.getSocketTimeout());

    // The proxy is set only when useProxy agrees, so an excluded host goes direct even though a
    // proxy is configured.
    if (this.useProxy(uri))
    {
      //setProxyPreferredAuthSchemes is needed for NTLM auth
      requestConfigBuilder.setProxy(this.proxy).setProxyPreferredAuthSchemes(proxyAuthPrefs);
    }

    return requestConfigBuilder.build();
  }

  /**
   * @param uri the uri for which the authorization is needed
   * @return an {@link HttpClientContext} with the properly authenticated proxy {@link HttpHost}
   * @throws ConnectionException in case of failed connection through a proxy host
   */
  private HttpClientContext createContextAndTriggerProxyAuthentication(URI uri) throws ConnectionException
  {
    HttpClientContext context = null;
    // The GET runs only for non-https URIs that use the proxy and have proxy credentials; in every
    // other case null is returned and the later execute call receives a null context.
    if (this.proxyCredsProvider != null && !"https".equals(uri.getScheme()) && this.useProxy(uri))
    {
      CloseableHttpResponse getResponse = null;
      try
      {
        if (LOG.isTraceEnabled()) LOG.trace("Issuing GET to trigger proxy authentication for proxy {}", proxy.toURI());

        // trigger proxy auth
        context = HttpClientContext.create();
        context.setCredentialsProvider(this.proxyCredsProvider);
        // POST and PUT bodies come from ApacheHttpEntityFacade, which is not repeatable, so this
        // bodiless GET to the same URI lets the client answer the proxy challenge and keep the
        // resulting auth state in the context before any body is sent.
        HttpGet getRequest = new HttpGet(uri);
        getRequest.setConfig(this.getRequestConfig(uri));
        getResponse = this.httpclient.execute(getRequest, context);

        // The finally block closes the GET response before the context reaches the caller; only
        // the authentication state kept in the context is carried over.
        return context;
      }
      catch (IOException ex)
      {
        throw new ConnectionException("Can't establish connection to " + uri.toString() + " using proxy server "
                                      + proxy.toString(), ex);
      }
      finally
      {
        try
        {
          if (getResponse != null)
          {
            getResponse.close();
          }
        }
        catch (IOException ex)
        {
          // A close failure also surfaces as ConnectionException, and when it happens after a
          // successful GET it replaces the return value.
          throw new ConnectionException("Can't close authentication response for proxy server "
                                        + proxy.toString(), ex);
        }
      }
    }
    else
    {
      LOG.trace("Omitting to trigger GET for a proxy authentication!");
    }
    return context;
  }

  /**
   * Closes the connection of the {@link HttpClientContext}.
   * 
   * @param context to close
   * @param uri for exception
   * @throws ConnectionException in the case of an IO connection exception
   */
  void closeClientContext(HttpClientContext context, URI uri) throws ConnectionException
  {
    // A null context, as returned when no GET was issued, is ignored.
    if (context != null)
    {
      try
      {
        context.getConnection().close();
      }
      catch (IOException e)
      {
        throw new ConnectionException("Can't close HttpConnection to " + uri.toString(), e);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpClient#delete
   */
  @Override
  public HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException
  {
    // No preliminary GET is issued here; proxy credentials come only from the client-wide default
    // provider set in the constructor.
    HttpDelete request = new HttpDelete(uri);
    request.setConfig(this.getRequestConfig(uri));
    addHeader(request, headers, uri);

    return this.execute(uri, request);
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpClient#post
   */
  @Override
  public HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException
  {
    // This runs before the request is built, so a non-null context carries the proxy auth state
    // into execute.
    HttpClientContext context = this.createContextAndTriggerProxyAuthentication(uri);

    HttpPost request = new HttpPost(uri);
    request.setConfig(this.getRequestConfig(uri));

    // A null entity leaves the request without a body; otherwise the body is streamed through the
    // facade.
    Optional.ofNullable(entity).map(ApacheHttpEntityFacade::new).ifPresent(request::setEntity);

    addHeader(request, headers, uri);

    return this.execute(uri, context, request);
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpClient#put
   */
  @Override
  public HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException
  {
    // Follows the same sequence as post, using a PUT request.
    HttpClientContext context = this.createContextAndTriggerProxyAuthentication(uri);

    HttpPut request = new HttpPut(uri);
    request.setConfig(this.getRequestConfig(uri));

    Optional.ofNullable(entity).map(ApacheHttpEntityFacade::new).ifPresent(request::setEntity);

    addHeader(request, headers, uri);

    return this.execute(uri, context, request);
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpClient#get
   */
  @Override
  public HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException
  {
    // Like delete, this relies on the default credentials provider and passes no context.
    HttpGet request = new HttpGet(uri);
    request.setConfig(this.getRequestConfig(uri));
    addHeader(request, headers, uri);
    return this.execute(uri, request);
  }

  /**
   * The client creates its own context here; the response is neither consumed nor closed, so the
   * returned wrapper owns the connection until the caller closes it.
   */
  private HttpResponse execute(URI uri, HttpRequestBase request) throws ConnectionException
  {
    try
    {
      LOG.debug("Send {}", request);

      CloseableHttpResponse response = this.httpclient.execute(request);

      //separate closing of the connection
      return new ApacheHttpResponse(response);
    }
    catch (IOException ioEx)
    {
      // Every I/O failure, including connect and socket timeouts, is reported as
      // ConnectionException for the URI.
      throw new ConnectionException(uri, ioEx);
    }
  }

  /**
   * Uses the given context, which may be null when createContextAndTriggerProxyAuthentication
   * skipped the GET.
   */
  private HttpResponse execute(URI uri, HttpClientContext context, HttpRequestBase request) throws ConnectionException
  {
    try
    {
      LOG.debug("Send {}", request);

      CloseableHttpResponse response = this.httpclient.execute(request, context);

      //separate closing of the connection
      return new ApacheHttpResponse(response);
    }
    catch (IOException ioEx)
    {
      throw new ConnectionException(uri, ioEx);
    }
  }

  /*
   * (non-Javadoc)
   * @see java.io.Closeable#close()
   */
  @Override
  public void close() throws IOException
  {
    // Whether this also shuts down the connection pool depends on the shared-manager flag set in
    // the constructor.
    this.httpclient.close();
  }

  /**
   * Add all {@link HttpHeader} from the {@link HttpRequest} and the {@link AbstractHttpClient}.
   * This method adds the defaultHeaders and headers to the request header.
   * 
   * @param request target
   * @param headers request headers
   * @param uri for exception
   */
  protected void addHeader(HttpUriRequest request, HttpHeader[] headers, URI uri)
  {

    // Caller headers are added before the inherited defaults, and addHeader appends, so a name
    // present in both is sent twice instead of being replaced.
    if (headers != null)
    {
      for (HttpHeader header : headers)
      {
        request.addHeader(header.getName(), header.getValue());
      }
    }

    // add default headers
    if (defaultHeader != null)
    {
      for (Map.Entry<String, String> entry : defaultHeader.entrySet())
      {
        request.addHeader(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Returns the HttpClient.
   *
   * @return {@link #httpclient}
   */
  public org.apache.http.client.HttpClient getHttpClient()
  {
    // Exposes the configured Apache client, so callers can reuse its pool, timeouts and proxy
    // setup outside these wrapper methods.
    return httpclient;
  }

  public static ApacheHttpClientBuilder builder()
  {
    return new ApacheHttpClientBuilder();
  }
}
