/*
 * Drives the global configuration MBeans in the domain Gov_GlobalConfig. Nested DTOs are reached
 * through ObjectName keys l1_ and l2_. The first test edits attributes, saves, and reads the
 * history and a diff. It then exports, imports, loads an older version, creates a new
 * configuration, reconfigures logging and walks the system states. Each of those steps changes
 * shared server state, so their order matters. Other tests check that a failed registration leaves
 * nothing behind, that an unwritable configuration adds no history entry, and that the OSCI page
 * size counts as a change.
 */
package de.dalrefen.gov2.server.global.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.ServerFixture;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.global.config.ConnectionsDto;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigHolder;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;
import de.dalrefen.gov2.server.global.config.WebAdminDto;

import java.io.File;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.timer.Timer;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * The global configuration over JMX, registered by RegisterMBeanServlet in the server start,
 * with the file-system store.
 */
class MainMBeanTest {

	private static final String DOMAIN = "Gov_GlobalConfig";
	/**
	 * The platform MBean server, where the server start registers the configuration beans.
	 */
	private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	private static ObjectName name(final String s) throws Exception {
		return new ObjectName(DOMAIN + ":" + s);
	}

	/**
	 * Every operation goes to the service=main bean.
	 */
	private Object call(final String op, final Object... params) throws Exception {
		return mbs.invoke(name("service=main"), op, params, null);
	}

	private Object webAdmin(final String attribute) throws Exception {
		return mbs.getAttribute(name("service=configuration,l1_webAdminDto=true"), attribute);
	}

	@SuppressWarnings("unchecked")
	@Test
	void editSaveHistoryDiffExportImportLoadAndStates() throws Exception {
		ServerFixture.server();
		final ObjectName config = name("service=configuration");
		// The top-level configuration bean must expose each DTO as an attribute.
		final List<String> attributes = Stream.of(mbs.getMBeanInfo(config).getAttributes())
				.map(MBeanAttributeInfo::getName).collect(Collectors.toList());
		assertTrue(attributes.containsAll(Arrays.asList("webAdminDto", "eMailDto", "certCheckDto", "connectionsDto",
				"jobViewConfigDto")), attributes.toString());

		mbs.setAttribute(name("service=configuration,l1_webAdminDto=true"), new Attribute("systemname", "testsystem"));
		mbs.setAttribute(name("service=configuration,l1_webAdminDto=true"), new Attribute("defaultPagesSizeOsciMessage", 25));
		mbs.setAttribute(name("service=configuration,l1_connectionsDto=true,l2_defaultProxyConfigurationDTO=true"),
				new Attribute("proxyHost", "proxy.local"));
		// Unsaved edits leave the configuration marked modified.
		assertEquals(Boolean.TRUE, mbs.getAttribute(name("service=main"), "modified"));
		assertNull(call("saveAll", "admin", "generaladmin", "first save"));

		// The history is read newest first. Index 0 is this save and index 1 the version before
		// it, used as the older side of the diff and as the load target.
		final List<VersionInformationEntry> history = (List<VersionInformationEntry>) mbs.getAttribute(name("service=main"), "configHistory");
		assertTrue(history.size() >= 2, history.toString());
		assertEquals("first save", history.get(0).getComment());
		assertEquals("testsystem", webAdmin("systemname"));
		assertEquals(25, webAdmin("defaultPagesSizeOsciMessage"));
		assertEquals("proxy.local", mbs.getAttribute(
				name("service=configuration,l1_connectionsDto=true,l2_defaultProxyConfigurationDTO=true"), "proxyHost"));

		final List<ConfigurationLogEntry> diff = (List<ConfigurationLogEntry>) call("getConfigDiff", history.get(1), history.get(0));
		assertTrue(diff.stream().anyMatch(e -> e.getAttribute().equals("server.config.systemname")
				&& "testsystem".equals(e.getNewValue())), diff.toString());

		// The export is keyed by domain name.
		final String xml = ((Map<String, String>) call("exportConfiguration")).get(DOMAIN);
		assertTrue(xml.contains("<Systemname>testsystem</Systemname>"), xml);
		call("importConfiguration", Boolean.TRUE, Arrays.asList(xml.replace("testsystem", "imported")));
		assertEquals("imported", webAdmin("systemname"));

		// Loading the version before the first save brings back its empty system name.
		assertNull(call("loadConfiguration", new Date(history.get(1).getVersion().getTime())));
		assertEquals("", webAdmin("systemname"));

		// The new name must show up in configname and, after saving, in the current configuration
		// info.
		call("createNewConfiguration", "fresh");
		assertEquals("fresh", mbs.getAttribute(name("service=main"), "configname"));
		assertNull(call("saveAll", "admin", "generaladmin", "fresh one"));
		assertEquals("fresh", ((VersionInformationEntry) mbs.getAttribute(name("service=main"), "currentConfigurationInfo"))
				.getConfigurationName());

		// The test log4j file is expected to set DOCLogger to DEBUG.
		call("configureLog", new File("src/test/resources/de/dalrefen/gov2/server/log4j-test.xml").getAbsolutePath());
		assertEquals(Level.DEBUG, LogManager.getLogger("DOCLogger").getLevel());

		// Ensures the state walk starts from stopped. From there startServer is refused with a
		// message key. warmUp gives warm, startServer hot, suspend warm, and stopServer stopped.
		if (!"stopped".equals(mbs.getAttribute(name("service=main"), "SystemState"))) {
			call("stopServer");
		}
		assertEquals("CO.msg.error.mustBeWarmToStart", call("startServer"));
		call("warmUp");
		assertEquals("warm", mbs.getAttribute(name("service=main"), "SystemState"));
		call("startServer");
		assertEquals("hot", mbs.getAttribute(name("service=main"), "SystemState"));
		call("suspend");
		assertEquals("warm", mbs.getAttribute(name("service=main"), "SystemState"));
		call("stopServer");
		assertEquals("stopped", mbs.getAttribute(name("service=main"), "SystemState"));
	}

