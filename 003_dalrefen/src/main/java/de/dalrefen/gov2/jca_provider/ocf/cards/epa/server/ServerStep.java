package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;
import de.dalrefen.gov2.jca_provider.ocf.Result;

/**
 * Hooks that let a server rewrite what passes through execute. parameterStep turns the incoming
 * parameter into a substitute before the connector runs. resultStep replaces the connector's
 * result afterwards. executeStep takes a result and a parameter together and returns the next
 * parameter, for connectors run once per parameter. stepSelect picks which numbered step an
 * implementation runs. The Class arguments fix the returned type, so the caller gets back the
 * subtype it named. An implementation may reject classes, step numbers or argument shapes it does
 * not support by throwing IllegalArgumentException.
 */
public interface ServerStep<S extends Parameter, T extends Result<?>> {

	/**
	 * Steps in which the parameter given to execute is changed and the
	 * additional parameters are used the create a substitute parameter.
	 * 
	 * After this step the execution is performed with the substitute parameter
	 * and the result is processed through the result step
	 * 
	 * @param stepSelect
	 *            selects the step index which this method should call
	 * @param parameterClass
	 *            type of the parameter in which the result of this step should
	 *            be returned
	 * @param parameter
	 *            the result of the parameter that is normally passed to
	 *            execute
	 * @param additionalParameters
	 *            optional parameters to assist on creating substitute parameter
	 * @return the substitute parameter used in the next step
	 * @throws IllegalArgumentException
	 * @throws InternalError
	 */
	public <Q extends S> Q parameterStep(
			int stepSelect,
			Class<Q> parameterClass, Q parameter,
			Object[] additionalParameters
			)	throws IllegalArgumentException,
			InternalError;

	/**
	 * Steps in which the result calculated in a previous step is changed and
	 * substituted by the return of this step.
	 * 
	 * @param stepSelect
	 *            selects the step index which this method should call
	 * @param resultClass
	 *            type of the result in which the result of this step should be
	 *            returned
	 * @param result
	 *            the result of the run-steps, that is normally returned from
	 *            execute
	 * @param additionalParameters
	 *            optional parameters to assist on creating substitute result
	 * @return the substitute result
	 * @throws IllegalArgumentException
	 * @throws InternalError
	 */
	public <Q extends T> Q resultStep(
			int stepSelect,
			Class<Q> resultClass, Q result,
			Object[] additionalParameters
			) throws IllegalArgumentException, InternalError;



	/**
	 * Steps which takes responsibility on processing result for a result step
	 * selected with stepSelect parameter <br>
	 * <br>
	 * This method has the same functionality as {@link #parameterStep(int, Class, Parameter, Object[])}, but
	 * more how to process given value <b>param</b> and <b>result</b> is up to implementation.
	 * So this method is designed to help implementations using their own
	 * factories for creating the return value. <br>
	 * <br>
	 * In addition to {@link #parameterStep(int, Class, Parameter, Object[])} here the same amount of
	 * elements in <b>param</b> and <b>result</b> is expected. This is useful for
	 * executable connectors, which can be executed many times for each
	 * parameter.
	 * 
	 * @param stepSelect
	 *            selects the step index which this method should call
	 * @param resultClass
	 *            type of result in which the result of this step should be
	 *            returned
	 * @param result
	 *            result of the parameter of connector
	 * @param parameterClass
	 *            type of Parameter in which the result of this step should be
	 *            returned
	 * @param parameter
	 *            the previous parameter expected on the connector
	 * @param additionalParameters
	 *            optional parameters to assist processing result and parameter
	 * @return the substitute parameter
	 * @throws IllegalArgumentException
	 * @throws InternalError
	 */
	public <P extends S, Q extends T> P executeStep(
			int stepSelect,
			Class<Q> resultClass, Q result,
			Class<P> parameterClass, P parameter,
			Object[] additionalParameters)
			throws IllegalArgumentException,
					InternalError;
}
