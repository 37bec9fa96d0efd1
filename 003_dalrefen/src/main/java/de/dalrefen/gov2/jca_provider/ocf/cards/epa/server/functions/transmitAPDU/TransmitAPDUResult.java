/*
 * Response-list result of the APDU transmit function, giving a typed FunctionResult over
 * TransmitResult. Each constructor only forwards to the matching TransmitResult constructor:
 * copying another result, holding responses, holding a failure, or holding both.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU;

import de.dalrefen.gov2.jca_provider.ocf.Result;
import de.dalrefen.gov2.jca_provider.ocf.TransmitResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionResult;

import java.util.List;

import opencard.core.terminal.ResponseAPDU;

public class TransmitAPDUResult 
	extends TransmitResult
	implements FunctionResult<List<ResponseAPDU>> {

	public TransmitAPDUResult(){
	}
	
	public TransmitAPDUResult(Result<List<ResponseAPDU>> toBeCopied)
		throws NullPointerException{
		super(toBeCopied);
	}
	
	public TransmitAPDUResult(List<ResponseAPDU> responseList){
		super(responseList);
	}
	
	public TransmitAPDUResult(Throwable throwable){
		super(throwable);
	}
	
	public TransmitAPDUResult(List<ResponseAPDU> responseList, Throwable throwable){
		super(responseList, throwable);
	}
}
