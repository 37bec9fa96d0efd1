package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;
import de.dalrefen.gov2.jca_provider.ocf.Result;

/**
 * Executes factory connector to receive result for given parameter.
 * @param <R> type of result value of the result processed by this server
 * @param <S> type of Parameter processed by this server
 * @param <T> type of Result implementation of the result processed by this server
 */
public interface Server<R, S extends Parameter, T extends Result<R>>
		extends Connector<R, S, T> {

	/**
	 * Returns the factory connector of this server
	 * 
	 * @return the connector from which the implementation get the result for
	 *         given parameter
	 */
	public Connector<R, S, T> getConnector();


	/**
	 * Sets the connector from which result for a parameter is expected
	 * 
	 * @param connector
	 *            the connector from which the implementation get the result for
	 *            given parameters
	 */
	public void setConnector(Connector<R, S, T> connector);
}
