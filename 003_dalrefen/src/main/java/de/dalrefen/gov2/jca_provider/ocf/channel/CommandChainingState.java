package de.dalrefen.gov2.jca_provider.ocf.channel;

import opencard.core.terminal.CommandAPDU;

/**
 * Layer data of a CommandChainingLayer. It describes what command chaining can carry, so a command
 * can be checked before it is sent.
 */
public interface CommandChainingState
{
	/**
	 * Gives the information if the given command (hole command)
	 * with the given private key length (!!!! not the expected data length for response)
	 * is supported by the Command Chaining implementation.
	 * 
	 * @return true if the given command-apdu is sendable using the Command Chaining implementation
	 * @throws IllegalArgumentException
	 * 		an IllegalArgumentException is thrown, if command-apdu is null or
	 * 		if leData is 0 or if the sum of command-apdu lc and leData is 1 or not in range of integer
	 */
	public boolean isSupported(CommandAPDU command, int privateKeyLength);
	
	/**
	 * Returns the maximum length of bytes supported by the Command Chaining state.
	 */
	public int getMaximumCommandLength();
	
	/**
	 * Returns the size of the card buffer (max value could be calculated also)
	 * for Lc and Le fields. 
	 */
	public int getBufferSize();
}
