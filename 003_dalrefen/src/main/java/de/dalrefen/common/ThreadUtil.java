package de.dalrefen.common;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Util class for some usefully {@link Thread} functionality
 * 
 *
 */
public final class ThreadUtil {

    /**
     * @see Logger
     */
    public static final Logger LOG = Logger.getLogger( ThreadUtil.class );

    /**
     * in case of <code>join</code> operation, 10 miliseconds permitted to wait 
     * until the Thread gets checked another time on <code>isAlive</code>
     */
    private static final int WAIT_DELAY = 10;
    
    /**
     * This is the stack position of the caller. Element 0 is Thread.getStackTrace, 1 is
     * getCallerInformation, 2 is the public getCallerX(int), and 3 is the code that called it. The
     * no-argument overloads add their own frame and pass offset 1, so both forms report the method
     * that invoked them.
     */
    private static final int IDX_CALLER = 3;
    
    private static final int MODE_CALLER_METHODNAME = 0;

    private static final int MODE_CALLER_CLASSNAME = 1;

    private static final int MODE_CALLER_SIMPLE_CLASSNAME = 2;

    /**
     * private singleton constructor
     */
    private ThreadUtil() {
        // nothing to do
    }

    /**
     * methods checks arguments and fire to {@link #stableJoin(Thread, long)}
     *
     * @throws IllegalArgumentException if <code>thread</code> is <code>null</code>, if <code>milliseconds</code> is negative or if not alive
     */
    public static void join( final Thread thread, final long millis ) throws IllegalArgumentException {
        checkJoinArguments( thread, millis );

        stableJoin( thread, millis );
    }

    /**
     * this method is included into {@link ThreadUtil} for reasons of a documentation
     * and for creating a collaboration method {@link ThreadUtil#join(Thread, long)}
     * that can be used as quality gate as usual {@link Thread#join(long)} executions.
     * 
     * <b>CAUTION</b>:
     * <p/>
     * as simple wrapper method for {@link Thread#join(long)} for the given arguments.
     */
    public static void classicJoin( final Thread thread, final long millis ) {
        checkJoinArguments( thread, millis );

        try {
            // An interrupt ends the join early; it is only logged and the interrupt status stays
            // cleared.
            thread.join( millis );
        } catch ( InterruptedException e ) {
            LOG.debug( e );
        }
    }

    /**
     *<b>CAUTION</b>:
     * <p/>
     * it may be come over existing {@link Thread} operations to provoke blocking further 
     * program flow for endless time. that can be the case in all cases 
     * when 0 milliseconds were used to <code>join</code>.
     * 
     * This function have similar functionality know from {@link Thread#join(long)}
     * and avoid that problem through an inner delay with WAIT_DELAY milliseconds.
     * So the thread gets checked inside the inner loop for max milliseconds.
     *
     * @throws IllegalArgumentException if <code>thread</code> is <code>null</code>, if <code>milliseconds</code> is negative or if not alive
     */
    public static void stableJoin( final Thread thread, final long millis ) throws IllegalArgumentException {
        // The thread must still be alive, so joining a thread that has already ended fails here
        // instead of returning.
        checkJoinArguments( thread, millis );

        // initialize Object for wait and notify implementation
        Object o = new Object();

        long lmillis = millis;

        // 0 means no limit, as with Thread.join: poll every WAIT_DELAY ms until the thread ends.
        if ( lmillis == 0 ) {
            // forever behaviour for a thread
            // don't have to count time
            while ( thread.isAlive() ) {
                // o is local and never notified, so wait serves only as a timed pause of
                // WAIT_DELAY ms without holding any shared lock.
                synchronized ( o ) {
                    try {
                        o.wait( ThreadUtil.WAIT_DELAY );
                    } catch ( InterruptedException e ) {
                        LOG.debug( e );
                    }
                }
            }
        } else {
            //	modify given milliseconds to get correct start/end border
            lmillis = Math.min( lmillis, Long.MAX_VALUE - WAIT_DELAY ) + WAIT_DELAY;
            // millis 95 gives lmillis 105 and n 10; the loop runs while n >= 0, so up to 11 polls,
            // about 110 ms. millis 1 gives n 1, so two polls, about 20 ms.
            long n = lmillis / ThreadUtil.WAIT_DELAY;
            // thread is alive
            // and waiting time (in millis)
            // permitted not to be over
            while ( ( n >= 0 ) && thread.isAlive() ) {
                // An interrupt only shortens one pause; it is logged and still counts against n.
                synchronized ( o ) {
                    try {
                        // wait consuming milliseconds
                        o.wait( ThreadUtil.WAIT_DELAY );
                    } catch ( InterruptedException e ) {
                        LOG.debug( e );
                    }

                    n--;
                }
            }
        }
    }

