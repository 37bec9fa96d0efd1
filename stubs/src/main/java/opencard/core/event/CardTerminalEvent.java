/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.event;

import java.util.EventObject;

import opencard.core.terminal.CardTerminal;

/**
 * A card was inserted into or removed from a slot of a terminal.
 */
public class CardTerminalEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int CARD_INSERTED = 1;
	public static final int CARD_REMOVED = 2;

	private final int id;
	private final int slotID;

	public CardTerminalEvent(CardTerminal source, int id, int slotID) {
		super(source);
		this.id = id;
		this.slotID = slotID;
	}

	public CardTerminal getCardTerminal() {
		return (CardTerminal) getSource();
	}

	public int getSlotID() {
		return slotID;
	}

	@Override
	public String toString() {
		return "CardTerminalEvent[" + (id == CARD_INSERTED ? "inserted" : id == CARD_REMOVED
				? "removed" : String.valueOf(id)) + ", " + getCardTerminal().getName() + ", slot "
				+ slotID + "]";
	}
}
