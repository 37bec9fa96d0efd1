/*
 * Drives the main MBean through its states and checks the servlet's answer to a plain GET: 503
 * while stopped and after warmUp, and 200 with the state 'hot' in the body once started. It then
 * compares the version row written at initialisation with the swVersion attribute. Next it runs
 * the self-test while a subscriber answers each event on the feedback queue, expecting a database
 * ping count and exactly one JMS ping. The second test starts another instance of the servlet for
 * the same object name in its own Jetty and expects 200.
 */
package de.dalrefen.gov2.server.admin.mbean;

import static de.dalrefen.gov2.server.ServerFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.ServerFixture;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * Health probe and self-test of RegisterMBeanServlet in the server start (PostgreSQL from
 * .ci/run, role and database gov).
 */
class RegisterMBeanServletTest {

	private static final String URL = "/commons_mbeanloader/RegisterMBeanServlet";

	@Test
	void healthFollowsTheStateAndSelfTestPingsDatabaseAndJms() throws Exception {
		ServerFixture.server();
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName main = new ObjectName("Gov_GlobalConfig:service=main");
		// Stops the system if an earlier test left it hot, so the probe starts from a state that
		// answers 503.
		if ("hot".equals(mbs.getAttribute(main, "SystemState"))) {
			mbs.invoke(main, "stopServer", null, null);
		}
		assertEquals("503", request(URL, null)[0]);
		mbs.invoke(main, "warmUp", null, null);
		// warmUp alone does not make the probe healthy; it stays 503 until startServer.
		assertEquals("503", request(URL, null)[0]);
		mbs.invoke(main, "startServer", null, null);
		final String[] hot = request(URL, null);
		assertEquals("200", hot[0]);
		// The body names the state in single quotes.
		assertTrue(hot[1].contains("'hot'"), hot[1]);

		final InitialContext ctx = new InitialContext();
		try (Connection con = ((DataSource) ctx.lookup(RegisterMBeanServlet.getJDBCdatasourceJNDI())).getConnection();
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select drarirenVersion, installDate from VersionInformation where component='Gov_GlobalConfig'")) {
			assertTrue(rs.next(), "version row written at init");
			// The stored version must equal the running software version.
			assertEquals(mbs.getAttribute(main, "swVersion"), rs.getString(1));
		}

		// one WebAdmin-like responder answers the ping on the feedback queue
		final TopicConnection tc = ((TopicConnectionFactory) ctx.lookup("TopicConnectionFactory")).createTopicConnection();
		try {
			final TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// This queue connection is never started, which a producer does not need; only
			// consumers depend on start.
			final Session qs = ((QueueConnectionFactory) ctx.lookup("ConnectionFactory")).createQueueConnection()
					.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			final MessageProducer answer = qs.createProducer((Queue) ctx.lookup("queue/WebAdminFeedback"));
			ts.createSubscriber((Topic) ctx.lookup("topic/WebAdminEvents")).setMessageListener(m -> {
				try {
					final Message reply = qs.createTextMessage("pong");
					reply.setJMSCorrelationID(m.getJMSCorrelationID());
					answer.send(reply);
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
			});
			tc.start();
			final String[] selfTest = request(URL + "?perform_self_test=true", null);
			assertEquals("200", selfTest[0]);
			// A body such as |DB_PING=3|JMS_PING=1 passes: any number of database pings, but
			// exactly one JMS reply, from the single responder.
			assertTrue(selfTest[1].trim().matches("\\|DB_PING=\\d+\\|JMS_PING=1"), selfTest[1]);
		} finally {
			// Closing the topic connection also ends the responder's subscription.
			tc.close();
		}
	}

	@Test
	void aServletWhoseNameIsAlreadyRegisteredReportsTheState() throws Exception {
		ServerFixture.server();
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName main = new ObjectName("Gov_GlobalConfig:service=main");
		// Brings the system to hot from stopped or from warm, as the first test may leave it in
		// either state.
		if ("stopped".equals(mbs.getAttribute(main, "SystemState"))) {
			mbs.invoke(main, "warmUp", null, null);
		}
		if (!"hot".equals(mbs.getAttribute(main, "SystemState"))) {
			mbs.invoke(main, "startServer", null, null);
		}
		final Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/second");
		final ServletHolder holder = new ServletHolder(RegisterMBeanServlet.class);
		// The same class and object name as the server start's servlet, so init meets an MBean
		// already registered under that name.
		holder.setInitParameter("mbean-classname", "de.dalrefen.gov2.server.global.admin.MainMBean");
		holder.setInitParameter("mbean-objectname", "Gov_GlobalConfig:service=main");
		holder.setInitParameter("enable-unregister", "false");
		// Init order 1 makes Jetty initialise the servlet when it starts, so registration runs
		// before the request.
		holder.setInitOrder(1);
		context.addServlet(holder, "/RegisterMBeanServlet");
		jetty.setHandler(context);
		jetty.start();
		try {
			final HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/second/RegisterMBeanServlet")
					.openConnection();
			// A 200 means the servlet came up even though the name was already registered.
			assertEquals(200, con.getResponseCode());
		} finally {
			jetty.stop();
		}
	}
}
