package de.dalrefen.gov2.server.global.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configurator made while no configuration store can be had: this JVM binds no database
 * store in JNDI and asks for the file-system store only later.
 */
class GlobalServerConfiguratorTest {

	@Test
	void storeMissingAtCreationIsReportedAndTakenWhenThere(@TempDir final File dir) throws Exception {
		final GlobalServerConfigurator configurator = GlobalServerConfigurator.getInstance();
		assertThrows(ConfigurationStoreException.class, configurator::getCurrentConfiguration);
		assertThrows(ConfigurationStoreException.class,
				() -> configurator.storeConfiguration(configurator.getEmptyConfiguration()));

		System.setProperty("gov.configuration.useFileSystem", "true");
		System.setProperty("configDir", dir.getAbsolutePath());
		final GlobalServerConfigurationDto dto = configurator.getEmptyConfiguration();
		dto.getWebAdminDto().setSystemname("test");
		configurator.storeConfiguration(dto);
		assertEquals("test", configurator.getCurrentConfiguration().getWebAdminDto().getSystemname());
	}
}
