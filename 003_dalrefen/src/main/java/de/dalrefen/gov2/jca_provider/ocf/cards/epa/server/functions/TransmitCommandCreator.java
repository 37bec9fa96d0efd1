package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;

import java.util.List;

import opencard.core.terminal.ResponseAPDU;

/**
 * Builds the transmit commands for a parameter, either from scratch or continuing from responses
 * already received. The inherited count bounds limit how many APDUs may follow. Both methods may
 * throw any Exception.
 */
public interface TransmitCommandCreator<S extends FunctionParameter> extends
		APDUCountRestricted {

	/**
	 * Creates a list of transmit commands which are needed to process the give
	 * parameter
	 * 
	 * @param parameter
	 *            input to process
	 * @return list of transmit commands which are needed to process the given
	 *         parameter with no responses
	 * @throws Exception
	 */
	public List<TransmitCommand> create(S parameter) throws Exception;

	/**
	 * Creates a list of transmit commands which are needed to process the give
	 * parameter
	 * 
	 * @param parameter
	 *            input to process
	 * @param responses
	 *            list of responses
	 * @return list of transmit commands which are needed to process responses
	 *         and given parameter
	 * @throws Exception
	 */
	public List<TransmitCommand> create(S parameter,
			List<ResponseAPDU> responses)
					throws Exception;

}
