package de.dalrefen.gov2.jca_provider.ocf.registry.entry;

import java.net.URL;

import de.dalrefen.gov2.jca_provider.ocf.registry.modes.RegistryMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryInfo;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.RegistryContent;

/**
 * Knows the entries of a registry: wraps an entry object, and rebuilds it from its stored form.
 * The registry file names the handler class, which needs a public constructor without
 * arguments.
 */
public interface EntryHandler<E>
{
	void init(Object lock, RegistryMode mode, RegistryInfo<E> info);

	EntryWrapper<E> toWrapper(E entry);

	/**
	 * @param entry the stored entry
	 * @param bytes the encoded entry kept in an external file (cache mode), else null (internal
	 *            entries hold it themselves)
	 * @param externalURL the external file of the entry, null for internal persistence
	 */
	EntryWrapper<E> toWrapper(RegistryContent.Entries.Entry entry, byte[] bytes, URL externalURL) throws Exception;
}
