/*
 * Controls disposal with a lock token. Only a caller that presents the identical token object
 * (compared by reference) may change the lock or dispose the instance. Disposing runs the subclass
 * cleanup in disposeInt. Only if that cleanup succeeds is the token replaced by DISPOSED_LOCK, and
 * isDisposed checks for exactly that token.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

public abstract class AbstractDisposeableObject implements Disposeable {
	private Object disposeLock = NO_LOCK;

	
	protected AbstractDisposeableObject(Object disposeLock) {
		this.disposeLock = disposeLock;
	}
	
	
	@Override
	public final void initLock(Object lock) {
	}
	
	
	@Override
	public final boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException {
		synchronized(this) {
			if(this.isDisposed()) {
				throw new IllegalStateException("instance disposed, "
						+ "no further changes to lock supported");
			}
			if(!this.isLock(oldLock)) {
				return false;
			}
			// DISPOSED_LOCK cannot be set here, so an instance can only become disposed through
			// dispose(), which runs the cleanup.
			if(newLock == DISPOSED_LOCK) {
				return false;
			}
			this.disposeLock = newLock;
			return true;
		}
	}
	
	
	@Override
	public final boolean dispose(Object disposeLock) throws IllegalStateException {
		synchronized(this) {
			// Repeated calls report success without running the cleanup again.
			if(isDisposed()) {
				return true;
			}
			if(!this.isLock(disposeLock)) {
				return false;
			}
			// If cleanup fails, the lock is left unchanged, so the same caller can retry dispose.
			if(!disposeInt()) {
				return false;
			}
			this.disposeLock = DISPOSED_LOCK;
			return true;
		}
	}

	
	
	protected abstract boolean disposeInt();
	
	
	
	@Override
	public final boolean isDisposed() {
		return disposeLock == DISPOSED_LOCK;
	}


	@Override
	public final boolean isLock(Object disposeLock) {
		synchronized(this) {
			return this.disposeLock == disposeLock;
		}
	}



}
