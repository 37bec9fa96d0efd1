package de.dalrefen.basecard.terminal;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;

/**
 * A card terminal that carries out commands for the card in a slot.
 */
public interface BTerminal {

	public Response processCommand(int slot, Command command, TerminalParameters terminalParameters) throws BTerminalException, IllegalArgumentException;
}
