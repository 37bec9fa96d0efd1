/*
 * Narrows the connector contract so it takes function parameters and returns function results.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.Connector;

public interface FunctionConnector<R, S extends FunctionParameter, T extends FunctionResult<R>>
		extends Connector<R, S, T> {

}
