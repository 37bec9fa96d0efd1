package de.dalrefen.common;

import org.apache.log4j.Logger;

/**
 * class as simple executor container for functionality known as {@link Thread} or {@link Runnable}.
 * 
 * It provides intern functionality know with synchronous executions of
 * {@link Runnable}s, {@link java.util.concurrent.Callable}s or {@link Thread}s.
 */
public class RunnableExecutor<X extends Throwable> implements Runnable {

    /**
     * logging part 
     */
    public static final Logger LOG = Logger.getLogger( RunnableExecutor.class );

    /**
     * synchronize with given <code>notify()</code> on this object
     * to start the Runnable/Thread
     */
    private final Object syncStart;

    /**
     * our Runnable/Thread try to notify this synchronization object
     * when ready with work
     */
    private final Object syncEnd;

    /**
     * the Runnable wrapped and executed here
     */
    private final Runnable runnable;
    
    /**
     * throwValue may occur during execution
     */
    private X throwable;

    /**
     * flag designed to deliver result very reliable
     */
    private volatile boolean finished = false;

    /**
     * create executor for the received <code>runnable</code>,
     * that is synchronized with the received synchronization objects <code>syncStart, syncEnd</code>,
     * that control the behavior of start and finish.
     */
    public RunnableExecutor( final Runnable runnable, final Object syncStart, final Object syncEnd ) throws IllegalArgumentException {
        AssertUtil.notNull( runnable, "runnable" );
        AssertUtil.notNull( syncStart, "syncStart" );
        AssertUtil.notNull( syncEnd, "syncEnd" );
        this.runnable = runnable;
        this.syncStart = syncStart;
        this.syncEnd = syncEnd;
        this.throwable = null;
    }

    @Override
    public void run() {
        // wait releases syncStart, so the starter can enter syncStart to notify only once this
        // thread waits. A notify sent before the wait would be lost and this thread would wait
        // forever, which is why syncExec first polls for the WAITING state.
        synchronized ( syncStart ) {
            try {
                // wait for notification
                syncStart.wait();
                runnable.run();
            } catch ( @SuppressWarnings("unused") ThreadDeath t ) {
                // ThreadDeath from Thread.stop is only logged, not kept, so a stopped run reports
                // no throwable.
                LOG.debug( t );
            } catch ( @SuppressWarnings("synthetic-access") Throwable t ) {
                // Have to catch Throwable, because every
                // Exception or Error of the runnable is kept
                throwable = (X)t;
            } finally {
                // This runs on success, failure and stop alike. finished is set under syncEnd
                // before the notify, so a waiter holding syncEnd cannot miss it.
                synchronized ( syncEnd ) {
                    finished = true;
                    // notify called method
                    // due to success or failure of execution
                    syncEnd.notify();
                }
            }
        }
    }

    /**
     * Throwable is the Exception that gets thrown inside the run() method,
     * <code>null</code> if run() gets finished without Exception
     * or is not finished yet.
     */
    public X getThrowable() {
        // throwable is written before the volatile finished flag, so reading finished first makes
        // the stored value visible here.
        return finished ? throwable : null;
    }
}
