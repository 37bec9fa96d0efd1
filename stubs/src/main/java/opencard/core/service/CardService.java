/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;

/**
 * Base of the card services: a service works with one card, through the channel it takes from the
 * card's {@link CardServiceScheduler}.
 */
public abstract class CardService {

	private CardServiceScheduler scheduler;
	private SmartCard card;
	private boolean blocking;
	private CardChannel channel;

	protected CardService() {
	}

	/**
	 * Called once, right after the service is created for a card.
	 */
	protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking)
			throws CardServiceException {
		this.scheduler = scheduler;
		this.card = card;
		this.blocking = blocking;
	}

	public SmartCard getCard() {
		return card;
	}

	/**
	 * @return the channel the service holds now, or null.
	 */
	public CardChannel getCardChannel() {
		return channel;
	}

	public void setCardChannel(CardChannel channel) {
		this.channel = channel;
	}

	/**
	 * Takes the card channel from the scheduler (waiting for it if the service was created as
	 * blocking).
	 */
	protected void allocateCardChannel() throws InvalidCardChannelException {
		if (scheduler == null) {
			throw new InvalidCardChannelException("card service not initialized");
		}
		try {
			channel = scheduler.allocateCardChannel(this, blocking);
		} catch (CardTerminalException e) {
			InvalidCardChannelException ice = new InvalidCardChannelException(e.getMessage());
			ice.initCause(e);
			throw ice;
		}
	}

	/**
	 * Gives the channel back to the scheduler.
	 */
	protected void releaseCardChannel() throws InvalidCardChannelException {
		CardChannel held = channel;
		channel = null;
		if (held != null) {
			scheduler.releaseCardChannel(held);
		}
	}
}
