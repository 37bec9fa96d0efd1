/*
 * Reads the configuration from the manager's shared instance and checks its first driver entry,
 * PC/SC and enabled, and its first terminal entry, the enabled catch-all with id all and name *,
 * which carries no PC/SC type settings.
 */
package de.dalrefen.userconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.userconf.impl.DefaultUserConfigurationManager;
import de.dalrefen.userconf.xml.DriverType;
import de.dalrefen.userconf.xml.SCConfiguration;
import de.dalrefen.userconf.xml.SCDriverTypes;
import de.dalrefen.userconf.xml.TerminalType;

import org.junit.jupiter.api.Test;

class DefaultUserConfigurationManagerTest
{
	@Test
	void defaultConfigurationEnablesPcscForEveryReader() throws Exception
	{
		// getManager returns the shared manager, so this reads whatever configuration that manager
		// holds in this JVM.
		SCConfiguration sc = DefaultUserConfigurationManager.getManager().getConfiguration().getSmartcard();
		DriverType pcsc = sc.getDrivers().getDriver().get(0);
		assertEquals(SCDriverTypes.PCSC, pcsc.getName());
		assertTrue(pcsc.isEnabled());
		// Index 0 is expected to be the catch-all entry.
		TerminalType all = sc.getTerminals().getTerminal().get(0);
		assertEquals("*", all.getName());
		assertEquals("all", all.getId());
		assertTrue(all.isEnabled());
		// The catch-all entry has types, but no PC/SC block inside them.
		assertNull(all.getTypes().getPcsc());
	}
}
