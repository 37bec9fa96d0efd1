package de.dalrefen.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * a class to execute a callable 
 *
 * @param   <T> the Type of result from undeling callable 
 * @param   <X> the Type of at undelying Callable occorred throwable
 */
public class CallableExecutor<T, X extends Throwable> implements Runnable {

	public static final Logger LOG =  Logger.getLogger( CallableExecutor.class );
	
	/**
	 * synchronization Object to protect start
	 */
	private final Object syncStart;
	
	/**
	 * synchronization Object to protect end of thread
	 */
	private final Object syncEnd;
	
	/**
	 * underlying callable
	 */
	private final Callable<T> callable;
	
	/**
	 * results from a callablle, maybe empty
	 */
	private final List<T> resultList;

	
	/**
	 * @see #getThrowable()
	 */
	private X        throwable;
	
	/**
	 * @see #isFinished()
	 */
	private volatile boolean finished = false;

	/**
	 * initialize a new Instance with the specified callableand notifier.
	 * 
	 * @param callable   the callable, only oneCall will be performed
	 * @param syncStart  synchronization object to start callable
	 * @param syncEnd    synchronization object to got notification when callable finished or throwed a throable
	 * 
	 * @throws IllegalArgumentException is thrown when callable is null or an synchronization object is null
	 */
	public CallableExecutor(final Callable<T> callable, final Object syncStart, final Object syncEnd) {
		super();

		AssertUtil.notNull(callable,  "callable");
		AssertUtil.notNull(syncStart, "syncStart");
		AssertUtil.notNull(syncEnd,   "syncEnd");
		
		this.callable  = callable;
		this.syncStart = syncStart;
		this.syncEnd   = syncEnd;
		this.throwable = null;
		this.resultList = new ArrayList<T>();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The callable runs while this thread holds the syncStart monitor, so executors sharing
		// one syncStart run their callables one after another.
		synchronized(this.syncStart) {
		  try {
			// Waits without timeout; the starter must notify syncStart after this thread is
			// waiting, as a notify sent earlier is not seen here.
			this.syncStart.wait(0);
			this.resultList.add(this.callable.call());
		  } catch (ThreadDeath t) {
			this.resultList.clear();
		  } catch (Throwable t) {
			this.resultList.clear();
		    // The cast is unchecked: any Throwable is stored, whatever X is.
		    this.throwable = (X)t;
		  } finally {
			// notify always that callable is finished.
			synchronized(this.syncEnd) {
				// finished is set while holding syncEnd, so a waiter that checks it under syncEnd
				// cannot miss this notify; notify wakes only one waiter.
				this.finished = true;
				this.syncEnd.notify();
			}
		  }
		}
	}
	
	/**
	 * 
	 * @return true when underlying callable throwed an throwable or did perform its task
	 *         and returned with a simple "return;"
	 */
	public boolean isFinished() {
		return this.finished;
	}
	
	/**
	 * when you need a safe termination
	 */
	public void finish() {
		// Marks finished without the callable having run, so getResultList then returns the list,
		// which may still be empty.
		this.finished = true;
	}
	
	/**
	 * 
	 * @return null, when {@link #isFinished()} return false
	 *         an empty List, when underlying callable throwed an throwable.
	 *         else a List <> null and contains the result from the underlying Callable
	 */
	public List<T> getResultList() {
		return this.finished ? this.resultList : null;
	}
	
	/**
	 * 
	 * @return null, when {@link #isFinished()} return false, or when no {@link Throwable} was caught
	 *         while the underlying callable ran its job.
	 */
	public X getThrowable() {
		return this.finished ? this.throwable: null;
	}

}
