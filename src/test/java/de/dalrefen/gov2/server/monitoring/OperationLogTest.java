/*
 * Tests operation log entry formats and their delivery over JMX to the component MBean named
 * default:service=MonTest, using a ListResourceBundle that maps one message code to its text.
 * After the server fixture is up, the test writes a message entry, a monitor entry and a
 * state-change entry, sends one MonitoringData, and checks the order of what the component
 * received. It then removes the registrator and the component MBean, writes further monitor
 * entries, and checks that the component stays unregistered. The registrator is registered again
 * in a finally block so that it is back in place for later tests.
 */
package de.dalrefen.gov2.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.ConfigurationRole;
import de.dalrefen.gov2.server.OperationLogHelper;
import de.dalrefen.gov2.server.ServerFixture;
import de.dalrefen.gov2.server.constants.monitoring.MonitorCodeForStateChange;
import de.dalrefen.gov2.server.host.MonitoringRegistrator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.ListResourceBundle;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Operation log entries, and MonitorAgent sending them and monitoring data to the
 * registrator the server start registers; without a registrator monitoring turns itself off.
 */
class OperationLogTest {

	public static class Messages extends ListResourceBundle {
		@Override
		protected Object[][] getContents() {
			// Maps message code OM_TEST_1 to its text; the log helper looks up the code in this
			// bundle to build the text part of each entry.
			return new Object[][] { { "OM_TEST_1", "certificate store unreadable" } };
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void writesEntriesAndSendsThemToTheMonitoringComponent() throws Exception {
		ServerFixture.server();
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final OperationLogHelper log = OperationLogHelper.newInstance("MonTest", new Messages());
		final String host = OperationLogHelper.getHostName();

		// A message entry is host, code, resolved text, object name and exception joined by '|'
		// with a trailing '|'; in the expected string the "store" argument does not appear, while
		// "store.p12" and the exception's toString() do.
		assertEquals(host + "|OM_TEST_1|certificate store unreadable|store.p12|java.io.IOException: gone|",
				log.writeMessageLogEntry(OperationLogHelper.LOG_LEVEL_WARN, "OM_TEST_1", "store", "store.p12",
						new IOException("gone")));
		// With a null detail the monitor entry stops after the text: host|OM_TEST_1|certificate
		// store unreadable|.
		final String monitor = log.writeMonitorLogEntry("OM_TEST_1", "store", null);
		assertEquals(host + "|OM_TEST_1|certificate store unreadable|", monitor);
		final String state = log.writeComponentStateChangeEntry(MonitorCodeForStateChange.DEPLOYED, "up");
		// A state change entry uses the code CO_DEPLOYED, then the component name MonTest and the
		// detail text.
		assertEquals(host + "|CO_DEPLOYED|MonTest|up|", state);
		MonitorAgent.getInstance().send(new MonitoringData("MonTest", "requests", true, false));

		final ObjectName component = new ObjectName("default:service=MonTest");
		final List<Object> received = (List<Object>) mbs.getAttribute(component, "Received");
		// Received keeps arrival order: the monitor entry first, then the state change with its
		// trailing '|' removed, then the MonitoringData object itself.
		assertEquals(Arrays.asList("MonTest/store OM_TEST_1: " + monitor,
				"MonTest/MonTest CO_DEPLOYED: " + host + "|CO_DEPLOYED|MonTest|up", "MonitoringData"),
				Arrays.asList(received.get(0).toString(), received.get(1).toString(),
						received.get(2).getClass().getSimpleName()));

		// The report names component, configuration, both versions and the administrator, then
		// numbers each change as " No.  1:" with the new and old values, followed by an end line.
		assertEquals("Start config changes for MonTest, configuration default, version 20240101 to 20240102, made by "
				+ "administrator admin\n No.  1: change attribute: server.config.systemname from value: old to value: new\n"
				+ "End of config change report",
				log.writeConfigurationChanges("20240101", "20240102", "default",
						Arrays.asList(new ConfigurationLogEntry("server.config.systemname", "new", "old")),
						new ConfigurationRole("admin", "generaladmin")));

		final ObjectName registrator = new ObjectName(MonitoringRegistrator.NAME);
		// Both MBeans are removed from the platform MBean server, which is shared by the whole
		// JVM, so the entries below have nowhere to be delivered.
		mbs.unregisterMBean(registrator);
		mbs.unregisterMBean(component);
		try {
			log.writeMonitorLogEntry("OM_TEST_1", "store", "lost");
			log.writeMonitorLogEntry("OM_TEST_1", "store", "off");
			// Writing entries without a registrator must not bring the component MBean back.
			assertFalse(mbs.isRegistered(component));
		} finally {
			// Re-registering in finally restores the JVM-wide registrator for later tests even if
			// an assertion above fails.
			MonitoringRegistrator.register(mbs);
		}
	}
}
