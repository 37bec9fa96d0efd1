/*
 * Performs signing by delegating the whole call to the inherited connector: executeInt passes the
 * parameter through unchanged and returns the connector's SignResult, while createResult wraps a
 * throwable into a failed SignResult.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.sign;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.Function;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.impl.AbstractFunction;

public class Sign
	extends AbstractFunction<byte[], SignParameter, SignResult>
	implements Function<byte[], SignParameter, SignResult>{
		
	public Sign(){
	}
	
	@Override
	public SignResult executeInt(SignParameter parameter) throws Throwable {
		return connector.execute(parameter);
	}

	@Override
	public SignResult createResult(Throwable throwable) {
		return new SignResult(throwable);
	}
}
