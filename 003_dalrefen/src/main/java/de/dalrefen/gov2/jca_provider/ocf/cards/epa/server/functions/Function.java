/*
 * Combines the server and connector contracts, narrowed to function parameter and function result
 * types.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.Server;

public interface Function<R, S extends FunctionParameter, T extends FunctionResult<R>> extends
Server<R, S, T>, FunctionConnector<R, S, T> {

}
