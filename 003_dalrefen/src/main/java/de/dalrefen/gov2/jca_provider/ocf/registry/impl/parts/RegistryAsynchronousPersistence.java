/*
 * Keeps a registry in its file by storing it in the background after each change, while store and
 * load run at once on the caller's thread. Every change marks the shared content as changed and
 * queues a task on a single background thread. The tasks and the direct store and load calls all
 * synchronize on the shared holder, so only one of them works on the content at a time.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import de.dalrefen.gov2.jca_provider.ocf.registry.impl.SharedHolder;

/**
 * A registry stored in its registry file in the background after changes; store and load also
 * run at once on request.
 */
public class RegistryAsynchronousPersistence<E> extends AbstractRegistryPersistence<E>
{
	private static final Log LOG = LogFactory.getLog(RegistryAsynchronousPersistence.class);

	/**
	 * Core size 0, at most one thread and an unbounded queue: queued tasks run one after another,
	 * and the thread ends once the queue is empty; as a daemon it does not keep the JVM running.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
		final Thread t = new Thread(r, "registry persistence");
		t.setDaemon(true);
		return t;
	});

	public RegistryAsynchronousPersistence(SharedHolder<E> sharedHolder)
	{
		super(sharedHolder);
	}

	@Override
	protected void postProcess(Object lock)
	{
		sharedHolder.toContentChangedState();
		executor.execute(() -> {
			synchronized (sharedHolder)
			{
				// A burst of changes queues several tasks but leads to one store: after it the
				// content is unchanged and the remaining tasks return at once. A destroyed
				// registry is not stored.
				if (!sharedHolder.getContentChangedState().hasContentChanged() || sharedHolder.getRegistryState().isDestroyed())
				{
					return;
				}
				try
				{
					sharedHolder.getPersistenceCallBack().store(this);
					sharedHolder.toContentUnchangedState();
				}
				catch (IllegalAccessException | RuntimeException ex)
				{
					// The changed state stays after a failure, so the next queued task or an
					// explicit store tries again.
					LOG.error("storing registry failed: " + ex.getMessage(), ex);
				}
			}
		});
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
