package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreBean;
import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreLocal;
import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreRemote;
import de.dalrefen.gov2.server.admin.mbean.RegisterMBeanServlet;
import de.dalrefen.gov2.server.fastsoap.SimpleSoapServlet;
import de.dalrefen.gov2.server.filter.ServiceFilter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.DispatcherType;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Does the application server's part for this library: an embedded ActiveMQ broker, a
 * PostgreSQL data source and the configuration store bean bound in JNDI, the platform MBean
 * server, and embedded Jetty with
 * RegisterMBeanServlet (registering MainMBean) under /commons_mbeanloader and, when
 * soap.delegate-classname is set, SimpleSoapServlet behind ServiceFilter under /soap.
 * <p>
 * System properties: drariren.httpPort (8080), server.jdbc.url (jdbc:postgresql://localhost:5432/gov),
 * server.jdbc.user and server.jdbc.password (gov), server.webapp (directory holding WEB-INF/wsdl),
 * soap.&lt;init parameter&gt; for the SOAP servlet and filter.&lt;init parameter&gt; for the filter.
 */
public final class ServerStart {

	private static final Log LOG = LogFactory.getLog(ServerStart.class);
	private static final String SCHEMA = "de/dalrefen/gov2/server/admin/VersionInformation.sql";

	private final BrokerService broker;
	private final Server jetty;

	private ServerStart(final BrokerService broker, final Server jetty) {
		this.broker = broker;
		this.jetty = jetty;
	}

	/**
	 * @param port the HTTP port, 0 for any free one
	 */
	public static ServerStart start(final int port) throws Exception {
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "de.dalrefen.gov2.server.host.LocalContextFactory");
		}
		// The class path also holds the jakarta mail implementation, whose mailcap entries javax
		// activation would pick; the javax handler for the plain text mails of MailSender is set first.
		if (CommandMap.getDefaultCommandMap() instanceof MailcapCommandMap) {
			((MailcapCommandMap) CommandMap.getDefaultCommandMap())
					.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		}
		final BrokerService broker = new BrokerService();
		broker.setBrokerName("gov");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();

		final InitialContext ctx = new InitialContext();
		final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://gov?create=false");
		cf.setTrustedPackages(Arrays.asList("java.lang", "java.util", "de.dalrefen"));
		ctx.rebind(ApplicationServerTools.getDefaultConnnectionFactoryName(), cf);
		ctx.rebind(ApplicationServerTools.getDefaultTopicConnnectionFactoryName(), cf);
		ctx.rebind("topic/WebAdminEvents", new ActiveMQTopic("WebAdminEvents"));
		ctx.rebind("queue/WebAdminFeedback", new ActiveMQQueue("WebAdminFeedback"));

		final PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(System.getProperty("server.jdbc.url", "jdbc:postgresql://localhost:5432/gov"));
		ds.setUser(System.getProperty("server.jdbc.user", "gov"));
		ds.setPassword(System.getProperty("server.jdbc.password", "gov"));
		ctx.rebind(RegisterMBeanServlet.getJDBCdatasourceJNDI(), ds);
		createSchema(ds);
		final DatabaseStoreBean storeBean = new DatabaseStoreBean(ds);
		ctx.rebind("java:global/05_GovServerCommon/DatabaseStore/DatabaseStoreBean!" + DatabaseStoreRemote.class.getName(), storeBean);
		ctx.rebind("java:global/05_GovServerCommon/DatabaseStore/DatabaseStoreBean!" + DatabaseStoreLocal.class.getName(), storeBean);

		final Server jetty = new Server();
		final ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		final ContextHandlerCollection contexts = new ContextHandlerCollection();

		final ServletContextHandler admin = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		admin.setContextPath("/commons_mbeanloader");
		final ServletHolder register = new ServletHolder(RegisterMBeanServlet.class);
		register.setInitParameter("mbean-classname", "de.dalrefen.gov2.server.global.admin.MainMBean");
		register.setInitParameter("mbean-objectname", "Gov_GlobalConfig:service=main");
		register.setInitOrder(1);
		admin.addServlet(register, "/RegisterMBeanServlet");
		contexts.addHandler(admin);

		if (System.getProperty("soap.delegate-classname") != null) {
			final ServletContextHandler soap = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
			soap.setContextPath("/soap");
			if (System.getProperty("server.webapp") != null) {
				soap.setBaseResource(Resource.newResource(System.getProperty("server.webapp")));
			}
			final ServletHolder soapServlet = new ServletHolder(SimpleSoapServlet.class);
			soapServlet.setInitParameter("url-pattern", "/service");
			final FilterHolder filter = new FilterHolder(ServiceFilter.class);
			for (final Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
				final String key = e.getKey().toString();
				if (key.startsWith("soap.")) {
					soapServlet.setInitParameter(key.substring(5), e.getValue().toString());
				} else if (key.startsWith("filter.")) {
					filter.setInitParameter(key.substring(7), e.getValue().toString());
				}
			}
			soapServlet.setInitOrder(1);
			soap.addServlet(soapServlet, "/service");
			soap.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
			contexts.addHandler(soap);
		}
		jetty.setHandler(contexts);
		jetty.start();
		return new ServerStart(broker, jetty);
	}

	/**
	 * Runs the schema shipped with the code; its statements create only what is missing.
	 */
	private static void createSchema(final PGSimpleDataSource ds) {
		try (InputStream in = ServerStart.class.getClassLoader().getResourceAsStream(SCHEMA);
				Connection con = ds.getConnection();
				Statement st = con.createStatement()) {
			for (final String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		} catch (final Exception e) {
			LOG.warn("database not reachable, schema not created: " + e);
		}
	}

	public int getPort() {
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		jetty.stop();
		broker.stop();
		broker.waitUntilStopped();
	}

	public static void main(final String[] args) throws Exception {
		final ServerStart server = start(Integer.parseInt(ApplicationServerTools.getHttpPortNumber()));
		LOG.info("server started on port " + server.getPort());
		server.jetty.join();
	}
}
