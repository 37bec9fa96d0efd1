/*
 * Runs a signed and encrypted SOAP exchange end to end against an echo service published on a
 * local HTTP server with a free port. The client's keys are chosen per call through static
 * volatile fields that ClientHandler reads while the message is secured. The service-side
 * ServiceHandler decrypts with the service key pair and accepts signatures only from the client
 * certificate. A shared counter records each time the service body actually runs, so that refusal
 * tests can prove a rejected call never reached it.
 */
package de.dalrefen.gov2.server.metro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.CertificateValidationCallback;
import com.sun.xml.wss.impl.callback.EncryptionKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.misc.DefaultCallbackHandler;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A signed and encrypted SOAP exchange through the Metro runtime, whose service side takes its
 * decryption key, the client's certificate and the trust decision from an AbstractServiceCallbackHandler subclass
 * (named in META-INF/wsit-...SecuredExchangeTest$EchoService.xml). The client's handler is named in wsit-client.xml.
 */
class SecuredExchangeTest {

	private static final String NS = "urn:test:echo";

	private static KeyPair serviceKeys;
	private static X509Certificate serviceCert;
	private static KeyPair clientKeys;
	private static X509Certificate clientCert;
	private static KeyPair strangerKeys;
	private static X509Certificate strangerCert;

	/** What the client signs with and encrypts for; each test sets them before its call. */
	private static volatile KeyPair signWith;
	/**
	 * volatile so that values written by the test thread are visible to whichever thread runs
	 * ClientHandler during the call.
	 */
	private static volatile X509Certificate signCert;
	private static volatile X509Certificate encryptFor;

	/**
	 * Counts invocations of echo; refusal tests compare it before and after a call rather than
	 * checking an absolute value, because tests share it in no fixed order.
	 */
	private static final AtomicInteger served = new AtomicInteger();
	private static HttpServer server;
	private static Endpoint endpoint;
	private static URL wsdl;

	@WebService(name = "Echo", targetNamespace = NS)
	public interface Echo {
		String echo(String text);
	}

	/**
	 * endpointInterface gives the nested interface by its binary name with '$'; serviceName and
	 * portName must match the QNames used in call().
	 */
	@WebService(name = "Echo", targetNamespace = NS, serviceName = "EchoService", portName = "EchoPort", endpointInterface = "de.dalrefen.gov2.server.metro.SecuredExchangeTest$Echo")
	public static class EchoService implements Echo {
		@Override
		public String echo(final String text) {
			served.incrementAndGet();
			return "echo:" + text;
		}
	}

	/** The service's handler: it knows its own key pair and trusts only the client's certificate. */
	public static class ServiceHandler extends AbstractServiceCallbackHandler {
		public ServiceHandler() throws XWSSecurityException {
			super("echo", new Properties());
		}

		@Override
		protected Collection<X509Certificate> getSignatureVerificationCertificates() {
			// Only the client certificate verifies signatures, so a request signed with
			// strangerCert finds no verification certificate.
			return Collections.singletonList(clientCert);
		}

		@Override
		protected Map<X509Certificate, PrivateKey> getTransportDecryptionCertificatesAndKeys() {
			// The only decryption key is the service's, so a request encrypted for any other
			// certificate cannot be decrypted.
			return Collections.singletonMap(serviceCert, serviceKeys.getPrivate());
		}

		@Override
		protected CertificateValidationCallback.CertificateValidator getCertificateValidator() {
			return certificate -> clientCert.equals(certificate);
		}
	}

	/** The client's handler: signs with signWith/signCert, encrypts for encryptFor. */
	public static class ClientHandler implements CallbackHandler {
		/**
		 * Receives every callback that handle() does not answer itself, one callback at a time.
		 */
		private final CallbackHandler fallback;

		public ClientHandler() throws XWSSecurityException {
			fallback = new DefaultCallbackHandler("client", new Properties());
		}

