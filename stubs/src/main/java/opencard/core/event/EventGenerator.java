/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.event;

import java.util.ArrayList;
import java.util.List;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands the card insertion and removal events of all terminals to the registered listeners, in the
 * order of registration. A listener that throws does not keep the others from the event. The
 * generator remembers which slots hold a card, so that a listener added later is told of them.
 */
public final class EventGenerator {

	private static final Log LOG = LogFactory.getLog(EventGenerator.class);

	private static final EventGenerator GENERATOR = new EventGenerator();

	private final List<CTListener> listeners = new ArrayList<CTListener>();

	/** The insertion events of the cards announced and not yet removed. */
	private final List<CardTerminalEvent> present = new ArrayList<CardTerminalEvent>();

	private EventGenerator() {
	}

	public static EventGenerator getGenerator() {
		return GENERATOR;
	}

	private void forget(CardTerminalEvent event) {
		present.removeIf(e -> e.getCardTerminal() == event.getCardTerminal()
				&& e.getSlotID() == event.getSlotID());
	}

	/**
	 * Registers the listener and at once sends it a card inserted event for every card that is in
	 * a slot now. A polled terminal tells of a card only when it is polled, so the pollables of the
	 * {@link CardTerminalRegistry} are polled once first.
	 */
	public void addCTListener(CTListener listener) {
		CardTerminalRegistry.getRegistry().poll();
		List<CardTerminalEvent> now;
		synchronized (this) {
			if (listeners.contains(listener)) {
				return;
			}
			listeners.add(listener);
			now = new ArrayList<CardTerminalEvent>(present);
		}
		for (CardTerminalEvent event : now) {
			deliver(listener, event, true);
		}
	}

	public synchronized void removeCTListener(CTListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends a card inserted event to all listeners.
	 */
	public void cardInserted(CardTerminalEvent event) {
		List<CTListener> current;
		synchronized (this) {
			forget(event);
			present.add(event);
			current = new ArrayList<CTListener>(listeners);
		}
		for (CTListener l : current) {
			deliver(l, event, true);
		}
	}

	/**
	 * Sends a card removed event to all listeners.
	 */
	public void cardRemoved(CardTerminalEvent event) {
		List<CTListener> current;
		synchronized (this) {
			forget(event);
			current = new ArrayList<CTListener>(listeners);
		}
		for (CTListener l : current) {
			deliver(l, event, false);
		}
	}

	private static void deliver(CTListener listener, CardTerminalEvent event, boolean inserted) {
		try {
			if (inserted) {
				listener.cardInserted(event);
			} else {
				listener.cardRemoved(event);
			}
		} catch (CardTerminalException | RuntimeException e) {
			LOG.warn("listener " + listener + " failed on " + event, e);
		}
	}
}
