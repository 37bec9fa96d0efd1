/*
 * Checks end to end that the LDAP environment built from a proxy configuration reaches a directory
 * server only through an HTTP CONNECT tunnel. startSlapd writes a minimal config into a temporary
 * directory and launches the server on a free loopback port. startProxy opens a loopback listener
 * whose accept thread hands each client to tunnel, which demands Basic credentials before relaying
 * bytes both ways. Every authorized CONNECT line is recorded in connects, which the test reads
 * after a root DSE lookup to check that exactly one tunnel was opened, aimed at the server's port.
 * stop tears down the server process and the listener after each test.
 */
package de.drariren.csl.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * LDAP through the CONNECT tunnel of an HTTP proxy: Debian's slapd as the server, a small proxy with
 * Basic authentication in the test.
 */
class LdapProxyTunnelTest
{
  /**
   * Request lines of CONNECT requests that passed the credential check. They are appended from
   * proxy handler threads and read by the test thread, hence a thread-safe list. Rejected (407)
   * attempts are not recorded, so a client that first tries without credentials still leaves only
   * one entry.
   */
  private final List<String> connects = new CopyOnWriteArrayList<>();

  /**
   * Directory server process started by startSlapd; null until then, which stop checks for.
   */
  private Process slapd;

  /**
   * Listening socket of the proxy; closing it in stop makes the blocked accept throw, which ends
   * the accept thread.
   */
  private ServerSocket proxy;

  @AfterEach
  void stop() throws IOException
  {
    if (slapd != null)
    {
      slapd.destroy();
    }
    if (proxy != null)
    {
      proxy.close();
    }
  }

