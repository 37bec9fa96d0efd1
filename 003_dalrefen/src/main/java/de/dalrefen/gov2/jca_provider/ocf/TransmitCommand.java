package de.dalrefen.gov2.jca_provider.ocf;

import java.util.ArrayList;
import java.util.List;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * A command APDU to send together with the responses whose status words are accepted; an
 * empty or missing list accepts every response.
 */
public class TransmitCommand
{
	private final CommandAPDU command;

	private final List<ResponseAPDU> acceptedResponseList;

	public TransmitCommand(CommandAPDU command, List<ResponseAPDU> acceptedResponseList)
	{
		this.command = command;
		this.acceptedResponseList = acceptedResponseList;
	}

	/**
	 * @return a list holding the one command
	 */
	public static List<TransmitCommand> create(CommandAPDU command, List<ResponseAPDU> acceptedResponseList)
	{
		final List<TransmitCommand> result = new ArrayList<TransmitCommand>();
		result.add(new TransmitCommand(command, acceptedResponseList));
		return result;
	}

	public static List<TransmitCommand> create(CommandAPDU[] commands)
	{
		final List<TransmitCommand> result = new ArrayList<TransmitCommand>();
		for (CommandAPDU command : commands)
		{
			result.add(new TransmitCommand(command, null));
		}
		return result;
	}

	public CommandAPDU getCommand()
	{
		return command;
	}

	public List<ResponseAPDU> getAcceptedResponseList()
	{
		return acceptedResponseList;
	}
}
