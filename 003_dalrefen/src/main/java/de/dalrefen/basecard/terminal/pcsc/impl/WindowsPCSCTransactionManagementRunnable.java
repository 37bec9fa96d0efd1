/*
 * Keeps one background thread per terminal name that, while activated, polls the terminal's status
 * when it has been idle for a while. createKeepAliveRunnable caches a runnable by name and starts
 * its thread. setActive, shutdown and removeKeyAliveRunnable all switch states through
 * changeState, which swaps currentState under the wait monitor and notifies it so the thread
 * reacts before its delay runs out. run keeps calling the current state's run and then waits up to
 * DELAY ms, until SHUTDOWN is set or wait is nulled.
 */
package de.dalrefen.basecard.terminal.pcsc.impl;

import de.dalrefen.basecard.terminal.pcsc.PCSCTerminal;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.pcsc.impl.DebugJPCSC;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WindowsPCSCTransactionManagementRunnable implements Runnable {
	/**
	 * ACTIVATED skips its status poll while this time is less than DELAY+500 ms old.
	 */
	public void updateAccessTime() {
		lastTerminalAccessTime = System.currentTimeMillis();
	}
	private long lastTerminalAccessTime = System.currentTimeMillis();
	static private final long DELAY = 1500;
	
	/**
	 * True only for the Windows system group with the DebugJPCSC keep-alive flag enabled.
	 */
	public static boolean isKeepAliveRequired() {
		return SystemEnum.getCurrentSystem().getGroup() == SystemEnum.SystemGroup.WINDOWS && DebugJPCSC.isPcscTransactionKeepAliveEnabled(); 
	}
	
	private static Map<String, WindowsPCSCTransactionManagementRunnable> cache = new HashMap<String, WindowsPCSCTransactionManagementRunnable>();
	
	/**
	 * setActive(false) only moves to DEACTIVATED, so the thread loop ends only through shutdown.
	 */
	public static synchronized void removeKeyAliveRunnable(String terminalName) {
		WindowsPCSCTransactionManagementRunnable windowsPCSCTransactionManagementRunnable = cache.get(terminalName);
		if (windowsPCSCTransactionManagementRunnable != null) {
			windowsPCSCTransactionManagementRunnable.setActive(false);
			cache.remove(terminalName);
		}
	}
	
	/**
	 * Synchronized on the class, like shutdown's cache cleanup. When keep-alive is not required,
	 * the new runnable starts in SHUTDOWN and its thread exits at once.
	 */
	static synchronized WindowsPCSCTransactionManagementRunnable createKeepAliveRunnable(PCSCTerminal terminal) {
		String terminalName = terminal.getName();
		WindowsPCSCTransactionManagementRunnable pcscTransactionKeepAliveRunnable = cache.get(terminalName);
		if (pcscTransactionKeepAliveRunnable == null) {
			boolean notRequired = !isKeepAliveRequired();
			pcscTransactionKeepAliveRunnable = new WindowsPCSCTransactionManagementRunnable(terminal, 0, notRequired);
			cache.put(terminalName, pcscTransactionKeepAliveRunnable);
			String msg = "Creating PC/SC transaction management thread required by new Windows versions for "+terminalName+": ";
			LOG.debug(msg+"starting");
			new Thread(pcscTransactionKeepAliveRunnable, "pcscTransactionManagementThread-"+terminal.getName()).start();
			LOG.debug(msg+"started");
			return pcscTransactionKeepAliveRunnable;
		} else {
			return pcscTransactionKeepAliveRunnable;
		}
	}

	private static final Logger LOG = Logger.getLogger(WindowsPCSCTransactionManagementRunnable.class);
	private PCSCTerminal terminal;
	private final int slot; 

	/**
	 * Monitor for state changes and for every wait in the loop; shutdown sets it to null, and run
	 * and changeState treat that as a stop signal.
	 */
	private Object wait = new Object();

	private interface RunState extends Runnable {
		String toString();
		boolean isActive();
		boolean isShutdown();
	}

	private RunState INIT = new RunState() {
		
		@Override
		public void run() {
			LOG.debug(this+"-"+terminalName);
		}
		
		@Override
		public boolean isActive() {
			return false;
		}
		
		@Override
		public String toString() {
			return "STATE-INIT";
		}

		@Override
		public boolean isShutdown() {
			return false;
		}
	};

	/**
	 * Only waits, so the thread idles until it is activated or shut down.
	 */
	private RunState DEACTIVATED = new RunState() {

		@Override
		public void run() {
			synchronized(wait) {
				try {
					wait.wait(DELAY);
				} catch (InterruptedException e) {
				 	// ignoring any interruptions here
				}
			}
			
			if (currentState != this) 
				return;
		}

		@Override
		public boolean isShutdown() {
			return false;
		}
		
		@Override
		public String toString() {
			return "STATE-DEACTIVATED-"+terminalName;
		}

		@Override
		public boolean isActive() {
			return false;
		}
	};


	/**
	 * Together with the loop's own wait, one cycle takes up to twice DELAY. A failing status check
	 * falls back to DEACTIVATED.
	 */
	private RunState ACTIVATED = new RunState() {

		@Override
		public void run() {
			synchronized(wait) {
				try {
					wait.wait(DELAY);
				} catch (InterruptedException e) {
					// ignoring any interruptions here
				}
			}
			
			if (currentState != this) 
				return;

			// With DELAY 1500 the threshold is 2000 ms: a last access 1800 ms ago skips the poll,
			// one 2100 ms ago polls.
			if (System.currentTimeMillis() - lastTerminalAccessTime < DELAY + 500)
				return;

			try {
				terminal.getStatus();
			} catch (Exception e) {
				synchronized(wait) {
					currentState = DEACTIVATED;
				}
			}
		}
		
		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public boolean isShutdown() {
			return false;
		}
		
		@Override
		public String toString() {
			return "STATE-ACTIVATED-"+terminalName;
		}
	};

	
	private RunState SHUTDOWN = new RunState() {

		@Override
		public void run() {
			LOG.debug("STATE-SHUTDOWN");
		}
		
		@Override
		public boolean isActive() {
			return false;
		}

		@Override
		public boolean isShutdown() {
			return true;
		}
		
		@Override
		public String toString() {
			return "STATE-SHUTDOWN-" + terminal.getName();
		}
	};

	private RunState currentState = INIT;

	private String terminalName;
	

	public String getTerminalName() {
		return terminalName;
	}
	
	/**
	 * A runnable built with neverRun false starts DEACTIVATED, so INIT never becomes the current
	 * state through this constructor.
	 */
	public WindowsPCSCTransactionManagementRunnable(PCSCTerminal terminal, int slot, boolean neverRun) {
		this.terminal = terminal;
		this.terminalName = terminal.getName();
		this.slot = slot;
		currentState = neverRun ? SHUTDOWN : DEACTIVATED;
	}

	/**
	 * Drops this runnable's own cache entry. Nulling wait makes later
	 * changeState calls no-ops.
	 */
	public void shutdown() {
		// changeState must run before wait is nulled, because it returns early on null; finally
		// drops the cache entry and references even if it throws.
		try {
			changeState(SHUTDOWN);
		} finally {
			synchronized(WindowsPCSCTransactionManagementRunnable.class) {
				if (cache.get(terminalName) == this)
					cache.remove(terminalName);
			}
			terminal = null;
			wait = null;
		}
	}

	public void run() {
		while(SHUTDOWN != currentState) {
			// Copied to a local because shutdown may null the field between the check and the
			// synchronized block.
			Object lock = wait;
			if (lock == null)
				break;
			synchronized(lock) {
				try {
					currentState.run();
					// Skips the second wait once shutdown has nulled wait, so the loop condition
					// is checked at once.
					if (wait != null)
						lock.wait(DELAY);
				} catch (InterruptedException e) {
					// ignoring any interruptions here
				}
			}
		}
		LOG.debug("leaving runnable");
	}

	public void setActive(boolean active) {
		changeState(active ? ACTIVATED : DEACTIVATED);
	}

	void getStatus() throws PCSCException, IllegalStateException {
		terminal.getStatus();
	}
	boolean isShutdown() {
		return currentState.isShutdown();
	}

	/**
	 * notifyAll wakes whichever wait the thread is in, so the new state takes effect at once.
	 */
	private synchronized void changeState(RunState newState) {
		if (currentState == newState)
			return;

		if (wait == null)
			return;

		synchronized(wait) {
			RunState oldState = currentState;
			currentState = newState;
			LOG.debug("current state changed: "+oldState+" -> "+currentState);
			wait.notifyAll();
		}
	}
}