    /**
     * simple check on given arguments,
     * both arguments are needed to run own implemented
     * Thread join functionality
     */
    private static void checkJoinArguments( final Thread thread, final long millis ) {
        AssertUtil.notNull( thread, "Thread" );
        AssertUtil.zeroOrPositive( millis, "milliseconds" );
        // The alive check dereferences thread, so the null check must come first.
        AssertUtil.isTrue( thread.isAlive(), "thread alive" );
    }

    /**
     * helper method, analyzing the current thread stack trace,<br>
     * returns the method name of the caller method
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    public static String getCallerMethodName() throws IllegalArgumentException {
        return ThreadUtil.getCallerMethodName( 1 );
    }

    /**
     * helper method, analyzing the current thread stack trace,<br>
     * returns the method name of the caller method, 
     * <code>level</code> value is used to provide the correct caller position.
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    public static String getCallerMethodName( final int offset ) throws IllegalArgumentException {
        ThreadUtil.checkOffset( offset );

        return ThreadUtil.getCallerInformation( MODE_CALLER_METHODNAME, offset + IDX_CALLER );
    }

    /**
     * helper method, analyzing the current thread stack trace,<br>
     * returns the call class name of the caller method
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    public static String getCallerClassName() throws IllegalArgumentException {
        return ThreadUtil.getCallerClassName( 1 );
    }

    /**
     * helper method, analyzing the current thread stack trace,<br>
     * returns the class name the caller method, 
     * <code>level</code> value is used to provide the correct caller position.
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    public static String getCallerClassName( final int offset ) throws IllegalArgumentException {
        ThreadUtil.checkOffset( offset );

        return ThreadUtil.getCallerInformation( MODE_CALLER_CLASSNAME, offset + IDX_CALLER );
    }

    /**
     * helper method, analyzing the current thread stack trace,<br>
     * returns the simple class name of the caller method, simple class name does not contain 
     * a package specification
     * <code>level</code> value is used to provide the correct caller position.
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    public static String getCallerSimpleClassName() throws IllegalArgumentException {
        return ThreadUtil.getCallerSimpleClassName( 1 );
    }

    /**
     * helper method, analyzing the current thread stack trace,<br>
     * returns the simple class name the caller method, simple class name does not contain 
     * a package specification, 
     * <code>level</code> value is used to provide the correct caller position.
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    public static String getCallerSimpleClassName( final int offset ) throws IllegalArgumentException {
        ThreadUtil.checkOffset( offset );
        return ThreadUtil.getCallerInformation( MODE_CALLER_SIMPLE_CLASSNAME, offset + IDX_CALLER );
    }

    /**
     * helper method to check offset to the correct methods for obtaining the caller
     * 
     * @throws IllegalArgumentException if <code>offset</code> is negative
     */
    @SuppressWarnings( "unused" )
    private static void checkOffset( final int offset ) {
        if ( offset < 0 ) {
            throw new IllegalArgumentException( "positive offset permitted only" );
        }
    }

