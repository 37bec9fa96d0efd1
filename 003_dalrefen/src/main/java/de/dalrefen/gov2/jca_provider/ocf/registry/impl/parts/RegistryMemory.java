/*
 * Keeps a registry in memory only. A change just marks the content as changed, and store and load
 * only run the checks, so a destroyed registry or a wrong lock fails here as it does with the
 * persisting variants.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts;

import de.dalrefen.gov2.jca_provider.ocf.registry.impl.SharedHolder;

/**
 * A registry kept in memory only: store and load have nothing to do.
 */
public class RegistryMemory<E> extends AbstractRegistryPersistence<E>
{
	public RegistryMemory(SharedHolder<E> sharedHolder)
	{
		super(sharedHolder);
	}

	@Override
	protected void postProcess(Object lock)
	{
		sharedHolder.toContentChangedState();
	}

	@Override
	public void store(Object lock) throws IllegalAccessException, IllegalStateException
	{
		sharedHolder.getRegistryState().checkNotDestroyed();
		sharedHolder.getLockedState().checkAccess(lock);
	}

	@Override
	public void load(Object lock) throws IllegalAccessException, IllegalStateException
	{
		sharedHolder.getRegistryState().checkNotDestroyed();
		sharedHolder.getLockedState().checkAccess(lock);
	}
}
