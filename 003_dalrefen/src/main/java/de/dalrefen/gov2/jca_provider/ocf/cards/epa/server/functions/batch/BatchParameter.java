/*
 * Holds a non-empty list of transmit commands, together with the command APDUs taken from them
 * once in the constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.batch;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionParameter;

import java.util.ArrayList;
import java.util.List;

import opencard.core.terminal.CommandAPDU;

public class BatchParameter implements FunctionParameter {

	private List<TransmitCommand> transmitCommandList = null;
	private List<CommandAPDU> commandList = null;

	public BatchParameter(List<TransmitCommand> transmitCommandList)
			throws IllegalArgumentException {
		// Null or empty lists are refused, so both getters return non-empty lists.
		AssertUtil.notNullOrEmpty(transmitCommandList, "transmit command list");
		this.transmitCommandList = transmitCommandList;
		// Filled in list order, so entry i of commandList is the command of transmitCommandList
		// entry i.
		commandList = new ArrayList<CommandAPDU>();
		for (TransmitCommand tc : this.transmitCommandList) {
			commandList.add(tc.getCommand());
		}
	}

	public List<CommandAPDU> getCommandList() {
		return commandList;
	}

	public final List<TransmitCommand> getTransmitCommandList() {
		return transmitCommandList;
	}
}
