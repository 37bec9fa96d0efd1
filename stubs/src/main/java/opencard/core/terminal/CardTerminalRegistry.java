/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the card terminals in use and polls the {@link Pollable} ones.
 * <p>
 * Terminals come from terminal factories named in a configuration string (see
 * {@link #createTerminals(String)}). {@link #add(CardTerminal)} opens a terminal and
 * {@link #remove(CardTerminal)} closes it. A daemon thread calls {@link Pollable#poll()} on every
 * added pollable each {@value #DEFAULT_POLL_INTERVAL} ms (system property
 * <code>OpenCard.pollInterval</code> changes this).
 */
public final class CardTerminalRegistry {

	public static final long DEFAULT_POLL_INTERVAL = 500;

	private static final Log LOG = LogFactory.getLog(CardTerminalRegistry.class);

	private static final CardTerminalRegistry REGISTRY = new CardTerminalRegistry();

	private final List<CardTerminal> terminals = new ArrayList<CardTerminal>();
	private final List<CardTerminalFactory> factories = new ArrayList<CardTerminalFactory>();
	private final List<Pollable> pollables = new ArrayList<Pollable>();
	private Thread poller;

	private CardTerminalRegistry() {
	}

	public static CardTerminalRegistry getRegistry() {
		return REGISTRY;
	}

	/**
	 * @return the registered terminals, in the order of registration.
	 */
	public synchronized Enumeration<CardTerminal> getCardTerminals() {
		return Collections.enumeration(new ArrayList<CardTerminal>(terminals));
	}

	public synchronized int countCardTerminals() {
		return terminals.size();
	}

	/**
	 * Registers the terminal and opens it. A terminal already registered is left as it is.
	 */
	public void add(CardTerminal terminal) throws CardTerminalException {
		synchronized (this) {
			if (terminals.contains(terminal)) {
				return;
			}
			terminals.add(terminal);
		}
		try {
			terminal.open();
		} catch (CardTerminalException e) {
			synchronized (this) {
				terminals.remove(terminal);
			}
			throw e;
		}
	}

	/**
	 * Closes the terminal and removes it from the registry.
	 * @return true if it was registered.
	 */
	public boolean remove(CardTerminal terminal) throws CardTerminalException {
		synchronized (this) {
			if (!terminals.remove(terminal)) {
				return false;
			}
		}
		terminal.close();
		return true;
	}

	/**
	 * Sets up terminals from a configuration: entries separated by white space, each of the form
	 * <code>factoryClass|info|info...</code>. The factory class needs a public constructor without
	 * arguments; it is opened and asked to create its terminals with the infos (possibly none).
	 */
	public void createTerminals(String configuration) throws CardTerminalException {
		if (configuration == null) {
			return;
		}
		StringTokenizer entries = new StringTokenizer(configuration);
		while (entries.hasMoreTokens()) {
			String[] parts = entries.nextToken().split("\\|");
			String[] info = new String[parts.length - 1];
			System.arraycopy(parts, 1, info, 0, info.length);
			CardTerminalFactory factory;
			try {
				factory = (CardTerminalFactory) Class.forName(parts[0]).getDeclaredConstructor()
						.newInstance();
			} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
					| IllegalAccessException | ClassCastException e) {
				throw new TerminalInitException("cannot create terminal factory " + parts[0] + ": "
						+ e);
			} catch (InvocationTargetException e) {
				throw new TerminalInitException("cannot create terminal factory " + parts[0] + ": "
						+ e.getCause());
			}
			factory.open();
			synchronized (this) {
				factories.add(factory);
			}
			factory.createCardTerminals(this, info);
		}
	}

	/**
	 * Closes and removes all terminals and closes the factories.
	 */
	public void closeAll() throws CardTerminalException {
		List<CardTerminal> all;
		List<CardTerminalFactory> fs;
		synchronized (this) {
			all = new ArrayList<CardTerminal>(terminals);
			fs = new ArrayList<CardTerminalFactory>(factories);
			factories.clear();
		}
		CardTerminalException first = null;
		for (CardTerminal t : all) {
			try {
				remove(t);
			} catch (CardTerminalException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		for (CardTerminalFactory f : fs) {
			try {
				f.close();
			} catch (CardTerminalException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		synchronized (this) {
			pollables.clear();
		}
		if (first != null) {
			throw first;
		}
	}

	public synchronized void addPollable(Pollable pollable) {
		if (!pollables.contains(pollable)) {
			pollables.add(pollable);
		}
		if (poller == null) {
			poller = new Thread(this::pollLoop, "CardTerminalRegistry poller");
			poller.setDaemon(true);
			poller.start();
		}
	}

	public synchronized void removePollable(Pollable pollable) {
		pollables.remove(pollable);
	}

	/**
	 * Polls every added pollable once, in the calling thread.
	 */
	public void poll() {
		List<Pollable> current;
		synchronized (this) {
			current = new ArrayList<Pollable>(pollables);
		}
		poll(current);
	}

	private static void poll(List<Pollable> current) {
		for (Pollable p : current) {
			try {
				p.poll();
			} catch (CardTerminalException | RuntimeException e) {
				// a failing terminal must not stop the polling of the others
				LOG.debug("polling " + p + " failed", e);
			}
		}
	}

	private void pollLoop() {
		long interval = Long.getLong("OpenCard.pollInterval", DEFAULT_POLL_INTERVAL);
		while (true) {
			List<Pollable> current;
			synchronized (this) {
				if (pollables.isEmpty()) {
					poller = null;
					return;
				}
				current = new ArrayList<Pollable>(pollables);
			}
			poll(current);
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				synchronized (this) {
					poller = null;
				}
				return;
			}
		}
	}
}
