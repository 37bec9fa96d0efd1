package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

/**
 * Possible restriction on following APDU sequence, which defines that at least
 * {@link #getMinimumCount()} APDU must follow and not more as
 * {@link #getMaximumCount()}.
 */
public interface APDUCountRestricted {

	/**
	 * Gets the minimum APDU's count which must follow at least
	 * 
	 * @return minimum number of APDU's that follow or 0 to specify no minimum
	 *         restriction
	 */
	public int getMinimumCount();


	/**
	 * Gets the maximum APDU's count which must follow not more than
	 * 
	 * @return maximum number of APDU's that follow or -1 to specify no maximum
	 *         restriction
	 */
	public int getMaximumCount();
}
