package de.dalrefen.gov2.jca_provider;

/**
 * Shuts the card access down and starts it again (the OCF key store).
 */
public interface Reloader
{
	void reload();

	void reload(ReloadListener listener);
}
