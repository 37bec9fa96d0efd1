package de.dalrefen.gov2.jca_provider;

/**
 * Told when a reload has cleaned up the key store (before it is loaded again).
 */
public interface ReloadListener
{
	void keyStoreCleanedUp();
}
