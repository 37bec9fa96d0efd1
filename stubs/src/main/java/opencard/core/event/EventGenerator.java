/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Hands the card insertion and removal events of all terminals to the registered listeners, in the
 * order of registration. A listener that throws does not keep the others from the event.
 */
public final class EventGenerator {

	private static final EventGenerator GENERATOR = new EventGenerator();

	private final List<CTListener> listeners = new ArrayList<CTListener>();

	private EventGenerator() {
	}

	public static EventGenerator getGenerator() {
		return GENERATOR;
	}

	/**
	 * Registers the listener and at once sends it a card inserted event for every card that is
	 * already in a slot of a registered terminal.
	 */
	public void addCTListener(CTListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener)) {
				return;
			}
			listeners.add(listener);
		}
		for (CardTerminal terminal : Collections.list(CardTerminalRegistry.getRegistry()
				.getCardTerminals())) {
			for (int slot = 0; slot < terminal.getSlots(); slot++) {
				try {
					if (terminal.isCardPresent(slot)) {
						listener.cardInserted(new CardTerminalEvent(terminal,
								CardTerminalEvent.CARD_INSERTED, slot));
					}
				} catch (CardTerminalException | RuntimeException e) {
					// the listener still gets the later events
				}
			}
		}
	}

	public void removeCTListener(CTListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private List<CTListener> snapshot() {
		synchronized (listeners) {
			return new ArrayList<CTListener>(listeners);
		}
	}

	/**
	 * Sends a card inserted event to all listeners.
	 */
	public void cardInserted(CardTerminalEvent event) {
		for (CTListener l : snapshot()) {
			try {
				l.cardInserted(event);
			} catch (CardTerminalException | RuntimeException e) {
				// the other listeners still get the event
			}
		}
	}

	/**
	 * Sends a card removed event to all listeners.
	 */
	public void cardRemoved(CardTerminalEvent event) {
		for (CTListener l : snapshot()) {
			try {
				l.cardRemoved(event);
			} catch (CardTerminalException | RuntimeException e) {
				// the other listeners still get the event
			}
		}
	}
}