	@Test
	void noDependentsAreRegisteredWhenTheParentIsNot() throws Exception {
		ServerFixture.server();
		// A Timer takes the name first. Registering ConnectionMBean there must fail and leave this
		// single name under Gov_Test, so none of its dependents were added.
		final ObjectName taken = new ObjectName("Gov_Test:service=connections");
		mbs.registerMBean(new Timer(), taken);
		try {
			assertThrows(InstanceAlreadyExistsException.class,
					() -> mbs.registerMBean(new ConnectionMBean(new ConnectionsDto()), taken));
			assertEquals(1, mbs.queryNames(new ObjectName("Gov_Test:*"), null).size());
		} finally {
			// Removes whatever is under Gov_Test so the test can be repeated.
			for (final ObjectName n : mbs.queryNames(new ObjectName("Gov_Test:*"), null)) {
				mbs.unregisterMBean(n);
			}
		}
	}

	@Test
	void aConfigurationThatCannotBeWrittenIsNotStored() throws Exception {
		ServerFixture.server();
		final GlobalServerConfigHolder holder = GlobalServerConfigHolder.getInstance();
		final int before = holder.getConfigHistory().size();
		// writeConfig always fails here. storeConfiguration must report
		// ConfigurationStoreException and leave the history size unchanged.
		final GlobalServerConfigurationDto broken = new GlobalServerConfigurationDto() {
			@Override
			public void writeConfig(final Writer writer) throws JAXBException {
				throw new JAXBException("cannot write");
			}
		};
		assertThrows(ConfigurationStoreException.class, () -> holder.storeConfiguration(
				new VersionInformationEntry(new Date(), "broken", "admin", "generaladmin", "broken"), broken));
		assertEquals(before, holder.getConfigHistory().size());
	}

	@Test
	void osciMessagePageSizeCountsAsAChange() {
		// The two DTOs differ only in the OSCI page size, which must affect both equals and diff.
		final WebAdminDto before = new WebAdminDto();
		final WebAdminDto after = new WebAdminDto();
		after.setDefaultPagesSizeOsciMessage(25);
		assertNotEquals(before, after);
		assertTrue(after.diff(before).stream()
				.anyMatch(e -> e.getAttribute().equals("server.config.defaultPagesSizeOsciMessage")));
	}
}
