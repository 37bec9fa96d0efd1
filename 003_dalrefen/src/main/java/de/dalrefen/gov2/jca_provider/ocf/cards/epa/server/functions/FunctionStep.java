/*
 * Narrows the server step contract to function parameter and result types, adding nothing.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.ServerStep;

public interface FunctionStep<S extends FunctionParameter, T extends FunctionResult<?>>
		extends ServerStep<S, T>{

}
