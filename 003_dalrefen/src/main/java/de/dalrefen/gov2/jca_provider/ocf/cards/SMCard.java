package de.dalrefen.gov2.jca_provider.ocf.cards;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Interface to get card specific implementations of sendCommandAPDU methods
 * 
 *
 */
public interface SMCard 
{
	/**
	 * Allows to get a card specific implementation for sending commands to the card.
	 * 
	 */
	public ResponseAPDU sendCommandAPDU(CardChannel cardChannel, CommandAPDU cmd)
	    throws CardTerminalException, IllegalArgumentException;

	/**
	 * Allows to get a card specific implementation for sending commands to the card.
	 * 
	 */
	public ResponseAPDU sendCommandAPDU(CommandAPDU cmd)
	    throws CardTerminalException, IllegalArgumentException;	
}
