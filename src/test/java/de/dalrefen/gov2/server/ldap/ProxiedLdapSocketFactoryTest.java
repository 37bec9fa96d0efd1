/*
 * Starts a local slapd with an LDIF database and an in-test HTTP proxy. The proxy tunnels CONNECT
 * requests only when they carry the expected Basic credentials. JNDI environments built by
 * ProxiedLdapSocketFactory are then used to read the root DSE namingContexts. connects records
 * each tunnel the proxy opened, so its size shows whether a lookup went through the proxy. It
 * grows for a proxied host and stays the same for an excluded host or a refused request. After
 * each test both servers stop and the default factory is reset. The test needs /usr/sbin/slapd and
 * the core schema under /etc/ldap/schema.
 */
package de.dalrefen.gov2.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.auth.Credentials;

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
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * JNDI LDAP contexts through the CONNECT tunnel of an HTTP proxy (Debian's slapd, a small
 * proxy with Basic authentication in the test), and directly for the hosts excluded from the proxy.
 */
class ProxiedLdapSocketFactoryTest {

	/**
	 * Request lines of the CONNECTs the proxy accepted. Copy-on-write because tunnel threads add
	 * while the test reads.
	 */
	private final List<String> connects = new CopyOnWriteArrayList<>();
	private Process slapd;
	private ServerSocket proxy;

	@AfterEach
	void stop() throws IOException {
		if (slapd != null) {
			slapd.destroy();
		}
		if (proxy != null) {
			proxy.close();
		}
		// Clears the static default so the next test does not inherit this one's configuration.
		ProxiedLdapSocketFactory.setDefault(null);
	}

	/**
	 * Writes a config whose root DN and password match what namingContexts binds with. It picks a
	 * free loopback port by binding port 0 and closing it. It then polls up to 100 times at 100 ms
	 * until a connection succeeds, failing with slapd's log otherwise.
	 */
	private int startSlapd() throws Exception {
		final Path dir = Files.createTempDirectory("slapd");
		Files.createDirectory(dir.resolve("db"));
		final Path conf = dir.resolve("slapd.conf");
		Files.writeString(conf, "include /etc/ldap/schema/core.schema\npidfile " + dir.resolve("slapd.pid")
				+ "\ndatabase ldif\ndirectory " + dir.resolve("db") + "\nsuffix \"dc=example,dc=org\"\n"
				+ "rootdn \"cn=admin,dc=example,dc=org\"\nrootpw secret\n");
		final int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		slapd = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-f", conf.toString(), "-h", "ldap://127.0.0.1:" + port + "/")
				.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return port;
			} catch (final IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("slapd did not start: " + Files.readString(dir.resolve("log")));
	}

	/**
	 * Reads up to LF and drops CR. It returns null only at end of stream with nothing read, so the
	 * blank line ending the headers comes back as "".
	 */
	private static String readLine(final InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
	}

	/** An HTTP proxy that only tunnels (CONNECT) and asks for Basic authentication. */
	private int startProxy(final String credentials) throws IOException {
		// Loopback only, with a backlog of 10. The accept thread ends when closing the socket
		// makes accept throw. Each client gets its own thread.
		proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		final String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					final Socket client = proxy.accept();
					new Thread(() -> tunnel(client, expected)).start();
				} catch (final IOException e) {
					return;
				}
			}
		}).start();
		return proxy.getLocalPort();
	}

	private void tunnel(final Socket client, final String expected) {
		try (client) {
			final InputStream in = client.getInputStream();
			final OutputStream out = client.getOutputStream();
			String request;
			// Loops per request on the same connection, so a client that got 407 can retry on that
			// socket.
			while ((request = readLine(in)) != null) {
				String auth = null;
				for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
					if (h.toLowerCase().startsWith("proxy-authorization:")) {
						// 20 is the length of "proxy-authorization:", so this keeps only the
						// header value.
						auth = h.substring(20).trim();
					}
				}
				if (!expected.equals(auth)) {
					out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
							+ "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					continue;
				}
				connects.add(request);
				// The request line is "CONNECT host:port ...". The second token split at the colon
				// gives host and port.
				final String[] target = request.split(" ")[1].split(":");
				try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					// This thread copies the server's output to the client while the current
					// thread copies client to server. join waits for the server side to end before
					// both sockets close.
					final Thread back = new Thread(() -> {
						try {
							server.getInputStream().transferTo(out);
						} catch (final IOException e) {
							// closed
						}
					});
					back.start();
					in.transferTo(server.getOutputStream());
					back.join();
				}
				// One tunnel per connection; the try-with-resources then closes the client socket.
				return;
			}
		} catch (final IOException | InterruptedException e) {
			// connection ends
		}
	}

	/**
	 * Adds the LDAP provider and a simple bind as the root DN to the factory's environment. It
	 * reads namingContexts from the empty name and closes the context even on failure.
	 */
	private static String namingContexts(final Hashtable<String, String> env, final int ldapPort) throws Exception {
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + ldapPort);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin,dc=example,dc=org");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		final InitialDirContext ctx = new InitialDirContext(env);
		try {
			return ctx.getAttributes("", new String[] { "namingContexts" }).get("namingContexts").get().toString();
		} finally {
			ctx.close();
		}
	}

	@Test
	void tunnelsThroughTheProxyExceptForExcludedHosts() throws Exception {
		final int ldapPort = startSlapd();
		final int proxyPort = startProxy("puser:ppw");
		final HttpProxySettings settings = new HttpProxySettings("127.0.0.1", proxyPort);
		settings.setCredentials(new Credentials("puser", "ppw"));

		ProxiedLdapSocketFactory.initDefault(new ProxiedLdapTransportConfiguration(settings, "*.intranet.test|localhost"));
		final ProxiedLdapSocketFactory factory = (ProxiedLdapSocketFactory) ProxiedLdapSocketFactory.getDefault();
		assertTrue(factory.isProxiedLdap());
		assertEquals("dc=example,dc=org", namingContexts(factory.getEnv(), ldapPort));
		assertEquals(1, connects.size());
		assertTrue(connects.get(0).startsWith("CONNECT 127.0.0.1:" + ldapPort + " "), connects.get(0));

		// 127.0.0.* matches the host, so the lookup goes direct and the count stays at one.
		ProxiedLdapSocketFactory.initDefault(new ProxiedLdapTransportConfiguration(settings, "127.0.0.*"));
		assertEquals("dc=example,dc=org", namingContexts(((ProxiedLdapSocketFactory) ProxiedLdapSocketFactory.getDefault()).getEnv(), ldapPort));
		assertEquals(1, connects.size());

		// A configuration with only host and port sends no credentials. The proxy answers 407,
		// JNDI fails and no tunnel is recorded.
		ProxiedLdapSocketFactory.initDefault(new ProxiedLdapTransportConfiguration("127.0.0.1:" + proxyPort));
		// without credentials the proxy refuses the tunnel
		final Hashtable<String, String> noCredentials = ((ProxiedLdapSocketFactory) ProxiedLdapSocketFactory.getDefault()).getEnv();
		assertThrows(NamingException.class, () -> namingContexts(noCredentials, ldapPort));
		assertEquals(1, connects.size());

		// The no-argument configuration is not proxied, and its environment has no socket factory
		// entry, so JNDI uses its own sockets.
		final ProxiedLdapSocketFactory direct = new ProxiedLdapSocketFactory(new ProxiedLdapTransportConfiguration());
		assertFalse(direct.isProxiedLdap());
		assertFalse(direct.getEnv().containsKey("java.naming.ldap.factory.socket"));
	}
}
