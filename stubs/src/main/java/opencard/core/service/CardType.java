/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

/**
 * The type of a card as a card service factory sees it. Types are compared by identity.
 */
public class CardType {

	/** The factory does not support the card. */
	public static final CardType UNSUPPORTED = new CardType(0);

	private final int type;
	private Object info;

	public CardType() {
		this(0);
	}

	public CardType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return "CardType[" + type + (info == null ? "" : ", " + info) + "]";
	}
}
