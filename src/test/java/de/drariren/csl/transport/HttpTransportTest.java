/*
 * Tests the HTTP transport against JDK HttpServer instances bound to loopback: an echo server
 * started by startServer, a forwarding proxy that checks Basic credentials, and an HTTPS server
 * that asks for client certificates. The echo handler records two lines per handled request in
 * seen, first a summary and then the headers, so odd indexes hold the header line of the request
 * just before. Clients come from TransportFactoryInitializer, ApacheHttpClient.builder or the
 * processor's proxy settings, each closed after its block, and stop shuts down whichever servers a
 * test started.
 */
package de.drariren.csl.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import de.drariren.csc.utils.rest.client.JSONEntity;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.server.ProxyServer;
import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.csl.transport.exception.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpTransportTest
{
  /**
   * The handler appends from server threads while the test thread reads, so the list must be safe
   * for concurrent use.
   */
  private final List<String> seen = new CopyOnWriteArrayList<>();

  private HttpServer server;

  private HttpServer proxy;

  @AfterEach
  void stop()
  {
    // Either field is null when a test started no such server; stop(0) shuts down without waiting
    // for running exchanges.
    for (HttpServer s : new HttpServer[] {server, proxy})
    {
      if (s != null)
      {
        s.stop(0);
      }
    }
  }

  /** Echo server: answers "METHOD path header=value body" and records each request. */
  private String startServer(HttpServer s)
  {
    // The server is kept in the field so stop finds it, and the proxy test reads its port from
    // there.
    server = s;
    server.createContext("/", ex -> {
      // A missing X-Test header prints as null and the body is read fully, so the expected strings
      // depend on this exact layout, including the space before an empty body.
      String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " x-test="
                    + ex.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      try
      {
        if (ex instanceof HttpsExchange)
        {
          // An anonymous client makes getPeerPrincipal throw SSLPeerUnverifiedException, and then
          // the line stays without a client part.
          line += " client=" + ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
        }
      }
      catch (SSLPeerUnverifiedException e)
      {
        // no client certificate
      }
      seen.add(line);
      seen.add("headers " + ex.getRequestHeaders().entrySet());
      // A path ending in /missing gets a 404 and every other path a 200, both with the summary as
      // the body.
      reply(ex, ex.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, line);
    });
    server.start();
    // The URL names localhost while the socket binds the loopback address; the proxy tests rely on
    // localhost being on their bypass lists.
    return (s instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
  }

  private static void reply(HttpExchange ex, int status, String body) throws IOException
  {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody())
    {
      os.write(b);
    }
  }

  private static String read(HttpResponse response) throws IOException
  {
    // The stream is closed first and then the response, even when reading fails.
    try (response; InputStream is = response.getContent())
    {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static HttpServer loopback() throws IOException
  {
    // Port 0 takes a free port, and a backlog of 0 uses the system default.
    return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
  }

  @Test
  void methodsCarryHeadersAndBodies() throws Exception
  {
    String base = startServer(loopback());
    try (HttpClient client = TransportFactoryInitializer.initialiseTransportFactory(null))
    {
      // The default header goes out on every request; the JDK server normalises header names to an
      // initial capital and the rest lowercase, so it shows up as X-default.
      client.addDefaultHeader("X-Default", "d");
      HttpHeader h = new HttpHeader("X-Test", "1");
      assertEquals("GET /a x-test=1 ", read(client.get(URI.create(base + "/a"), h)));
      assertEquals("POST /b x-test=1 {\"k\":\"v\"}", read(client.post(URI.create(base + "/b"), new JSONEntity(Map.of("k", "v")), h)));
      assertEquals("PUT /c x-test=1 {\"k\":\"w\"}", read(client.put(URI.create(base + "/c"), new JSONEntity(Map.of("k", "w")), h)));
      assertEquals("DELETE /d x-test=1 ", read(client.delete(URI.create(base + "/d"), h)));
      // Index 1 is the header line of the first request, and index 3 that of the POST.
      assertTrue(seen.get(1).contains("X-default=[d]"), seen.get(1));
      // a JSON body is UTF-8 by definition; it carries no (invalid) content coding
      assertTrue(seen.get(3).contains("Content-type=[application/json]"), seen.get(3));
      assertTrue(!seen.get(3).contains("Content-encoding"), seen.get(3));

      // This overload takes a response handler, and checkResponseErrors turns the 404 into a
      // ResponseException whose message contains the status.
      ResponseException e = assertThrows(ResponseException.class,
          () -> client.get(URI.create(base + "/missing"), r -> {
            AbstractHttpClient.checkResponseErrors(r);
            return r;
          }));
      assertTrue(e.getMessage().contains("status: 404"), e.getMessage());
    }
    // Here X-Test comes from a builder-level default header instead of being passed with each
    // call.
    try (HttpClient client = ApacheHttpClient.builder().defaultHeader("X-Test", "built").build())
    {
      assertEquals("GET /e x-test=built ", read(client.get(URI.create(base + "/e"))));
    }
  }

  @Test
  void proxyWithBasicAuthenticationAndBypassList() throws Exception
  {
    String base = startServer(loopback());
    int port = server.getAddress().getPort();
    proxy = loopback();
    proxy.createContext("/", ex -> {
      String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
      // Only the exact Basic value for puser:ppw is accepted; anything else gets a 407 with a
      // Basic challenge.
      if (!("Basic " + Base64.getEncoder().encodeToString("puser:ppw".getBytes(StandardCharsets.UTF_8))).equals(auth))
      {
        ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
        reply(ex, 407, "");
        return;
      }
      // The proxied request line carries the absolute URI, which is opened with NO_PROXY so the
      // forward goes straight to the echo server.
      HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(java.net.Proxy.NO_PROXY);
      c.setRequestMethod(ex.getRequestMethod());
      byte[] body = ex.getRequestBody().readAllBytes();
      // Only a non-empty body is forwarded, so GET arrives at the echo server without one.
      if (body.length > 0)
      {
        c.setDoOutput(true);
        c.getOutputStream().write(body);
      }
      reply(ex, c.getResponseCode(), "proxied " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    });
    proxy.start();

    // The arguments are the proxy host, port, user, password and bypass list.
    try (HttpClient client = TransportFactoryInitializer.initialiseTransportFactory("127.0.0.1",
        proxy.getAddress().getPort(), "puser", "ppw", "localhost"))
    {
      assertEquals("proxied GET /p x-test=null ", read(client.get(URI.create("http://127.0.0.1:" + port + "/p"))));
      assertEquals("proxied PUT /q x-test=null {\"k\":\"v\"}",
          read(client.put(URI.create("http://127.0.0.1:" + port + "/q"), new JSONEntity(Map.of("k", "v")))));
      // base names localhost, which is on the bypass list, so the reply has no proxied prefix.
      assertEquals("GET /direct x-test=null ", read(client.get(URI.create(base + "/direct"))));
    }
    try (HttpClient client = TransportFactoryInitializer.initialiseTransportFactory("127.0.0.1",
        proxy.getAddress().getPort(), "puser", "wrong", "localhost"))
    {
      // With the wrong password the 407 comes back as an ordinary response rather than an
      // exception, and it is closed by hand because read is not used.
      HttpResponse response = client.get(URI.create("http://127.0.0.1:" + port + "/p"));
      assertEquals(407, response.getStatus());
      response.close();
    }

    // the signer's settings: a proxy without credentials, handed over as the signer does it
    ProxyServer signerProxy = new ProxyServer();
    signerProxy.setHost("127.0.0.1");
    signerProxy.setPort(String.valueOf(proxy.getAddress().getPort()));
    signerProxy.setNoProxyHost("localhost|*.example.org");
    SignerValidationProcessor.getInstance().setProxyServer(signerProxy);
    try
    {
      HttpClient client = SignerValidationProcessor.getInstance().getHttpClient();
      HttpResponse response = client.get(URI.create("http://127.0.0.1:" + port + "/p"), new HttpHeader[0]);
      // Without credentials the proxy answers 407.
      assertEquals(407, response.getStatus());
      response.close();
      // localhost matches the first bypass entry, so this request goes direct.
      assertEquals("GET /signer x-test=null ", read(client.get(URI.create(base + "/signer"), new HttpHeader[0])));
    }
    finally
    {
      // A fresh ProxyServer resets the singleton's proxy settings so later tests are not sent to
      // this proxy, which stop shuts down.
      SignerValidationProcessor.getInstance().setProxyServer(new ProxyServer());
    }
  }

  @Test
  void tlsWithTrustedServerCertificateAndClientCertificate() throws Exception
  {
    // the server's certificate names another host, so only the trusted certificate lets it pass
    TestPki serverPki = new TestPki("RSA", "not-this-host");
    // The server's trust store holds only this certificate, so a client certificate is accepted
    // only when it is this one.
    TestPki clientPki = new TestPki("EC", "signer-client");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // TestPki key stores are opened with the password secret, which the client key password below
    // repeats.
    kmf.init(serverPki.keyStore(), "secret".toCharArray());
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("client", clientPki.certificate);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ctx)
    {
      @Override
      public void configure(HttpsParameters params)
      {
        // Client authentication is wanted, not needed, so a client without a certificate still
        // completes the handshake, as the anonymous request requires.
        params.setWantClientAuth(true);
      }
    });
    String base = startServer(https);

    // The client pins the server certificate itself and presents the key stored under the alias
    // key.
    try (HttpClient client = ApacheHttpClient.builder().trustedServerCert(serverPki.certificate)
        .clientKeystore(clientPki.keyStore()).clientKeyPassword("secret").clientKeyAlias("key").build())
    {
      // There are two spaces because the empty body comes first and the client subject is appended
      // after it.
      assertEquals("GET /tls x-test=null  client=CN=signer-client", read(client.get(URI.create(base + "/tls"))));
    }
    try (HttpClient client = ApacheHttpClient.builder().trustedServerCert(serverPki.certificate).build())
    {
      assertEquals("GET /anon x-test=null ", read(client.get(URI.create(base + "/anon"))));
    }
    try (HttpClient client = ApacheHttpClient.builder().trustedServerCert(new TestPki("RSA", "other").certificate).build())
    {
      // A certificate from another TestPki fails the handshake, reported as ConnectionException
      // before any request reaches the handler.
      assertThrows(ConnectionException.class, () -> client.get(URI.create(base + "/untrusted")));
    }
    // Two handled requests log two lines each; the rejected handshake added nothing.
    assertEquals(4, seen.size());
  }

  @Test
  void tracingClientSendsTraceparent() throws Exception
  {
    String base = startServer(loopback());
    try (HttpClient client = TransportFactoryInitializer.initialiseTracingTransportFactory(null))
    {
      read(client.get(URI.create(base + "/t1")));
      read(client.get(URI.create(base + "/t2"), new HttpHeader("traceparent", "00-0123456789abcdef0123456789abcdef-0123456789abcdef-01")));
    }
    String first = seen.get(1);
    // The generated header has version 00, a 32-hex-digit trace id, a 16-hex-digit parent id and
    // flags 01.
    assertTrue(first.matches(".*Traceparent=\\[00-[0-9a-f]{32}-[0-9a-f]{16}-01\\].*"), first);
    // a traceparent of the caller is kept as it is, no second one is added
    assertTrue(seen.get(3).contains("Traceparent=[00-0123456789abcdef0123456789abcdef-0123456789abcdef-01]"), seen.get(3));
  }

  @Test
  void clientKeyThatCannotBeRecoveredIsReported() throws Exception
  {
    KeyStore clientKeys = new TestPki("EC", "signer-client").keyStore();
    // A wrong key password makes build fail at once with IllegalStateException, before any
    // connection is made.
    assertThrows(IllegalStateException.class,
        () -> ApacheHttpClient.builder().clientKeystore(clientKeys).clientKeyPassword("wrong").build());
  }
}
