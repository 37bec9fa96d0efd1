package de.dalrefen.gov2.jca_provider.ocf.registry.event;

import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryRequest;

/**
 * A change of a registry.
 */
public interface ObjectRegistryEvent<E>
{
	ObjectRegistryEventType getType();

	RegistryRequest<E> getSource();

	/**
	 * @return the entry added or removed, or the new entry of a change; null when cleared
	 */
	EntryWrapper<E> getWrapper();

	/**
	 * @return the entry replaced by a change, else null
	 */
	EntryWrapper<E> getOldWrapper();
}
