package de.dalrefen.basecard.terminal.bcs.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.terminal.BTerminalException;

/**
 * Base of the CT-BCS terminals (CT-API readers): sends card commands to a card slot of the reader.
 * 
 * @param <I> the terminal information the implementation is built from
 */
public abstract class AbstractBCSTerminalImpl<I> {

	/**
	 * Sends a command to the card in slot <code>icc</code> (1 is the first slot).
	 * 
	 * @param responseBufferSize the expected size of the response data, or null for status only
	 */
	public abstract Response sendCardCommand(int icc, Command command, Integer responseBufferSize)
			throws IllegalArgumentException, IllegalStateException, BTerminalException;
}