		@Override
		public void handle(final Callback[] callbacks) throws java.io.IOException, javax.security.auth.callback.UnsupportedCallbackException {
			for (final Callback callback : callbacks) {
				if (callback instanceof SignatureKeyCallback) {
					// Assumes the runtime asks with a PrivKeyCertRequest; the key and certificate
					// are read from the static fields at the moment of the call.
					final SignatureKeyCallback.PrivKeyCertRequest request = (SignatureKeyCallback.PrivKeyCertRequest) ((SignatureKeyCallback) callback).getRequest();
					request.setPrivateKey(signWith.getPrivate());
					request.setX509Certificate(signCert);
				} else if (callback instanceof EncryptionKeyCallback) {
					((EncryptionKeyCallback.X509CertificateRequest) ((EncryptionKeyCallback) callback).getRequest()).setX509Certificate(encryptFor);
				} else if (callback instanceof CertificateValidationCallback) {
					((CertificateValidationCallback) callback).setValidator(certificate -> serviceCert.equals(certificate));
				} else {
					fallback.handle(new Callback[] { callback });
				}
			}
		}
	}

	/**
	 * The serial comes from System.nanoTime(), so the three certificates made in start() get
	 * different serials; each is self-signed and valid for one hour on either side of creation.
	 */
	private static X509Certificate certificate(final KeyPair keys, final String name) throws Exception {
		final X500Name dn = new X500Name("CN=" + name);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 3600000),
				new Date(System.currentTimeMillis() + 3600000), dn, keys.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	@BeforeAll
	static void start() throws Exception {
		final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		serviceKeys = gen.generateKeyPair();
		serviceCert = certificate(serviceKeys, "echo.service");
		clientKeys = gen.generateKeyPair();
		clientCert = certificate(clientKeys, "echo.client");
		strangerKeys = gen.generateKeyPair();
		strangerCert = certificate(strangerKeys, "stranger");
		// Port 0 lets the system pick a free port, and backlog 0 leaves the backlog at the system
		// default; the real port is read back from getAddress() when the WSDL URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		endpoint = Endpoint.create(new EchoService());
		// The endpoint is published into an HttpContext of the already running server rather than
		// to an address, so it shares that server's port.
		endpoint.publish(server.createContext("/echo"));
		wsdl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo?wsdl");
	}

	@AfterAll
	static void stop() {
		// The endpoint is stopped before the server it is published on.
		endpoint.stop();
		server.stop(0);
	}

	private static String call(final KeyPair keys, final X509Certificate cert, final X509Certificate recipient) {
		signWith = keys;
		signCert = cert;
		encryptFor = recipient;
		// The statics must be set before echo is invoked because ClientHandler reads them while
		// this call is being secured; a new Service is created from the WSDL for each call.
		return Service.create(wsdl, new QName(NS, "EchoService")).getPort(new QName(NS, "EchoPort"), Echo.class).echo("hello");
	}

	@Test
	void signedAndEncryptedCallWithTheKnownKeysIsServed() {
		assertEquals("echo:hello", call(clientKeys, clientCert, serviceCert));
	}

	@Test
	void callSignedByAnUnknownKeyIsRefused() {
		final int before = served.get();
		// Signed with the stranger's key and certificate, so the service has no certificate to
		// verify the signature; the call must fail and the body must not run.
		assertThrows(WebServiceException.class, () -> call(strangerKeys, strangerCert, serviceCert));
		assertEquals(before, served.get());
	}

	@Test
	void callEncryptedForAnotherCertificateIsRefused() {
		final int before = served.get();
		// Signed correctly but encrypted for strangerCert, which the service holds no private key
		// for.
		assertThrows(WebServiceException.class, () -> call(clientKeys, clientCert, strangerCert));
		assertEquals(before, served.get());
	}

	@Test
	void plainCallIsRefused() throws Exception {
		final int before = served.get();
		// A raw HTTP POST bypasses JAX-WS and ClientHandler entirely, so the envelope carries no
		// security header at all.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><e:echo xmlns:e=\"" + NS
					+ "\"><arg0>hello</arg0></e:echo></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		// The service is expected to answer with a SOAP fault, which SOAP 1.1 over HTTP returns
		// with status 500, and the echo body must not have run.
		assertEquals(500, connection.getResponseCode());
		assertEquals(before, served.get());
	}
}
