/*
 * Holds the byte-array outcome of signing through AbstractResult; the throwable constructor builds
 * the failed form that Sign.createResult returns.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.sign;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionResult;

public class SignResult 
	extends AbstractResult<byte[]>
	implements FunctionResult<byte[]> {
	
	public SignResult(){
		
	}
	
	public SignResult(Throwable throwable){
		super(throwable); 
	}
	
}
