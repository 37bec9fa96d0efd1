package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUResult;

/**
 * A function that reads its result from the responses of a transmission.
 */
public interface TransmitResultEvaluator<T extends FunctionResult<?>> {

	/**
	 * @param resultClass the result class wanted
	 * @param transmitResult the (unsecured) responses
	 * @param responseIndices the indices of the responses to read, null for the first ones
	 */
	public <Q extends T> Q evaluate(Class<Q> resultClass, TransmitAPDUResult transmitResult, int[] responseIndices);

	/** the least number of responses the function reads */
	public int getMinimumCount();

	/** the most responses the function reads */
	public int getMaximumCount();

	public static class Util {

		private Util() {
		}

		/**
		 * @return the given indices, or 0 .. minimum-1 when none are given
		 * @throws IllegalArgumentException when the number of indices is out of range or an index
		 *             names no response
		 */
		public static int[] checkArguments(Class<?> resultClass, TransmitAPDUResult transmitResult, int[] responseIndices, int minimum,
				int maximum) throws IllegalArgumentException {
			AssertUtil.notNull(resultClass, "result class");
			AssertUtil.notNull(transmitResult, "transmit result");
			int[] indices = responseIndices;
			if (indices == null) {
				indices = new int[minimum];
				for (int i = 0; i < minimum; i++) {
					indices[i] = i;
				}
			}
			if (indices.length < minimum || indices.length > maximum) {
				throw new IllegalArgumentException("between " + minimum + " and " + maximum + " response indices expected, got " + indices.length);
			}
			if (transmitResult.getThrowable() == null) {
				int size = transmitResult.getResponseList() == null ? 0 : transmitResult.getResponseList().size();
				for (int index : indices) {
					if (index < 0 || index >= size) {
						throw new IllegalArgumentException("no response with index " + index);
					}
				}
			}
			return indices;
		}
	}
}
