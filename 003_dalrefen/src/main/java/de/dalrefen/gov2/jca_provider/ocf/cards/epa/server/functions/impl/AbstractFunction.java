/*
 * Base for functions that takes its behaviour from AbstractServerStep and narrows the types to
 * function parameters and results.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.impl;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.Function;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionConnector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionParameter;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.impl.AbstractServerStep;

public abstract class AbstractFunction<R, S extends FunctionParameter, T extends FunctionResult<R>>
		extends AbstractServerStep<R, S, T> implements Function<R, S, T> {


	public AbstractFunction(
			FunctionConnector<R, S, T> connector) {
		super(connector);
	}


	/**
	 * Used by Batch, which takes no connector and sends its work to its own TransmitAPDU instead.
	 */
	public AbstractFunction() {
		super();
	}
}
