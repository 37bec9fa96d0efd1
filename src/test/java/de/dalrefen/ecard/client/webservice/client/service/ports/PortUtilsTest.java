/*
 * Checks which signer WSDL URL PortUtils.generateSignerServiceWSDL builds from the system
 * properties SERVICEPORT, CLIENTNAME and SESSIONNAME, which the tests set and clear() removes
 * after each one. With only SERVICEPORT set, the URL uses that port on the local host address.
 * With a client and a session name also set, the port comes from a service published at
 * "/servicePorts" on the SERVICEPORT port.
 */
package de.dalrefen.ecard.client.webservice.client.service.ports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stub.multiclient.MultiClientStandIn;

/**
 * The signer's URL: SERVICEPORT in a local session, the MultiClient's port in a terminal session.
 */
class PortUtilsTest
{
	@AfterEach
	void clear()
	{
		System.clearProperty("SERVICEPORT");
		System.clearProperty("CLIENTNAME");
		System.clearProperty("SESSIONNAME");
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	void localSessionUsesServicePort() throws Exception
	{
		// Here only SERVICEPORT is set, and its port goes straight into the URL.
		System.setProperty("SERVICEPORT", "18188");
		String host = InetAddress.getLocalHost().getHostAddress();
		assertEquals(new URL("http://" + host + ":18188/signer?wsdl"),
			PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, false));
	}

	@Test
	void terminalSessionAsksTheMultiClient() throws Exception
	{
		int servicePort = freePort();
		String host = InetAddress.getLocalHost().getHostAddress();
		System.setProperty("SERVICEPORT", String.valueOf(servicePort));
		// The published object answers with port 19400, which must then appear in the URL, and
		// finally stops the endpoint so its port is released even if the assertion fails.
		Endpoint multiClient = Endpoint.publish("http://" + host + ":" + servicePort + "/servicePorts", new MultiClientStandIn(19400));
		try
		{
			// With both names set, the call asks the service at /servicePorts instead of using
			// SERVICEPORT directly.
			System.setProperty("CLIENTNAME", "thin-client-7");
			System.setProperty("SESSIONNAME", "RDP-Tcp#3");
			assertEquals(new URL("http://" + host + ":19400/signer?wsdl"),
				PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, false));
		}
		finally
		{
			multiClient.stop();
		}
	}
}
