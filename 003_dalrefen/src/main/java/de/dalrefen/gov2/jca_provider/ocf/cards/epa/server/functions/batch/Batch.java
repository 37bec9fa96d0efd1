/*
 * Runs a whole list of transmit commands as one execution by delegating to a wrapped TransmitAPDU.
 * executeInt takes three steps in a fixed order. First, parameterStep turns the BatchParameter
 * into a TransmitAPDUParameter and passes it through the transmit's own parameter step 0. Next,
 * transmit.execute runs that parameter. Last, resultStep passes the raw result through the
 * transmit's result step 0. Both step methods ignore stepSelect and read their real input from a
 * single additional value, so callers must pass null for the typed parameter argument. The
 * combined executeStep is not offered.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.batch;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.ServerStep;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.Function;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.impl.AbstractFunction;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDU;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUParameter;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUResult;

import java.util.List;

import opencard.core.terminal.ResponseAPDU;

public class Batch
		extends AbstractFunction<List<ResponseAPDU>, BatchParameter, TransmitAPDUResult>
		implements Function<List<ResponseAPDU>, BatchParameter, TransmitAPDUResult>,
				ServerStep<TransmitAPDUParameter, TransmitAPDUResult> {

	/**
	 * Set once in the constructor; every execution and step delegates to it.
	 */
	private TransmitAPDU transmit = null;

	/**
	 * Refuses a null TransmitAPDU before storing it.
	 */
	public Batch(TransmitAPDU transmit) throws IllegalArgumentException {
		AssertUtil.notNull(transmit, "TransmitAPDU");
		this.transmit = transmit;
	}

	@Override
	public TransmitAPDUResult executeInt(BatchParameter parameter)
			throws Throwable {
		// very simple steps
		TransmitAPDUParameter transmitParameter = parameterStep(0, TransmitAPDUParameter.class, null, new Object[] { parameter });
		TransmitAPDUResult result = transmit.execute(transmitParameter);
		// The raw transmit result is handed over as the single additional value and replaced by
		// the transmit's processed result.
		result = resultStep(0, TransmitAPDUResult.class, null, new Object[] { result });
		return result;
	}

	@Override
	public TransmitAPDUResult createResult(Throwable throwable) {
		return new TransmitAPDUResult(throwable);
	}

	@Override
	public <P extends TransmitAPDUParameter, Q extends TransmitAPDUResult> P executeStep(
			int stepSelect, Class<Q> resultClass, Q result,
			Class<P> parameterClass, P parameter, Object[] additionalParameters)
					throws IllegalArgumentException, InternalError {
		// Only separate parameter and result conversion is offered; the combined step always
		// fails.
		throw new UnsupportedOperationException();
	}

	@Override
	public <Q extends TransmitAPDUParameter> Q parameterStep(int stepSelect,
			Class<Q> parameterClass, Q parameter, Object[] additionalParameters)
					throws IllegalArgumentException, InternalError {
		// Exact class match: a subclass of TransmitAPDUParameter is refused even though the
		// generic signature allows it.
		if (!TransmitAPDUParameter.class.equals(parameterClass)) {
			throw new IllegalArgumentException(
					"only TransmitAPDUParameter.class supported");
		}
		// Input arrives only through additionalParameters, so a non-null typed parameter is
		// refused.
		if (parameter != null) {
			throw new IllegalArgumentException(
					"parameter only expected as null");
		}
		AssertUtil.notNullOrEmpty(additionalParameters, "additionalParameters");
		// Accepts exactly one element of type BatchParameter; two elements, or a single
		// TransmitAPDUResult, fall through to the exception below.
		if (additionalParameters.length == 1
				&& BatchParameter.class.isInstance(additionalParameters[0])) {
			BatchParameter batchParameter = (BatchParameter) additionalParameters[0];
			if (batchParameter == null) {
				return parameterClass.cast(new TransmitAPDUParameter());
			}
			TransmitAPDUParameter transmitParameter = new TransmitAPDUParameter(
					batchParameter.getTransmitCommandList());
			// Builds a transmit parameter from the batch's command list and runs it through the
			// transmit's step 0; the stepSelect given here is not passed on.
			TransmitAPDUParameter securedTransmitParameter = transmit
					.parameterStep(0, TransmitAPDUParameter.class, transmitParameter, null);
			return parameterClass.cast(securedTransmitParameter);
		}
		throw new IllegalArgumentException(
				"exactly one additional parameter expected containing BatchParameter for batch execution");
	}

	@Override
	public <Q extends TransmitAPDUResult> Q resultStep(int stepSelect,
			Class<Q> resultClass, Q result, Object[] additionalParameters)
					throws IllegalArgumentException, InternalError {
		// Exact class match, as in parameterStep: subclasses of TransmitAPDUResult are refused.
		if (!TransmitAPDUResult.class.equals(resultClass)) {
			throw new IllegalArgumentException(
					"only TransmitAPDUResult.class supported");
		}
		AssertUtil.notNullOrEmpty(additionalParameters, "additionalParameters");
		if (additionalParameters.length == 1
				&& TransmitAPDUResult.class.isInstance(additionalParameters[0])) {
			// The result argument is ignored; the single additional value, the output of
			// transmit.execute, goes through the transmit's step 0 and its return is handed back.
			TransmitAPDUResult unsecuredResult = transmit.resultStep(0, TransmitAPDUResult.class, TransmitAPDUResult.class.cast(additionalParameters[0]), null);
			return resultClass.cast(unsecuredResult);
		}
		throw new IllegalArgumentException(
				"exactly one additional parameter expected containing TransmitAPDUResult as result");
	}

}
