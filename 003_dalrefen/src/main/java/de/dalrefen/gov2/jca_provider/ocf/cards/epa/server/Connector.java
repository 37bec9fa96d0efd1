package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;
import de.dalrefen.gov2.jca_provider.ocf.Result;

/**
 * Factory to execute from Parameter the Result.
 * 
 * @param <R>
 *            type of result value of the result processed by this connector
 * @param <S>
 *            type of Parameter processed by this connector
 * @param <T>
 *            type of Result implementation of the result processed by this
 *            connector
 */
public interface Connector<R, S extends Parameter, T extends Result<R>> {

	/**
	 * Execute from the given parameter the result
	 * 
	 * 
	 * There are no requirements on idempotency. So implementations can perform
	 * actions while executing with side-effects or the same parameter results
	 * in different result values.
	 * 
	 * 
	 * @param parameter
	 *            the function call parameter
	 * @return the result of executing the function with given parameter
	 * @throws IllegalArgumentException
	 *             if the given parameter is
	 *             <ul>
	 *             <li>not instance of required type</li>
	 *             <li>null</li>
	 *             <li>not valid</li>
	 *             </ul>
	 * 
	 */
	public T execute(S parameter);

}
