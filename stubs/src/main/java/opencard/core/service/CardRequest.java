/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/**
 * What {@link SmartCard#waitForCard(CardRequest)} waits for: any card or only a newly inserted one,
 * optionally only in a given terminal and only one for which a given card service can be had.
 */
public class CardRequest {

	/** A card already in a slot will do. */
	public static final int ANYCARD = 1;

	/** Only a card inserted after the request will do. */
	public static final int NEWCARD = 2;

	private final int waitBehavior;
	private final CardTerminal terminal;
	private final Class<?> cardServiceClass;
	private int timeout;

	public CardRequest(int waitBehavior, CardTerminal terminal, Class<?> cardServiceClass) {
		this.waitBehavior = waitBehavior;
		this.terminal = terminal;
		this.cardServiceClass = cardServiceClass;
	}

	public int getWaitBehavior() {
		return waitBehavior;
	}

	/**
	 * @return the terminal the card must be in, or null for any terminal.
	 */
	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public Class<?> getCardServiceClass() {
		return cardServiceClass;
	}

	/**
	 * @return the longest wait in seconds; 0 waits without limit.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}
}
