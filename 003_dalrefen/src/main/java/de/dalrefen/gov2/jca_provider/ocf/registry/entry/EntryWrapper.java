package de.dalrefen.gov2.jca_provider.ocf.registry.entry;

import java.util.Properties;

import de.dalrefen.gov2.jca_provider.ocf.registry.modes.RegistryMode;

/**
 * A registry entry with what the registry keeps of it: id, name, encoded form, hash and
 * properties.
 */
public interface EntryWrapper<E>
{
	String getID();

	String getName();

	E getEntry();

	/**
	 * @return the encoded entry
	 */
	byte[] getBytes();

	/**
	 * @return the hash of the encoded entry (hash algorithm of the registry info)
	 */
	byte[] getHash();

	RegistryMode getRegistryMode();

	Properties getProperties();
}
