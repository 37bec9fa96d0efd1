/*
 * Publishes one Signer on a free loopback port for the whole class, then checks it through its
 * WSDL, through a JAX-WS client port and through the Verify command line. The WSDL URL and the
 * published instance are static and shared by every test. publish runs before any test and
 * killInstance after the last one. Each Verify run's return code is compared with an ErrorCode
 * code: a licence-less processing failure, a missing log option, a non-numeric retry count and a
 * port with no listener.
 */
package de.dalrefen.ecard.client.integrated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.WebSigner;
import de.dalrefen.ecard.client.gui.Signer;
import de.dalrefen.ecard.client.integrated.verify.Verify;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.ws.Service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The integrated signer published on loopback and the Verify command against it.
 */
class IntegratedSignerTest
{
	static Signer signer;

	static String wsdl;

	@TempDir
	static Path dir;

	/**
	 * Binding to port 0 lets the system pick an unused port, which is read and then released when
	 * the try block closes the socket.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void publish() throws Exception
	{
		// The same URL is used to publish the service and to reach it, where "?wsdl" is the query
		// that makes a JAX-WS endpoint serve its description.
		wsdl = "http://127.0.0.1:" + freePort() + "/signer?wsdl";
		signer = Signer.publish(new URL(wsdl));
	}

	@AfterAll
	static void stop()
	{
		signer.killInstance();
	}

	@Test
	void publishedWithAllOperationsAndAnswersGetVersion() throws Exception
	{
		String description;
		try (InputStream is = new URL(wsdl).openStream())
		{
			description = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Both operation names must appear in the served description, and on failure the whole
		// description is shown as the message.
		assertTrue(description.contains("getAvailableCardReader") && description.contains("verifyRequest"), description);
		SignerIntegratedInstance port = Service.create(new URL(wsdl), SignerIntegratedInstance.SERVICE)
			.getPort(SignerIntegratedInstance.PORT, SignerIntegratedInstance.class);
		// The port is built from the published WSDL with the service and port names of
		// SignerIntegratedInstance, so getVersion goes over HTTP to the published signer.
		assertEquals(WebSigner.getComponentVersion(), port.getVersion());
	}

	@Test
	void verifyReachesTheSignerWhichStopsWithoutLicence() throws Exception
	{
		Path file = Files.writeString(dir.resolve("doc.xml"), "<doc/>");
		Path log = dir.resolve("verify.log");
		// Without a licence the signer ends the verify with PROCESS_FAILED, and the log file named
		// by -LOG_File records this as "end 4 PROCESS_FAILED".
		int rc = Verify.run(new String[] { "-source", file.toString(), "-LOG_File", log.toString(), "-webserviceURL", wsdl });
		assertEquals(ErrorCode.PROCESS_FAILED.getReturnCode(), rc);
		assertTrue(Files.readString(log).contains("end 4 PROCESS_FAILED"));
	}

	@Test
	void missingLogFileOption() throws Exception
	{
		// The same kind of call without -LOG_File returns MISSING_PARAM's code.
		assertEquals(ErrorCode.MISSING_PARAM.getReturnCode(), Verify.run(new String[] { "-source", "x", "-webserviceURL", wsdl }));
	}

	@Test
	void nonNumericRetryCountIsAnIllegalParameter() throws Exception
	{
		// "two" is not a number, so the retry count option makes the run return ILLEGAL_PARAM's
		// code.
		assertEquals(ErrorCode.ILLEGAL_PARAM.getReturnCode(), Verify.run(new String[] { "-source", "x", "-LOG_File",
			dir.resolve("n.log").toString(), "-webserviceURL", wsdl, "-maxGetWebserviceRetryCount", "two" }));
	}

	@Test
	void unreachableService() throws Exception
	{
		// freePort closes its socket before returning, so nothing listens on this URL, and after a
		// retry count of 2 the run returns WEBSERVICE_NOT_REACHABLE.
		String closed = "http://127.0.0.1:" + freePort() + "/signer?wsdl";
		int rc = Verify.run(new String[] { "-source", "x", "-LOG_File", dir.resolve("u.log").toString(), "-webserviceURL", closed,
			"-maxGetWebserviceRetryCount", "2" });
		assertEquals(ErrorCode.WEBSERVICE_NOT_REACHABLE.getReturnCode(), rc);
	}
}