    /**
     * generic helper method, analyzing the current thread stack trace,<br>
     * returns the requested part <code>mode</code> (can be method name, class name, simple class name)
     * of the caller method, <code>level</code> value is used to provide the correct caller position.
     * 
     * @throws IllegalArgumentException gets thrown in case the originating caller
     *                                   or <code>level</code> parameter can not be resolved
     */
    private static String getCallerInformation( final int mode, final int level ) throws IllegalArgumentException {
        // determine the caller at the given stack level
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // level must index into the array; a stack of length 4 allows level 3 at most.
        if ( traceElements.length <= level ) {
            throw new IllegalArgumentException( "not possible to receive caller information, stack does not contain enough elements" );

        }

        // StackTraceElement.toString has the form pkg.Outer$Inner.run(Outer.java:12), so cutting
        // at '(' leaves pkg.Outer$Inner.run.
        String result = traceElements[level].toString();
        // cut away the method position characters
        result = result.substring( 0, result.indexOf( "(" ) );

        // From pkg.Outer$Inner.run, method mode gives run, class mode gives pkg.Outer$Inner, and
        // simple class mode gives Inner.
        switch ( mode ) {
            case MODE_CALLER_METHODNAME:
                // returns the full method name caller
                result = result.substring( result.lastIndexOf( "." ) + 1 );
                break;

            case MODE_CALLER_CLASSNAME:
                // returns the full class name of the method class caller
                result = result.substring( 0, result.lastIndexOf( "." ) );
                break;

            case MODE_CALLER_SIMPLE_CLASSNAME:
                // returns the simple class name of the method class caller
                result = result.substring( 0, result.lastIndexOf( "." ) );
                result = result.substring( result.lastIndexOf( "." ) + 1 );

                // For nested classes only the part after the last '$' is kept, so an anonymous
                // class Outer$1 yields 1.
                if ( result != null && result.contains( "$" ) )
                    result = result.substring( result.lastIndexOf( "$" ) + 1 );
                break;

            // An unknown mode returns the whole pkg.Class.method string.
            default:
                break;
        }

        return result;
    }

    /**
     * executes given {@link Runnable} inside a synchronous
     * runtime environment by creating a separate thread.
     * 
     * @throws IllegalArgumentException gets thrown in case the argument <code>runnable</code>
     *                                   or <code>timeout</code> is invalid
     * @throws X is a subclass of {@link Throwable} and defined indirect by the given {@link Runnable} 
     *            and gets thrown if Exception or Error occurs inside <code>runnable.run()</code>
     *
     * @see RunnableExecutor
     */
    @SuppressWarnings( { "unchecked", "rawtypes", "deprecation" } )
    public static <X extends Throwable> void syncExec( final Runnable runnable, final Integer timeout )
            throws IllegalArgumentException, X {
        AssertUtil.notNull( runnable, "runnable" );
        Integer tmp = timeout;
        // A null timeout becomes 0, which makes the later wait unbounded until the executor
        // signals.
        if ( ObjectUtil.notNull( timeout ) ) {
            AssertUtil.zeroOrPositive( timeout, "timeout" );
        } else {
            tmp = 0;
        }
        final int waitTimeout = tmp;

        // define interchange objects
        // which are used for synchronization
        final Object syncStart = new Object();
        final Object syncEnd = new Object();
        // The executor runs the runnable only after it is notified on syncStart. The caller spins
        // until the thread is WAITING, because delay does nothing, and a notify sent earlier would
        // be lost.
        final RunnableExecutor runnableExecutor = new RunnableExecutor( runnable, syncStart, syncEnd );

        // create thread with name
        Thread threadExecutor = new Thread( runnableExecutor, "SyncExecRunnableThread" );
        // start runnableObject
        threadExecutor.start();

        // check thread to be started correct
        // Thread enters state WAITING
        // after the given thread expects notify
        // inside syncStart synchronizer
        while ( threadExecutor.getState() != Thread.State.WAITING ) {
            // if thread is not in waiting state, some delay is
            // permitted, especially the usage of a Thread.sleep is
            // an endless maiden topic
            // because sleep calls are often wrong implemented
            // concerning its behavior.
            // 
            // So delay(); allow to have the code but without sleep calls
            delay();
        }

        try {
            // syncEnd is taken before syncStart is notified. The executor needs syncEnd to signal
            // completion, so it cannot signal until this thread is inside syncEnd.wait, and the
            // end notify cannot be lost.
            try {
                // To get some synchronized functionality
                // see
                // https://docs.oracle.com/javase/tutorial/essential/concurrency/guardmeth.html
                synchronized ( syncEnd ) {
                    // start runnable by notifying the given synchronization
                    // waiter
                    synchronized ( syncStart ) {
                        // syncStart is released right after the notify, so the executor can
                        // reacquire it and run.
                        syncStart.notify();
                    }

                    // jetzt darauf warten,
                    // dass Runnable das Signal gibt.
                    syncEnd.wait( waitTimeout );
                }
            } finally {
                // assure our thread is stopped
                if ( threadExecutor.getState() != Thread.State.TERMINATED
                        && threadExecutor.isAlive()
                        && ( ! threadExecutor.isInterrupted() ) ) {
                    // stop raises ThreadDeath in the executor, which RunnableExecutor logs without
                    // storing it.
                    threadExecutor.interrupt();
                    // force the executor thread to end
                    threadExecutor.stop();
                }
            }
        } catch ( InterruptedException e ) {
            // An interrupt of the calling thread while waiting is logged and the interrupt status
            // is restored; the finally block above has already stopped a still running executor.
            LOG.debug( e );
            Thread.currentThread().interrupt();
        }

        // getThrowable stays null until the executor has reached its finally block.
        final Throwable throwable = runnableExecutor.getThrowable();
        if (ObjectUtil.notNull(throwable)) {
            // throw original Throwable
            throw (X)throwable;
        }
    }
    
