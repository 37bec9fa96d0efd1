package de.dalrefen.basecard.card;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.ResponseException;
import de.dalrefen.basecard.terminal.BTerminal;

import java.util.List;

/**
 * Interface to communicate with the card terminal
 * 
 */
public interface BCard<C> {

	/**
	 * Returns the ATR object for this card
	 * 
	 * @return ATR object
	 */
	public ATR getATR();

	/**
	 * Returns the terminal object related to this card
	 * 
	 * @return terminal object
	 */
	public BTerminal getTerminal();

	/**
	 * Returns the slot ID of the card
	 * 
	 * @return slot ID
	 */
	public int getSlotID();

	/**
	 * Sends a command to the card terminal and returns the response from the
	 * card
	 * 
	 * @param command
	 *            the command to be send to the card terminal
	 * @return response from the card
	 */

	public Response sendCommand(Command command) throws ResponseException;

	/**
	 * Sends a list of commands to the card terminal and returns the list of the
	 * responses from the card. Responses are returns in the sequence their
	 * commands were provided.
	 * 
	 * @param commands
	 *            list of commands to be send
	 * @return list of responses from the commands in the same sequence
	 * @throws ResponseException
	 */
	public List<Response> sendCommand(List<Command> commands)
			throws ResponseException;

}
