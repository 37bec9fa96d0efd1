package de.dalrefen.basecard.terminal.pcsc.impl;

import de.dalrefen.basecard.terminal.pcsc.PCSCTerminal;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Workaround for PCSC Transaction fault
 * NewerWindowsPC/SCTransactionFault-workaround: starting ugly thread to keep transaction alive
 * during longer operations as Pin input or processing a staple of documents containing at least one big document
 * or processing  requires some other user input as PDF signature field selection
 */
public class PCSCTransactionKeepAliveRunnable implements Runnable {

    /**
     * Wait period in milliseconds between passes of the keep-alive loop.
     */
    private static final int DELAY = 1000;

    /**
     * isKeepAliveRequired
     *
     * @return true if the current system belongs to the Windows group, where the
     *         transaction keep-alive workaround is applied.
     */
    public static boolean isKeepAliveRequired() {
        return SystemEnum.getCurrentSystem().getGroup() == SystemEnum.SystemGroup.WINDOWS;
    }

    private static Map<String, PCSCTransactionKeepAliveRunnable> pendingRunnables = new HashMap<String, PCSCTransactionKeepAliveRunnable>();

    /**
     * Returns the keep-alive-runnable cached for the terminal's name; if there is none yet,
     * a new one is created, cached and started in its own thread.
     * If the keep-alive is not required on this system, the runnable is created in state SHUTDOWN.
     * @param terminal
     * @return the keep-alive-runnable for the terminal
     */
    static synchronized PCSCTransactionKeepAliveRunnable createKeepAliveRunnable(PCSCTerminal terminal) {
        String terminalName = terminal.getName();
        // Entries are never removed here, so a later call for the same name returns the cached
        // instance, even after it was shut down.
        PCSCTransactionKeepAliveRunnable pcscTransactionKeepAliveRunnable = pendingRunnables.get(terminalName);
        if (pcscTransactionKeepAliveRunnable == null) {
            boolean neverRun = !isKeepAliveRequired();
            // The slot is always 0 for runnables created here.
            pcscTransactionKeepAliveRunnable = new PCSCTransactionKeepAliveRunnable(terminal, 0, neverRun);
            pendingRunnables.put(terminalName, pcscTransactionKeepAliveRunnable);
            LOG.debug("NewerWindowsPC/SCTransactionFault-workaround: starting ugly thread to keep transaction alive"
                    + " during longer operations as Pin input or processing a staple of documents containing at least"
                    + " one big docment or processing"
                    + " requires some other user input as PDF signature field selection");
            // the thread is started even if the keep-alive is not required;
            // in state SHUTDOWN it leaves its loop at once
            new Thread(pcscTransactionKeepAliveRunnable, "pcsctransactionKeepAliveThread-" + terminal.getName()).start();
            LOG.debug("NewerWindowsPC/SCTransactionFault-workaround: started");
            return pcscTransactionKeepAliveRunnable;
        } else {
            return pcscTransactionKeepAliveRunnable;
        }
    }
    private static final Logger LOG = Logger.getLogger(PCSCTransactionKeepAliveRunnable.class);
    private final PCSCTerminal terminal;
    private final int slot;
    private Object wait = new Object();
    private RunState INIT = new RunState() {
        @Override
        public void run() {
            LOG.debug("STATE-INIT-" + getTerminalName());
        }

        public boolean isActive() {
            return false;
        }

        public String toString() {
            return "STATE-INIT";
        }
    };
    private RunState DEACTIVATED = new RunState() {
        @Override
        public void run() {
        }

        public boolean isActive() {
            return false;
        }

        public String toString() {
            return ("STATE-DEACTIVATED-" + getTerminalName());
        }
    };
    private RunState ACTIVATED = new RunState() {
        @Override
        public void run() {
            // take a little break
            synchronized (wait) {
                try {
                    wait.wait(DELAY);
                } catch (InterruptedException e) {
                    // continue anyway
                }
            }
            // poll the terminal status to keep the transaction alive
            try {
                getStatus();
            } catch (Exception e) {
                // something went wrong => we live happily without this thread from now
                synchronized (PCSCTransactionKeepAliveRunnable.this) {
                    // Any failure of the poll drops back to DEACTIVATED; the thread keeps looping
                    // idle and polls again only after setActive(true).
                    currentState = DEACTIVATED;
                }
            }
        }

        public boolean isActive() {
            return true;
        }

        public String toString() {
            return ("STATE-ACTIVATED-" + getTerminalName());
        }
    };
    private RunState SHUTDOWN = new RunState() {
        @Override
        public void run() {
            LOG.debug("STATE-SHUTDOWN");
        }

        public boolean isActive() {
            return false;
        }

        public String toString() {
            return ("STATE-SHUTDOWN-" + terminal.getName());
        }
    };
    private RunState currentState = this.INIT;
	private String terminalName;

    public String getTerminalName() {
        return terminalName;
    }

    public PCSCTransactionKeepAliveRunnable(PCSCTerminal terminal, int slot, boolean neverRun) {
        this.terminal = terminal;
        this.terminalName = terminal.getName();
        this.slot = slot;
        // Replaces the INIT value set by the field initializer, so a new runnable starts either
        // DEACTIVATED, idling until setActive(true), or SHUTDOWN, whose thread leaves its loop at
        // once.
        this.currentState = neverRun ? this.SHUTDOWN : this.DEACTIVATED;
    }

    public void shutdown() {
        changeState(SHUTDOWN);
        // Once wait is null, changeState returns early, so after shutdown no later setActive call
        // can leave SHUTDOWN.
        wait = null;
    }

    public void run() {
        final Object lock = wait;
        while (SHUTDOWN != currentState) {
            synchronized (lock) {
                try {
                    currentState.run();
                    // Waits up to DELAY ms per pass; changeState notifies this monitor so a new
                    // state takes effect without waiting out the period. While ACTIVATED its run
                    // also waits DELAY first, so the status is polled about every two seconds.
                    lock.wait(DELAY); // if nobody notifies this thread to continue wait for the next period
                } catch (InterruptedException e) {
                    // next try to continue
                }
            }
        }
        LOG.debug("leaving runnable");
        Thread.dumpStack();
    }

    public void setActive(boolean active) {
        changeState(active ? ACTIVATED : DEACTIVATED);
    }

    void getStatus() throws PCSCException, IllegalStateException {
            terminal.getStatus();
    }

    private void changeState(RunState newState) {
        // nothing to do if status remains

        if (currentState == newState) {
            // Avoids a needless notify and log entry when the state does not change.
            return;
        }

        if (wait == null) {
            return;
        }

        synchronized (wait) {
            RunState oldState = currentState;
            currentState = newState;
            // at least inform log
            LOG.debug("current state changed: " + oldState + " -> " + currentState);

            // Wakes the keep-alive thread from its timed wait so it runs the new state's step at
            // once.
            wait.notifyAll();
        }
    }

    private interface RunState extends Runnable {

        boolean isActive();

        String toString();
    }
}
