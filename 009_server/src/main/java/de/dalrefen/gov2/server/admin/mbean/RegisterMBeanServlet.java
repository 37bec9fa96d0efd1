/*
 * Registers a configured MBean when the servlet starts, records the component's software version
 * in a database table, and answers HTTP health checks. init reads the class and object name from
 * init parameters and registers the MBean through loadMBean and the overridable createMBean. It
 * then compares the MBean's swVersion attribute with the newest stored VersionInformation row.
 * doGet either runs a self-test that times a database query and counts JMS ping replies, or
 * reports whether SystemState is "hot". The self-test's JNDI objects are static, shared by all
 * instances and created lazily on first use.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.ApplicationServerTools;
import de.dalrefen.gov2.server.ServiceLocator;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterMBeanServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(RegisterMBeanServlet.class);
	/**
	 * Only the exact init parameter value "false" turns this off; anything else, including no
	 * parameter, keeps unregistering in destroy.
	 */
	private boolean enableUnregister = true;
	/**
	 * Set only when this instance performed the registration; stays null when the name was already
	 * registered or no parameters were given.
	 */
	private ObjectName registeredObjectName;
	/**
	 * Resolved once at class load and shared by all instances; destroy looks the server up again
	 * instead of using this field.
	 */
	private static MBeanServer mBeanServer = ApplicationServerTools.getCurrentMBeanServer();

	// DB and JMS connections settings are held by the Servlet to enable a fast check
	private static ServiceLocator sl;
	private static InitialContext context;
	private static TopicConnectionFactory factory;
	/**
	 * Serves as the "already initialised" flag in setupFactories; being volatile and written last,
	 * a non-null value means context and factory were assigned before it.
	 */
	private static volatile QueueConnectionFactory qFactory;

	/**
	 * Seeded from the clock; its values give each JMS ping its own correlation ID so replies can
	 * be filtered per request.
	 */
	private static final Random CORRELATION_ID_SOURCE = new Random(System.currentTimeMillis());
	
	public RegisterMBeanServlet() {
		LOG.debug("(start) RegisterMBeanServlet()");
	}

	@Override
	public void init() throws ServletException {
		
		String className = getInitParameter("mbean-classname");
		String objectNameS = getInitParameter("mbean-objectname");
		
		LOG.debug("init() mbean-classname = " + className + 
				"; mbean-objectname = " + objectNameS + 
				" will be registered...");
		
		if ("false".equals(getInitParameter("enable-unregister"))) {
			enableUnregister = false;
		}

		// Both parameters are needed; with either missing, init still continues to the version
		// check, which then finds no version and does nothing.
		if ((className != null) && 
				(objectNameS != null)) {
			loadMBean(className, objectNameS);
			LOG.debug("init() done successfully");
		} else {
			LOG.debug("init() finished, but no mbean-classname or mbean-objectname parameter given, "+
					"so no MBean was registered");
		}
		
		// Version Information
		String compo = null;
		String actualVersion = null;
		try {
			// Derives the component name by capitalising the object name's domain, so
			// "webAdmin:type=X" gives "WebAdmin". Any failure here or in reading swVersion, such
			// as a missing object name or an unregistered MBean, is swallowed and leaves
			// actualVersion null, which skips the database check.
			compo = objectNameS.substring(0, 1).toUpperCase() + objectNameS.substring(1, objectNameS.indexOf(':'));
			actualVersion =  (String) mBeanServer.getAttribute(registeredObjectName, "swVersion");
		} catch (Exception e) {
		}
		if (actualVersion != null) {
			try {
				LOG.debug("Check version information in database for component '" + compo + "', actual version: '" + actualVersion + "'");
				InitialContext ic = new InitialContext(ApplicationServerTools.getDefaultJNDIEnv(null));
				try (Connection conn = ((DataSource) ic.lookup(getJDBCdatasourceJNDI())).getConnection()) {
					ResultSet rs = executeQuery(conn, "select installDate,drarirenVersion from VersionInformation where component=?", compo);
					String foundVersion = null;
					// Starts at the epoch so the loop keeps the row with the latest installDate;
					// rows dated at or before the epoch are never chosen.
					Timestamp date = new Timestamp(0);
					while (rs.next()) {
						if (rs.getTimestamp(1).after(date)) {
							date = rs.getTimestamp(1);
							foundVersion = rs.getString(2);
						}
					}
					// Inserts when the newest stored version differs or when no row exists
					// (foundVersion still null), so restarting with an unchanged version adds
					// nothing.
					if (!actualVersion.equals(foundVersion)) {
						executeStatement(conn,"insert into VersionInformation (component, drarirenVersion) values (?,?)", compo, actualVersion);
					}
				}
			} catch (Throwable t) {
				// Version bookkeeping problems never fail init; the stack trace is logged only at
				// debug level.
				LOG.warn("Problem getting version information from database");
				LOG.debug("", t);
			}
		}		
	}

	// The statement stays open for the returned result set; it is closed together with the connection.
	private ResultSet executeQuery(Connection conn, String sqlQueryString, String... parameters) throws SQLException {
		// Parameters are bound as strings in order, the first to placeholder 1.
		PreparedStatement statement = conn.prepareStatement(sqlQueryString);
		for (int i = 0; i < parameters.length; i++) {
			statement.setString(i + 1, parameters[i]);
		}
		return statement.executeQuery();
	}

	/**
	 * Unlike executeQuery, closes its statement before returning.
	 */
	private void executeStatement(Connection conn, String sqlStatementString, String... parameters) throws SQLException {
		try (PreparedStatement statement = conn.prepareStatement(sqlStatementString)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setString(i + 1, parameters[i]);
			}
			statement.execute();
		}
	}
	


	/**
	 * If the name is already registered, nothing is registered and registeredObjectName stays
	 * null; doGet then falls back to the init parameter name. Any failure, such as a malformed
	 * object name or a class that cannot be instantiated, is logged as fatal and rethrown as
	 * ServletException, which aborts init before the version check.
	 */
	private void loadMBean(final String className, final String objectNameS)
			throws ServletException {
		try {
			LOG.debug("init() using MBeanServer " + mBeanServer);
			final Object mBean = createMBean(className);
			final ObjectName oname = new ObjectName(objectNameS);
			if (!mBeanServer.isRegistered(oname)) {
				registeredObjectName = mBeanServer.registerMBean(mBean, oname)
						.getObjectName();
				LOG.debug("init() mbean-classname = " + className + "; mbean-objectname = "
						+ objectNameS + " was registered with ObjectName "
						+ registeredObjectName);
			}
		} catch (Throwable t) {
			LOG.fatal("cannot register MBean " + className
					+ " at name " + objectNameS, t);
			throw new ServletException("cannot register MBean " + className
					+ " at name " + objectNameS, t);
		}
	}

	/**
	 * createMBean is provided to provide means to construct extensions to this
	 * Servlet which pass the given object the databasestore as an argument. This is
	 * the case for the components delivered with Drariren as those are
	 * designed to interact with the databasestore for dynamic reconfiguration
	 * 
	 * @param className
	 * @return the new MBean instance
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected Object createMBean(final String className)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, IllegalArgumentException,
			InvocationTargetException {
		// Needs a public no-argument constructor; subclasses override this to pass constructor
		// arguments.
		return Class.forName(className).newInstance();
	}

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res)
			throws IOException {
		try {
			// The self-test answer is one line of "|KEY=value" pairs, for example
			// "|DB_PING=12|JMS_PING=2"; each check runs independently, and a failure in one
			// reports -1 for it without stopping the other.
			if ("true".equalsIgnoreCase(req.getParameter("perform_self_test"))) {
				// Selftest available
				// --> perform a selftest and return it's values
				String selfTestReport = "";
				try {
					setupServiceLocator();
					selfTestReport += "|DB_PING=" + doDBPing();
				} catch (final Throwable e) {
					LOG.error("DB-SELFTESTERROR: ", e);
					selfTestReport += "|DB_PING=-1";
				}
				try {
					setupFactories();
					selfTestReport += "|JMS_PING=" + doJMSPing();
				} catch (final Throwable e) {
					LOG.error("JMS-SELFTESTERROR: ", e);
					selfTestReport += "|JMS_PING=-1";
				}
				final PrintWriter out = res.getWriter();
				out.println(selfTestReport);
				out.close();
			} else {
				// No Selftest requested
				// --> report whether the MBean is in the 'hot' state
				final ObjectName statusName = registeredObjectName != null ? registeredObjectName
						: new ObjectName(getInitParameter("mbean-objectname"));
				// Falls back to the configured name when this instance did not register the MBean
				// itself; only SystemState "hot" yields 200 with a text body, any other value
				// yields 503.
				if ("hot".equals(mBeanServer.getAttribute(statusName,
						"SystemState"))) {
					final PrintWriter out = res.getWriter();
					out.println("Component is in 'hot' state.");
					out.close();
				} else {
					res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					"Component is in 'stopped' or 'warm' state.");
				}
			}
		} catch (final Throwable e) {
			// Any failure, such as a missing attribute or an unregistered name, becomes a 500
			// carrying the exception message.
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage());
		}
	}

	private static void setupServiceLocator() throws NamingException {
		// Created on the first self-test and reused by later requests and instances.
		if (sl == null) {
			sl = ServiceLocator.getInstance("WebAdmin", ApplicationServerTools
					.getDefaultJNDIEnv("Gov2WebAdmin"));
		}
	}

	private static void setupFactories() throws NamingException {
		// Creates the context and both factories once; the queue factory is assigned last so this
		// single null check covers all three.
		if (qFactory == null) {
			context = new InitialContext(ApplicationServerTools
					.getDefaultUniqueJNDIEnv("Gov2WebAdmin"));
			factory = (TopicConnectionFactory) context
					.lookup(ApplicationServerTools
							.getDefaultTopicConnnectionFactoryName());

			qFactory = (QueueConnectionFactory) context
					.lookup(ApplicationServerTools
							.getDefaultConnnectionFactoryName());
		}
	}

	/**
	 * This Method returns the JNDI Name of this componenents local database
	 * connection pool, which has to be configured with the appropiate JDBC
	 * connection parameters
	 * 
	 * @return the JNDI name of the data source for the current application server
	 */
	public static String getJDBCdatasourceJNDI() {
		// Maps the application server code to its data source name; an unknown code returns the
		// text shown instead of a name.
		final int applServer = ApplicationServerTools.getApplicationServer();
		switch (applServer) {
		case 0:
			return "java:/jdbc/GovServerCommon";
		case 1:
			return "jdbc/webadmin";
		case 2:
			return "jdbc/DSGov2Server";
		default:
			return "ApplicationServer not Supported";
		}
	}

	/**
	 * This Method tests the database connection for the component by executing a
	 * statement
	 * 
	 * @return the time spent in milliseconds for the test, -1 on failure.
	 */
	private long doDBPing() {

		Connection tmpCon = null;
		Statement tmpStatement = null;
		try {
			// establish connection

			tmpCon = ((DataSource) sl.getInitialContext().lookup(
					getJDBCdatasourceJNDI())).getConnection();
			tmpStatement = tmpCon.createStatement();
			// Timing starts after the connection and statement exist, so it measures only the
			// query's round trip.
			final long start = System.currentTimeMillis();
			// execute returns true when the statement yields a result set; a false result counts
			// as failure.
			if (!tmpStatement
					.execute("select count(*) from ActiveAdminServerLock")) {
				return -1;
			}
			return System.currentTimeMillis() - start;

		} catch (final Exception e) {
			LOG.error("DB-SELFTESTERROR: ", e);
			return -1;
		} finally {
			// Statement and connection are closed in separate try blocks so a failure closing one
			// still lets the other close.
			try {
				if (tmpStatement != null) {
					tmpStatement.close();
				}
			} catch (final Exception e) {
				LOG.error(e);
			}
			try {
				if (tmpCon != null) {
					tmpCon.close();
				}
			} catch (final Exception e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * Tests the JMS-Infrastructure
	 * @return the number of answers received on the feedback queue
	 * 
	 * @throws JMSException
	 * @throws NamingException
	 */
	private int doJMSPing() throws JMSException, NamingException {
		TopicSession session = null;
		QueueSession qSession = null;
		TopicConnection con = null;
		QueueConnection qCon = null;
		try {
			con = factory.createTopicConnection();
			session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			final Topic topic = (Topic) context.lookup("topic/WebAdminEvents");
			// Create a publisher to the topic and send a ping request
			// on the topic via the publisher component.
			final TopicPublisher publisher = session.createPublisher(topic);
			// The message body is this map with a null "object" and "ping" as both method and
			// attribute.
			final HashMap<String, Object> map = new HashMap<String, Object>(4);
			map.put("object", null);
			map.put("method", "ping");
			map.put("attribute", "ping");
			final ObjectMessage message = session.createObjectMessage();
			// A "#" prefix plus a random long, for example "#-4213"; the receiver's selector
			// quotes it, so only replies carrying this ID are counted.
			final String corrId = "#" + CORRELATION_ID_SOURCE.nextLong();
			message.setJMSCorrelationID(corrId);
			message.setObject(map);
			publisher.send(message);
			// Collect answers on the feedback queue until none arrives within 500 ms.
			qCon = qFactory.createQueueConnection();
			qSession = qCon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			final Queue feedback = (Queue) context.lookup("queue/WebAdminFeedback");
			// The connection must be started before receive can deliver messages.
			qCon.start();
			final QueueReceiver receiver = qSession.createReceiver(feedback,
					"JMSCorrelationID='" + corrId + "'");
			int i = 0;
			// Each receive waits up to 500 ms and the loop ends at the first timeout, so N replies
			// cost N receives plus one 500 ms wait, and the result is 0 when nobody answers.
			while (receiver.receive(500) != null) {
				i++;
				LOG.debug("Answer No. " + i + " received in JMS Test.");
			}
			return i;
		} finally {
			// Resources are closed even when a lookup or send throws; the exception still
			// propagates to doGet, which then reports -1.
			if (session != null) {
				session.close();
			}
			if (con != null) {
				con.close();
			}
			if (qSession != null) {
				qSession.close();
			}
			if (qCon != null) {
				qCon.close();
			}
		}
	}

	@Override
	public void destroy() {
		// Skipping unregister leaves the MBean in the server after the servlet is destroyed.
		if (!enableUnregister) {
			return;
		}

		try {
			final MBeanServer otherMBeanServer = ApplicationServerTools
					.getCurrentMBeanServer();
			// Uses the name recorded by loadMBean; any failure is logged and not propagated, so
			// shutdown continues.
			if (otherMBeanServer.isRegistered(registeredObjectName)) {
				otherMBeanServer.unregisterMBean(registeredObjectName);
			}
		} catch (final Throwable e) {
			LOG.error("Cannot unregister mbean", e);
		}
	}
}
