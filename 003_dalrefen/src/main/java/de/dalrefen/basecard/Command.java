package de.dalrefen.basecard;

import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.terminal.TerminalParameters;

import java.util.List;

/**
 * Interface for commands
 * 
 */
public interface Command {

	/**
	 * Returns the byte sequence to send to the card terminal
	 * 
	 * @return byte sequence
	 */
	public byte[] getBytes();

	/**
	 * Returns the terminal parameters that belong to this command, alongside the bytes from
	 * getBytes.
	 */
	public TerminalParameters getTerminalControl();

	/**
	 * Returns the list of response codes seen as OK
	 * 
	 * @return list of response codes
	 */
	public List<ResponseCode> getAcceptedResponseList();

}
