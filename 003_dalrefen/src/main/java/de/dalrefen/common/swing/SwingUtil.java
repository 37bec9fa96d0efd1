package de.dalrefen.common.swing;

import de.dalrefen.common.JSBRuntimeException;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for Swing
 */
public final class SwingUtil {

    private static final Log LOG = LogFactory.getLog(SwingUtil.class);

    /**
     * Utility class without public constructor
     */
    private SwingUtil() {
    }

    /**
     * Standard file name of AWT event queue thread class.
     */
    public static final String DEFAULT_AWT_EVENT_QUEUE_THREAD_CLASS_FILENAME = "EventDispatchThread.java";

    /**
     * Standard class name of AWT event queue thread class.
     */
    public static final String DEFAULT_AWT_EVENT_QUEUE_THREAD_CLASS_CLASSNAME = "java.awt.EventDispatchThread";

    /**
     * Updates the specified component by calling the <code>update()</code> method on the Swing EDT.
     * <code>update()</code> will be called immediately on the Swing EDT if the EDT is already running, otherwise the call
     * will be put in the queue. This tries to avoid deadlocks by using the EDT for the synchronized paint, but this
     * does not guarantee that all EDT tasks were executed.
     * 
     * @param c
     *            Component to paint
     * @throws JSBRuntimeException
     *             Calling synchronized method from non-Swing event queue thread
     */
    public static void update(final Component c) throws JSBRuntimeException {
        // Call on Swing EDT. Buffer strategy is only done by repaint().
        invokeLater(new Runnable() {
            public void run() {
                // When the caller is already on the dispatch thread this runs before update()
                // returns; otherwise it runs later, and the caller must not rely on the component
                // being repainted yet.
                final Graphics g = c.getGraphics();
                try {
                    c.update(g);
                } finally {
                    if (g != null) {
                        g.dispose();
                    }
                }
            }
        });
    }

    /**
     * Validates the specified component by calling the <code>validate()</code> method on the Swing EDT.
     * <code>validate()</code> will be called immediately on the Swing EDT if the EDT is already running, otherwise the
     * call will be put in the queue.
     * 
     * @param c
     *            Component to validate
     * @throws JSBRuntimeException
     *             Calling synchronized method from non-Swing event queue thread
     */
    public static void validate(final Component c) throws JSBRuntimeException {
        invokeLater(new Runnable() {
            public void run() {
                c.validate();
            }
        });
    }

    /**
     * Invalidates the specified component by calling the <code>invalidate()</code> method on the Swing EDT.
     * <code>invalidate()</code> will be called immediately on the Swing EDT if the EDT is already running, otherwise
     * the call will be put in the queue.
     * 
     * @param c
     *            Component to invalidate
     * @throws JSBRuntimeException
     *             Calling synchronized method from non-Swing event queue thread
     */
    public static void invalidate(final Component c) throws JSBRuntimeException {
        invokeLater(new Runnable() {
            public void run() {
                c.invalidate();
            }
        });
	}

	/**
	 * Paints the specified component by calling the <code>paint()</code> method on the Swing EDT. <code>paint()</code>
	 * will be called immediately on the Swing EDT if the EDT is already running, otherwise the call will be put in the
	 * queue. This tries to avoid deadlocks by using the EDT for the synchronized paint, but this does not guarantee
	 * that all EDT tasks were executed.
	 * 
	 * @param c
	 *            Component to paint
	 * @throws JSBRuntimeException
	 *             Calling synchronized method from non-Swing event queue thread
	 */
	public static void paint(final Component c) throws JSBRuntimeException {
        // Call on Swing EDT. Buffer strategy is only done by repaint().
        invokeLater(new Runnable() {
            public void run() {
                final Graphics g = c.getGraphics();
                try {
                    c.paint(g);
                } finally {
                    if (g != null) {
                        g.dispose();
                    }
                }
            }
        });
    }

