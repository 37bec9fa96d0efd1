package de.dalrefen.gov2.server;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;

import javax.management.MBeanServer;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the code needs to know about the application server it runs in. The host sets it through
 * system properties: drariren.applicationServer (0, 1 or 2; default 0), drariren.configPath,
 * drariren.httpHost and drariren.httpPort. JNDI lookups use the default initial context of the host.
 */
public final class ApplicationServerTools {

	private static final Log LOG = LogFactory.getLog(ApplicationServerTools.class);

	private ApplicationServerTools() {
	}

	public static int getApplicationServer() {
		return Integer.getInteger("drariren.applicationServer", 0);
	}

	public static MBeanServer getCurrentMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * @return 0 for databases taking the LIMIT form (MySQL, MariaDB, PostgreSQL), 1 for Oracle, 3 for MS SQL Server
	 */
	public static int getDatabaseType(final DataSource ds) {
		try (Connection con = ds.getConnection()) {
			final String product = con.getMetaData().getDatabaseProductName().toLowerCase(Locale.ENGLISH);
			if (product.contains("oracle")) {
				return 1;
			}
			if (product.contains("microsoft")) {
				return 3;
			}
		} catch (final SQLException e) {
			LOG.error("cannot read the database type", e);
		}
		return 0;
	}

	/**
	 * @return a file URL of the configuration directory, "file:///null/" if none is set
	 */
	public static String getDefaultConfigPath() {
		return "file:///" + System.getProperty("drariren.configPath") + "/";
	}

	/**
	 * @return the JNDI environment for the named application, null for the default initial context
	 */
	public static Hashtable<String, String> getDefaultJNDIEnv(final String application) {
		return null;
	}

	public static Hashtable<String, String> getDefaultUniqueJNDIEnv(final String application) {
		return getDefaultJNDIEnv(application);
	}

	public static String getDefaultTopicConnnectionFactoryName() {
		return "TopicConnectionFactory";
	}

	public static String getDefaultConnnectionFactoryName() {
		return "ConnectionFactory";
	}

	public static String getHttpHostName() {
		return System.getProperty("drariren.httpHost", "localhost");
	}

	public static String getHttpPortNumber() {
		return System.getProperty("drariren.httpPort", "8080");
	}

	public static String getServerAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (final UnknownHostException e) {
			return getHttpHostName();
		}
	}
}
