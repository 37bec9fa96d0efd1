/*
 * Stores the registry in its file on the caller's thread right after each change, and also stores
 * or loads on request. store and load first check that the registry is not destroyed and that the
 * lock gives access, then do their work under the shared holder's monitor.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts;

import de.dalrefen.gov2.jca_provider.ocf.registry.impl.SharedHolder;

/**
 * A registry stored in its registry file after every change.
 */
public class RegistrySynchronousPersistence<E> extends AbstractRegistryPersistence<E>
{
	public RegistrySynchronousPersistence(SharedHolder<E> sharedHolder)
	{
		super(sharedHolder);
	}

	@Override
	protected void postProcess(Object lock) throws IllegalAccessException, IllegalStateException
	{
		// A failed store propagates to the call that made the change; the content is marked
		// unchanged only after a store succeeds.
		sharedHolder.getPersistenceCallBack().store(this);
		sharedHolder.toContentUnchangedState();
	}

	@Override
	public void store(Object lock) throws IllegalAccessException, IllegalStateException
	{
		sharedHolder.getRegistryState().checkNotDestroyed();
		sharedHolder.getLockedState().checkAccess(lock);
		synchronized (sharedHolder)
		{
			sharedHolder.getPersistenceCallBack().store(this);
			sharedHolder.toContentUnchangedState();
		}
	}

	@Override
	public void load(Object lock) throws IllegalAccessException, IllegalStateException
	{
		sharedHolder.getRegistryState().checkNotDestroyed();
		sharedHolder.getLockedState().checkAccess(lock);
		synchronized (sharedHolder)
		{
			sharedHolder.getPersistenceCallBack().load(this);
			sharedHolder.toContentUnchangedState();
		}
	}
}
