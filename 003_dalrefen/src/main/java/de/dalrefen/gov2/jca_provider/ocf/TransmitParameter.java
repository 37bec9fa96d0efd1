package de.dalrefen.gov2.jca_provider.ocf;

import java.util.List;

/**
 * A list of commands to transmit to the card in one terminal transaction.
 */
public class TransmitParameter implements Parameter
{
	private final List<TransmitCommand> commandList;

	public TransmitParameter(List<TransmitCommand> commandList)
	{
		this.commandList = commandList;
	}

	public List<TransmitCommand> getCommandList()
	{
		return commandList;
	}

	public boolean isBeginTransaction()
	{
		return true;
	}

	public boolean isEndTransaction()
	{
		return true;
	}
}
