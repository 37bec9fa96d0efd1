/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

/**
 * Is told when a card is inserted into or removed from a terminal slot.
 */
public interface CTListener {

	void cardInserted(CardTerminalEvent event) throws CardTerminalException;

	void cardRemoved(CardTerminalEvent event) throws CardTerminalException;
}
