/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import java.util.ArrayList;
import java.util.List;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.SlotChannel;

/**
 * A card in a slot, and the start and end of the whole framework.
 * <p>
 * {@link #start()} reads two system properties: <code>OpenCard.services</code>, the card service
 * factory classes (separated by white space), and <code>OpenCard.terminals</code>, the terminal
 * factories (entries separated by white space, each <code>factoryClass|info|info...</code>).
 */
public class SmartCard {

	public static final String SERVICES_PROPERTY = "OpenCard.services";
	public static final String TERMINALS_PROPERTY = "OpenCard.terminals";

	private static volatile boolean started;

	private final CardServiceScheduler scheduler;
	private final CardID cardID;

	private SmartCard(CardServiceScheduler scheduler, CardID cardID) {
		this.scheduler = scheduler;
		this.cardID = cardID;
	}

	/**
	 * Creates the card service factories and the terminals named in the system properties.
	 * Calling it again while started does nothing.
	 */
	public static synchronized void start() throws CardServiceException, CardTerminalException {
		if (started) {
			return;
		}
		CardServiceRegistry.getRegistry().createFactories(System.getProperty(SERVICES_PROPERTY));
		try {
			CardTerminalRegistry.getRegistry().createTerminals(
					System.getProperty(TERMINALS_PROPERTY));
		} catch (CardTerminalException e) {
			CardServiceRegistry.getRegistry().clear();
			CardTerminalRegistry.getRegistry().closeAll();
			throw e;
		}
		started = true;
	}

	/**
	 * Closes all terminals and drops the factories.
	 */
	public static synchronized void shutdown() throws CardTerminalException {
		if (!started) {
			return;
		}
		started = false;
		CardServiceRegistry.getRegistry().clear();
		CardTerminalRegistry.getRegistry().closeAll();
	}

	public static boolean isStarted() {
		return started;
	}

	/**
	 * @return the card in the slot the event tells of (the same object for as long as the card
	 *         stays), or null if the slot is empty or the request names another terminal.
	 */
	public static SmartCard getSmartCard(CardTerminalEvent event, CardRequest request)
			throws CardTerminalException {
		CardTerminal terminal = event.getCardTerminal();
		if (request != null && request.getCardTerminal() != null
				&& request.getCardTerminal() != terminal) {
			return null;
		}
		int slot = event.getSlotID();
		if (!terminal.isCardPresent(slot)) {
			return null;
		}
		CardID cardID = terminal.getCardID(slot);
		if (cardID == null) {
			return null;
		}
		SlotChannel slotChannel = terminal.openSlotChannel(slot);
		CardServiceScheduler scheduler = CardServiceRegistry.getRegistry().getScheduler(slotChannel);
		synchronized (scheduler) {
			if (scheduler.smartCard == null) {
				scheduler.smartCard = new SmartCard(scheduler, cardID);
			}
			return scheduler.smartCard;
		}
	}

	/**
	 * @return the card in the slot the event tells of, or null if the slot is empty.
	 */
	public static SmartCard getSmartCard(CardTerminalEvent event) throws CardTerminalException {
		return getSmartCard(event, null);
	}

	/**
	 * Waits until a card as requested is in a slot: for {@link CardRequest#ANYCARD} a card already
	 * there will do, for {@link CardRequest#NEWCARD} only one inserted from now on.
	 * @return the card, or null if the request's timeout passed.
	 */
	public static SmartCard waitForCard(CardRequest request) throws CardTerminalException {
		final List<CardTerminalEvent> inserted = new ArrayList<CardTerminalEvent>();
		final boolean[] ready = { request.getWaitBehavior() != CardRequest.NEWCARD };
		CTListener listener = new CTListener() {
			@Override
			public void cardInserted(CardTerminalEvent event) {
				synchronized (inserted) {
					if (ready[0]) {
						inserted.add(event);
						inserted.notifyAll();
					}
				}
			}

			@Override
			public void cardRemoved(CardTerminalEvent event) {
				// only insertions count
			}
		};
		EventGenerator.getGenerator().addCTListener(listener);
		synchronized (inserted) {
			ready[0] = true;
		}
		long end = request.getTimeout() > 0 ? System.currentTimeMillis() + request.getTimeout()
				* 1000L : Long.MAX_VALUE;
		try {
			while (true) {
				CardTerminalEvent event;
				synchronized (inserted) {
					while (inserted.isEmpty()) {
						long left = end - System.currentTimeMillis();
						if (left <= 0) {
							return null;
						}
						try {
							inserted.wait(left);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return null;
						}
					}
					event = inserted.remove(0);
				}
				SmartCard card = getSmartCard(event, request);
				if (card != null && fits(card, request)) {
					return card;
				}
			}
		} finally {
			EventGenerator.getGenerator().removeCTListener(listener);
		}
	}

	private static boolean fits(SmartCard card, CardRequest request) {
		if (request.getCardServiceClass() == null) {
			return true;
		}
		try {
			return card.getCardService(request.getCardServiceClass(), true) != null;
		} catch (ClassNotFoundException | CardServiceException e) {
			return false;
		}
	}

	/**
	 * Creates a card service of the given kind for this card (see {@link CardServiceRegistry}).
	 * @param blocking whether the service waits for the card channel while others use it.
	 * @throws ClassNotFoundException if no factory has such a service for this card.
	 */
	public CardService getCardService(Class<?> clazz, boolean blocking)
			throws ClassNotFoundException, CardServiceException {
		return CardServiceRegistry.getRegistry().getCardService(this, scheduler, cardID, clazz,
				blocking);
	}

	public CardID getCardID() {
		return cardID;
	}

	@Override
	public String toString() {
		return "SmartCard[" + cardID + "]";
	}
}
