/*
 * Writes two versions of a global configuration under one unique name through store writers. It
 * reads them back by latest version, by name and date, through the name list and the history, and
 * through a reader into a fresh DTO. A listener on the component key records the comment of each
 * stored version, so the event list also shows one notification per version, in write order. The
 * second test checks that loading a version never stored gives null.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.ServerFixture;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationListener;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;

import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The database configuration store, found through ServiceLocator in the JNDI of the server start
 * and kept in PostgreSQL: store global configurations, read history, names and versions back.
 */
class DatabaseStoreTest {

	@Test
	void storesVersionsAndReadsThemBack() throws Exception {
		ServerFixture.server();
		final DatabaseStore store = DatabaseStore.createDatabaseStore();
		final ComponentKey key = ComponentKey.CS_SYSTEMIDS;
		// The nanoTime suffix keeps the name unique, so versions left by earlier runs against the
		// same database cannot match these lookups.
		final String name = "db-" + System.nanoTime();
		// A thread-safe list, because the listener need not be called on the test thread.
		final List<String> events = new CopyOnWriteArrayList<>();
		final ConfigurationListener listener = (k, entry, event) -> events.add(entry.getComment());
		store.addListener(key, listener);

		// The first version is dated one second back, so the two versions have distinct timestamps
		// in a known order.
		final Date first = new Date(System.currentTimeMillis() - 1000);
		final GlobalServerConfigurationDto dto = new GlobalServerConfigurationDto();
		dto.getWebAdminDto().setSystemname("from the database");
		final Writer w = store.getWriter(key, new VersionInformationEntry(first, name, "admin", "generaladmin", "one"));
		dto.writeConfig(w);
		w.close();
		final VersionInformationEntry second = new VersionInformationEntry(new Date(), name, "admin", "generaladmin", "two");
		final Writer w2 = store.getWriter(key, second);
		new GlobalServerConfigurationDto().writeConfig(w2);
		w2.close();

		assertEquals("two", store.getLatestVersionByName(key, name).getComment());
		// A date 10 ms after the first version and about a second before the second selects the
		// first version, "one".
		assertEquals("one", store.getVersionInformationByNameAndDate(key, name, new Date(first.getTime() + 10)).getComment());
		assertTrue(store.getConfigNames(key).contains(name));
		// At least two, because the history covers every name under this key, including those from
		// other runs.
		assertTrue(store.getConfigHistory(key).size() >= 2);
		final VersionInformationEntry old = store.getVersionInformationByNameAndDate(key, name, first);
		assertEquals("from the database",
				new GlobalServerConfigurationDto(store.getReader(key, old)).getWebAdminDto().getSystemname());
		// Exactly these two comments in write order; an extra or missing notification breaks the
		// equality.
		assertEquals(List.of("one", "two"), events);
	}

	@Test
	void loadOfAVersionNotStoredGivesNull() throws Exception {
		ServerFixture.server();
		final DatabaseStore store = DatabaseStore.createDatabaseStore();
		assertNull(store.load(ComponentKey.CS_SYSTEMIDS,
				new VersionInformationEntry(new Date(0), "none-" + System.nanoTime(), "admin", "generaladmin", "x")));
	}
}
