package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * An object that can be disposed only by the holder of its lock. {@link #NO_LOCK} marks a free
 * object, {@link #DISPOSED_LOCK} a disposed one.
 */
public interface Disposeable
{
	public static final Object NO_LOCK = new Object();

	public static final Object DISPOSED_LOCK = new Object();

	public void initLock(Object lock);

	public boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException, IllegalArgumentException;

	public boolean dispose(Object lock) throws IllegalStateException;

	public boolean isDisposed();

	public boolean isLock(Object lock);
}
