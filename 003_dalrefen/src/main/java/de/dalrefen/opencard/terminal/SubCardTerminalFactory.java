package de.dalrefen.opencard.terminal;

import de.dalrefen.userconf.UserConfigurationManager;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * A card terminal factory that creates the terminals of one kind of driver as the user
 * configuration allows.
 */
public interface SubCardTerminalFactory extends CardTerminalFactory {

	/**
	 * @param ucm the user configuration, or null for the default one
	 * @param terminalInfo names of the readers, or null/empty for all
	 * @param onlyInitUserConfigurationManager only keep the configuration, create no terminal
	 */
	public void createCardTerminals(CardTerminalRegistry registry, UserConfigurationManager ucm, String[] terminalInfo, boolean onlyInitUserConfigurationManager)
			throws CardTerminalException, TerminalInitException;
}
