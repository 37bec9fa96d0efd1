/*
 * Command-list parameter for the APDU transmit function; the list constructor stores the given
 * commands through TransmitParameter, while the no-argument form passes null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU;

import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.TransmitParameter;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionParameter;

import java.util.List;

public class TransmitAPDUParameter 
	extends TransmitParameter
	implements FunctionParameter {
	
	public TransmitAPDUParameter(List<TransmitCommand> commandList){
		super(commandList);
	}

	public TransmitAPDUParameter(){
		super(null);
	}
	
}
