package de.dalrefen.gov2.jca_provider.ocf.registry.event;

/**
 * What changed in a registry.
 */
public enum ObjectRegistryEventType
{
	ADDED,
	REMOVED,
	CHANGED,
	CLEARED;
}
