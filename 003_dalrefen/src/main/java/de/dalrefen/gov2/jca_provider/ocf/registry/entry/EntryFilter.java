/*
 * Predicate over wrapped registry entries; a lambda can implement it.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.entry;

/**
 * Selects registry entries.
 */
public interface EntryFilter<E>
{
	boolean accept(EntryWrapper<E> wrapper);
}
