/*
 * Tests role administration for an application named TEST through two JMX MBeans, main and
 * configuration, backed by the permission store of the server fixture. The first test adds a role,
 * grants it a right, saves, checks the right through PermissionsHandler, exports the
 * configuration, revokes the right and saves again, then imports the export to restore the grant.
 * The second test checks that an import applies only an XML document exported under its own
 * component key and ignores one relabelled for another key. Both tests register main and
 * unregister it in finally, because the platform MBean server is shared by the JVM.
 */
package de.dalrefen.gov2.server.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.GovManagementException;
import de.dalrefen.gov2.server.ServerFixture;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Role administration over JMX (PermissionsAdmin with its PermissionsConfigAdmin) and
 * permission checks through PermissionsHandler, with the file-system store of the server start.
 */
class PermissionsAdminTest {

	/**
	 * Declares the objects document and report, the types read and write, and the key OS_ROLES;
	 * grants are checked against these lists, so a type outside them, such as delete, is rejected.
	 */
	static class Declaration implements SupportedPermissionObjectsAndTypes {
		@Override
		public String getApplicationName() {
			return "TEST";
		}

		@Override
		public String getPermissionObjectDescription() {
			return "documents";
		}

		@Override
		public String getHelpKey() {
			return "help";
		}

		@Override
		public List<String> getPermissionObjects() {
			return Arrays.asList("document", "report");
		}

		@Override
		public List<String> getPermissionTypes() {
			return Arrays.asList("read", "write");
		}

		@Override
		public ComponentKey getConfigKey() {
			return ComponentKey.OS_ROLES;
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void grantSaveCheckRevokeExportImport() throws Exception {
		ServerFixture.server();
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName main = new ObjectName("GovPermissions:application=TEST,service=main");
		final ObjectName config = new ObjectName("GovPermissions:application=TEST,service=configuration");
		// Only main is registered; the test then relies on the configuration MBean being reachable
		// under config, and unregisters only main at the end.
		mbs.registerMBean(new PermissionsAdmin(new Declaration()), main);
		try {
			mbs.invoke(config, "addRole", new Object[] { "clerk" }, new String[] { String.class.getName() });
			final String[] three = { String.class.getName(), String.class.getName(), String.class.getName() };
			mbs.invoke(config, "grant", new Object[] { "clerk", "document", "read" }, three);
			// The role list is expected to hold clerk alone after the first grant.
			assertEquals(Arrays.asList("clerk"), mbs.getAttribute(config, "Roles"));
			final MBeanException reserved = assertThrows(MBeanException.class,
					() -> mbs.invoke(config, "addRole", new Object[] { "system" }, new String[] { String.class.getName() }));
			// The reserved name "system" is refused, and JMX wraps the GovManagementException
			// thrown by the MBean in an MBeanException.
			assertTrue(reserved.getCause() instanceof GovManagementException);
			assertThrows(MBeanException.class,
					() -> mbs.invoke(config, "grant", new Object[] { "clerk", "document", "delete" }, three));
			// saveAll takes an administrator name, a role and a comment; the handler below is
			// expected to see only what has been saved.
			mbs.invoke(main, "saveAll", new Object[] { "admin", "generaladmin", "clerk reads" }, null);

			final PermissionsHandler handler = PermissionsHandler.getInstance(ComponentKey.OS_ROLES);
			assertTrue(handler.getPermissions("clerk").isAllowed("document", "read"));
			assertFalse(handler.getPermissions("clerk").isAllowed("document", "write"));
			// A role that was never added gets no rights at all.
			assertFalse(handler.getPermissions("other").isAllowed("document", "read"));

			// The export map is keyed by "GovPermissions_" plus the component key; this document
			// still contains the clerk's read grant.
			final String xml = ((Map<String, String>) mbs.invoke(main, "exportConfiguration", null, null))
					.get("GovPermissions_OS_ROLES");
			mbs.invoke(config, "revoke", new Object[] { "clerk", "document", "read" }, three);
			// The test waits just over a second before and after saving the revoke, then expects
			// the handler to no longer allow the read.
			Thread.sleep(1100);
			mbs.invoke(main, "saveAll", new Object[] { "admin", "generaladmin", "revoked" }, null);
			Thread.sleep(1100);
			assertFalse(handler.getPermissions("clerk").isAllowed("document", "read"));

			// Importing the earlier export with TRUE as the first argument brings the clerk's read
			// grant on document back.
			mbs.invoke(main, "importConfiguration", new Object[] { Boolean.TRUE, Arrays.asList(xml) }, null);
			assertEquals(java.util.Collections.singleton("read"), ((Map<String, Set<String>>) mbs.invoke(config, "getPermissions",
					new Object[] { "clerk" }, new String[] { String.class.getName() })).get("document"));
		} finally {
			mbs.unregisterMBean(main);
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void importTakesOnlyTheConfigurationOfItsOwnKey() throws Exception {
		ServerFixture.server();
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName main = new ObjectName("GovPermissions:application=TEST,service=main");
		final ObjectName config = new ObjectName("GovPermissions:application=TEST,service=configuration");
		mbs.registerMBean(new PermissionsAdmin(new Declaration()), main);
		try {
			final String[] one = { String.class.getName() };
			final String[] three = { String.class.getName(), String.class.getName(), String.class.getName() };
			// auditor is added only if it is missing, so the test works whether or not an earlier
			// run in this JVM left that role in place.
			if (!((List<String>) mbs.getAttribute(config, "Roles")).contains("auditor")) {
				mbs.invoke(config, "addRole", new Object[] { "auditor" }, one);
			}
			mbs.invoke(config, "grant", new Object[] { "auditor", "report", "read" }, three);
			final String own = ((Map<String, String>) mbs.invoke(main, "exportConfiguration", null, null))
					.get("GovPermissions_OS_ROLES");
			// Replacing the key text turns the document into one that claims to belong to
			// OS_MANAGER, while its content stays the same.
			final String foreign = own.replace("OS_ROLES", "OS_MANAGER");
			mbs.invoke(config, "revoke", new Object[] { "auditor", "report", "read" }, three);

			mbs.invoke(main, "importConfiguration", new Object[] { Boolean.TRUE, Arrays.asList(foreign) }, null);
			// An import holding only the relabelled document must leave the revoked grant absent,
			// so document lookups for report return null.
			assertEquals(null, ((Map<String, Set<String>>) mbs.invoke(config, "getPermissions", new Object[] { "auditor" }, one))
					.get("report"));
			// When both documents are imported together, only the one carrying OS_ROLES is
			// applied, and it restores the read grant on report.
			mbs.invoke(main, "importConfiguration", new Object[] { Boolean.TRUE, Arrays.asList(foreign, own) }, null);
			assertEquals(java.util.Collections.singleton("read"), ((Map<String, Set<String>>) mbs.invoke(config, "getPermissions",
					new Object[] { "auditor" }, one)).get("report"));
		} finally {
			mbs.unregisterMBean(main);
		}
	}
}