	/**
	 * Paints the specified component including all sub-componentes recursively by calling the <code>paintAll()</code>
	 * method on the Swing EDT. <code>paintAll()</code> will be called immediately on the Swing EDT if the EDT is already
	 * running, otherwise the call will be put in the queue. This tries to avoid deadlocks by using the EDT for the
	 * synchronized paint, but this does not guarantee that all EDT tasks were executed.
	 * 
	 * @param c
	 *            Component to paint
	 * @throws JSBRuntimeException
	 *             Calling synchronized method from non-Swing event queue thread
	 */
	public static void paintAll(final Component c) throws JSBRuntimeException {
		// Call on Swing EDT. Buffer strategy is only done by repaint()
		invokeLater(new Runnable() {
			public void run() {
				final Graphics g = c.getGraphics();
				try {
					c.paintAll(g);
				} finally {
					if (g != null) {
						g.dispose();
					}
				}
			}
		});
	}

	/**
	 * Updates component tree ui of the specified component by calling the <code>updateComponentTreeUI()</code> method
	 * on the Swing EDT. <code>updateComponentTreeUI()</code> will be called immediately on the Swing EDT if the EDT is
	 * already running, otherwise the call will be put in the queue. This tries to avoid deadlocks by using the EDT for
	 * the synchronized paint, but this does not guarantee that all EDT tasks were executed.
	 * 
	 * @param c
	 *            Component to paint
	 * @throws JSBRuntimeException
	 *             Calling synchronized method from non-Swing event queue thread
	 */
	public static void updateComponentTreeUI(final Component c) throws JSBRuntimeException {
		// Call on Swing EDT. Buffer strategy is only done by repaint()
		invokeLater(new Runnable() {
			public void run() {
				try {
					SwingUtilities.updateComponentTreeUI(c);
				} catch (Throwable t) {
					// Any Throwable, Errors included, is only logged at debug level. A failure
					// stops the recursive update, so components not yet reached keep their
					// previous UI.
					LOG.debug("ignored error updating component tree ui", t);
				}
			}
		});
	}

    /**
     * Request to execute a Runnable command.<br>
     * Calls {@link #invokeLater(Runnable, boolean)} with executeDirectWhenAWTEventQueue as true.
     * 
     * @param runnable
     *            Runnable to be executed.
     * @throws JSBRuntimeException
     *             execution error
     */
    public static void invokeLater(final Runnable runnable) throws JSBRuntimeException {
        // Passing true means a caller already on the dispatch thread gets the runnable executed
        // synchronously, inside its own call.
        invokeLater(runnable, true);
    }

    /**
     * Gets true if AWT event queue is calling.
     * 
     * @return true if AWT event queue is calling, otherwise false
     */
    public static boolean isAWTEventQueueCalling() {
        // The last stack element is the outermost frame of the current thread, the method it
        // started in. A thread whose entry frame belongs to the AWT dispatch thread class, by
        // class name or by source file name, is treated as dispatching even when
        // isDispatchThread() returns false.
        StackTraceElement firstElement = Thread.currentThread().getStackTrace()[Thread.currentThread().getStackTrace().length - 1];
        /*
         * see also EventQueue#isDispatchThread()
         */
        boolean awtEventQueueActive = java.awt.EventQueue.isDispatchThread()
                || DEFAULT_AWT_EVENT_QUEUE_THREAD_CLASS_CLASSNAME.equals(firstElement.getClassName())
                || DEFAULT_AWT_EVENT_QUEUE_THREAD_CLASS_FILENAME.equals(firstElement.getFileName());
        return awtEventQueueActive;
    }

    /**
     * Request to execute a Runnable command.
     * 
     * @param runnable
     *            Runnable to be executed.
     * @param executeDirectWhenAWTEventQueue
     *            execute directly when already in AWT event queue
     * @throws JSBRuntimeException
     *             execution error
     */
    public static void invokeLater(final Runnable runnable, final boolean executeDirectWhenAWTEventQueue)
            throws JSBRuntimeException {
        boolean awtEventQueueActive = isAWTEventQueueCalling();
        // Direct execution finishes before this method returns and lets the runnable's exceptions
        // reach the caller. Queued execution returns at once, and those exceptions are raised on
        // the dispatch thread instead.
        if (awtEventQueueActive && executeDirectWhenAWTEventQueue) {
            runnable.run();
        } else {
            // Runnables queued here run on the dispatch thread in the order they were submitted.
            SwingUtilities.invokeLater(runnable);
        }
    }
}