    /**
     * little simple helper method to implement a kind of delay to reduce some 
     * cpu power that is used by a thread with endless loop
     */
    private static void delay() {
        // dieses Verhalten kann noch
        // eine Steigerung erfahren,
        // wenn man zu dieser Methode einen Zähler einbaut,
        // damit die Wartezeit sukzessive steigerbar bleibt
    }

    /**
     * executes given {@link Callable} inside a synchronous
     * runtime environment by creating a separate thread.
     * 
     * @throws IllegalArgumentException gets thrown in case the argument <code>callable</code>
     *                                   or <code>timeout</code> is invalid
     * @throws X is a subclass of {@link Throwable} and defined indirect by the given {@link Callable} 
     *            and gets thrown if Exception or Error occurs inside <code>callable.call()</code>
     *
     * @see CallableExecutor
     */
    @SuppressWarnings( { "unchecked", "rawtypes", "deprecation" } )
    public static <T, X extends Throwable> T syncExec( final Callable<T> callable, final Integer timeout )
            throws IllegalArgumentException, X {
        AssertUtil.notNull( callable, "callable" );
        Integer tmp = timeout;
        if ( ObjectUtil.notNull( timeout ) ) {
            AssertUtil.zeroOrPositive( timeout, "timeout" );
        } else {
            tmp = 0;
        }
        final int waitTimeout = tmp;

        // define interchange objects
        // which are used for synchronization
        final Object syncStart = new Object();
        final Object syncEnd = new Object();
        // This uses the same start and end handshake on syncStart and syncEnd as the Runnable
        // variant above.
        final CallableExecutor<T, X> callableExecutor = new CallableExecutor<T, X>( callable, syncStart, syncEnd );

        // create thread with name
        Thread threadExecutor = new Thread( callableExecutor, "SyncExecRunnableThread" );
        // start runnableObject
        threadExecutor.start();

        // check thread to be started correct
        // Thread enters state WAITING
        // after the given thread expects notify
        // inside syncStart synchronizer
        while ( threadExecutor.getState() != Thread.State.WAITING ) {
            // if thread is not in waiting state, some delay is
            // permitted, especially the usage of a Thread.sleep is
            // an endless maiden topic
            // because sleep calls are often wrong implemented
            // concerning its behavior.
            // 
            // So delay(); allow to have the code but without sleep calls
            delay();
        }

        try {
            try {
                // To get some synchronized functionality
                // see
                // https://docs.oracle.com/javase/tutorial/essential/concurrency/guardmeth.html
                synchronized ( syncEnd ) {
                    // start runnable by notifying the given synchronization
                    // waiter
                    synchronized ( syncStart ) {
                        syncStart.notify();
                    }

                    // jetzt darauf warten,
                    // dass Runnable das Signal gibt.
                    syncEnd.wait( waitTimeout );
                }
            } finally {
                // assure our thread is stopped
                if ( threadExecutor.getState() != Thread.State.TERMINATED ) {
                    // Unlike the Runnable variant, any state other than TERMINATED leads to
                    // interrupt and stop.
                    threadExecutor.interrupt();
                    threadExecutor.stop();

                    // try to finish Thread that was "stucked"
                    if ( ! callableExecutor.isFinished() ) {
                        callableExecutor.finish();
                    }
                }
            }
        } catch ( InterruptedException e ) {
            LOG.debug( e );
            Thread.currentThread().interrupt();
        }

        final Throwable throwable = callableExecutor.getThrowable();
        if ( ObjectUtil.notNull( throwable ) ) {
            // Exception-Objekt läuft durch sonst.
            throw (X)throwable;
        }

        final List<T> resultList = callableExecutor.getResultList();

        // Only the first element is returned; an empty list yields null.
        final T result = ! resultList.isEmpty() ? resultList.get( 0 ) : null;

        return result;
    }
}
