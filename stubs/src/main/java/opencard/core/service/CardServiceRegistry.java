/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.SlotChannel;

/**
 * Holds the card service factories and the schedulers of the cards in the slots, and finds the
 * card service for a card by asking the factories in the order they were added.
 */
public final class CardServiceRegistry {

	private static final CardServiceRegistry REGISTRY = new CardServiceRegistry();

	private final List<CardServiceFactory> factories = new ArrayList<CardServiceFactory>();
	private final Map<SlotChannel, CardServiceScheduler> schedulers =
			new LinkedHashMap<SlotChannel, CardServiceScheduler>();

	private CardServiceRegistry() {
	}

	public static CardServiceRegistry getRegistry() {
		return REGISTRY;
	}

	public synchronized void add(CardServiceFactory factory) {
		if (!factories.contains(factory)) {
			factories.add(factory);
		}
	}

	/**
	 * Adds factories named in a configuration: class names separated by white space, each with a
	 * public constructor without arguments.
	 */
	public void createFactories(String configuration) throws CardServiceException {
		if (configuration == null) {
			return;
		}
		StringTokenizer names = new StringTokenizer(configuration);
		while (names.hasMoreTokens()) {
			String name = names.nextToken();
			try {
				add((CardServiceFactory) Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (InvocationTargetException e) {
				throw CardServiceFactory.withCause(new CardServiceException(
						"cannot create card service factory " + name + ": " + e.getCause()),
						e.getCause());
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw CardServiceFactory.withCause(new CardServiceException(
						"cannot create card service factory " + name + ": " + e), e);
			}
		}
	}

	/**
	 * @return the scheduler of the card now behind the slot channel (one per inserted card).
	 */
	synchronized CardServiceScheduler getScheduler(SlotChannel slotChannel) {
		for (Iterator<SlotChannel> i = schedulers.keySet().iterator(); i.hasNext();) {
			if (!i.next().isValid()) {
				i.remove();
			}
		}
		CardServiceScheduler scheduler = schedulers.get(slotChannel);
		if (scheduler == null) {
			scheduler = new CardServiceScheduler(slotChannel);
			schedulers.put(slotChannel, scheduler);
		}
		return scheduler;
	}

	/**
	 * Asks each factory for the type of the card and for a service of the wanted kind for that
	 * type; returns the first one created.
	 * @throws ClassNotFoundException if no factory has such a service for the card.
	 * @throws CardServiceException if creating it failed, or talking to the card failed for every
	 *             factory that tried.
	 */
	CardService getCardService(SmartCard card, CardServiceScheduler scheduler, CardID cardID,
			Class<?> wanted, boolean blocking) throws ClassNotFoundException, CardServiceException {
		List<CardServiceFactory> current;
		synchronized (this) {
			current = new ArrayList<CardServiceFactory>(factories);
		}
		CardTerminalException failure = null;
		for (CardServiceFactory factory : current) {
			CardType type;
			try {
				type = factory.getCardType(cardID, scheduler);
			} catch (CardTerminalException e) {
				failure = e;
				continue;
			}
			if (type == null || type == CardType.UNSUPPORTED) {
				continue;
			}
			CardService service = factory.getCardServiceInstance(wanted, type, scheduler, card,
					blocking);
			if (service != null) {
				return service;
			}
		}
		if (failure != null) {
			throw CardServiceFactory.withCause(new CardServiceException(
					"card could not be recognised: " + failure.getMessage()), failure);
		}
		throw new ClassNotFoundException("no card service "
				+ (wanted == null ? "" : wanted.getName() + " ") + "for " + cardID);
	}

	synchronized void clear() {
		factories.clear();
		schedulers.clear();
	}
}
