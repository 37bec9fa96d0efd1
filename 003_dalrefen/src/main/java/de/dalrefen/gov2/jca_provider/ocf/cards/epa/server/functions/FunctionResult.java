/*
 * Extends the result contract for function results without adding members.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.gov2.jca_provider.ocf.Result;

public interface FunctionResult<T> extends Result<T> {
}
