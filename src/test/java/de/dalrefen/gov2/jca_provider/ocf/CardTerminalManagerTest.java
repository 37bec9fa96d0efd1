/*
 * Starts the CardTerminalManager on the simulated smartcardio provider with a user configuration
 * written to a temporary file, then checks which terminals the OpenCard registry holds.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSClientFactory;
import de.dalrefen.userconf.impl.DefaultUserConfigurationManager;
import stub.smartcardio.SimulatedProvider;

/**
 * Without OpenCard.terminals the CardTerminalManager takes the terminals of the user configuration.
 */
class CardTerminalManagerTest {

	/**
	 * Static, so one temporary directory serves the whole class.
	 */
	@TempDir
	static Path dir;

	@Test
	void userConfigurationNamingOnePCSCReaderLeavesOnlyThatReader() throws Exception {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		// Names the same card file twice, so the simulated provider gets more than one card, while
		// the configuration below enables only one reader by name.
		System.setProperty("simcard.file", "classpath:/simcard/sample-card.properties,classpath:/simcard/sample-card.properties");
		Path userconf = Files.writeString(dir.resolve("userconf.xml"), """
				<uc:userConfiguration xmlns:uc="http://www.drariren.com/userconf/xml/userConf.xsd">
				  <smartcard>
				    <drivers><driver><name>PCSC</name><enabled>true</enabled></driver></drivers>
				    <terminals>
				      <terminal id="second">
				        <name>Simulated Reader 1</name><enabled>true</enabled>
				        <types><pcsc><enabled>true</enabled></pcsc></types>
				      </terminal>
				    </terminals>
				  </smartcard>
				</uc:userConfiguration>
				""");
		// Set before getInstance creates the manager, pointing the user configuration manager at
		// the file just written.
		System.setProperty(DefaultUserConfigurationManager.SYSTEM_PROPERTY_FILE, userconf.toString());
		Properties p = new Properties();
		// Only the service factory is given and no OpenCard.terminals entry, so the terminal list
		// has to come from the user configuration.
		p.setProperty(CardTerminalManager.PROPERTY_SERVICES, GovCSClientFactory.class.getName());
		CardTerminalManager manager = CardTerminalManager.getInstance(p, null, null);
		try {
			List<String> names = new ArrayList<>();
			for (CardTerminal t : Collections.list(CardTerminalRegistry.getRegistry().getCardTerminals())) {
				names.add(t.getName());
			}
			// The list must hold exactly this one name; any further registered terminal makes the
			// test fail.
			assertEquals(List.of("Simulated Reader 1"), names);
		} finally {
			// In finally so the manager is stopped even when the assertion fails.
			manager.stopSmartCardServices();
		}
	}
}
