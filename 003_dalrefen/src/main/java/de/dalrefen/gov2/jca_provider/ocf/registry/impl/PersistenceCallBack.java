package de.dalrefen.gov2.jca_provider.ocf.registry.impl;

import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryChange;

/**
 * Reads and writes the registry file; only the change part of the registry may call it.
 */
public interface PersistenceCallBack<E>
{
	void load(RegistryChange<E> caller) throws IllegalAccessException, RuntimeException;

	void store(RegistryChange<E> caller) throws IllegalAccessException, RuntimeException;
}
