package de.dalrefen.gov2.jca_provider.ocf.registry.event;

/**
 * Hears of the changes of a registry.
 */
public interface ObjectRegistryListener<E>
{
	void registryChanged(ObjectRegistryEvent<E> event);
}
