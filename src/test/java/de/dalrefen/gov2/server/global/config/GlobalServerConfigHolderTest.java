package de.dalrefen.gov2.server.global.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The holder made while no configuration store can be had: this JVM binds no database store in
 * JNDI and asks for the file-system store only later.
 */
class GlobalServerConfigHolderTest {

	@Test
	void storeMissingAtCreationIsReportedAndTakenWhenThere(@TempDir final File dir) throws Exception {
		final GlobalServerConfigHolder holder = GlobalServerConfigHolder.getInstance();
		assertThrows(ConfigurationStoreException.class, holder::getCurrentConfiguration);
		assertThrows(ConfigurationStoreException.class, holder::getConfigHistory);
		assertNull(holder.getCurrentConfigInfo());

		System.setProperty("gov.configuration.useFileSystem", "true");
		System.setProperty("configDir", dir.getAbsolutePath());
		holder.getCurrentConfiguration();
		assertEquals("init", holder.getCurrentConfigInfo().getConfigurationName());
		assertEquals(1, holder.getConfigHistory().size());
	}
}
