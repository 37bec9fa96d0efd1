package de.dalrefen.gov2.jca_provider;

/**
 * Gets the {@link Reloader} handed over when the key store is loaded.
 */
public interface ReloaderCallback
{
	void setReloader(Reloader reloader);

	Reloader getReloader();
}