  /**
   * Binds to port 0 so the OS picks an ephemeral loopback port, returns its number and releases it
   * when the try block closes the socket, for the server to bind next.
   */
  private static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return s.getLocalPort();
    }
  }

  private int startSlapd() throws Exception
  {
    // Everything the server needs lives in a fresh temporary directory: the config, the pid file,
    // the LDIF database directory and the log.
    Path dir = Files.createTempDirectory("slapd");
    Files.createDirectory(dir.resolve("db"));
    Path conf = dir.resolve("slapd.conf");
    // Minimal config: the core schema, an LDIF-backed database for the suffix and a root DN with a
    // plaintext password, the same pair the test later binds with as principal and credentials.
    Files.writeString(conf, "include /etc/ldap/schema/core.schema\n" + "pidfile " + dir.resolve("slapd.pid") + "\n"
                            + "database ldif\n" + "directory " + dir.resolve("db") + "\n"
                            + "suffix \"dc=example,dc=org\"\n" + "rootdn \"cn=admin,dc=example,dc=org\"\n"
                            + "rootpw secret\n");
    int port = freePort();
    // stdout and stderr are merged into the log file so the failure message below can include
    // them.
    slapd = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-f", conf.toString(), "-h",
        "ldap://127.0.0.1:" + port + "/").redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
    // Polls up to 100 times with 100 ms pauses, about ten seconds, until a TCP connection to the
    // port succeeds; the first success returns the port, and the probe socket is closed by the try
    // block.
    for (int i = 0; i < 100; i++)
    {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        return port;
      }
      catch (IOException e)
      {
        Thread.sleep(100);
      }
    }
    // Reached only when no probe could connect within the polling window.
    throw new IllegalStateException("slapd did not start: " + Files.readString(dir.resolve("log")));
  }

  /**
   * Reads one line byte by byte up to LF, dropping every CR, so "CONNECT host:port HTTP/1.1\r\n"
   * yields the text without the line ending. Reading single bytes leaves everything after the
   * headers in the stream for the tunnel.
   */
  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
    {
      if (c != '\r')
      {
        line.write(c);
      }
    }
    // null signals end of stream only when nothing was read; a last line without LF is still
    // returned, and an empty line (end of headers) returns an empty string.
    return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
  }

  /** An HTTP proxy that only tunnels (CONNECT) and asks for Basic authentication. */
  private int startProxy(String credentials) throws IOException
  {
    // Port 0 lets the OS choose; the chosen port is returned for the proxy configuration.
    proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    // Header value the client must send: "puser:ppw" becomes "Basic " followed by its Base64 form,
    // compared by exact string equality in tunnel.
    String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    new Thread(() -> {
      // Accept loop: each client gets its own thread so a long-lived tunnel does not block further
      // connections; accept throws once the socket is closed, and the return ends this thread.
      while (!proxy.isClosed())
      {
        try
        {
          Socket client = proxy.accept();
          new Thread(() -> tunnel(client, expected)).start();
        }
        catch (IOException e)
        {
          return;
        }
      }
    }).start();
    return proxy.getLocalPort();
  }

  /**
   * Serves one client connection. Requests without matching credentials get a 407 on the same
   * connection; the first authorized CONNECT opens the target and relays until the client side
   * ends.
   */
  private void tunnel(Socket client, String expected)
  {
    try (client)
    {
      InputStream in = client.getInputStream();
      OutputStream out = client.getOutputStream();
      String request;
      // Each iteration handles one request line and its headers; the loop only repeats after a
      // 407, which lets the client retry on the same connection.
      while ((request = readLine(in)) != null)
      {
        String auth = null;
        // Headers run until an empty line or end of stream; the header name is matched
        // case-insensitively, and the value is taken after the 20-character "proxy-authorization:"
        // prefix.
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in))
        {
          if (h.toLowerCase().startsWith("proxy-authorization:"))
          {
            auth = h.substring(20).trim();
          }
        }
        if (!expected.equals(auth))
        {
          // Content-Length 0 tells the client the 407 has no body, so the next bytes on the
          // connection are its next request.
          out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                     + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
          out.flush();
          continue;
        }
        connects.add(request);
        // The second token of "CONNECT host:port HTTP/1.1" is split at ':' into host and port.
        String[] target = request.split(" ")[1].split(":");
        try (Socket server = new Socket(target[0], Integer.parseInt(target[1])))
        {
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          out.flush();
          // The server-to-client copy runs on its own thread while this thread copies client to
          // server. join waits for both directions before the try block closes the server socket.
          Thread back = new Thread(() -> {
            try
            {
              server.getInputStream().transferTo(out);
            }
            catch (IOException e)
            {
              // closed
            }
          });
          back.start();
          in.transferTo(server.getOutputStream());
          back.join();
        }
        // After a tunnel ends the connection is finished, so no further requests are read.
        return;
      }
    }
    catch (IOException | InterruptedException e)
    {
      // connection ends
    }
  }

  @Test
  void ldapEnvironmentTunnelsThroughTheProxy() throws Exception
  {
    int ldapPort = startSlapd();
    int proxyPort = startProxy("puser:ppw");
    // Fixed proxy settings pointing at the local proxy with the credentials it expects, no
    // exceptions, and LDAP proxying switched on.
    ProxyConfiguration proxyConfig = new ProxyConfiguration()
    {
      @Override
      public String getProxyHost()
      {
        return "127.0.0.1";
      }

      @Override
      public int getProxyPort()
      {
        return proxyPort;
      }

      @Override
      public String getUsername()
      {
        return "puser";
      }

      @Override
      public String getPassword()
      {
        return "ppw";
      }

      @Override
      public List<String> getProxyExceptions()
      {
        return List.of();
      }

      @Override
      public boolean isLDAPProxy()
      {
        return true;
      }
    };

    // The environment from getLDAPEnv carries the proxy settings; the entries added below pick the
    // JNDI LDAP provider, the server URL and a simple bind as the root DN.
    Hashtable<String, String> env = TransportFactoryInitializer.getLDAPEnv(proxyConfig);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + ldapPort);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, "cn=admin,dc=example,dc=org");
    env.put(Context.SECURITY_CREDENTIALS, "secret");
    InitialDirContext ctx = new InitialDirContext(env);
    // Reading namingContexts of the root DSE needs a real round trip to the server, so it only
    // succeeds if the tunnel relays traffic.
    Attributes rootDse = ctx.getAttributes("", new String[] {"namingContexts"});
    ctx.close();

    assertEquals("dc=example,dc=org", rootDse.get("namingContexts").get());
    // Exactly one authorized CONNECT was recorded, and it named the LDAP server's host and port.
    assertEquals(1, connects.size());
    assertTrue(connects.get(0).startsWith("CONNECT 127.0.0.1:" + ldapPort + " "), connects.get(0));
  }
}
