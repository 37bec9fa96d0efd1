/*
 * Stores two configurations under the tokens key, one of them named with an underscore and a
 * space, and checks that lookup by name matches whole names only. Fragments such as "a" (from
 * data) and "ig" (from "my_conf ig") find nothing, while each full name returns its own latest
 * version and appears in the name list.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dalrefen.gov2.server.ServerFixture;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreFactory;

import java.io.Writer;
import java.util.Date;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Lookups by configuration name in the file-system store of the server start.
 */
class FileSystemStoreTest {

	@Test
	void nameLookupMatchesWholeNamesOnly() throws Exception {
		ServerFixture.server();
		final ConfigurationStore store = ConfigurationStoreFactory.getConfigurationStore();
		final ComponentKey key = ComponentKey.CS_TOKENS;
		for (final String name : new String[] { "data", "my_conf ig" }) {
			final Writer w = store.getWriter(key, new VersionInformationEntry(new Date(), name, "admin", "admin", "c"));
			w.write("<x/>");
			w.close();
			// The short pause keeps successive writes from sharing a timestamp.
			Thread.sleep(5);
		}
		assertNull(store.getLatestVersionByName(key, "a"));
		assertNull(store.getLatestVersionByName(key, "ig"));
		assertEquals("data", store.getLatestVersionByName(key, "data").getConfigurationName());
		assertEquals("my_conf ig", store.getLatestVersionByName(key, "my_conf ig").getConfigurationName());
		// Compared as sorted sets, so the order of getConfigNames does not matter; the fixture
		// empties the configuration directory on first start, so only these two names exist under
		// this key.
		assertEquals(new TreeSet<>(java.util.Arrays.asList("data", "my_conf ig")), new TreeSet<>(store.getConfigNames(key)));
	}
}
