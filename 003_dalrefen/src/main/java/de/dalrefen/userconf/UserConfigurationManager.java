package de.dalrefen.userconf;

import de.dalrefen.userconf.xml.UserConfiguration;

/**
 * Gives the user configuration of smart-card drivers and terminals.
 */
public interface UserConfigurationManager {

	UserConfiguration getConfiguration();
}
